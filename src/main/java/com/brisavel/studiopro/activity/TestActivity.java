package com.brisavel.studiopro.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.brisavel.studiopro.model.Haircut;
import com.brisavel.studiopro.view.photobooth.PhotoBoothImageView;

import java.io.File;

/**
 * Developer screen: one booth photo with the haircut's wig placed on its face, to try the
 * detection and the wig's placement by hand.
 */
public class TestActivity extends BaseActivity {

    private final static String PICTURE = "PICTURE";
    private final static String HAIRCUT = "HAIRCUT";

    public static void start(Context context, File picture, Haircut haircut) {
        context.startActivity(new Intent(context, TestActivity.class)
                .putExtra(PICTURE, picture)
                .putExtra(HAIRCUT, haircut));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File picture = (File) getIntent().getSerializableExtra(PICTURE);
        Haircut haircut = (Haircut) getIntent().getSerializableExtra(HAIRCUT);
        Bitmap face = BitmapFactory.decodeFile(picture.getAbsolutePath());
        // Only a dev build keeps the booth's photos: without that photo there is nothing to show.
        if (face == null) {
            finish();
            return;
        }
        PhotoBoothImageView photoBoothImageView = new PhotoBoothImageView(this);
        setContentView(photoBoothImageView);
        photoBoothImageView.setup(this, face, haircut.getTextureName());
    }

    @Override
    public void decorateActionBar() {
        getActionBarDecorator().hideAll().showLeftArrow().showTitle();
    }
}
