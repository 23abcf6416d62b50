/*
 * Runs a four-shot monochrome photo session for the haircut passed in the starting intent. The
 * start button hides the tutorial views, makes a new folder named by the current time and calls
 * takePhoto for the first step. takePhoto shows that step's instruction image, counts down over
 * the timer's circles, then asks the camera fragment for a shot. The fragment's onPhotoTaken
 * callback plays a flash and shutter sound and starts the next step until step index 3 is done,
 * and onFinished opens the results screen with the folder. All sounds share one MediaPlayer field,
 * which playSound replaces as needed.
 */
package com.brisavel.studiopro.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisavel.studiopro.R;
import com.brisavel.studiopro.model.Haircut;
import com.brisavel.studiopro.model.PhotoStep;
import com.brisavel.studiopro.utils.TaggedViewExecutor;

import jack.easycamera.CameraFragment;

import java.io.File;

public class PhotoboothActivity extends BaseActivity {

    private static final String HAIRCUT = "HAIRCUT";
    /**
     * Shots per session; onPhotoTaken also uses it as its last-index check, so PhotoStep needs at
     * least this many constants.
     */
    private static final int NUMBER_OF_PICTURES = 4;
    private CameraFragment cameraFragment;
    private Haircut haircut;
    private MediaPlayer mediaPlayer;
    private File outputFolder;

    private View flash;
    private TextView titleTv;
    private View backgroundView;
    private View bottomBar;
    private View start;
    private LinearLayout timer;
    private View cameraView;

    /**
     * Countdown sound for each timer tick, indexed by tick number; the timer layout must have no
     * more children than this array has entries.
     */
    private int[] timerSounds = new int[]{
        R.string.countdown_sound_3,
        R.string.countdown_sound_2,
        R.string.countdown_sound_1
    };

    private ImageView instruction;
    private View mainContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.try_look_camera);

        flash = findViewById(R.id.flash);
        timer = findViewById(R.id.timer);

        cameraFragment = (CameraFragment)getSupportFragmentManager().findFragmentById(R.id.camera_view);

        // after each photo, launch flash and the next photo
        cameraFragment.listener = new CameraFragment.CameraListener(){

            // Called with the zero-based index of the shot just saved. The flash fades in over 600
            // ms with the shutter sound, then fades out over 600 ms, and only then does the next
            // step start, so the next countdown never overlaps the flash. Example: step 2 starts
            // PhotoStep.values()[3]; step 3 starts nothing, since 3 < 3 is false.
            @Override
            public void onPhotoTaken(final int step, Bitmap bitmapImage) {
                flash.animate().setDuration(600).alpha(1).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        playSound(getString(R.string.shutter_sound));
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        flash.animate().setDuration(600).alpha(0).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                if(step < NUMBER_OF_PICTURES - 1){
                                    takePhoto(PhotoStep.values()[step + 1]);
                                }
                            }
                        });
                    }
                });
            }

            // finish() takes this screen off the back stack before the results open; outputFolder
            // is the one the start button created.
            @Override
            public void onFinished() {
                PhotoboothActivity.this.finish();
                PhotoBoothResultsActivity.start(PhotoboothActivity.this, outputFolder, getHaircut());
            }

            @Override
            public void onCameraSetup(Camera camera, Camera.Parameters params) {
                super.onCameraSetup(camera, params);
                // Applies the mono colour effect to the parameters the fragment passes in, after
                // its default setup has run.
                params.setColorEffect(Camera.Parameters.EFFECT_MONO);
            }
        };

        mainContainer = findViewById(R.id.main_container);

        // The intent must carry a Haircut under HAIRCUT, as start puts it there; otherwise haircut
        // is null and the next lines throw.
        haircut = (Haircut) getIntent().getSerializableExtra(HAIRCUT);
        titleTv = findViewById(R.id.title);
        titleTv.setText(haircut.getTvHaircutName());
        // Runs once, because it removes itself on the first layout pass. It then hides the title
        // when the title's on-screen bottom lies below the top of the first instruction text.
        // Example: a title bottom of 420 and an instructions top of 400 gives INVISIBLE, which
        // keeps the title's space in the layout.
        titleTv.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                titleTv.removeOnLayoutChangeListener(this);

                Rect instructionsRect = new Rect();
                Rect titleRect = new Rect();
                View instructionsTv = findViewById(R.id.tut_instructions_1);
                instructionsTv.getGlobalVisibleRect(instructionsRect);
                titleTv.getGlobalVisibleRect(titleRect);
                Log.i("JACK", instructionsRect.toString());
                Log.i("JACK", titleRect.toString());
                if(titleRect.bottom > instructionsRect.top){
                    titleTv.setVisibility(View.INVISIBLE);
                }
                else{
                    titleTv.setVisibility(View.VISIBLE);
                }
            }
        });

        instruction = findViewById(R.id.instruction);
        backgroundView = findViewById(R.id.photobooth_background);
        bottomBar = findViewById(R.id.bottom_bar);
        cameraView = findViewById(R.id.camera_view);

        start = findViewById(R.id.start);
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cuts off the tutorial sound started at the end of onCreate before the session
                // begins.
                stopAllSound();
                getSupportActionBar().hide();
                // Every view under root_view that carries the tutorial tag becomes invisible but
                // keeps its layout space; after that the camera preview is shown.
                new TaggedViewExecutor().execute(findViewById(R.id.root_view),
                        getString(R.string.photobooth_tutorial_tag),
                        new TaggedViewExecutor.TaggedViewCommand() {
                            @Override
                            public void execute(View view) {
                                view.setVisibility(View.INVISIBLE);
                            }
                        });
                cameraView.setVisibility(View.VISIBLE);

                File rootDir = getExternalFilesDir("photos");
                // Each session gets its own folder under the app's external photos directory. The
                // same folder goes to the camera fragment and later to the results screen.
                outputFolder = new File(rootDir, String.valueOf(System.currentTimeMillis()));
                outputFolder.mkdirs();
                // The fragment must know where to save and how many shots to expect before the
                // first takePhoto call.
                cameraFragment.setupPhotoTaking(outputFolder, NUMBER_OF_PICTURES);
                takePhoto(PhotoStep.LOOK_RIGHT);
            }
        });

        playSound(getString(R.string.photo_tutorial_sound));
    }

    @Override
    public void decorateActionBar() {
        getActionBarDecorator()
                .hideAll()
                .showLeftArrow()
                .showTitle()
                .showBasket(this);
    }

    public static void start(Context context, Haircut haircut) {
        Intent intent = new Intent(context, PhotoboothActivity.class);
        intent.putExtra(HAIRCUT, haircut);
        context.startActivity(intent);
    }

    public Haircut getHaircut() {
        return haircut;
    }

    /**
     * Shows the step's instruction image at full opacity and fades it to 25% over 3 seconds while
     * the step's sound plays, then counts down and triggers the shot. The countdown runs in an
     * AsyncTask so its 600 ms waits stay off the UI thread. publishProgress hands each tick back
     * to the UI thread, which updates the circles and plays the tick sound.
     */
    public void takePhoto(final PhotoStep step){
        instruction.setVisibility(View.VISIBLE);
        instruction.setImageResource(step.getDrawableId(this));
        instruction.setAlpha(1);
        instruction.animate().alpha(.25f).setDuration(3000).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                playSound(getString(step.soundStringId));
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                new AsyncTask<Void, Integer, Boolean>(){
                    int count;

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        // Read on the UI thread before the background loop starts; the number of
                        // timer circles is also the number of ticks.
                        count = timer.getChildCount();
                    }

                    @Override
                    protected Boolean doInBackground(Void... voids) {
                        for(int i = 0; i < count; i++){
                            // If the activity is closing, the loop stops and returns false, so no
                            // shot is requested.
                            if(isFinishing()){
                                return false;
                            }
                            publishProgress(i);
                            try {
                                // Example with three circles: ticks fire at 0, 600 and 1200 ms,
                                // and the shot is requested after about 1800 ms.
                                Thread.sleep(600);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        return true;
                    }

                    @Override
                    protected void onProgressUpdate(Integer... values) {
                        super.onProgressUpdate(values);

                        // values[0] is the tick index, so tick 0 plays countdown_sound_3.
                        playSound(getString(timerSounds[values[0]]));

                        // Only the current circle is highlighted, with a yellow background and
                        // black text; all the others get black with white text.
                        for(int i = 0; i < count; i++){
                            TextView view = (TextView)((ViewGroup)timer.getChildAt(i)).getChildAt(0);
                            if(i == values[0]){
                                view.setBackgroundResource(R.drawable.filled_yellow_circle);
                                view.setTextColor(Color.BLACK);
                            }
                            else{
                                view.setBackgroundResource(R.drawable.filled_black_circle);
                                view.setTextColor(Color.WHITE);
                            }
                        }
                    }

                    @Override
                    protected void onPostExecute(Boolean wasFinished) {
                        // All circles go back to black before the shot, and the step's enum name
                        // is passed to the fragment through takeNext.
                        if(wasFinished){
                            for(int i = 0; i < count; i++){
                                TextView view = (TextView)((ViewGroup)timer.getChildAt(i)).getChildAt(0);
                                view.setBackgroundResource(R.drawable.filled_black_circle);
                                view.setTextColor(Color.WHITE);
                            }
                            cameraFragment.takeNext(step.name());
                        }
                    }
                }.execute();
            }
        });
    }

    /**
     * Only a player that is playing gets stopped; it is replaced by a new instance so later calls
     * still have one. Both sound methods lock on the activity, so they never interleave on the
     * shared field.
     */
    public synchronized void stopAllSound(){
        if(mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = new MediaPlayer();
        }
    }

    public synchronized void playSound(String sound){
        // A null or empty sound name, or a finishing activity, plays nothing.
        if(sound != null && !sound.isEmpty() && !isFinishing()) {
            try {
                if(mediaPlayer == null){
                    mediaPlayer = new MediaPlayer();
                }
                // A player that already has a data source can't take a new one, so a player that
                // is still playing is released and replaced.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = new MediaPlayer();
                }

                // On completion the player is released and the field is set to null, so the next
                // call builds a new player.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        PhotoboothActivity.this.mediaPlayer.stop();
                        PhotoboothActivity.this.mediaPlayer.release();
                        PhotoboothActivity.this.mediaPlayer = null;
                    }
                });


                // The sound string is a path inside the app's assets, and try-with-resources
                // closes the descriptor right after setDataSource. Any failure here or in prepare
                // is only printed, and no sound plays.
                try (AssetFileDescriptor afd = getAssets().openFd(sound)) {
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                mediaPlayer.prepare();
                mediaPlayer.setVolume(1f, 1f);
                mediaPlayer.setLooping(false);
                mediaPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops and releases whatever player is still held when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mediaPlayer != null){
            mediaPlayer.stop();
            mediaPlayer.release();
        }
    }
}
