/*
 * Robolectric tests of the product scanner. A camera fragment hands preview frames to a
 * recogniser, and the activity reacts to the recogniser's init, sync and recognition callbacks.
 * setUp redirects the AsyncTask executor so the recogniser's background tasks wait in tasks until
 * a test runs them. It also swaps the fragment's frame listener for one that collects grabbed
 * frames in frames. previewFrame pushes a blank buffer through the camera's preview callback and
 * waits for a frame, so a null result means grabbing is off.
 */
package com.brisavel.studiopro;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;

import com.brisavel.studiopro.activity.ScanActivity;
import com.brisavel.studiopro.activity.VideoActivity;
import com.raldabex.core.Raldabex;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jack.easycamera.CameraFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    /** The recogniser's background tasks wait here until the test runs them. */
    private final List<Runnable> tasks = new ArrayList<>();
    private final BlockingQueue<Bitmap> frames = new LinkedBlockingQueue<>();
    private ScanActivity activity;
    private CameraFragment fragment;
    /** The scanner's own frame listener, before the test's collector replaces it. */
    private CameraFragment.CameraThreadListener scanning;

    @Before
    public void setUp() {
        BoothTest.addCameras();
        // Must come before the activity is built, so the init task created during setup lands in
        // tasks instead of running.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        activity = Robolectric.buildActivity(ScanActivity.class).setup().get();
        fragment = (CameraFragment) activity.getSupportFragmentManager().findFragmentById(R.id.camera_view);
        BoothTest.makeSurfaceAvailable(fragment);
        // Kept before the swap below so the last test can still call the scanner's own listener.
        scanning = fragment.cameraThreadListener;
        // frames handed on by the camera thread are collected here
        fragment.cameraThreadListener = fragment.new CameraThreadListener() {
            @Override
            public void grabbedFrame(Bitmap bm) {
                frames.add(bm);
            }
        };
    }

    /** A preview frame of the default 640x480 preview, in the camera's NV21 format. */
    private Bitmap previewFrame(long waitMillis) throws InterruptedException {
        Camera camera = ReflectionHelpers.getField(fragment, "camera");
        // NV21 holds a full-size luma plane plus interleaved chroma at a quarter of that size, so
        // 640 * 480 * 3 / 2 = 460800 bytes.
        shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        // poll returns null when nothing arrives within the wait. The tests read null as grabbing
        // being paused or never started.
        return frames.poll(waitMillis, TimeUnit.MILLISECONDS);
    }

    @Test
    public void licenceRefusalComesBackThroughInitAndGrabbingNeverStarts() throws Exception {
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals("the back camera", 0, ShadowCamera.getLastOpenedCameraId());

        Raldabex raldabex = ReflectionHelpers.getField(activity, "raldabex");
        List<String> calls = new ArrayList<>();
        // A dynamic proxy records each delegate call with its second argument, the error code. It
        // then forwards the call to the activity, so the activity's behaviour is unchanged.
        raldabex.setCallback((Raldabex.RaldabexDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{Raldabex.RaldabexDelegate.class}, (proxy, method, args) -> {
                    calls.add(method.getName() + " " + args[1]);
                    return method.invoke(activity, args);
                }));
        assertEquals("the init task", 1, tasks.size());
        // Runs the queued init task by hand, then idles the main looper so its result callback is
        // delivered on the main thread.
        tasks.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one call is recorded: init reports invalid credentials, and no sync callback
        // follows.
        assertEquals(List.of("onInitComplete RALDABEX_ERROR_INVALID_CREDENTIALS"), calls);
        assertTrue("no sync without a licence", tasks.isEmpty());
        assertFalse(raldabex.checkKey());
        assertNull("no frame is grabbed", previewFrame(300));

        activity.findViewById(R.id.back).performClick();
        assertTrue(activity.isFinishing());
    }

    /** Behind the licence check: init and sync complete, frames flow, a product opens its video. */
    @Test
    public void recognisedProductOpensItsVideoByLanguageAndOtherNamesResumeGrabbing() throws Exception {
        Raldabex raldabex = ReflectionHelpers.getField(activity, "raldabex");
        // Calls the callbacks directly instead of running the queued tasks, to walk the success
        // path one step at a time.
        activity.onInitComplete(raldabex, Raldabex.RALDABEX_ERROR_CODE.RALDABEX_ERROR_NONE);
        assertNull("grabbing waits for the sync", previewFrame(300));
        activity.onSyncComplete(raldabex, Raldabex.RALDABEX_ERROR_CODE.RALDABEX_ERROR_NONE);
        Bitmap frame = previewFrame(5000);
        assertNotNull(frame);
        assertEquals(640, frame.getWidth());

        String[][] videos = {
                {"fr", "12-mousse", "https://media.example/videos/FR/INSTA_OVER_THE_TOP_VF.mp4"},
                {"fr", "12-tube", "https://media.example/videos/FR/INSTA_TOMBOY_VF.mp4"},
                {"fr", "12-spray", "https://media.example/videos/FR/INSTA_BOHO_VF.mp4"},
                {"nl", "12-mousse", "https://media.example/videos/NL/scan_ott.mp4"},
                {"nl", "12-tube", "https://media.example/videos/NL/scan_tomboy.mp4"},
                {"nl", "12-spray", "https://media.example/videos/NL/scan_boho.mp4"},
                {"de", "12-mousse", "https://media.example/videos/UK/SCAN_OTT_UK.mp4"},
                {"de", "12-tube", "https://media.example/videos/UK/SCAN_TOMBOY_UK.mp4"},
                {"en", "12-spray", "https://media.example/videos/UK/SCAN_BOHO_UK.mp4"},
        };
        StudioProApplication app = (StudioProApplication) activity.getApplication();
        for (String[] video : videos) {
            app.setOverrideLanguage(video[0]);
            // Each recognition starts with grabbing paused, so every row is checked from the same
            // state.
            fragment.cameraThreadListener.pauseGrabFrame();
            activity.onRecognisedImage(raldabex, frame, video[1], null);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
            // The message names the language and product, so a failing row can be identified.
            assertEquals(video[0] + " " + video[1], Uri.parse(video[2]), intent.getParcelableExtra("URI_KEY"));
        }
        assertNull("grabbing stays paused while the video plays", previewFrame(300));

        // A name with no video starts nothing and turns grabbing back on.
        activity.onRecognisedImage(raldabex, frame, "12-shampoo", null);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNotNull("grabbing resumes", previewFrame(5000));

        // a frame the camera could not hand over leaves grabbing on
        scanning.grabbedFrame(null);
        // paused is read by reflection from the scanner's own listener, which setUp kept before
        // the swap.
        assertFalse(ReflectionHelpers.<Boolean>getField(scanning, "paused"));
    }

    @Test
    public void aFailedSyncClosesTheScannerAndNoFrameIsGrabbed() throws Exception {
        Raldabex raldabex = ReflectionHelpers.getField(activity, "raldabex");
        tasks.remove(0).run(); // the init task's work is done, so closing need not wait for it
        activity.onInitComplete(raldabex, Raldabex.RALDABEX_ERROR_CODE.RALDABEX_ERROR_NONE);
        activity.onSyncComplete(raldabex, Raldabex.RALDABEX_ERROR_CODE.RALDABEX_ERROR_SYNC_FAILED);
        // After a failed sync the recogniser is paused, and no frame arrives.
        assertTrue(raldabex.isPaused());
        assertNull(previewFrame(300));
    }
}
