/*
 * Builds the settings screen from three parts: a language switcher for countries that have
 * switchable languages, social-media icons and other-app links from the application's link data,
 * and either a logged-in profile section or sign-up and login buttons. onAttach must run first. It
 * stores the host as BaseActivity, which setupContainers reads, and installs a logout listener
 * that onDetach removes. setupContainers runs from onCreateView, on every onResume and after each
 * logout response, so the sections follow the current login state. The profile picture is taken
 * with the camera, saved to the application's profile picture file and shown again.
 */
package com.brisavel.studiopro.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.brisavel.studiopro.R;
import com.brisavel.studiopro.StudioProApplication;
import com.brisavel.studiopro.activity.BaseActivity;
import com.brisavel.studiopro.activity.ChooseLookActivity;
import com.brisavel.studiopro.activity.LoginActivity;
import com.brisavel.studiopro.activity.RegisterActivity;
import com.brisavel.studiopro.activity.UpdateUserActivity;
import com.brisavel.studiopro.activity.WebActivity;
import com.brisavel.studiopro.model.LorealLinksGson;
import com.brisavel.studiopro.user.ServerResponse;
import com.brisavel.studiopro.user.UserApi;
import com.brisavel.studiopro.user.UserData;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SettingsFragment extends BaseFragment {
    /**
     * Set in onAttach and cleared in onDetach; setupContainers dereferences it, so it may only run
     * while the fragment is attached.
     */
    private BaseActivity baseActivity;
    private View info;
    private View loggedInContainer;
    private View loginContainer;
    private LinearLayout languageSwitcher;
    private ViewGroup socialMediaContainer;
    private ViewGroup otherAppsContainer;
    private TextView age;
    /**
     * Decided in onCreateView and read by setupContainers, which hides the logged-in logout button
     * when it is false.
     */
    private boolean hasLanguageSwitcher;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;
        // Country "ch" gets the Swiss settings layout and every other country the standard one;
        // both layouts must hold all the ids looked up below.
        if (!getBaseActivity().getSpecificApplication().getCountry().equals("ch")) {
            v = inflater.inflate(R.layout.settings, container, false);
        } else {
            v = inflater.inflate(R.layout.settings_swiss, container, false);
        }
        info = v.findViewById(R.id.info);
        loggedInContainer = v.findViewById(R.id.logged_in_container);
        loginContainer = v.findViewById(R.id.login_container);
        socialMediaContainer = v.findViewById(R.id.social_media);
        otherAppsContainer = v.findViewById(R.id.other_apps);
        languageSwitcher = v.findViewById(R.id.language_switcher_expanded);


        StudioProApplication studioProApplication = getBaseActivity().getSpecificApplication();
        HashMap<String, List<String>> switchableCountries = studioProApplication.getSwitchableLanguages();
        // The switcher is filled only when the map has an entry for the current country; otherwise
        // its children keep their layout text and get no listeners.
        if (switchableCountries == null || !switchableCountries.containsKey(studioProApplication.getCountry())) {
            hasLanguageSwitcher = false;
        }
        else{
            hasLanguageSwitcher = true;
            final List<String> languages = switchableCountries.get(studioProApplication.getCountry());

            // Child i is paired with languages.get(i), so the list must have at least as many
            // entries as the switcher has children.
            for (int i = 0; i < languageSwitcher.getChildCount(); i++) {
                TextView textView = (TextView) languageSwitcher.getChildAt(i);

                Locale locale = new Locale(languages.get(i), studioProApplication.getCountry());
                // Names each language in its own language and capitalizes the first letter, e.g.
                // "fr" gives "français", shown as "Français".
                String displayLanguage = locale.getDisplayLanguage(locale);
                displayLanguage = displayLanguage.substring(0, 1).toUpperCase() + displayLanguage.substring(1);

                final int finalI = i;
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A click stores the chosen language code as the application's override
                        // language.
                        getBaseActivity().getSpecificApplication().setOverrideLanguage(languages.get(finalI));
                    }
                });
                textView.setText(displayLanguage);

                // Highlights the entry for the language currently in use.
                if (studioProApplication.getLanguage().equals(languages.get(i))) {
                    textView.setTextColor(Color.parseColor("#e7e100"));
                }
            }
        }
        // Runs once: after the first layout, when the height is known, the listener removes itself
        // and moves the switcher up by its full height. toggleLanguageSwitcher then slides it down
        // from there.
        languageSwitcher.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                languageSwitcher.removeOnLayoutChangeListener(this);

                languageSwitcher.setTranslationY(-languageSwitcher.getHeight());
            }
        });

        final LorealLinksGson lorealLinksGson = getBaseActivity().getSpecificApplication().getLorealUrls();
        String[] socialNetworks;
        // Without link data both arrays are empty, so every social icon is hidden and every
        // other-app click returns early.
        if (lorealLinksGson == null) {
            socialNetworks = new String[0];
        } else {
            socialNetworks = lorealLinksGson.getSocialNetworksArr().toArray(new String[lorealLinksGson.getSocialNetworksArr().size()]);
        }
        String[] otherAppsArr;
        if (lorealLinksGson == null) {
            otherAppsArr = new String[0];
        } else {
            otherAppsArr = lorealLinksGson.getOtherAppsArr().toArray(new String[lorealLinksGson.getOtherAppsArr().size()]);
        }
        for (int i = 0; i < socialMediaContainer.getChildCount(); i++) {
            final int finalI = i;
            ImageView imageView = (ImageView) socialMediaContainer.getChildAt(i);
            // Icons past the end of the list, or with a null or empty URL, are hidden; the rest
            // get the icon of the first matching network.
            if (i < socialNetworks.length) {
                if (socialNetworks[i] == null || socialNetworks[i].isEmpty()) {
                    imageView.setVisibility(View.GONE);
                }
                else {
                    // Matching looks for a substring in the lowercased URL, in this order, and the
                    // first hit wins. A URL that matches none keeps the layout's image but still
                    // opens in WebActivity on click.
                    if (socialNetworks[i].toLowerCase().contains("twitter")) {
                        imageView.setImageResource(R.drawable.btnmenusocialtwitter);
                    } else if (socialNetworks[i].toLowerCase().contains("facebook")) {
                        imageView.setImageResource(R.drawable.btnmenusocialfacebook);
                    } else if (socialNetworks[i].toLowerCase().contains("instagram")) {
                        imageView.setImageResource(R.drawable.btnmenusocialinstagram);
                    } else if (socialNetworks[i].toLowerCase().contains("pinterest")) {
                        imageView.setImageResource(R.drawable.btnmenusocialpinterest);
                    } else if (socialNetworks[i].toLowerCase().contains("tumblr")) {
                        imageView.setImageResource(R.drawable.btnmenusocialtumblr);
                    } else if (socialNetworks[i].toLowerCase().contains("google")) {
                        imageView.setImageResource(R.drawable.btnmenusocialgoogle);
                    } else if (socialNetworks[i].toLowerCase().contains("youtube")) {
                        imageView.setImageResource(R.drawable.btnmenusocialyoutube);
                    } else if (socialNetworks[i].toLowerCase().contains("linkedin")) {
                        imageView.setImageResource(R.drawable.btnmenusociallinkedin);
                    }
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            WebActivity.start(getActivity(), socialNetworks[finalI]);
                        }
                    });
                }
            } else {
                imageView.setVisibility(View.GONE);
            }
        }
        for (int i = 0; i < otherAppsContainer.getChildCount(); i++) {
            final int finalI = i;
            otherAppsContainer.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A missing or null entry does nothing on click.
                    if (finalI >= otherAppsArr.length || otherAppsArr[finalI] == null) return;
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + otherAppsArr[finalI])));
                    } catch (ActivityNotFoundException e) {
                        WebActivity.start(getActivity(), "https://play.google.com/store/apps/details?id=" + otherAppsArr[finalI]);
                    }
                }
            });
        }
        // Runs before the view is returned, so getView() is still null and reloadImage skips the
        // profile image here; the image is filled in on onResume.
        setupContainers(v);

        return v;
    }


    /**
     * month is zero-based, as taken from Calendar.MONTH. The age is the difference in years, minus
     * one when today's month and day are still before the birthday's. For example, a 30-year
     * difference with today on 1 May and the birthday on 20 July gives 29.
     */
    private String getAge(int year, int month, int day) {
        Calendar dob = Calendar.getInstance();
        Calendar today = Calendar.getInstance();

        dob.set(year, month, day);

        int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);

        if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH)
                || (today.get(Calendar.MONTH) == dob.get(Calendar.MONTH) && today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }

        return Integer.toString(age);
    }


    /**
     * Shows either the logged-in section with greeting, age and profile actions, or the login
     * section with sign-up and login buttons. Each call sets the click listeners again, replacing
     * the earlier ones rather than adding to them.
     */
    public void setupContainers(View v) {
        final BaseActivity activity = baseActivity;
        activity.decorateActionBarForSettings();

        if (activity.isLoggedIn()) {

            UserData userData = activity.getUserData();

            info.setVisibility(View.INVISIBLE);
            loggedInContainer.setVisibility(View.VISIBLE);
            loginContainer.setVisibility(View.INVISIBLE);

            v.findViewById(R.id.edit_profile).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UpdateUserActivity.start(getActivity());
                }
            });

            View loggedInLogout = v.findViewById(R.id.logout_in_container);
            loggedInLogout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getBaseActivity().logoutClicked(v);
                }
            });
            // The logout button inside the logged-in section is hidden when the country has no
            // language switcher.
            if (!hasLanguageSwitcher) {

                loggedInLogout.setVisibility(View.INVISIBLE);
            }

            v.findViewById(R.id.try_a_new_look).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChooseLookActivity.start(getActivity());
                }
            });

            TextView welcome = v.findViewById(R.id.welcome);
            TextView ageAndCountry = v.findViewById(R.id.ageandcountry);



            welcome.setText(getBaseActivity().getSpecificApplication().getTranslationObject().getTranslationFor("HELLO") + " " + userData.getFirstname());
            try {
                // The birth date is stored as yyyyMMdd: "19900720" parses to year 1990, zero-based
                // month 6 and day 20, which matches the zero-based month that getAge expects.
                SimpleDateFormat ft = new SimpleDateFormat("yyyyMMdd");
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(ft.parse(userData.getDob()));
                String age = getAge(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));

                ageAndCountry.setText(userData.getCountry() + ", " + age);
            } catch (ParseException e) {
                e.printStackTrace();
            }


            reloadImage();
        } else {
            // The logged-out branch leaves the info view's visibility as it is, while the
            // logged-in branch hides it.
            loggedInContainer.setVisibility(View.INVISIBLE);
            loginContainer.setVisibility(View.VISIBLE);

            v.findViewById(R.id.signup).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RegisterActivity.start(getActivity());
                }
            });

            v.findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoginActivity.start(getActivity());
                }
            });

        }
    }

    /**
     * Does nothing until the fragment's view exists. It shows the saved picture when that file
     * exists, and a tap starts the camera with request code 8367, which onActivityResult matches.
     */
    private void reloadImage() {
        if (getView() == null) return;

        ImageView profileImage = getView().findViewById(R.id.profile_image);
        if (getBaseActivity().getSpecificApplication().getProfilePictureFile().exists()) {
            profileImage.setImageBitmap(BitmapFactory.decodeFile(getBaseActivity().getSpecificApplication().getProfilePictureFile().getAbsolutePath()));
        }

        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(cameraIntent, 8367);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 8367 && resultCode == Activity.RESULT_OK) {
            // With no output location given, the camera app returns a small bitmap in the "data"
            // extra; a null bitmap is ignored.
            Bitmap bmp = (Bitmap) intent.getExtras().get("data");
            if (bmp != null) {
                // The bitmap is written as PNG over the profile picture file and then shown again.
                // An IOException prints its stack trace and skips the reload.
                try (FileOutputStream out = new FileOutputStream(getBaseActivity().getSpecificApplication().getProfilePictureFile())) {
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                    reloadImage();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    @Override public void onResume() {
        super.onResume();
        // Rebuilds the sections each time the screen returns, e.g. after a login or profile update
        // in another activity.
        setupContainers(getView());
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);

        // The host must be a BaseActivity, or this cast throws.
        baseActivity = (BaseActivity) context;
        // Both a successful and a failed logout clear the stored user details and rebuild the
        // sections, so the screen shows the logged-out state either way.
        baseActivity.logoutListener = new UserApi.GsonListener() {
            @Override public void onResponse(ServerResponse json) {
                Log.i(this.getClass().getName(), json.getStatus());
                baseActivity.setUserDetails(null, null);
                setupContainers(getView());
            }
            @Override public void onFailure(VolleyError error) {
                if (error != null) error.printStackTrace();
                baseActivity.setUserDetails(null, null);
                setupContainers(getView());
            }
        };
    }
    @Override public void onDetach() {
        super.onDetach();

        // Removes the listener so that logout responses arriving after detach no longer reach this
        // fragment.
        baseActivity.logoutListener = null;
        baseActivity = null;
    }

    /**
     * When the switcher is INVISIBLE, slides it down from above over 700 ms and makes it visible
     * as the animation starts. Otherwise slides it back up by its height and sets it INVISIBLE
     * when that animation ends. Each call replaces the previous animation listener.
     */
    public void toggleLanguageSwitcher() {
        if (languageSwitcher.getVisibility() == View.INVISIBLE) {
            languageSwitcher.animate().setListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);

                    languageSwitcher.setVisibility(View.VISIBLE);
                    languageSwitcher.setTranslationY(-languageSwitcher.getHeight());
                }
            }).translationY(0).setDuration(700);
        }
        else {
            languageSwitcher.animate().setListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator animation) {
                    languageSwitcher.setVisibility(View.INVISIBLE);
                }
            }).translationY(-languageSwitcher.getHeight()).setDuration(700);
        }
    }

}
