package com.brisavel.studiopro;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.brisavel.studiopro.model.CountryListGson;
import com.brisavel.studiopro.model.LorealLinksGson;
import com.facebook.appevents.AppEventsLogger;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jack.advancedwidgets.AdvancedHelper;

/**
 * @brief The app: its language, translations and the assets chosen for that language
 */
public class StudioProApplication extends Application implements AdvancedHelper.TranslationObjectAccess {
    /**
     * Preferences of its own, since MainMenuActivity clears the default ones at every start.
     */
    private static final String LANGUAGE_PREFERENCES = "language";
    private static final String OVERRIDE_LANGUAGE    = "OVERRIDE_LANGUAGE";

    public enum AssetFilePreference {
        /** The current language's version (name_language) when there is one, else the plain one */
        LANGUAGE
    }

    private AdvancedHelper.TranslationObject translationObject;
    private String translationLanguage;

    /**
     * @brief Starts the app's analytics logging
     */
    public void initialiseAnalytics() {
        AppEventsLogger.activateApp(this);
    }

    /**
     * @return the language chosen in the switcher, else the device's
     */
    public String getLanguage() {
        String language = getSharedPreferences(LANGUAGE_PREFERENCES, MODE_PRIVATE).getString(OVERRIDE_LANGUAGE, null);
        return language != null ? language : Locale.getDefault().getLanguage();
    }

    public void setOverrideLanguage(String language) {
        getSharedPreferences(LANGUAGE_PREFERENCES, MODE_PRIVATE).edit().putString(OVERRIDE_LANGUAGE, language).apply();
    }

    /**
     * @return the device's country, lower case
     */
    public String getCountry() {
        return Locale.getDefault().getCountry().toLowerCase(Locale.US);
    }

    /**
     * @return country to the languages a user may switch between
     */
    public HashMap<String, List<String>> getSwitchableLanguages() {
        return readAsset("switchable_languages.json", new TypeToken<HashMap<String, List<String>>>(){}.getType());
    }

    @Override
    public AdvancedHelper.TranslationObject getTranslationObject() {
        final String language = getLanguage();
        if (translationObject == null || !language.equals(translationLanguage)) {
            Map<String, String> map = readAsset("translations/" + language + ".json", new TypeToken<HashMap<String, String>>(){}.getType());
            final Map<String, String> translations = map != null ? map : new HashMap<String, String>();
            translationLanguage = language;
            translationObject = new AdvancedHelper.TranslationObject() {
                @Override
                public Map<String, String> getTranslations() {
                    return translations;
                }
            };
        }
        return translationObject;
    }

    /**
     * @return name_language + ext when the assets hold it, else name + ext
     */
    public String getAssetFileNameFor(Resources resources, String name, String ext) {
        String localised = name + "_" + getLanguage() + ext;
        try {
            if (Arrays.asList(resources.getAssets().list("")).contains(localised)) {
                return localised;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return name + ext;
    }

    public InputStream getAssetInputStream(Resources resources, String name, String ext) throws IOException {
        return resources.getAssets().open(getAssetFileNameFor(resources, name, ext));
    }

    /**
     * @return the drawable name_language when there is one, else name
     */
    public int getDrawableResourceId(Resources resources, String name, AssetFilePreference preference) {
        int id = 0;
        if (preference == AssetFilePreference.LANGUAGE) {
            id = resources.getIdentifier(name + "_" + getLanguage(), "drawable", getPackageName());
        }
        return id != 0 ? id : resources.getIdentifier(name, "drawable", getPackageName());
    }

    public CountryListGson getCountryList() {
        return readAsset(getAssetFileNameFor(getResources(), "countries", ".json"), CountryListGson.class);
    }

    public LorealLinksGson getLorealUrls() {
        return readAsset(getAssetFileNameFor(getResources(), "links", ".json"), LorealLinksGson.class);
    }

    public File getProfilePictureFile() {
        return new File(getFilesDir(), "profile.png");
    }

    /**
     * @return the asset read as json, or null when there is no such asset
     */
    private <T> T readAsset(String fileName, Type type) {
        try (InputStream inputStream = getAssets().open(fileName)) {
            return new Gson().fromJson(new InputStreamReader(inputStream, "UTF-8"), type);
        } catch (IOException e) {
            return null;
        }
    }
}
