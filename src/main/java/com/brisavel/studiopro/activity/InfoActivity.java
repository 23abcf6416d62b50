/*
 * Shows the app's info screen, where two links open bundled HTML pages in WebActivity and a label
 * gets the installed version name. The screen is launched through start, and onCreate wires the
 * views once the layout is set. The action bar is set to a back arrow, a title and the basket.
 */
package com.brisavel.studiopro.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brisavel.studiopro.R;

public class InfoActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, InfoActivity.class));
    }

    private View privacy;
    private View tandc;
    private TextView text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info);
        privacy = findViewById(R.id.privacy);
        tandc = findViewById(R.id.tandc);

        // The asset name is resolved on each click rather than once, and the result is prefixed
        // with the android_asset file URL so WebActivity loads it from the APK's assets folder.
        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String assetFileName = getSpecificApplication().getAssetFileNameFor(getResources(), "privacy", ".html");
                WebActivity.start(InfoActivity.this, "file:///android_asset/" + assetFileName);
            }
        });

        tandc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String assetFileName = getSpecificApplication().getAssetFileNameFor(getResources(), "cgu", ".html");
                WebActivity.start(InfoActivity.this, "file:///android_asset/" + assetFileName);
            }
        });

        // The layout text holds a "???" placeholder that is swapped for the versionName of this
        // package. If the package lookup throws NameNotFoundException, only the stack trace is
        // printed and the placeholder stays visible.
        text = findViewById(R.id.copyright_and_version);
        try {
            text.setText(text.getText().toString().replace("???", getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void decorateActionBar() {
        getActionBarDecorator()
                .hideAll()
                .showLeftArrow()
                .showTitle()
                .showBasket(this);
    }
}
