/*
 * Robolectric tests of the launcher menu and of the language settings kept by
 * StudioProApplication. The first test lays out the menu window at 480 by 800, gathers the texts a
 * user would see, writes a PNG of the window, and checks that each of the three buttons starts its
 * own screen. The other tests switch language through setOverrideLanguage and read back
 * translations, asset names, the default country and the menu font. Each read depends on the
 * override taking effect before it.
 */
package com.brisavel.studiopro;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brisavel.studiopro.activity.ChooseLookActivity;
import com.brisavel.studiopro.activity.LookbookActivity;
import com.brisavel.studiopro.activity.MainMenuActivity;
import com.brisavel.studiopro.activity.ScanActivity;

import accountserver.AccountServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    /** The README's start command: the launcher screen's visible texts, and a PNG of its window. */
    @Test
    public void startsFromLauncherAndEachButtonOpensItsScreen() throws Exception {
        // The account server is started on its default port before the menu activity is created.
        AccountServer.start(AccountServer.DEFAULT_PORT);
        MainMenuActivity activity = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        View window = activity.getWindow().getDecorView();
        // Measuring and laying out the decor view by hand gives every child a size. The text walk
        // and the draw onto the bitmap below both need those sizes.
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);
        List<String> texts = new ArrayList<>();
        collectVisibleTexts(window, texts);
        System.out.println("First screen shows: " + texts);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The output folder comes from the screenshot.dir system property and falls back to target
        // under the working directory. mkdirs creates the folder if it is missing.
        File png = new File(System.getProperty("screenshot.dir", "target"), "main_menu.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so Bitmap.compress ignores the quality argument of 100 for this
            // format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window written to " + png.getAbsolutePath());
        // containsAll ignores order and extra entries, so other visible labels on the menu do not
        // fail the check.
        assertTrue(texts.containsAll(List.of("TRY A NEW LOOK", "LOOK BOOK", "SCAN")));

        // The two arrays are paired by index: clicking buttons[i] must start screens[i].
        // getNextStartedActivity consumes each intent, so every iteration sees only the intent its
        // own click started.
        Class<?>[] screens = {ChooseLookActivity.class, LookbookActivity.class, ScanActivity.class};
        int[] buttons = {R.id.try_a_new_look, R.id.look_book, R.id.scan};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void translationsAndAssetsFollowTheLanguage() throws Exception {
        StudioProApplication app = (StudioProApplication) RuntimeEnvironment.getApplication();
        // The override applies at once. The language, translation table, asset names and country
        // default are read back without recreating anything.
        app.setOverrideLanguage("fr");
        assertEquals("fr", app.getLanguage());
        assertEquals("ESSAYER UN NOUVEAU LOOK", app.getTranslationObject().getTranslationFor("TRY A NEW LOOK"));
        assertEquals("privacy_fr.html", app.getAssetFileNameFor(app.getResources(), "privacy", ".html"));
        // The default country index points into the country list, and for French it must land on
        // France.
        assertEquals("France", app.getCountryList().getCountries().get(app.getCountryList().getDefaultCountryIndex()));

        // a language with no files of its own: texts unchanged, the plain assets
        app.setOverrideLanguage("de");
        assertEquals("TRY A NEW LOOK", app.getTranslationObject().getTranslationFor("TRY A NEW LOOK"));
        assertEquals("privacy.html", app.getAssetFileNameFor(app.getResources(), "privacy", ".html"));
        // With the LANGUAGE preference and no drawable of its own for the language, the lookup
        // must return the same id that getIdentifier finds for the plain name.
        assertEquals(app.getResources().getIdentifier("photoboothlookup", "drawable", app.getPackageName()),
                app.getDrawableResourceId(app.getResources(), "photoboothlookup", StudioProApplication.AssetFilePreference.LANGUAGE));
        // List.equals compares order, so the switchable languages for ch must be exactly de, fr
        // and it in that sequence.
        assertEquals(List.of("de", "fr", "it"), app.getSwitchableLanguages().get("ch"));
    }

    @Test
    public void greekUsesTheNarrowFont() {
        StudioProApplication app = (StudioProApplication) RuntimeEnvironment.getApplication();
        app.setOverrideLanguage("de");
        // A new MainMenuActivity is built under each language, so its typeface is chosen at
        // creation time under the current override.
        Typeface plain = ((TextView) Robolectric.buildActivity(MainMenuActivity.class).setup().get().findViewById(R.id.scan)).getTypeface();
        app.setOverrideLanguage("el");
        Typeface greek = ((TextView) Robolectric.buildActivity(MainMenuActivity.class).setup().get().findViewById(R.id.scan)).getTypeface();
        // assertNotSame only checks that the two Typeface objects differ, not which font either
        // one is.
        assertNotSame(plain, greek);
    }

    private static void collectVisibleTexts(View view, List<String> texts) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // A non-empty TextView is recorded as a leaf. An empty TextView falls through and adds
        // nothing, since only ViewGroups are searched further.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectVisibleTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
