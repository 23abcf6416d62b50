/*
 * Robolectric tests that run the photo booth from its launch intent to the results screen, with
 * and without playable sounds. The JpegCamera shadow returns a small JPEG from every takePicture,
 * and setUp makes that JPEG, so each saved photo can be checked byte for byte. setUp also
 * registers a back and a front camera and makes AsyncTask work run on the thread that starts it.
 * openBooth launches the booth through its own start helper and fires the camera fragment's
 * surface callback by hand. runUntilNextActivity then advances the main looper's clock until the
 * booth starts another activity.
 */
package com.brisavel.studiopro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;

import com.brisavel.studiopro.activity.PhotoBoothResultsActivity;
import com.brisavel.studiopro.activity.PhotoboothActivity;
import com.brisavel.studiopro.model.Haircut;
import com.brisavel.studiopro.model.PhotoStep;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import jack.easycamera.CameraFragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BoothTest {

    /**
     * The host's camera (named in robolectric.properties): takePicture hands the JPEG in {@link #jpeg}
     * where Robolectric's own camera hands byte[0].
     */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * Static, so it holds for every Camera instance and every test. setUp fills it; while it
         * is null, takePicture falls back to ShadowCamera.
         */
        static byte[] jpeg;
        /**
         * Robolectric injects the Camera this shadow belongs to, so the callback receives the same
         * camera object a device would pass.
         */
        @RealObject
        private Camera camera;

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpegCallback) {
            // With no JPEG set, ShadowCamera's own takePicture runs unchanged.
            if (jpeg == null) {
                super.takePicture(shutter, raw, jpegCallback);
            } else if (jpegCallback != null) {
                // Only the JPEG callback is called, and it is called synchronously inside
                // takePicture; the shutter and raw callbacks are not called in this branch.
                jpegCallback.onPictureTaken(jpeg, camera);
            }
        }
    }

    /** Camera 0 looks back, camera 1 looks at the user. */
    static void addCameras() {
        // The id comes from the facing: back becomes 0 and front becomes 1. The first test relies
        // on this when it expects camera 1 to open by default.
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing == Camera.CameraInfo.CAMERA_FACING_BACK ? 0 : 1, info);
        }
    }

    /** The surface appears, as it does on a device once the view is laid out. */
    static void makeSurfaceAvailable(CameraFragment fragment) {
        TextureView view = (TextureView) fragment.getView();
        // The fragment's view must be a TextureView whose listener is already set, or this line
        // fails. The surface is given as 480 x 640, a portrait size.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 480, 640);
    }

    @Before
    public void setUp() {
        addCameras();
        // A 64 x 48 bitmap of one colour, compressed as JPEG at quality 90; the resulting bytes
        // are what each saved photo must equal.
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(200, 150, 100));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        JpegCamera.jpeg = out.toByteArray();
        // the countdown's background work runs where it is started
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Going through PhotoboothActivity.start builds the intent the same way the app does. The
     * haircut JSON sets the name SPIKY, which the results intent must carry back.
     */
    private PhotoboothActivity openBooth() {
        Activity chooser = Robolectric.buildActivity(Activity.class).setup().get();
        PhotoboothActivity.start(chooser, new Gson().fromJson("{\"Name\":\"SPIKY\",\"TvHaircutName\":\"Spiky Top\"}", Haircut.class));
        Intent intent = shadowOf(chooser).getNextStartedActivity();
        PhotoboothActivity activity = Robolectric.buildActivity(PhotoboothActivity.class, intent).setup().get();
        // The camera fragment is found by the camera_view id, and its surface callback is fired
        // here.
        makeSurfaceAvailable((CameraFragment) activity.getSupportFragmentManager().findFragmentById(R.id.camera_view));
        return activity;
    }

    private static Intent runUntilNextActivity(Activity activity) {
        Intent next = null;
        // The loop runs at most 200 steps of 250 ms, which is 50 s of looper time. It returns null
        // if nothing was started, and the caller asserts against that.
        for (int i = 0; i < 200 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }

    /** The booth's job, with no sound that can be played: start leads to four photos and the results. */
    @Test
    public void startTakesFourPhotosInOrderAndOpensTheResultsEvenWithoutSounds() throws Exception {
        PhotoboothActivity activity = openBooth();
        // Camera id 1 is the front camera, as registered by addCameras.
        assertEquals("the front camera by default", 1, ShadowCamera.getLastOpenedCameraId());

        activity.findViewById(R.id.start).performClick();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.bottom_bar).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tut_instructions_1).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.photobooth_background).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_view).getVisibility());

        // With no media info provider set, no sound can play, so the countdown has to advance
        // without sounds.
        Intent results = runUntilNextActivity(activity);
        assertNotNull("the results screen is opened", results);
        assertEquals(PhotoBoothResultsActivity.class.getName(), results.getComponent().getClassName());
        assertEquals("SPIKY", ((Haircut) results.getSerializableExtra("HAIRCUT")).getName());
        File folder = (File) results.getSerializableExtra("PICTURE_FOLDER");
        assertEquals(activity.getExternalFilesDir("photos"), folder.getParentFile());
        // The folder holds exactly one file for each PhotoStep, and no other files.
        assertEquals(PhotoStep.values().length, folder.list().length);
        for (PhotoStep step : PhotoStep.values()) {
            // Each step's file, named after the step, matches the camera's JPEG byte for byte, so
            // the booth writes the picture data unaltered.
            assertArrayEquals(step.name(), JpegCamera.jpeg, Files.readAllBytes(new File(folder, step.name() + ".jpg").toPath()));
        }
        assertTrue(activity.isFinishing());
    }

    /** The tutorial voice plays on opening; start cuts it off and the first step's voice plays. */
    @Test
    public void tutorialSoundPlaysUntilStartThenTheFirstStepSpeaks() {
        // Every data source reports a 60000 ms duration and no preparation delay, so each player
        // can be prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        PhotoboothActivity activity = openBooth();
        // The private mediaPlayer field is read by reflection. After start is clicked, the same
        // field holds the step's player.
        MediaPlayer tutorial = ReflectionHelpers.getField(activity, "mediaPlayer");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(tutorial).getState());

        activity.findViewById(R.id.start).performClick();
        // Idling 100 ms lets the work posted by the click run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // END is the state after release, so the tutorial player is released rather than only
        // paused.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(tutorial).getState());
        MediaPlayer step = ReflectionHelpers.getField(activity, "mediaPlayer");
        assertNotEquals(tutorial, step);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(step).getState());
    }
}
