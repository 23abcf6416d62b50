/*
 * Hosts the photo editing screen, where a wig is fitted over a face photo and the result is saved
 * as a JPEG for the caller. The face arrives in the intent as a bitmap or a file, and the wig
 * arrives as a drawable entry name; for a file, any edit state stored earlier in shared
 * preferences is restored. A bottom bar switches between four tools: move and rotate, deform,
 * colour sliders and save. Each switch shows a progress dialog, animates panels and then runs
 * handleViewPressIndividually, which must dismiss that dialog. One-time tutorial banners are
 * tracked by boolean preference keys named after each tool.
 */
package com.brisavel.studiopro.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.brisavel.studiopro.R;
import com.brisavel.studiopro.fragment.ProgressDialog;
import com.brisavel.studiopro.fragment.ProgressDialogHiddenProgress;
import com.brisavel.studiopro.model.PhotoBoothImageObject;
import com.brisavel.studiopro.view.photobooth.PhotoBoothImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Also receives onImageReady from PhotoBoothImageView, which hides the fullscreen loader once the
 * image is set up.
 */
public class EditPhotoActivity extends BaseActivity implements PhotoBoothImageView.PhotoBoothImageViewListener {

    // Prefix of the preference key under which the edit state of a face file is stored
    public static final String SHARED_PREFS_PHOTOBOOTH_IMAGE = "SHARED_PREFS_PHOTOBOOTH_IMAGE";

    private PhotoBoothImageView photoBoothImageView;
    private ImageView moveAndRotate;
    private ImageView deform;
    private ImageView adjustColours;
    private ImageView save;
    private File faceFile;

    /**
     * These four values serve both as tutorial ids and as boolean preference keys; a key set to
     * true means that banner was dismissed and is not shown again.
     */
    private static final String TUTO_MOVE_HAIR =  "TUTO_MOVE_HAIR";
    private static final String TUTO_MOVE_PICTURE =  "TUTO_MOVE_PICTURE";
    private static final String TUTO_DISTORT =  "TUTO_DISTORT";
    private static final String TUTO_SLIDERS =  "TUTO_SLIDERS";

    /**
     * Key of the banner currently on screen; a touch on the overlay marks this key as seen.
     */
    private String currentTuto = TUTO_MOVE_HAIR;
    private TextView picture;
    private TextView hair;
    /**
     * Only one of editHair and editFace is true at a time; they choose which layer takes touch and
     * which brightness/contrast array the sliders write to.
     */
    private boolean editHair = true;
    private boolean editFace = false;
    private ViewGroup sliders;
    private ViewGroup slidersAndChoicesContainers;
    private SeekBar brightness, contrast;
    private View faceOrHairContainer;
    /**
     * Id of the bottom-bar button selected last; a click on that same button is ignored.
     */
    private int lastViewId;

    private View tutorialView;
    private TextView tutorialText;
    private ImageView tutorialImage;
    /**
     * Drawable resource entry name of the wig, not its numeric id.
     */
    private String wig;


    /**
     * @param wig the wig's drawable resource id
     */
    public static void start(Context context, File face, int wig) {
        // The wig id is turned into its resource entry name, so every entry point passes the
        // activity a string extra.
        context.startActivity(new Intent(context, EditPhotoActivity.class).putExtra("face_file", face).putExtra("wig", context.getResources().getResourceEntryName(wig)));
    }

    public static void startForResult(Activity context, File face, String wig,int requestCode) {
        // Here the wig is already an entry name and the caller gets the saved file back in
        // onActivityResult under the "file" extra.
        context.startActivityForResult(new Intent(context, EditPhotoActivity.class).putExtra("face_file", face).putExtra("wig",wig),requestCode);
    }

    public static void start(Context context, Bitmap face, int wig) {
        // The bitmap travels as a Parcelable intent extra; this path has no face file, so its edit
        // state is never stored.
        context.startActivity(new Intent(context, EditPhotoActivity.class).putExtra("face_bitmap", face).putExtra("wig", context.getResources().getResourceEntryName(wig)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_photo);
        tutorialView = findViewById(R.id.tutorial);
        tutorialText = findViewById(R.id.tuto_text);
        tutorialImage = findViewById(R.id.tuto_image);
        // Any touch on the overlay closes the banner and commits its key as seen. Returning false
        // leaves the event unconsumed by this listener.
        findViewById(R.id.overlay).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideTutorialView();
                // commit() writes synchronously, so the flag is stored before the next tool switch
                // reads it.
                PreferenceManager.getDefaultSharedPreferences(EditPhotoActivity.this).edit().putBoolean(currentTuto, true).commit();
                return false;
            }
        });
        photoBoothImageView = findViewById(R.id.photobooth_image);
        photoBoothImageView.listener = this;

        sliders = findViewById(R.id.sliders);
        slidersAndChoicesContainers = findViewById(R.id.sliders_and_choice_container);
        faceOrHairContainer = findViewById(R.id.face_or_hair);
        hair = findViewById(R.id.hair_button);
        picture = findViewById(R.id.picture_button);
        moveAndRotate = findViewById(R.id.move_and_rotate);
        deform = findViewById(R.id.deform);
        adjustColours = findViewById(R.id.colors);
        save = findViewById(R.id.save);


        brightness = findViewById(R.id.brightness);
        contrast = findViewById(R.id.contrast);
        SeekBar.OnSeekBarChangeListener seekbarListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The check on fromUser skips calls made by setProgress in the hair and picture
                // handlers, so loading a layer's values does not write them back.
                if (fromUser) {
                    // Index 0 holds brightness and index 1 contrast for both arrays; the wig array
                    // is written unless the face is being edited.
                    if (editFace) {
                        PhotoBoothImageObject photoBoothImageObject = photoBoothImageView.getPhotoBoothImageObject();
                        photoBoothImageObject.brightnessContrastFace[0] = brightness.getProgress();
                        photoBoothImageObject.brightnessContrastFace[1] = contrast.getProgress();
                    }
                    else if (editHair) {
                        PhotoBoothImageObject photoBoothImageObject = photoBoothImageView.getPhotoBoothImageObject();
                        photoBoothImageObject.brightnessContrastWig[0] = brightness.getProgress();
                        photoBoothImageObject.brightnessContrastWig[1] = contrast.getProgress();
                    }
                    photoBoothImageView.updateBrightnessAndContrast();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        };
        brightness.setOnSeekBarChangeListener(seekbarListener);
        contrast.setOnSeekBarChangeListener(seekbarListener);

        setupListenerForBottomBar();
        // A bitmap extra takes priority over a file. If neither is present, setup is never called.
        Bitmap bitmap = getIntent().getParcelableExtra("face_bitmap");
        faceFile = (File) getIntent().getSerializableExtra("face_file");
        wig = getIntent().getStringExtra("wig");
        if (bitmap != null) {
            photoBoothImageView.setup(this, bitmap, wig);
        } else if (faceFile != null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            // The key is the prefix plus the file's absolute path, which is the same key the save
            // branch writes, so reopening a file restores its last saved edits.
            String json = sharedPreferences.getString(SHARED_PREFS_PHOTOBOOTH_IMAGE+faceFile.getAbsolutePath(), null);
            PhotoBoothImageObject pbio = null;
            if (json != null) {
                pbio = new Gson().fromJson(json, PhotoBoothImageObject.class);
            }
            if (pbio != null) {
                // The restored state is passed along with the decoded file; when no JSON exists,
                // the view starts from its defaults.
                photoBoothImageView.setup(this, BitmapFactory.decodeFile(faceFile.getAbsolutePath()),wig, pbio);
            } else {
                photoBoothImageView.setup(this, BitmapFactory.decodeFile(faceFile.getAbsolutePath()),wig);
            }

        }
        photoBoothImageView.setEnableTouchingForWig(true).setEnableTouchingForFace(false);
        hair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching to hair enables touch on the wig only, greys the picture label and
                // loads the wig's stored values into both sliders.
                editHair = true;
                editFace = false;
                photoBoothImageView.setEnableTouchingForWig(editHair).setEnableTouchingForFace(editFace);
                hair.setTextColor(Color.parseColor("#000000"));
                picture.setTextColor(Color.parseColor("#808080"));
                PhotoBoothImageObject photoBoothImageObject = photoBoothImageView.getPhotoBoothImageObject();
                int[] brightnessAndContrast = photoBoothImageObject.brightnessContrastWig;
                brightness.setProgress(brightnessAndContrast[0]);
                contrast.setProgress(brightnessAndContrast[1]);

                currentTuto = TUTO_MOVE_HAIR;
                if (!PreferenceManager.getDefaultSharedPreferences(EditPhotoActivity.this).getBoolean(TUTO_MOVE_HAIR, false)) {
                    showTutorialView("ZOOM AND ADJUST THE POSITION OF THE HAIR WITH YOUR FINGERS", 0);
                } else {
                    hideTutorialView();
                }
            }
        });
        picture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of the hair handler: touch goes to the face only and the sliders show the
                // face's values.
                editHair = false;
                editFace = true;
                photoBoothImageView.setEnableTouchingForWig(editHair).setEnableTouchingForFace(editFace);
                picture.setTextColor(Color.parseColor("#000000"));
                hair.setTextColor(Color.parseColor("#808080"));
                PhotoBoothImageObject photoBoothImageObject = photoBoothImageView.getPhotoBoothImageObject();
                int[] brightnessAndContrast = photoBoothImageObject.brightnessContrastFace;
                brightness.setProgress(brightnessAndContrast[0]);
                contrast.setProgress(brightnessAndContrast[1]);

                currentTuto = TUTO_MOVE_PICTURE;
                if (!PreferenceManager.getDefaultSharedPreferences(EditPhotoActivity.this).getBoolean(TUTO_MOVE_PICTURE, false)) {
                    showTutorialView("ZOOM AND ADJUST THE POSITION OF THE PICTURE WITH YOUR FINGERS", 0);
                } else {
                    hideTutorialView();
                }
            }
        });
        // Selecting hair through a real click runs the same setup a user tap would (touch flags,
        // slider values, first-time banner). Applying brightness and contrast afterwards renders
        // the loaded values.
        hair.performClick();
        photoBoothImageView.updateBrightnessAndContrast();
    }

    @Override
    public void decorateActionBar() {
        getActionBarDecorator().hideAll().showLeftArrow().showTitle().showBasket(this);
    }

    /**
     * Carries out the tool picked in the bottom bar once the panel transitions have started. Every
     * branch dismisses progressDialog, some after a delay, and lastViewId is updated last so later
     * clicks compare against this tool.
     */
    private void handleViewPressIndividually(View v, final ProgressDialog progressDialog) {
        if (v.getId() == moveAndRotate.getId()) {
            // Move and rotate reopens the banner of whichever layer is active and re-enables touch
            // for it, because the click listener turned touch off for other tools.
            if (editFace) {
                currentTuto = TUTO_MOVE_PICTURE;
                if (!PreferenceManager.getDefaultSharedPreferences(EditPhotoActivity.this).getBoolean(TUTO_MOVE_PICTURE, false)) {
                    showTutorialView(getString(R.string.tutorial_move_picture), 0);
                } else {
                    hideTutorialView();
                }
            } else if (editHair) {
                currentTuto = TUTO_MOVE_HAIR;
                if (!PreferenceManager.getDefaultSharedPreferences(EditPhotoActivity.this).getBoolean(TUTO_MOVE_HAIR, false)) {
                    showTutorialView(getString(R.string.tutorial_move_hair), 0);
                } else {
                    hideTutorialView();
                }
            }
            photoBoothImageView.setEnableTouchingForWig(editHair).setEnableTouchingForFace(editFace);
            progressDialog.dismiss();
        }
        else if (v.getId() == deform.getId()) {
            currentTuto = TUTO_DISTORT;
            if (!PreferenceManager.getDefaultSharedPreferences(EditPhotoActivity.this).getBoolean(TUTO_DISTORT, false)) {
                showTutorialView(getString(R.string.tutorial_distort), -1);
            } else {
                hideTutorialView();
            }
            // Coming straight from move and rotate, the face/hair switch is hidden here. Coming
            // from the sliders, the slide-out animation's end handler hides it instead.
            if (lastViewId == moveAndRotate.getId()) {
                faceOrHairContainer.setVisibility(View.INVISIBLE);
            }

            // The two delays stagger the work: the hair layer switches mode at 150 ms, and the
            // control points appear and the dialog closes at 1000 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    photoBoothImageView.makeHairOpenGl(true);
                }
            }, 150);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    photoBoothImageView.showControlPoints();
                    progressDialog.dismiss();
                }
            }, 1000);
        }
        else if (v.getId() == adjustColours.getId()) {
            currentTuto = TUTO_SLIDERS;
            if (!PreferenceManager.getDefaultSharedPreferences(EditPhotoActivity.this).getBoolean(TUTO_SLIDERS, false)) {
                showTutorialView(getString(R.string.tutorial_sliders), -1);
            } else {
                hideTutorialView();
            }

            // The listener is attached before the sliders become visible, so it fires on their
            // first layout with a measured height. It removes itself, so the slide-in runs only
            // once per opening.
            findViewById(R.id.sliders).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    sliders.removeOnLayoutChangeListener(this);
                    // The container is pushed down by the slider height and then animated up by
                    // the same amount, so the sliders rise from below. For example, a height of
                    // 200 px goes from +200 to 0 over 400 ms.
                    slidersAndChoicesContainers.setTranslationY(sliders.getMeasuredHeight());
                    slidersAndChoicesContainers.animate().translationYBy(-sliders.getMeasuredHeight()).setDuration(400).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);
                            progressDialog.dismiss();

                        }
                    });
                }
            });
            findViewById(R.id.sliders).setVisibility(View.VISIBLE);
        }
        else if (v.getId() == save.getId()) {
            tutorialView.setVisibility(View.INVISIBLE);
            // The edit state is stored before rendering, under the same key that onCreate reads. A
            // photo handed as a bitmap has no file to reopen, so its state is not kept.
            String json = new Gson().toJson(photoBoothImageView.getPhotoBoothImageObject());
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            if (faceFile != null) {
                editor.putString(SHARED_PREFS_PHOTOBOOTH_IMAGE + faceFile.getAbsolutePath(), json);
            }
            editor.commit();

            // The background task only waits 1200 ms; onPostExecute then reads the output image on
            // the UI thread. The JPEG is written on a separate plain thread.
            final AsyncTask render = new AsyncTask<Object, Object, Object>() {
                @Override
                protected Object doInBackground(Object[] params) {
                    try {
                        Thread.sleep(1200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Object o) {
                    super.onPostExecute(o);
                    final Bitmap bitmap = photoBoothImageView.getOutputImage();
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();

                            FileOutputStream out = null;
                            // Written to the cache directory under the face file's name (face.jpg
                            // for a bitmap), at JPEG quality 60. Output for the same name replaces
                            // the previous file.
                            final File f = new File(EditPhotoActivity.this.getCacheDir(), faceFile != null ? faceFile.getName() : "face.jpg");
                            try {
                                out = new FileOutputStream(f);
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } finally {
                                try {
                                    if (out != null) {
                                        out.close();
                                    }
                                } catch (IOException e) {
                                }
                                // Called in finally, so finishGetOutputImage runs whether or not
                                // the file could be opened.
                                photoBoothImageView.finishGetOutputImage();
                            }
                            // The result and finish() go through the UI thread because this code
                            // runs on the worker thread; the file is returned even if writing
                            // failed.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setResult(RESULT_OK, new Intent().putExtra("file", f));
                                    finish();
                                }
                            });
                        }
                    }.start();
                }
            };

            render.execute();
        }
        lastViewId = v.getId();
    }

    /**
     * Wires one shared click handler to all four bottom-bar buttons and marks move and rotate as
     * the starting tool.
     */
    private void setupListenerForBottomBar() {
        final View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Repeated taps on the selected tool do nothing, so no extra progress dialog is
                // opened.
                if (v.getId() != lastViewId) {
                    final ProgressDialog progressDialog = new ProgressDialogHiddenProgress().hideProgress();
                    progressDialog.show(getSupportFragmentManager(), "prog");
                    moveAndRotate.setBackgroundColor(Color.TRANSPARENT);
                    deform.setBackgroundColor(Color.TRANSPARENT);
                    adjustColours.setBackgroundColor(Color.TRANSPARENT);
                    save.setBackgroundColor(Color.TRANSPARENT);
                    // All four buttons are cleared first, so only the pressed one keeps the yellow
                    // highlight.
                    v.setBackgroundColor(Color.parseColor("#e7e100"));

                    // Every tool except move and rotate disables touch on both layers. The
                    // move-and-rotate branch restores it for the active layer.
                    if (v.getId() != moveAndRotate.getId()) {
                        photoBoothImageView.setEnableTouchingForWig(false).setEnableTouchingForFace(false);
                    }

                    // Leaving the colour tool while the sliders show slides them down by their own
                    // height. At the end they become GONE and the translation goes back to 0,
                    // which is the offset the next slide-in expects.
                    if (v.getId() != adjustColours.getId() && sliders.getVisibility() == View.VISIBLE) {
                        slidersAndChoicesContainers.animate().translationYBy(sliders.getMeasuredHeight()).setDuration(400).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                sliders.setVisibility(View.GONE);
                                slidersAndChoicesContainers.setTranslationY(0);
                                if (v.getId() == deform.getId()) {
                                    faceOrHairContainer.setVisibility(View.INVISIBLE);
                                }
                            }
                        });
                    }
                    // Every tool except deform waits 500 ms, turns the hair's OpenGL mode off,
                    // shows the face/hair switch and then hands over. That path dismisses the
                    // dialog here and again inside the handler.
                    if (v.getId() != deform.getId()) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                photoBoothImageView.makeHairOpenGl(false);
                                progressDialog.dismiss();
                                faceOrHairContainer.setVisibility(View.VISIBLE);
                                handleViewPressIndividually(v, progressDialog);
                            }
                        }, 500);
                    } else {
                        // Deform goes straight on, because its own branch switches the hair mode
                        // on with its own delays.
                        handleViewPressIndividually(v, progressDialog);
                    }

                }
            }
        };
        moveAndRotate.setOnClickListener(onClickListener);
        // Starting here means the first tap on move and rotate is ignored as a repeat.
        lastViewId = moveAndRotate.getId();
        deform.setOnClickListener(onClickListener);
        adjustColours.setOnClickListener(onClickListener);
        save.setOnClickListener(onClickListener);
    }

    /**
     * Captures the view's drawing cache and scales it to the stored fit-to-screen size, truncating
     * the float dimensions to whole pixels.
     */
    private Bitmap saveOutputImage() {
        float bitmapDimensions[] = photoBoothImageView.getPhotoBoothImageObject().bitmapFitToScreenDim;

        photoBoothImageView.setDrawingCacheEnabled(true);

        Bitmap bitmap = photoBoothImageView.getDrawingCache();
        return Bitmap.createScaledBitmap(bitmap, (int) bitmapDimensions[0], (int) bitmapDimensions[1], false);
    }

    /**
     * Reaches the base back behaviour directly, because calling onBackPressed here would open the
     * confirmation dialog again.
     */
    private void forceOnBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation, with the texts taken from the app's translation object. Yes
        // sets RESULT_CANCELED and leaves, while No keeps the activity open.
        new MaterialDialog.Builder(this)
                .title("STUDIO/PRO")
                .content(getSpecificApplication().getTranslationObject().getTranslationFor("Are you sure?"))
                .positiveText(getSpecificApplication().getTranslationObject().getTranslationFor("Yes"))
                .negativeText(getSpecificApplication().getTranslationObject().getTranslationFor("No"))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        setResult(RESULT_CANCELED);
                        forceOnBackPressed();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                    }
                })
                .show();
    }


    @Override
    public void onImageReady(PhotoBoothImageView photoBoothImageView, PhotoBoothImageObject photoBoothImageObject) {
        // Fades the fullscreen loader to alpha 0 over 300 ms and then makes it INVISIBLE, so it
        // stops covering the editor.
        findViewById(R.id.fullscreen_progress).animate().alpha(0).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                findViewById(R.id.fullscreen_progress).setVisibility(View.INVISIBLE);
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Does nothing if the banner is already INVISIBLE. Otherwise it slides left by its own width
     * (600 px wide ends at -600) and then turns INVISIBLE.
     */
    public void hideTutorialView() {
        if (tutorialView.getVisibility() != View.INVISIBLE) {
            tutorialView.clearAnimation();
            tutorialView.animate().setDuration(400).translationX(-tutorialView.getWidth()).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    tutorialView.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * Slides the banner back to translationX 0 over 400 ms. Text, image visibility and the
     * starting offset are set when the animation starts.
     */
    public void showTutorialView(final String text, final int image) {
        tutorialView.clearAnimation();
        tutorialView.animate().setDuration(400).translationX(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                if (tutorialView.getVisibility() != View.VISIBLE) {
                    tutorialView.setVisibility(View.VISIBLE);
                }
                tutorialText.setText(text);
                // Only -1 is checked: it hides the image, and any other value shows it. The value
                // itself is never used as an image.
                if (image == -1) {
                    tutorialImage.setVisibility(View.GONE);
                } else {
                    tutorialImage.setVisibility(View.VISIBLE);
                }
                // Places the banner one width to the right at the start of the slide, so it no
                // longer sits at the negative offset left by hideTutorialView.
                tutorialView.setTranslationX(tutorialView.getWidth());
            }
        });
    }
}
