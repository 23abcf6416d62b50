/*
 * Scans the back camera's frames for known product images and plays a matching video. The
 * recognizer is created and initialised in onStart. Its init and sync callbacks each set a flag,
 * and only after both succeed does startChecking turn on the camera fragment's frame thread. Each
 * grabbed frame pauses grabbing and goes to recognition; the result callback then either starts a
 * video, leaving grabbing paused, or resumes grabbing. onStart, onStop, onDestroy and surface
 * destruction resume, pause or close the recognizer along with the screen.
 */
package com.brisavel.studiopro.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.TextureView;
import android.view.View;

import com.raldabex.core.Raldabex;
import com.raldabex.core.BarcodeUtils;
import com.brisavel.studiopro.R;

import jack.easycamera.CameraFragment;

import java.util.List;

public class ScanActivity extends BaseActivity implements Raldabex.RaldabexDelegate, TextureView.SurfaceTextureListener{
    private Raldabex raldabex;
    private boolean isInitialsed;
    private boolean isSynced;

    public static void start(Context context) {
        Intent intent = new Intent(context, ScanActivity.class);
        context.startActivity(intent);
    }

    private CameraFragment cameraFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan);
        getSupportActionBar().hide();

        cameraFragment = (CameraFragment) getSupportFragmentManager().findFragmentById(R.id.camera_view);
        cameraFragment.listener = new CameraFragment.CameraListener(){
            @Override
            public void onPhotoTaken(int step, Bitmap bitmap) {
            }

            @Override
            public void onFinished() {
            }

            // Picks continuous-picture focus when the camera supports it, then auto focus, and
            // otherwise leaves the fragment's default focus mode.
            @Override
            public void onCameraSetup(Camera camera, Camera.Parameters params) {
                super.onCameraSetup(camera, params);
                List<String> focusModes = params.getSupportedFocusModes();
                if(focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)){
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }
                else if(focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)){
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }
            }
        };

        // The activity acts as the preview's texture listener, so surface events can resume
        // grabbing and pause recognition.
        cameraFragment.setCameraFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
        cameraFragment.setSurfaceTextureListener(this);

        // The listener is an inner class and needs the camera fragment as its enclosing instance.
        cameraFragment.cameraThreadListener = cameraFragment.new CameraThreadListener() {
            @Override
            public void grabbedFrame(Bitmap bm) {
                // Grabbing pauses so only one frame is recognised at a time. A recognition
                // callback resumes it; with no frame to recognise, it resumes at once.
                pauseGrabFrame();
                Log.i(this.getClass().getName(), "Scanning for products");
                if (bm != null) {
                    raldabex.recogniseImageAsync(bm, Raldabex.FLAG_RECOGNIZE_IMAGE);
                } else {
                    resumeGrabFrame();
                }
            }
        };


        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack(view);
            }
        });
    }

    /**
     * An error closes the recognizer and leaves isSynced false, so frame threading is never
     * enabled for it.
     */
    @Override
    public synchronized void onSyncComplete(Raldabex raldabex, Raldabex.RALDABEX_ERROR_CODE e) {
        if (e != Raldabex.RALDABEX_ERROR_CODE.RALDABEX_ERROR_NONE) {
            raldabex.close();
            return;
        }
        isSynced = true;
        startChecking();
    }

    @Override
    public synchronized void onInitComplete(Raldabex raldabex, Raldabex.RALDABEX_ERROR_CODE e) {
        if (e != Raldabex.RALDABEX_ERROR_CODE.RALDABEX_ERROR_NONE) {
            raldabex.close();
            return;
        }
        isInitialsed = true;
        startChecking();
    }

    /**
     * Both completion callbacks call this, and it acts only on the second success, whichever
     * arrives first. It is synchronized with them so the two flags are read and set under one
     * lock.
     */
    public synchronized void startChecking(){
        if(isSynced && isInitialsed) {
            cameraFragment.enableThreading();
        }
    }

    @Override
    public void onRecognisedBarcode(Raldabex raldabex, Bitmap bitmap, BarcodeUtils.BarcodeResult[] barcodeResults, Exception e) {

    }

    @Override
    public void onRecognisedBarcode(Raldabex raldabex, String imagePath, BarcodeUtils.BarcodeResult[] barcodeResults, Exception e) {

    }

    /**
     * Without an error, the id is matched by substring, testing mousse, then tube, then spray.
     * Each match opens that product's video for the app language: "fr" and "nl" have their own,
     * and any other language gets the last choice. The spray check is not chained to the first
     * two, so it is still tested after a mousse or tube match. Example: id "x_tube" with language
     * "de" opens the tube branch's fallback video.
     */
    @Override
    public void onRecognisedImage(Raldabex raldabex, Bitmap bitmap, String imageId, Exception e) {
        boolean showPlayer = false;
        if (e != null) {
            e.printStackTrace();
        } else {
            Log.i(this.getClass().getName(), "Recgonised image: " + ((imageId == null) ? "" : imageId));

            if(imageId != null && !imageId.isEmpty()) {
                if (imageId.contains("mousse")) {
                    showPlayer = true;

                    if(getSpecificApplication().getLanguage().equals("fr")){
                        VideoActivity.start(this, Uri.parse("https://media.example/videos/FR/INSTA_OVER_THE_TOP_VF.mp4"));
                    }
                    else if(getSpecificApplication().getLanguage().equals("nl")){
                        VideoActivity.start(this, Uri.parse("https://media.example/videos/NL/scan_ott.mp4"));
                    }
                    else {
                        VideoActivity.start(this, Uri.parse("https://media.example/videos/UK/SCAN_OTT_UK.mp4"));
                    }

                } else if (imageId.contains("tube")) {
                    showPlayer = true;

                    if(getSpecificApplication().getLanguage().equals("fr")){
                        VideoActivity.start(this, Uri.parse("https://media.example/videos/FR/INSTA_TOMBOY_VF.mp4"));
                    }
                    else if(getSpecificApplication().getLanguage().equals("nl")){
                        VideoActivity.start(this, Uri.parse("https://media.example/videos/NL/scan_tomboy.mp4"));
                    }
                    else {
                        VideoActivity.start(this, Uri.parse("https://media.example/videos/UK/SCAN_TOMBOY_UK.mp4"));
                    }
                }
                if (imageId.contains("spray")) {
                    showPlayer = true;

                    if(getSpecificApplication().getLanguage().equals("fr")){
                        VideoActivity.start(this, Uri.parse("https://media.example/videos/FR/INSTA_BOHO_VF.mp4"));
                    }
                    else if(getSpecificApplication().getLanguage().equals("nl")){
                        VideoActivity.start(this, Uri.parse("https://media.example/videos/NL/scan_boho.mp4"));
                    }
                    else {
                        VideoActivity.start(this, Uri.parse("https://media.example/videos/UK/SCAN_BOHO_UK.mp4"));
                    }
                }
            }
        }

        // After a video starts, grabbing stays paused until onStart resumes it when this screen
        // returns. An error, a null or empty id, or no match resumes it at once.
        if(!showPlayer) {
            cameraFragment.cameraThreadListener.resumeGrabFrame();
        }
    }

    @Override
    public void onRecognisedImage(Raldabex raldabex, String imagePath, String imageId, Exception e) {
        // Results that come by file path are not used here; grabbing just resumes.
        cameraFragment.cameraThreadListener.resumeGrabFrame();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // Grabbing starts once the preview surface exists.
        cameraFragment.cameraThreadListener.resumeGrabFrame();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Pauses recognition, then returns true so the TextureView releases the surface texture
        // itself.
        if(raldabex != null) {
            raldabex.pause();
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }

    @Override
    protected void onStart() {
        super.onStart();
        // The recognizer is built and initialised only on the first start; later starts reattach
        // the callback and resume it. Grabbing resumes on every start, which is also how scanning
        // restarts after a video.
        if(raldabex == null) {
            raldabex = new Raldabex();
            raldabex.setCallback(this);
            raldabex.init(this, getString(R.string.raldabex_token), getString(R.string.raldabex_key), true);
        } else {
            raldabex.setCallback(this);
            raldabex.resume();
        }
        cameraFragment.cameraThreadListener.resumeGrabFrame();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pauses recognition while the screen is hidden; onStart resumes it.
        raldabex.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the recognizer and clears the field, so a later onStart would build and
        // initialise a new one.
        if(raldabex != null) {
            raldabex.close();
            raldabex = null;
        }
    }

}
