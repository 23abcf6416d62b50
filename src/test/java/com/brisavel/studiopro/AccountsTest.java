/*
 * Robolectric tests that drive the account screens (register, log in, profile update, log out) and
 * the settings overlay against an AccountServer started before each test. openMenu records the
 * menu activity in a static field, so that logOutLocally can clear the static login after every
 * test. The helpers open the overlay, fill in the forms and log in or out through the screens.
 * waitFor polls and idles the main looper until an asynchronous server answer has been delivered.
 * The language test sets the default Locale and restores it in a finally block, so other tests
 * keep the device locale.
 */
package com.brisavel.studiopro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.brisavel.studiopro.activity.BaseActivity;
import com.brisavel.studiopro.activity.LoginActivity;
import com.brisavel.studiopro.activity.MainMenuActivity;
import com.brisavel.studiopro.activity.RegisterActivity;
import com.brisavel.studiopro.activity.UpdateUserActivity;
import com.brisavel.studiopro.activity.WebActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import accountserver.AccountServer;
import com.sun.net.httpserver.HttpServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /** The login is static in BaseActivity: every test starts and ends logged out. */
    private static BaseActivity anyActivity;

    @Before
    public void startAccountServer() throws Exception {
        // Runs before every test; logInTellsWhenTheServerCannotBeReached calls start again to
        // reach the instance it then stops.
        AccountServer.start(AccountServer.DEFAULT_PORT);
    }

    @After
    public void logOutLocally() {
        // Clears the login through whichever activity openMenu last built, so the next test starts
        // logged out.
        if (anyActivity != null) anyActivity.setUserDetails(null, null);
        anyActivity = null;
    }

    /** Register, log out, log in, update, and log in again: the overlay follows each state. */
    @Test
    public void registerLogInUpdateAndLogOutThroughTheScreens() throws Exception {
        ActivityController<MainMenuActivity> menu = openMenu();
        MainMenuActivity main = menu.get();
        View settings = openSettings(main);
        // While logged out, the overlay shows the login container and hides the logged-in one.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.login_container).getVisibility());
        assertEquals(View.INVISIBLE, settings.findViewById(R.id.logged_in_container).getVisibility());

        settings.findViewById(R.id.signup).performClick();
        // Robolectric records started activities instead of launching them, so the register screen
        // is built from the intent that the click started.
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((CheckBox) register.findViewById(R.id.accept_terms)).setChecked(true);
        // Page 2 appears only because the terms box was ticked just before.
        register.findViewById(R.id.signup_p1).performClick();
        assertEquals(View.VISIBLE, register.findViewById(R.id.page_2).getVisibility());
        // nanoTime keeps the address unique, so the server has never seen it before, even across
        // runs.
        String email = "jane" + System.nanoTime() + "@example.com";
        fillForm(register, "Jane", email, "secret");
        register.findViewById(R.id.signup_p2).performClick();
        // Registration waits on the server's answer, so the test polls until the screen finishes.
        waitFor(register::isFinishing);
        // Pausing and resuming the menu lets the overlay show the new login state, which the
        // assertions below check.
        menu.pause().resume();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.logged_in_container).getVisibility());
        assertEquals(View.INVISIBLE, settings.findViewById(R.id.login_container).getVisibility());
        assertEquals("HELLO Jane", text(settings, R.id.welcome));
        // The age comes from the same date of birth that fillForm enters, computed on today's
        // date, so the expected text stays right as time passes.
        int age = Period.between(LocalDate.of(1990, 1, 15), LocalDate.now()).getYears();
        assertEquals("United Kingdom, " + age, text(settings, R.id.ageandcountry));

        // the profile picture: a tap asks the camera app, its picture is kept
        settings.findViewById(R.id.profile_image).performClick();
        Intent camera = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Hands back a camera result carrying an 8 x 8 bitmap in the "data" extra, where
        // ACTION_IMAGE_CAPTURE puts its thumbnail.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        assertTrue(main.getSpecificApplication().getProfilePictureFile().exists());

        logOut(main, settings);
        logIn(menu, settings, email, "secret");
        assertEquals("HELLO Jane", text(settings, R.id.welcome));

        settings.findViewById(R.id.edit_profile).performClick();
        UpdateUserActivity update = Robolectric.buildActivity(UpdateUserActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("Jane", text(update.getWindow().getDecorView(), R.id.first_name));
        assertEquals(email, text(update.getWindow().getDecorView(), R.id.email));
        // The update form hides the password, and the assertion after saving checks that the
        // stored user data then has a null password.
        assertEquals(View.GONE, update.findViewById(R.id.password).getVisibility());
        ((EditText) update.findViewById(R.id.first_name)).setText("Janet");
        update.findViewById(R.id.signup_p2).performClick();
        waitFor(update::isFinishing);
        menu.pause().resume();
        assertEquals("HELLO Janet", text(settings, R.id.welcome));
        assertNull("the hidden password is not replaced", main.getUserData().getPassword());

        // the server kept the new name, and the password the update form does not show
        logOut(main, settings);
        logIn(menu, settings, email, "secret");
        assertEquals("HELLO Janet", text(settings, R.id.welcome));
        logOut(main, settings);
    }

    /** The brightest colour of the check box's box, drawn on the page's black. */
    private static int boxColour(CheckBox box) {
        // Settles any check-state animation, so the drawing shows the final ticked or unticked
        // look.
        box.jumpDrawablesToCurrentState();
        Bitmap drawn = Bitmap.createBitmap(box.getWidth(), box.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(drawn);
        canvas.drawColor(Color.BLACK);
        box.draw(canvas);
        Rect r = box.getButtonDrawable().getBounds();
        // Starting from black with a strict comparison: a box no brighter than black yields black,
        // and among equally bright pixels the first found is kept.
        int brightest = Color.BLACK;
        // Only pixels inside the button drawable's bounds are looked at, not the label.
        for (int x = r.left; x < r.right; x++) {
            for (int y = r.top; y < r.bottom; y++) {
                int c = drawn.getPixel(x, y);
                if (Color.red(c) + Color.green(c) + Color.blue(c) > Color.red(brightest) + Color.green(brightest) + Color.blue(brightest)) brightest = c;
            }
        }
        return brightest;
    }

    @Test
    public void registrationRefusesUntickedTermsEmptyFieldsAndAUsedEmail() throws Exception {
        openMenu();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // each box shows on the black page: light while unticked, yellow once ticked
        for (int id : new int[]{R.id.personal_data, R.id.newsletter, R.id.accept_terms}) {
            int unticked = boxColour((CheckBox) register.findViewById(id));
            // Unticked boxes must be light, with red and blue both above 150.
            assertTrue(Integer.toHexString(unticked), Color.red(unticked) > 150 && Color.blue(unticked) > 150);
        }
        register.findViewById(R.id.signup_p1).performClick();
        // With the terms still unticked, the first button leaves page 2 hidden.
        assertEquals(View.INVISIBLE, register.findViewById(R.id.page_2).getVisibility());
        ((CheckBox) register.findViewById(R.id.accept_terms)).setChecked(true);
        int ticked = boxColour((CheckBox) register.findViewById(R.id.accept_terms));
        // Ticked means yellow: red above 200, green above 150 and blue below 100.
        assertTrue(Integer.toHexString(ticked), Color.red(ticked) > 200 && Color.green(ticked) > 150 && Color.blue(ticked) < 100);
        register.findViewById(R.id.signup_p1).performClick();

        String email = "twice" + System.nanoTime() + "@example.com";
        fillForm(register, "", email, "secret");
        register.findViewById(R.id.signup_p2).performClick();
        // The empty first name is refused at once with a dialog, before any request goes to the
        // server.
        assertEquals("Please enter a valid First Name", dialogMessage());

        fillForm(register, "Ann", email, "secret");
        register.findViewById(R.id.signup_p2).performClick();
        waitFor(register::isFinishing);

        RegisterActivity again = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((CheckBox) again.findViewById(R.id.accept_terms)).setChecked(true);
        again.findViewById(R.id.signup_p1).performClick();
        // The upper-cased address must still count as the one already registered, so the server's
        // refusal is what the test waits for.
        fillForm(again, "Ann", email.toUpperCase(Locale.ROOT), "other");
        again.findViewById(R.id.signup_p2).performClick();
        waitFor(() -> "This address has already been registered, please sign in instead.".equals(dialogMessage()));
        // After the refusal the register screen stays open.
        assertFalse(again.isFinishing());
    }

    @Test
    public void logInRefusesAnEmptyOrWrongPasswordAndOffersANewOne() throws Exception {
        openMenu();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText("nobody@example.com");
        login.findViewById(R.id.login).performClick();
        // An empty password is refused at once with a dialog, without waiting on the server.
        assertEquals("Please enter a valid Password", dialogMessage());

        ((EditText) login.findViewById(R.id.password)).setText("wrong");
        login.findViewById(R.id.login).performClick();
        waitFor(() -> "You entered invalid credentials. Please check your details.".equals(dialogMessage()));
        assertFalse(login.isLoggedIn());

        // "Request a new password" asks the server, which knows no such address
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The only trace of the server's refusal is a log line, so the test polls the captured
        // logs.
        waitFor(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("Unknown email")));
        assertFalse(login.isFinishing());
    }

    @Test
    public void logInTellsWhenTheServerCannotBeReached() throws Exception {
        openMenu();
        // Stops the HttpServer held in the "server" field of the instance that start returns, so
        // nothing answers on the port.
        HttpServer server = ReflectionHelpers.getField(AccountServer.start(AccountServer.DEFAULT_PORT), "server");
        server.stop(0);
        // Also empties AccountServer's static "running" map.
        ReflectionHelpers.<Map<?, ?>>getStaticField(AccountServer.class, "running").clear();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText("jane@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("secret");
        login.findViewById(R.id.login).performClick();
        waitFor(() -> "The server could not be reached. Please try again.".equals(dialogMessage()));
        assertFalse(login.isFinishing());
    }

    @Test
    public void settingsLinksOpenTheirPages() throws Exception {
        MainMenuActivity main = openMenu().get();
        View settings = openSettings(main);
        ViewGroup social = settings.findViewById(R.id.social_media);
        // links.json names five networks: the other icons are hidden
        assertEquals(View.VISIBLE, social.getChildAt(4).getVisibility());
        assertEquals(View.GONE, social.getChildAt(5).getVisibility());
        // A social icon opens WebActivity, with its page in the URI_KEY extra.
        social.getChildAt(1).performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://twitter.com/", web.getStringExtra(WebActivity.URI_KEY));

        ((ViewGroup) settings.findViewById(R.id.other_apps)).getChildAt(0).performClick();
        // The first of the other apps opens a market details link instead of a web page.
        assertEquals("market://details?id=com.brisavel.studiopro.colours", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void languageSwitcherListsTheCountrysLanguagesAndSetsTheOverride() throws Exception {
        Locale device = Locale.getDefault();
        try {
            // With a default locale of French in Belgium, the switcher lists French and then
            // Dutch.
            Locale.setDefault(new Locale("fr", "BE"));
            MainMenuActivity main = openMenu().get();
            View settings = openSettings(main);
            ViewGroup languages = settings.findViewById(R.id.language_switcher_expanded);
            assertEquals("Français", ((TextView) languages.getChildAt(0)).getText().toString());
            assertEquals("Nederlands", ((TextView) languages.getChildAt(1)).getText().toString());
            main.findViewById(R.id.language_switcher).performClick();
            // Runs the main-looper tasks due within a second, so the expanded list is visible
            // before its check.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            assertEquals(View.VISIBLE, languages.getVisibility());
            languages.getChildAt(1).performClick();
            // Choosing the second language sets the application's language to "nl".
            assertEquals("nl", main.getSpecificApplication().getLanguage());

            // Switzerland has its own layout, with three languages
            Locale.setDefault(new Locale("de", "CH"));
            // Clears the override set above, so the Swiss locale decides which layout is used.
            main.getSpecificApplication().setOverrideLanguage(null);
            ViewGroup swiss = openSettings(openMenu().get()).findViewById(R.id.language_switcher_expanded);
            assertEquals(3, swiss.getChildCount());
            assertEquals("Italiano", ((TextView) swiss.getChildAt(2)).getText().toString());
        } finally {
            Locale.setDefault(device);
        }
    }

    private static ActivityController<MainMenuActivity> openMenu() {
        ActivityController<MainMenuActivity> menu = Robolectric.buildActivity(MainMenuActivity.class).setup();
        anyActivity = menu.get();
        // Logs out locally in case an earlier run left a login in the static state.
        anyActivity.setUserDetails(null, null);
        return menu;
    }

    /** The hamburger of the action bar opens the overlay. */
    private static View openSettings(BaseActivity activity) {
        activity.findViewById(R.id.ab_profile).performClick();
        // Runs the queued main-looper tasks, so the overlay fragment has been added before
        // findFragmentByTag looks it up.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag("SETTINGS_FRAGMENT_TAG").getView();
    }

    private static void fillForm(Activity register, String firstName, String email, String password) {
        ((EditText) register.findViewById(R.id.first_name)).setText(firstName);
        ((EditText) register.findViewById(R.id.last_name)).setText("Doe");
        ((EditText) register.findViewById(R.id.email)).setText(email);
        ((EditText) register.findViewById(R.id.password)).setText(password);
        // GregorianCalendar months count from 0, so 0 is January, the same date the age check
        // builds with LocalDate.
        Date dob = new GregorianCalendar(1990, 0, 15).getTime();
        ((EditText) register.findViewById(R.id.dob)).setText(SimpleDateFormat.getDateInstance().format(dob));
    }

    private static void logIn(ActivityController<MainMenuActivity> menu, View settings, String email, String password) {
        settings.findViewById(R.id.login).performClick();
        // The login screen is built from the intent that the overlay's login button started.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(menu.get()).getNextStartedActivity()).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
        waitFor(login::isFinishing);
        // Resuming the menu makes the overlay show the logged-in container, which the assertion
        // checks.
        menu.pause().resume();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.logged_in_container).getVisibility());
    }

    /** The action bar's log out, shown while the overlay is open for a country without language switcher. */
    private static void logOut(BaseActivity main, View settings) {
        View logout = main.findViewById(R.id.logout);
        assertEquals(View.VISIBLE, logout.getVisibility());
        logout.performClick();
        // The log out may finish asynchronously, so the test polls until the activity reports
        // being logged out.
        waitFor(() -> !main.isLoggedIn());
        assertNull(main.getUserData());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.login_container).getVisibility());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog has been shown yet, which lets waitFor keep polling;
        // android.R.id.message is the alert's message view.
        return dialog == null ? null : text(dialog.getWindow().getDecorView(), android.R.id.message);
    }

    /** Volley answers on its own thread and delivers on the main looper. */
    private static void waitFor(BooleanSupplier done) {
        // A deadline of 10 seconds, checked every 20 ms; idling the main looper on each pass runs
        // the responses delivered to it.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("no answer from the account server in time");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
