/*
 * Supplies the behaviour every screen shares: a window kept awake, a lazily built action bar
 * decorator, slide-in settings and share overlays, navigation helpers, native sharing of a bitmap,
 * and the logged-in user state. User data and the session token live in static fields, so every
 * activity sees one login. onCreate reloads them from the default shared preferences, and the
 * two-argument setUserDetails writes them back. Subclasses override decorateActionBar, which runs
 * at the end of onCreate and again when the settings overlay closes; while that overlay is open,
 * decorateActionBarForSettings sets the bar instead. Back presses close the settings overlay
 * first, then the share overlay, and only then leave the screen.
 */
package com.brisavel.studiopro.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

import com.facebook.appevents.AppEventsLogger;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brisavel.studiopro.R;
import com.brisavel.studiopro.StudioProApplication;
import com.brisavel.studiopro.fragment.ProgressDialog;
import com.brisavel.studiopro.fragment.SettingsFragment;
import com.brisavel.studiopro.fragment.ShareFragment;
import com.brisavel.studiopro.model.Haircut;
import com.brisavel.studiopro.user.UserApi;
import com.brisavel.studiopro.user.UserData;
import com.brisavel.studiopro.view.ActionBarDecorator;
import com.sromku.simple.fb.SimpleFacebook;

import jack.socialnetworks.pdk.PDKClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;

/**
 * @brief Base Activity of the app has the methods needed by all the activities
 *
 */
public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Tags let the overlays be found again later by closeSettings, closeShareScreen, onBackPressed
     * and languageSwitcherPressed, so no fragment references are held.
     */
    private static final String SETTINGS_FRAGMENT_TAG = "SETTINGS_FRAGMENT_TAG";
    private static final String SHARE_FRAGMENT_TAG    = "SHARE_FRAGMENT_TAG";
    /**
     * Preference keys under which the session token and the Gson-serialised user are stored
     * together.
     */
    private static final String SESSION_TOKEN         = "SESSION_TOKEN";
    private static final String USER_DATA             = "USER_DATA";

    /**
     * Static, so a login made in one activity is visible to every other activity for the life of
     * the process.
     */
    private static UserData  userData;
    private static String sessionToken;

    private       ActionBarDecorator actionBarDecorator;
    /**
     * Public so a caller can set it before the logout button is tapped; logoutClicked passes
     * whatever it holds, including null.
     */
    public        UserApi.GsonListener logoutListener;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Restores saved user details
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String userDetails = sharedPreferences.getString(USER_DATA, null);
        // The token is read only when a saved user exists; with no saved user the static values
        // from earlier in the process are left as they are, not cleared.
        if(userDetails!=null){
            userData     = new Gson().fromJson(userDetails, UserData.class);
            sessionToken = sharedPreferences.getString(SESSION_TOKEN, null);

        }
        // This runs inside the base onCreate, so a subclass override runs before the subclass sets
        // its content view or its own fields.
        decorateActionBar();
    }

    /**
     * @brief Decorates activity's action bar (Should implemented by children classes)
     */
    public void decorateActionBar(){}

    /**
     * @brief Goes back to the previous screen
     * @param view caller view
     */
    public void goBack(View view){
        // closeSettings reports whether it removed the overlay; only when none was open does the
        // tap fall through to normal back handling.
        if(!closeSettings()){
            onBackPressed();
        }
    }

    /**
     * @brief Decorates the action bar of the screen
     */
    public void decorateActionBarForSettings(){
        getActionBarDecorator()
                .hideAll()
                .showTitle()
                .showBasket(this)
                .showLeftArrow();

        // A null map shows neither extra button. When the current country has switchable languages
        // the switcher is shown in place of logout, so a logged-in user in such a country gets no
        // logout button here.
        HashMap<String, List<String>> switchableLanguages = getSpecificApplication().getSwitchableLanguages();
        if(switchableLanguages!=null){
            if(switchableLanguages.containsKey(getSpecificApplication().getCountry())) {
                getActionBarDecorator().showLanguageSwitcher(this);
            }
            else if(isLoggedIn()){
                getActionBarDecorator().showLogout();
            }
        }
    }

    /**
     * @brief Shows settings screen
     * @param view caller view
     */
    public void showSettings(View view){
        decorateActionBarForSettings();

        // The bar is changed first, then the overlay is added over android.R.id.content so it
        // covers the whole screen.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_up, R.anim.slide_down)
                .add(android.R.id.content, new SettingsFragment(), SETTINGS_FRAGMENT_TAG)
                .commit();
    }

    /**
     * @brief Goes home (MainMenuActivity)
     * @param view caller view
     */
    public void goHome(View view) {
        MainMenuActivity.start(this);
    }

    /**
     * @brief Shows WebViewCartActivity
     * @param view caller view
     */
    public void goToBasket(View view) {
        // Does nothing when already in the cart screen, so basket taps there don't stack copies of
        // it.
        if(!getClass().equals(WebViewCartActivity.class)) {
            startActivity(new Intent(this, WebViewCartActivity.class));
        }
    }

    /**
     * @brief Closes settings overlay
     * @param view caller view
     */
    public void close(View view){
        closeSettings();
    }

    /**
     * @brief Closes settings overlay
     */
    public boolean closeSettings(){
        boolean closedSettings = false;

        // Removes the overlay found by tag, then restores the screen's own bar through
        // decorateActionBar. Returns false when no overlay was open; goBack relies on that result.
        Fragment settings = getSupportFragmentManager().findFragmentByTag(SETTINGS_FRAGMENT_TAG);
        if(settings!=null){
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_up, R.anim.slide_down)
                    .remove(settings)
                    .commit();
            decorateActionBar();
            closedSettings = true;
        }
        return closedSettings;
    }

    /**
     * @brief Returns action bar decorator
     * @return ActionBarDecorator instance
     */
    public ActionBarDecorator getActionBarDecorator() {
        // Built from the support action bar on first use and reused after that.
        if(actionBarDecorator==null) {
            actionBarDecorator = ActionBarDecorator.initialiseActionBar(this, getSupportActionBar());
        }
        return actionBarDecorator;
    }

    @Override
    public void onBackPressed(){
        Fragment settingsF = getSupportFragmentManager().findFragmentByTag(SETTINGS_FRAGMENT_TAG);
        Fragment shareF = getSupportFragmentManager().findFragmentByTag(SHARE_FRAGMENT_TAG);

        // Settings take priority over share, so with both open one back press closes only
        // settings.
        if (settingsF!=null) {
            closeSettings();
        } else if (shareF!=null) {
            closeShareScreen();
        } else {
            super.onBackPressed();
        }
    }

    public void closeShareScreen() {
        Fragment shareF = getSupportFragmentManager().findFragmentByTag(SHARE_FRAGMENT_TAG);
        if (shareF!=null) {
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_up, R.anim.slide_down)
                    .remove(shareF)
                    .commit();
        }
    }

    public void showShareScreen() {
        Fragment shareF = getSupportFragmentManager().findFragmentByTag(SHARE_FRAGMENT_TAG);
        // Adds the overlay only when it is not already showing, so repeated calls keep a single
        // share overlay.
        if (shareF==null) {
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_up, R.anim.slide_down)
                    .add(android.R.id.content, new ShareFragment(), SHARE_FRAGMENT_TAG)
                    .commit();
        }
    }

    /**
     * Three stages: onPreExecute on the main thread shows a progress dialog tagged "prog",
     * doInBackground writes the bitmap to a file in the external cache, and onPostExecute
     * dismisses that dialog by the same tag and opens a chooser titled with the translated share
     * label.
     */
    public void nativeShare(final String share, final Bitmap bmp) {
        new AsyncTask<Object, Object, Uri>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                FragmentManager manager = getSupportFragmentManager();
                ProgressDialog progressDialog = new ProgressDialog();
                progressDialog.show(manager, "prog");
            }

            @Override
            protected Uri doInBackground(Object... params) {
                File outputFile = new File(getExternalCacheDir(), "image.jpg");
                // Removes the previous share image, so each share writes a fresh file at the same
                // path.
                outputFile.delete();
                Uri shareUri = null;
                try (FileOutputStream out = new FileOutputStream(outputFile)) {
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                    shareUri = Uri.fromFile(outputFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Null when writing failed; the intent is then sent with the text and a null
                // stream extra.
                return shareUri;
            }

            @Override
            protected void onPostExecute(Uri uri) {
                DialogFragment dialogFragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag("prog");
                if (dialogFragment!=null) {
                    dialogFragment.dismiss();
                }

                // The wildcard type lets any app that accepts text or files appear in the chooser.
                Intent intent = new Intent(Intent.ACTION_SEND)
                        .setType("*/*")
                        .putExtra(Intent.EXTRA_TEXT, share)
                        .putExtra(Intent.EXTRA_STREAM, uri);

                startActivity(Intent.createChooser(intent, getSpecificApplication().getTranslationObject().getTranslationFor(getString(R.string.SHARE))));
            }
        }.execute();
    }

    /**
     * @brief Starts InfoActivity
     * @param v ignored
     */
    public void goToInfo(View v) {
        InfoActivity.start(this);
    }

    /**
     * @brief Checks if the user is logged in
     * @return If the user is logged in true is returned, otherwise false is returned
     */
    public boolean isLoggedIn(){
        // Login is judged by the token alone; user data may be set while this still returns false.
        return sessionToken!=null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Ties SimpleFacebook to this activity on every resume, which the no-argument getInstance
        // in onActivityResult then uses. Activation is paired with the deactivateApp call in
        // onPause.
        SimpleFacebook.getInstance(this);
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        AppEventsLogger.deactivateApp(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result){
        // Facebook
        SimpleFacebook.getInstance().onActivityResult(requestCode, resultCode, result);
        super.onActivityResult(requestCode, resultCode, result);

        // Pinterest login request
        if(requestCode==8772){
            // SimpleFacebook and the superclass see every result; only this request code is also
            // passed on to PDKClient.
            PDKClient.getInstance().onOauthResponse(requestCode, resultCode, result);
        }
    }

    /**
     * @brief Sets new user details
     * @param userData user's basic info
     */
    public void setUserDetails(UserData userData) {
        // Updates memory only. Preferences keep the previously saved user, which the next onCreate
        // restores over this value.
        this.userData = userData;
    }

    /**
     * @brief Sets user details and secret token
     * @param userData user's basic info
     */
    public void setUserDetails(UserData userData, String sessionToken) {
        // Assigning through this still writes the shared static fields. The user as JSON and the
        // token are saved together with apply, which writes asynchronously.
        this.userData     = userData;
        this.sessionToken = sessionToken;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        sharedPreferences.edit()
                .putString(USER_DATA, new Gson().toJson(userData))
                .putString(SESSION_TOKEN, sessionToken)
                .apply();
    }

    /**
     * @brief Returns current logged in user
     * @return currently logged in user
     */
    public UserData getUserData() {
        return userData;
    }

    /**
     * @brief Returns current logged in user's secret token
     * @return currently logged in user's secret token
     */
    public String getSessionToken() {
        return sessionToken;
    }

    public void testClicked(View v) {
        Gson gson = new Gson();
        // Loads the haircut list from assets and opens TestActivity with the second haircut and a
        // fixed photo file. The list needs at least two entries. An IOException is only printed.
        try (InputStreamReader reader = new InputStreamReader(getSpecificApplication().getAssetInputStream(getResources(), "haircuts", ".json"))) {
            List<Haircut> haircuts = gson.fromJson(reader, new TypeToken<List<Haircut>>(){}.getType());
            TestActivity.start(this, new File(getExternalFilesDir("photos")+ "/1447415188427", "STICK_OUT_YOUR_TONGUE.jpg"), haircuts.get(1));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void logoutClicked(View v){
        logout(logoutListener);
    }

    public void logout(UserApi.GsonListener logoutListener){
        // Sends the current static token; the result goes to the given listener.
        new UserApi().logoutUser(this, sessionToken, logoutListener);
    }

    /**
     * @brief Returns instance of the app
     * @return StudioProApplication's instance
     */
    public StudioProApplication getSpecificApplication() {
        // The cast holds only while the application object is a StudioProApplication; otherwise it
        // throws ClassCastException.
        return ((StudioProApplication) getApplication());
    }

    /**
     * @brief Toggles language switcher
     * @param v ignored
     */
    public void languageSwitcherPressed(View v){
        // Get settings fragment
        SettingsFragment settingsF = (SettingsFragment) getSupportFragmentManager().findFragmentByTag(SETTINGS_FRAGMENT_TAG);
        // Does nothing when the settings overlay is not open.
        if (settingsF!=null) {
            // Toggle language switcher
            settingsF.toggleLanguageSwitcher();
        }

    }
}
