/*
 * Builds the app's start menu, with three buttons that open the choose-look, lookbook and scan
 * screens. On each creation it first initialises analytics and then wipes the default shared
 * preferences. For Greek ("el"), each button gets a narrow Arial typeface loaded from assets. The
 * action bar adds a test entry only in the dev flavor.
 */
package com.brisavel.studiopro.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.brisavel.studiopro.BuildConfig;
import com.brisavel.studiopro.R;

public class MainMenuActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSpecificApplication().initialiseAnalytics();

        // Every entry in the default shared preferences is removed each time this menu is created.
        // commit() writes synchronously, so the wipe finishes before the layout is set.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.clear();
        editor.commit();

        setContentView(R.layout.main_menu);
        TextView tryANewLook = findViewById(R.id.try_a_new_look);
        // The language check and font load are repeated for each of the three buttons. The asset
        // is read once per button rather than shared.
        if ((getSpecificApplication().getLanguage()).equals("el")) {
            Typeface type = Typeface.createFromAsset(getAssets(), "arial_narrow.ttf");
            tryANewLook.setTypeface(type);
        }
        tryANewLook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChooseLookActivity.start(MainMenuActivity.this);
            }
        });

        TextView lookbook = findViewById(R.id.look_book);
        if ((getSpecificApplication().getLanguage()).equals("el")) {
            Typeface type = Typeface.createFromAsset(getAssets(), "arial_narrow.ttf");
            lookbook.setTypeface(type);
        }
        lookbook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LookbookActivity.start(MainMenuActivity.this);
            }
        });

        TextView scan = findViewById(R.id.scan);
        if ((getSpecificApplication().getLanguage()).equals("el")) {
            Typeface type = Typeface.createFromAsset(getAssets(), "arial_narrow.ttf");
            scan.setTypeface(type);
        }
        scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScanActivity.start(MainMenuActivity.this);
            }
        });
    }

    @Override
    public void decorateActionBar() {
        getActionBarDecorator()
                .hideAll()
                .showHamburger()
                .showTitle()
                .showBasket(this)
                .showInfo();
        // Test entry is only shown in dev builds
        if (BuildConfig.FLAVOR.equals("dev"))
            getActionBarDecorator()
                    .showTest();

    }

    public static void start(Context context) {
        Intent intent = new Intent(context, MainMenuActivity.class);
        context.startActivity(intent);
    }
}
