/*
 * Shows a haircut try-on as four photo-booth shots in a grid on a "photo reel", then animates the
 * reel in once all four have rendered. start() passes a photo folder and a Haircut, and onCreate
 * waits for layout passes to widen the background before setupImageForFile loads each PhotoStep's
 * jpg, plus any saved JSON state, into a PhotoBoothImageView. Each onImageReady callback copies
 * that view's output into the matching ImageView and counts up; when the count reaches the number
 * of views, the reel slides and scales in, the bottom bar fades in and the first-run tutorial
 * appears. Tapping a wig image opens EditPhotoActivity, and onActivityResult swaps in the edited
 * file.
 */
package com.brisavel.studiopro.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.brisavel.studiopro.BuildConfig;
import com.brisavel.studiopro.R;
import com.brisavel.studiopro.fragment.ShareFragment;
import com.brisavel.studiopro.fragment.dialog.PhotoboothTutorialPopup;
import com.brisavel.studiopro.model.Haircut;
import com.brisavel.studiopro.model.PhotoBoothImageObject;
import com.brisavel.studiopro.model.PhotoStep;
import com.brisavel.studiopro.view.photobooth.PhotoBoothImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PhotoBoothResultsActivity extends BaseActivity implements PhotoBoothImageView.PhotoBoothImageViewListener,
        ShareFragment.ShareInterface {


    /**
     * Intent extra keys; both values are written in start() and read back with
     * getSerializableExtra in onCreate.
     */
    private final static String PICTURE_FOLDER = "PICTURE_FOLDER";
    private final static String HAIRCUT = "HAIRCUT";
    /**
     * Request code for EditPhotoActivity; onActivityResult ignores results carrying any other
     * code.
     */
    private final static int EDIT_PHOTO_REQ = 999;

    private File folder;
    private Haircut haircut;
    private PhotoBoothImageView topLeft;
    private PhotoBoothImageView topRight;
    private PhotoBoothImageView bottomLeft;
    private PhotoBoothImageView bottomRight;
    /**
     * Parallel lists in the order top-left, top-right, bottom-left, bottom-right; index i in
     * either list pairs with PhotoStep.values()[i] and with the file STEPNAME.jpg.
     */
    private List<PhotoBoothImageView> images = new ArrayList<>();
    private List<ImageView> imageViews = new ArrayList<>();
    private View photoReel;
    private TextView title;
    /**
     * Number of onImageReady callbacks so far; the reel animation starts once it reaches
     * images.size(), which is 4.
     */
    private int imagesSetupCount = 0;
    private ViewGroup grid;
    /**
     * Slot of the last tapped image, -1 until a click, and used as a list index when the edit
     * result comes back.
     */
    private int imagePressed = -1;
    /**
     * Holds the reel's drawing cache, which belongs to the view and is released when recycleBitmap
     * turns the cache off.
     */
    private Bitmap shareBitmap;

    /**
     * The folder must contain jpgs named after the PhotoStep values, because setupImageForFile
     * builds file names from them.
     */
    public static void start(Context context, File folder, Haircut haircut) {
        context.startActivity(new Intent(context, PhotoBoothResultsActivity.class)
                .putExtra(PICTURE_FOLDER, folder)
                .putExtra(HAIRCUT, haircut));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photobooth_results);
        grid = findViewById(R.id.grid);
        setupBottomBar();
        title = findViewById(R.id.title);
        topLeft = findViewById(R.id.left_top);
        topRight = findViewById(R.id.right_top);
        bottomLeft = findViewById(R.id.left_bottom);
        bottomRight = findViewById(R.id.right_bottom);

        topLeft.listener = this;
        topRight.listener = this;
        bottomLeft.listener = this;
        bottomRight.listener = this;
        photoReel = findViewById(R.id.photo_reel);
        photoReel.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Removed first so the reel is moved only on its first layout; a later layout
                // would otherwise reset the animated position.
                photoReel.removeOnLayoutChangeListener(this);
                photoReel.setScaleX(0.5f);
                photoReel.setScaleY(0.5f);
                // Starts the reel at half size and one full height above its slot; onImageReady
                // animates it back to translation 0 and scale 1.
                photoReel.setTranslationY(-photoReel.getHeight());
                photoReel.requestLayout();
            }
        });
        images.add(topLeft);
        images.add(topRight);
        images.add(bottomLeft);
        images.add(bottomRight);
        imageViews.add(findViewById(R.id.left_top_image));
        imageViews.add(findViewById(R.id.right_top_image));
        imageViews.add(findViewById(R.id.left_bottom_image));
        imageViews.add(findViewById(R.id.right_bottom_image));
        // Read before any layout callback can fire, so folder and haircut are set when
        // setupImageForFile runs.
        folder = (File) getIntent().getSerializableExtra(PICTURE_FOLDER);
        haircut = (Haircut) getIntent().getSerializableExtra(HAIRCUT);

        title.setText(haircut.getTvHaircutName());

        findViewById(R.id.background).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(final View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                v.removeOnLayoutChangeListener(this);
                float width = getResources().getDisplayMetrics().widthPixels;
                float height = getResources().getDisplayMetrics().heightPixels;

                float screenRatio = width / height;
                // Gives the background the screen's aspect ratio at its measured height, e.g.
                // screen 1080x1920 gives ratio 0.5625, and a height of 1601 gives 1601/2 = 800 by
                // integer division, so 800 × 0.5625 × 2 = 900 px wide.
                float newWidth = ((v.getMeasuredHeight() / 2) * screenRatio) * 2;
                v.getLayoutParams().width = (int) newWidth;
                // Image setup waits for the grid's first child to lay out again at the new width;
                // the loop assumes PhotoStep has no more values than there are entries in images.
                grid.getChildAt(0).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        v.removeOnLayoutChangeListener(this);
                        for (int i = 0; i < PhotoStep.values().length; i++) {
                            setupImageForFile(i, folder, haircut);
                        }
                    }
                });
                // Posted: a layout requested from inside this layout callback is dropped.
                v.post(new Runnable() {
                    @Override
                    public void run() {
                        // Reassigning the same params object requests the layout that applies the
                        // new width.
                        v.setLayoutParams(v.getLayoutParams());
                    }
                });
            }
        });
    }

    @Override
    public void decorateActionBar() {
        getActionBarDecorator().hideAll().showLeftArrow().showTitle();
    }


    /**
     * Loads STEPNAME.jpg from the folder and looks up saved edit state under a key made of the
     * EditPhotoActivity prefix and the file's absolute path. With stored JSON the four-argument
     * setup restores that state; otherwise the three-argument setup starts fresh.
     * BitmapFactory.decodeFile yields null if the file is missing or can't be decoded.
     */
    private void setupImageForFile(int i, File folder, Haircut haircut) {
        PhotoStep step = PhotoStep.values()[i];
        File f = new File(folder, step.name() + ".jpg");
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
        String json = p.getString(EditPhotoActivity.SHARED_PREFS_PHOTOBOOTH_IMAGE + f.getAbsolutePath(), null);
        PhotoBoothImageObject pbio = null;
        if (json != null) {
            pbio = new Gson().fromJson(json, PhotoBoothImageObject.class);
        }
        if (pbio != null) {
            images.get(i).setup(this, BitmapFactory.decodeFile(f.getAbsolutePath()), haircut.getTextureName(), pbio);
        } else {
            images.get(i).setup(this, BitmapFactory.decodeFile(f.getAbsolutePath()), haircut.getTextureName());
        }
    }

    @Override
    public void onImageReady(PhotoBoothImageView photoBoothImageView, PhotoBoothImageObject photoBoothImageObject) {

        // Counted before matching, so a callback from a view not in images still moves the
        // animation threshold.
        imagesSetupCount++;
        for (int i = 0; i < images.size(); i++) {
            // Matching is by view id, so the four PhotoBoothImageViews need distinct ids.
            if (images.get(i).getId() == photoBoothImageView.getId()) {
                ImageView imageView = imageViews.get(i);
                imageView.setImageBitmap(photoBoothImageView.getOutputImage());
                // The rendering view is hidden and its ImageView copy is what stays on screen and
                // gets tapped.
                photoBoothImageView.setVisibility(View.GONE);
                photoBoothImageView.finishGetOutputImage();
                final int finalI = i;
                PhotoStep step = PhotoStep.values()[i];
                final File f = new File(folder, step.name() + ".jpg");
                // Only images with a wig get a click listener, so other shots cannot be opened for
                // editing.
                if (photoBoothImageObject.hasWig()) {
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            imagePressed = finalI;
                            EditPhotoActivity.startForResult(PhotoBoothResultsActivity.this, f, haircut.getTextureName(), EDIT_PHOTO_REQ);
                        }
                    });
                }
                break;
            }
        }
        // Chain: slide down for 3000 ms, then scale to full size for 700 ms, then fade the bottom
        // bar in over 300 ms, then the tutorial check.
        if (imagesSetupCount >= images.size()) {
            photoReel.animate().withLayer().translationY(0).setDuration(3000).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    photoReel.animate().scaleX(1).scaleY(1).setDuration(700).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            findViewById(R.id.bottom_bar).animate().alpha(1).setDuration(300).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    super.onAnimationStart(animation);
                                    // The bar is made visible at alpha 0 as the fade starts, so it
                                    // goes from hidden straight into the fade rather than flashing
                                    // at its old alpha.
                                    findViewById(R.id.bottom_bar).setVisibility(View.VISIBLE);
                                    findViewById(R.id.bottom_bar).setAlpha(0);
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    // The tutorial shows only while the flag is false, and
                                    // commit() writes the flag synchronously right after showing
                                    // it. The profile-picture save below also runs only in this
                                    // first-time branch.
                                    if (!PreferenceManager.getDefaultSharedPreferences(PhotoBoothResultsActivity.this).getBoolean("SHOWN_PHOTO_REEL_TUTO", false)) {
                                        Dialog alertDialog = new PhotoboothTutorialPopup(PhotoBoothResultsActivity.this);
                                        if (!isFinishing()) {
                                            alertDialog.show();
                                            PreferenceManager.getDefaultSharedPreferences(PhotoBoothResultsActivity.this).edit().putBoolean("SHOWN_PHOTO_REEL_TUTO", true).commit();
                                            // The last list entry is the bottom-right image, the
                                            // last PhotoStep.
                                            final Bitmap bitmap = images.get(images.size() - 1).getOutputImage();
                                            // Save the last photo as the profile picture in the background
                                            Thread th = new Thread() {
                                                @Override
                                                public void run() {
                                                    super.run();
                                                    // PNG is lossless, so the quality argument 100 has
                                                    // no effect; try-with-resources closes the stream,
                                                    // and finally runs finishGetOutputImage even if the
                                                    // write fails.
                                                    try (FileOutputStream out = new FileOutputStream(getSpecificApplication().getProfilePictureFile())) {
                                                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                    } finally {
                                                        images.get(images.size() - 1).finishGetOutputImage();
                                                    }
                                                }
                                            };
                                            th.start();
                                        }
                                    }
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Anything but RESULT_OK leaves the image as it was; the edited file comes back in the
        // "file" extra and replaces the slot set by the last tap.
        if (requestCode == EDIT_PHOTO_REQ && resultCode == RESULT_OK) {
            File f = (File) data.getSerializableExtra("file");
            imageViews.get(imagePressed).setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageViews.get(imagePressed).setImageBitmap(BitmapFactory.decodeFile(f.getAbsolutePath()));
        }
    }

    /**
     * Wires the bottom-bar buttons: share opens the share screen, check opens BuyActivity for this
     * haircut, redo goes back, and heart saves the reel to the gallery.
     */
    private void setupBottomBar() {
        findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showShareScreen();
            }
        });
        findViewById(R.id.check).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BuyActivity.start(PhotoBoothResultsActivity.this, haircut);
            }
        });
        findViewById(R.id.redo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack(view);
            }
        });
        findViewById(R.id.heart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addImageToGallery();
            }
        });

    }

    /**
     * Saves the reel's drawing cache through MediaStore, titled with the current time in
     * milliseconds and described by the translated share text, then shows a dismiss-only
     * confirmation.
     */
    public void addImageToGallery() {
        ShareFragment.ShareObject shareObject = getBitmapToShare();
        MediaStore.Images.Media.insertImage(getContentResolver(), shareObject.bitmap, String.valueOf(System.currentTimeMillis()), shareObject.text);
        new AlertDialog.Builder(this).setTitle("STUDIO/PRO").setMessage(getSpecificApplication().getTranslationObject().getTranslationFor(getString(R.string.added_to_camera_roll))).setNegativeButton(getSpecificApplication().getTranslationObject().getTranslationFor(getString(R.string.dismiss)), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        }).show();

    }

    @Override
    public ShareFragment.ShareObject getBitmapToShare() {
        // Turning the cache on makes getDrawingCache render the reel as shown, edited images
        // included.
        photoReel.setDrawingCacheEnabled(true);
        shareBitmap = photoReel.getDrawingCache();
        return new ShareFragment.ShareObject() {
            {
                // Instance initializer of the anonymous ShareObject subclass, filling the fields
                // it inherits.
                bitmap = shareBitmap;
                text = getSpecificApplication().getTranslationObject().getTranslationFor(getString(R.string.share_text));
            }
        };
    }

    @Override
    public void recycleBitmap() {
        // Turning the cache off lets the view release the bitmap handed out by getBitmapToShare.
        photoReel.setDrawingCacheEnabled(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Outside dev builds, remove the captured photo folders
        if (!BuildConfig.FLAVOR.equals("dev")) {
            File[] files = getExternalFilesDir("photos").listFiles();
            for (File f : files) {
                if (f.isDirectory()) {
                    File[] pictures = f.listFiles();
                    for (File picture : pictures) {
                        picture.delete();
                    }
                    f.delete();
                }
            }
        }
    }
}
