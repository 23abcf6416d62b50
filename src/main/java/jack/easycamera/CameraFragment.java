/*
 * Shows the camera preview in a TextureView it creates, opening the camera when the surface
 * becomes available or on resume, and releasing it on pause or when the surface is destroyed.
 * openCamera works out the picture and display rotations, lets CameraListener change the
 * parameters, records the preview size and starts the preview. setupPhotoTaking must come before
 * takeNext, whose picture callback writes each photo, restarts the preview and counts steps until
 * onFinished. After enableThreading, previewCallback lets one frame at a time through to a
 * HandlerThread, which converts it from NV21 to a bitmap for CameraThreadListener.
 */
package jack.easycamera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * @brief Camera preview in a TextureView. Takes a numbered series of photos into a folder, and can
 * hand preview frames to a listener on a thread of its own.
 */
public class CameraFragment extends Fragment implements TextureView.SurfaceTextureListener {

    private static final String TAG = "CameraFragment";

    /**
     * @brief Told about each photo, the end of the series and the camera's setup
     */
    public static abstract class CameraListener {
        /**
         * step counts from 0 in the order the photos finish; bitmap is the upright decoded photo,
         * or null when the JPEG bytes could not be decoded.
         */
        public abstract void onPhotoTaken(int step, Bitmap bitmap);

        /**
         * Called after the photo whose step is count - 1; with a count of 0 it is never called,
         * because step is already 1 after the first photo.
         */
        public abstract void onFinished();

        /**
         * Called with the camera's parameters before they are applied, so they can be changed.
         */
        public void onCameraSetup(Camera camera, Camera.Parameters params) {
        }
    }

    /**
     * @brief Gets the preview frames on the camera thread while grabbing is not paused
     */
    public abstract class CameraThreadListener {
        /**
         * Volatile because it is set from the caller's thread and read by previewCallback and
         * again on the camera thread.
         */
        private volatile boolean paused;

        public abstract void grabbedFrame(Bitmap bm);

        public void pauseGrabFrame() {
            paused = true;
        }

        public void resumeGrabFrame() {
            paused = false;
        }
    }

    public CameraListener listener;
    public CameraThreadListener cameraThreadListener;

    /**
     * If no camera has this facing, findCamera falls back to camera 0.
     */
    private int cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    private TextureView.SurfaceTextureListener surfaceTextureListener;
    private TextureView textureView;
    private Camera camera;
    /**
     * Clockwise degrees that turn a taken picture upright, worked out in openCamera and used by
     * takeNext.
     */
    private int pictureRotation;
    /**
     * Size of the preview frames, read back after the parameters are applied; previewCallback
     * needs it to check and convert each NV21 frame.
     */
    private int previewWidth, previewHeight;

    private File folder;
    /**
     * The number of photos after which onFinished is called.
     */
    private int count;
    /**
     * The number of photos taken so far in the series.
     */
    private int step;

    private HandlerThread cameraThread;
    private Handler cameraHandler;
    /**
     * True from the moment a frame is posted to the camera thread until its conversion ends, so
     * frames that arrive in between are dropped.
     */
    private volatile boolean grabbing;

    /**
     * @param cameraFacing the facing wanted, Camera.CameraInfo.CAMERA_FACING_FRONT (default) or _BACK
     */
    public void setCameraFacing(int cameraFacing) {
        this.cameraFacing = cameraFacing;
    }

    /**
     * @brief The listener is told of the surface's events after the fragment has used them
     */
    public void setSurfaceTextureListener(TextureView.SurfaceTextureListener surfaceTextureListener) {
        this.surfaceTextureListener = surfaceTextureListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        textureView = new TextureView(getActivity());
        textureView.setSurfaceTextureListener(this);
        return textureView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from the background the surface is still there, but the camera was released
        if (textureView.isAvailable()) {
            openCamera(textureView.getSurfaceTexture());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Frees the camera while the fragment is paused; onResume opens it again if the surface
        // survived.
        releaseCamera();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cameraThread != null) {
            // quit stops the looper, so frames that were posted but have not yet run are
            // discarded.
            cameraThread.quit();
        }
    }

    private void openCamera(SurfaceTexture surface) {
        // onResume and onSurfaceTextureAvailable can both call this, and the early return keeps it
        // to one open camera.
        if (camera != null) {
            return;
        }
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // findCamera also fills info with the chosen camera's facing and orientation, which
            // the rotation below needs.
            int id = findCamera(info);
            camera = Camera.open(id);

            int degrees = getActivity().getWindowManager().getDefaultDisplay().getRotation();
            // Turns the Surface.ROTATION_* constant into degrees.
            degrees = degrees == Surface.ROTATION_90 ? 90 : degrees == Surface.ROTATION_180 ? 180 : degrees == Surface.ROTATION_270 ? 270 : 0;
            // The front preview is mirrored, its photos are not
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // Example: a front camera with orientation 270 on a display at ROTATION_90 gives
                // (270 + 90) % 360 = 0, so the display orientation is (360 - 0) % 360 = 0.
                pictureRotation = (info.orientation + degrees) % 360;
                camera.setDisplayOrientation((360 - pictureRotation) % 360);
            } else {
                // Example: a back camera with orientation 90 gives 90 at ROTATION_0, and (90 - 90
                // + 360) % 360 = 0 at ROTATION_90.
                pictureRotation = (info.orientation - degrees + 360) % 360;
                camera.setDisplayOrientation(pictureRotation);
            }

            Camera.Parameters params = camera.getParameters();
            if (listener != null) {
                // The listener changes params in place, and the changes take effect only through
                // the setParameters call that follows.
                listener.onCameraSetup(camera, params);
            }
            camera.setParameters(params);
            // Read back from the camera after applying, so the size is the one the camera actually
            // uses and not just what the listener asked for.
            Camera.Size size = camera.getParameters().getPreviewSize();
            previewWidth = size.width;
            previewHeight = size.height;

            camera.setPreviewTexture(surface);
            // Frames are handed on only once enableThreading has made the handler; otherwise
            // enableThreading installs the callback itself.
            if (cameraHandler != null) {
                camera.setPreviewCallback(previewCallback);
            }
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "The camera could not be opened", e);
            // Drops a half-opened camera and sets camera to null, so a later onResume or surface
            // callback can try again.
            releaseCamera();
        }
    }

    /**
     * @return the first camera with the wanted facing, else the first camera
     */
    private int findCamera(Camera.CameraInfo info) {
        // Each call overwrites info, so when nothing matches it holds the last camera's data, and
        // camera 0 is read again below.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == cameraFacing) {
                return i;
            }
        }
        if (Camera.getNumberOfCameras() > 0) {
            Camera.getCameraInfo(0, info);
        }
        // With no cameras this still returns 0, Camera.open then throws, and openCamera catches
        // it.
        return 0;
    }

    private void releaseCamera() {
        if (camera != null) {
            // The callback is cleared first so that no frame is delivered while the preview stops
            // and the camera is released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            // Null marks the camera as closed, which lets openCamera open it again and makes
            // takeNext refuse.
            camera = null;
        }
    }

    /**
     * @brief Starts a series of photos
     * @param folder where the photos are written
     * @param count  number of photos in the series
     */
    public void setupPhotoTaking(File folder, int count) {
        this.folder = folder;
        this.count = count;
        // Starting a series resets the step, so the next photo reports step 0.
        this.step = 0;
    }

    /**
     * @brief Takes the next photo of the series and writes it as name.jpg, turned upright
     */
    public void takeNext(final String name) {
        // Happens while the fragment is paused or after openCamera failed.
        if (camera == null) {
            Log.e(TAG, "No camera to take " + name);
            return;
        }
        try {
            // Only the JPEG callback is given; the shutter and raw callbacks are null.
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera cam) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    // The photo is rotated only when decoding worked and the rotation is not 0.
                    if (bitmap != null && pictureRotation != 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(pictureRotation);
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    }
                    try (OutputStream out = new FileOutputStream(new File(folder, name + ".jpg"))) {
                        // Same test as above: a rotated bitmap is re-encoded at JPEG quality 95,
                        // while an unrotated or undecodable photo keeps the camera's original
                        // bytes.
                        if (bitmap != null && pictureRotation != 0) {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
                        } else {
                            out.write(data);
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "The photo " + name + " could not be written", e);
                    }
                    // Taking a picture stops the preview
                    cam.startPreview();

                    // taken is the value before the increment. With count 3 the photos report 0, 1
                    // and 2, and onFinished follows the third, when step reaches 3.
                    int taken = step++;
                    // step still advances when there is no listener.
                    if (listener != null) {
                        listener.onPhotoTaken(taken, bitmap);
                        if (step == count) {
                            listener.onFinished();
                        }
                    }
                }
            });
        } catch (RuntimeException e) {
            Log.e(TAG, "The photo " + name + " could not be taken", e);
        }
    }

    /**
     * @brief Starts handing the preview frames to cameraThreadListener on the camera thread
     */
    public void enableThreading() {
        // The thread is made once; later calls reuse it and its handler.
        if (cameraThread == null) {
            cameraThread = new HandlerThread("CameraThread");
            cameraThread.start();
            cameraHandler = new Handler(cameraThread.getLooper());
        }
        // If the camera is not open yet, openCamera installs the callback later because
        // cameraHandler is no longer null.
        if (camera != null) {
            camera.setPreviewCallback(previewCallback);
        }
    }

    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(final byte[] data, Camera cam) {
            // Copies the fields so that the posted Runnable converts with the same listener and
            // frame size even if they change meanwhile.
            final CameraThreadListener frameListener = cameraThreadListener;
            final int width = previewWidth, height = previewHeight;
            // One frame at a time, and none while paused
            if (frameListener == null || frameListener.paused || grabbing || data == null || data.length < width * height * 3 / 2) {
                return;
            }
            // Set on the callback thread before posting, so that only one frame is ever queued or
            // converting.
            grabbing = true;
            cameraHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Checked again because a pause may come after the frame was posted.
                        if (!frameListener.paused) {
                            frameListener.grabbedFrame(nv21ToBitmap(data, width, height));
                        }
                    } finally {
                        // In a finally block, so an exception from grabbedFrame cannot leave
                        // grabbing true and stop every later frame.
                        grabbing = false;
                    }
                }
            });
        }
    };

    /**
     * @return the preview frame (NV21, the camera's default format) as a bitmap
     */
    private static Bitmap nv21ToBitmap(byte[] nv21, int width, int height) {
        // One packed ARGB pixel per luma sample.
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Takes off the video-range luma offset of 16, clamped so darker samples count as
                // 0.
                int luma = Math.max((nv21[y * width + x] & 0xff) - 16, 0);
                // The chroma plane starts after width * height luma bytes, with one row for every
                // two luma rows and one V,U pair for every two pixels; for (3,5) at 640 x 480 this
                // gives 307200 + 2 * 640 + 2 = 308482.
                int uv = width * height + (y >> 1) * width + (x & ~1);
                // NV21 stores V before U in each pair, so V is at uv and U at uv + 1.
                int v = (nv21[uv] & 0xff) - 128;
                int u = (nv21[uv + 1] & 0xff) - 128;
                // BT.601 video-range YUV to RGB, with each channel clamped to 0..255.
                int r = Math.min(255, Math.max(0, (int) (1.164f * luma + 1.596f * v)));
                int g = Math.min(255, Math.max(0, (int) (1.164f * luma - 0.813f * v - 0.391f * u)));
                int b = Math.min(255, Math.max(0, (int) (1.164f * luma + 2.018f * u)));
                // Fully opaque alpha, with red, green and blue packed below it.
                argb[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The camera is opened before the outside listener hears of the surface.
        openCamera(surface);
        if (surfaceTextureListener != null) {
            surfaceTextureListener.onSurfaceTextureAvailable(surface, width, height);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        if (surfaceTextureListener != null) {
            surfaceTextureListener.onSurfaceTextureSizeChanged(surface, width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        releaseCamera();
        // Returning true lets TextureView release the SurfaceTexture; when a listener is set, its
        // answer decides instead.
        return surfaceTextureListener == null || surfaceTextureListener.onSurfaceTextureDestroyed(surface);
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        if (surfaceTextureListener != null) {
            surfaceTextureListener.onSurfaceTextureUpdated(surface);
        }
    }
}
