/*
 * Robolectric tests of the share flow. openShareScreen builds the photo results screen from the
 * first haircut of haircuts.json and one JPEG per PhotoStep, then opens its share overlay. Each
 * test then clicks share buttons and checks the intent handed to the shadow activity, the dialog
 * shown or the log lines written. Robolectric starts no activity by itself, so every check reads
 * the next started intent from the shadow. Main-looper idling after clicks runs the work they post
 * before anything is asserted.
 */
package com.brisavel.studiopro;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.brisavel.studiopro.activity.MainMenuActivity;
import com.brisavel.studiopro.activity.PhotoBoothResultsActivity;
import com.brisavel.studiopro.model.Haircut;
import com.brisavel.studiopro.model.PhotoStep;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.List;

import jack.socialnetworks.social.SocialMediaExecutor;
import jack.socialnetworks.social.commands.PinterestCommand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * Gmail's package name; it is both the expected target of the mail button and the owner of the
     * compose activity registered in the first test.
     */
    private static final String GMAIL = "com.google.android.gm";
    /**
     * The order matters: the first test pairs BUTTONS[i] with targets[i], and targets has five
     * entries, so the loop stops before R.id.all, which is checked on its own. The not-installed
     * test clicks all six.
     */
    private static final int[] BUTTONS = {R.id.instagram, R.id.facebook, R.id.twitter, R.id.googleplus, R.id.mail, R.id.all};

    /**
     * Shadow of the application's package manager, fetched again before each test; install and
     * addSendActivity register fake apps through it.
     */
    private ShadowPackageManager packages;

    @Before
    public void setUp() {
        packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    }

    /** Every button of the share overlay sends share.jpg (the reel) to its app; Facebook logs in and publishes it. */
    @Test
    public void eachShareButtonSendsTheReelToItsApp() throws Exception {
        // Instagram, Facebook and Google+ are only installed, with no activity. Robolectric does
        // not check that a started intent resolves unless checkActivities(true) is set, so their
        // intents are still recorded.
        install("com.instagram.android");
        install("com.facebook.katana");
        install("com.google.android.apps.plus");
        install("com.twitter.android");
        // Only Twitter and Gmail get ACTION_SEND activities with matching MIME types.
        addSendActivity("com.twitter.android", "com.twitter.composer.ComposerActivity", "image/*");
        addSendActivity(GMAIL, GMAIL + ".ComposeActivityGmailExternal", "text/plain", "image/*");
        PhotoBoothResultsActivity activity = openShareScreen();
        File shared = new File(activity.getExternalCacheDir(), "share.jpg");
        View reel = activity.findViewById(R.id.photo_reel);

        // null marks Facebook: it starts no activity and instead logs a completed share.
        String[] targets = {"com.instagram.android", null, "com.twitter.android", "com.google.android.apps.plus", GMAIL};
        for (int i = 0; i < targets.length; i++) {
            // Deleting the file first proves that each click writes it again; if a click does not,
            // decodeFile returns null and getWidth fails.
            shared.delete();
            activity.findViewById(BUTTONS[i]).performClick();
            Intent sent = shadowOf(activity).getNextStartedActivity();
            if (targets[i] == null) {
                assertNull(sent);
                assertTrue(logged("Completed facebook share: "));
            } else {
                assertSends(sent, targets[i], shared);
            }
            // The written picture has the reel view's size, so each button captures the reel as
            // laid out.
            Bitmap written = BitmapFactory.decodeFile(shared.getAbsolutePath());
            assertEquals(reel.getWidth(), written.getWidth());
            assertEquals(reel.getHeight(), written.getHeight());
        }

        activity.findViewById(R.id.all).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Inside the chooser the SEND intent has no package (null), leaving the app choice to the
        // user.
        assertSends((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT), null, shared);
        assertEquals("image/jpeg", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        activity.findViewById(R.id.close).performClick();
        // Closing is only checked after posted work has run; then the overlay's top_container is
        // gone from the view tree.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.findViewById(R.id.top_container));
    }

    /** Missing apps (or an app that cannot take the picture) show "Application is not installed" and send nothing. */
    @Test
    public void missingTargetShowsNotInstalled() throws Exception {
        // No package is installed here, so every button must fall back to the not-installed
        // dialog.
        PhotoBoothResultsActivity activity = openShareScreen();
        for (int button : BUTTONS) {
            activity.findViewById(button).performClick();
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertNotInstalledShown();
        }
        assertTrue(!logged("Completed facebook share: "));

        // installed, but nothing of it takes the picture: the start fails and the fragment says so
        install("com.instagram.android");
        // With activity checks on, starting an intent that no activity resolves throws
        // ActivityNotFoundException. The installed Instagram package has no activity, so the
        // dialog must come from that failure.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.findViewById(R.id.instagram).performClick();
        assertNotInstalledShown();
    }

    /** nativeShare writes the picture and offers it with the text through the system chooser. */
    @Test
    public void nativeShareOffersPictureAndTextInChooser() throws Exception {
        MainMenuActivity activity = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        activity.nativeShare("My new look", picture());

        Intent chooser = null;
        // nativeShare gives its result later, so the test polls up to 200 times, sleeping 10 ms
        // each time (about 2 s), and idles the main looper so posted work can start the chooser.
        for (int i = 0; i < 200 && chooser == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            chooser = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("My new look", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Width 40 is the width of picture(), so the stream file holds the bitmap that was passed
        // in.
        assertEquals(40, BitmapFactory.decodeFile(stream.getPath()).getWidth());
        // The "prog" fragment must be gone once the chooser is shown.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("prog"));
    }

    /** PinterestCommand: log in, pick "Create new" and name a board, then pin again to that board from the menu. */
    @Test
    public void pinterestPinsToNewBoardThenToChosenBoard() throws Exception {
        install("com.pinterest");
        final MainMenuActivity activity = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        // Overriding getContext makes the command show its menus and dialogs on this activity.
        PinterestCommand command = new PinterestCommand() {
            @Override
            public Activity getContext() {
                return activity;
            }
        };

        new SocialMediaExecutor().execute(command, picture());
        chooseFromMenu("Create new");
        // The name prompt is the latest dialog after "Create new"; find walks its decor view to
        // the EditText.
        Dialog nameDialog = ShadowDialog.getLatestDialog();
        find(nameDialog.getWindow().getDecorView(), EditText.class).setText("My looks");
        ((android.support.v7.app.AlertDialog) nameDialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // pinsTo counts log lines across the whole test, so the second pin brings the count to 2,
        // not 1.
        assertEquals(1, pinsTo("My looks"));

        new SocialMediaExecutor().execute(command, picture());
        chooseFromMenu("My looks");
        assertEquals(2, pinsTo("My looks"));
    }

    /**
     * The activity is built from the intent that PhotoBoothResultsActivity.start produced, because
     * Robolectric records started intents but does not launch them. The overlay is asserted open
     * before it is returned.
     */
    private PhotoBoothResultsActivity openShareScreen() throws Exception {
        StudioProApplication app = (StudioProApplication) RuntimeEnvironment.getApplication();
        List<Haircut> haircuts = new Gson().fromJson(new InputStreamReader(app.getAssets().open("haircuts.json")),
                new TypeToken<List<Haircut>>() {}.getType());
        File folder = new File(app.getExternalFilesDir("photos"), "share");
        folder.mkdirs();
        // One JPEG per PhotoStep, named after the constant, in photos/share of the external files
        // dir.
        for (PhotoStep step : PhotoStep.values()) {
            try (FileOutputStream out = new FileOutputStream(new File(folder, step.name() + ".jpg"))) {
                picture().compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        PhotoBoothResultsActivity.start(menu, folder, haircuts.get(0));
        Intent intent = shadowOf(menu).getNextStartedActivity();
        PhotoBoothResultsActivity activity = Robolectric.buildActivity(PhotoBoothResultsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.share).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.findViewById(R.id.top_container));
        return activity;
    }

    /**
     * A 40×30 solid magenta bitmap; its width is checked after nativeShare.
     */
    private static Bitmap picture() {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.MAGENTA);
        return bitmap;
    }

    /**
     * Registers a package with no activities; apps that must take a SEND intent also need
     * addSendActivity.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        packages.installPackage(info);
    }

    private void addSendActivity(String packageName, String activityName, String... types) throws Exception {
        ComponentName component = new ComponentName(packageName, activityName);
        packages.addActivityIfNotPresent(component);
        // An implicit intent given to startActivity carries CATEGORY_DEFAULT, so a filter without
        // it would not resolve.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String type : types) {
            filter.addDataType(type);
        }
        packages.addIntentFilterForActivity(component, filter);
    }

    /**
     * packageName may be null to require an intent with no package set, as inside the chooser.
     */
    private static void assertSends(Intent sent, String packageName, File shared) {
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(packageName, sent.getPackage());
        assertEquals(Uri.fromFile(shared), sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    private static void assertNotInstalledShown() {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Application is not installed", dialog.getContentView().getText().toString());
        // Dismissing is needed because getLatestDialog keeps returning this dialog. A later click
        // that shows no dialog of its own then fails the isShowing check instead of passing on
        // this one.
        dialog.dismiss();
    }

    /**
     * True if any captured log message so far starts with the prefix.
     */
    private static boolean logged(String start) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.startsWith(start)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts log lines of Pinterest responses whose JSON names the board. For "My looks" the line
     * must contain "board":"My looks" exactly.
     */
    private static int pinsTo(String board) {
        int pins = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.startsWith("Response(PDK): ") && item.msg.contains("\"board\":\"" + board + "\"")) {
                pins++;
            }
        }
        return pins;
    }

    /** Clicks the item with this title in the context menu the command shows. */
    private static void chooseFromMenu(String title) {
        ListView list = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(title)) {
                // The click is sent with a null view, position i and id i; idling then runs what
                // the command does with the choice.
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no adapter item's toString equals the title.
        throw new AssertionError("no menu item " + title);
    }

    /**
     * Depth-first search that returns the first view of the type, the root included, or null when
     * none is found.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
