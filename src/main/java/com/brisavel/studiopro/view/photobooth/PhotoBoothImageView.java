/*
 * Stacks a face image, a wig image and an OpenGL hair view into one editable photo. setup shows
 * the face bitmap and runs face detection off the UI thread. After the face view lays out, it
 * either restores a cached wig and its placement or fits the wig to the first detected face. It
 * stores the result in wigDimensions, lays out both views, reapplies any saved matrices and then
 * notifies the listener. Drags, matrix changes and zoom changes from the two zoomable views are
 * written into the shared PhotoBoothImageObject, which setup must supply before any other method
 * runs. makeHairOpenGl switches the wig between the image view and the GL view, caching edited
 * results on disk.
 */
package com.brisavel.studiopro.view.photobooth;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brisavel.studiopro.R;
import com.brisavel.studiopro.model.PhotoBoothImageObject;
import com.brisavel.studiopro.utils.ColorFilterGenerator;
import com.brisavel.studiopro.utils.FaceUtils;
import com.brisavel.studiopro.view.ZoomableImageView;

import jack.imagetools.ImageOperations;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.opencv.core.Rect;

public class PhotoBoothImageView extends RelativeLayout
        implements ZoomableImageView.DragListener, ZoomableImageView.MatrixChangeListener, ZoomableImageView.SaveScaleListener {

    private enum TouchMode {
        ZOOM, DRAG
    }

    private TouchMode touchMode;

    /**
     * Fractions of the screen width and height that give the wig's base size before it is scaled
     * to the face; only setup reads them.
     */
    private float wigForeheadCentreRatioX = 0.32398453f;
    private float wigForeheadCentreRatioY = 0.21929824f;
    /**
     * Wig box in view pixels. layoutWig adds the stored fractional offset to x and y, and
     * makeHairOpenGl subtracts it again when caching.
     */
    public final float[] wigDimensions = new float[4]; // x, w, y, h

    private final ZoomableImageView faceImageView;
    private final ZoomableImageView wigImageView;

    private final int screenWidth;
    private final int screenHeight;

    private final float[] pressedDown;

    private final View root;

    private final View redRect;
    private final View greenRect;
    private final View blueRect;
    private final View test;

    private final PhotoBoothHairTextureGL hairOpenGl;

    private String wigName;

    public interface PhotoBoothImageViewListener {

        void onImageReady(PhotoBoothImageView view, PhotoBoothImageObject object);

    }

    /**
     * Called at most once per setup call: right away when no face is found, otherwise after the
     * layout that follows wig placement.
     */
    public PhotoBoothImageViewListener listener;
    /**
     * Holds offsets, matrices, save scales, color settings and the cached wig for one image; it is
     * null until setup assigns it.
     */
    private PhotoBoothImageObject photoBoothImageObject;

    /**
     * Each constructor inflates the same layout and registers this view as the drag, matrix and
     * save-scale listener of both zoomable views.
     */
    public PhotoBoothImageView(Context context) {
        super(context);
        inflate(getContext(), R.layout.photobooth_image_view, this);
        root = findViewById(R.id.root);
        faceImageView = findViewById(R.id.face_image);
        faceImageView.dragListener = this;
        faceImageView.matrixChangeListener = this;
        faceImageView.saveScaleListener = this;
        hairOpenGl = findViewById(R.id.hair_opengl);
        redRect = findViewById(R.id.red_rect);
        greenRect = findViewById(R.id.green_rect);
        blueRect = findViewById(R.id.blue_rect);
        test = findViewById(R.id.test);
        wigImageView = findViewById(R.id.hair_image_view);
        wigImageView.dragListener = this;
        wigImageView.matrixChangeListener = this;
        wigImageView.saveScaleListener = this;
        // Turns off child clipping up the ancestor chain so the wig can draw past its parents'
        // bounds when its margins push it outside.
        disableClipOnParents(wigImageView);
        screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
        pressedDown = new float[2];
    }

    /**
     * Same wiring as the single-argument constructor.
     */
    public PhotoBoothImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(getContext(), R.layout.photobooth_image_view, this);
        root = findViewById(R.id.root);
        faceImageView = findViewById(R.id.face_image);
        faceImageView.dragListener = this;
        faceImageView.matrixChangeListener = this;
        faceImageView.saveScaleListener = this;
        hairOpenGl = findViewById(R.id.hair_opengl);
        redRect = findViewById(R.id.red_rect);
        greenRect = findViewById(R.id.green_rect);
        blueRect = findViewById(R.id.blue_rect);
        test = findViewById(R.id.test);
        wigImageView = findViewById(R.id.hair_image_view);
        wigImageView.dragListener = this;
        wigImageView.matrixChangeListener = this;
        wigImageView.saveScaleListener = this;
        disableClipOnParents(wigImageView);
        screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
        pressedDown = new float[2];
    }

    /**
     * Same wiring as the single-argument constructor.
     */
    public PhotoBoothImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(getContext(), R.layout.photobooth_image_view, this);
        root = findViewById(R.id.root);
        faceImageView = findViewById(R.id.face_image);
        faceImageView.dragListener = this;
        faceImageView.matrixChangeListener = this;
        faceImageView.saveScaleListener = this;
        hairOpenGl = findViewById(R.id.hair_opengl);
        redRect = findViewById(R.id.red_rect);
        greenRect = findViewById(R.id.green_rect);
        blueRect = findViewById(R.id.blue_rect);
        test = findViewById(R.id.test);
        wigImageView = findViewById(R.id.hair_image_view);
        wigImageView.dragListener = this;
        wigImageView.matrixChangeListener = this;
        wigImageView.saveScaleListener = this;
        disableClipOnParents(wigImageView);
        screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
        pressedDown = new float[2];
    }

    /**
     * Uses a newly constructed PhotoBoothImageObject instead of a saved one.
     */
    public void setup(final Context context, final Bitmap faceBitmap, String wigName) {
        setup(context, faceBitmap, wigName, new PhotoBoothImageObject());
    }

    /**
     * The wig name doubles as a drawable resource name after lowercasing. getIdentifier returns 0
     * when no drawable of that name exists.
     */
    public void setup(final Context context, final Bitmap faceBitmap, String wigName, final PhotoBoothImageObject photoBoothImageObject) {
        final String uri = "drawable/" + wigName.toLowerCase();
        final int wigResource = getResources().getIdentifier(uri, null, getContext().getPackageName());
        this.wigName = wigName;
        this.photoBoothImageObject = photoBoothImageObject;

        // getOutputImage later scales its snapshot back to this size.
        photoBoothImageObject.bitmapFitToScreenDim[0] = faceBitmap.getWidth();
        photoBoothImageObject.bitmapFitToScreenDim[1] = faceBitmap.getHeight();

        faceImageView.setImageBitmap(faceBitmap);

        // Detection runs in doInBackground. onPostExecute runs on the UI thread, where the views
        // below may be touched.
        new AsyncTask<Void, Void, FaceUtils.FaceAndEyeRects>() {

            @Override
            protected FaceUtils.FaceAndEyeRects doInBackground(Void... params) {
                // Only the face rectangles of this result are read below.
                return FaceUtils.getFaceRectsFor(context,"face_cascades.xml", "eye_cascades.xml", faceBitmap, screenWidth, screenHeight);
            }

            @Override
            protected void onPostExecute(final FaceUtils.FaceAndEyeRects openCvResult) {
                Rect[] faceRects = openCvResult.faces;
                Log.i(getClass().getName(), Arrays.toString(faceRects));
                // No face means no wig placement at all, and the has-wig flag is set only when a
                // listener is present.
                if (faceRects.length == 0) {
                    if (listener != null) {
                        photoBoothImageObject.setHasWig(false);
                        listener.onImageReady(PhotoBoothImageView.this, photoBoothImageObject);
                    }
                } else {
                    // Only the first detected face is used.
                    final Rect rect = faceRects[0];
                    // Placement needs the face view's laid-out width and height, so it waits for
                    // the next layout pass. The listener removes itself first so it fires once;
                    // the requestLayout at the end of this branch triggers that pass.
                    faceImageView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                            faceImageView.removeOnLayoutChangeListener(this);

                            // Reads the wig resource's full pixel size without decoding pixels,
                            // before the sampled decode below may shrink it.
                            BitmapFactory.Options justDimsOptions = new BitmapFactory.Options();
                            justDimsOptions.inJustDecodeBounds = true;
                            BitmapFactory.decodeResource(getResources(), wigResource, justDimsOptions); // wig
                            photoBoothImageObject.originalBitmapDim = new int[]{justDimsOptions.outWidth, justDimsOptions.outHeight};

                            // This resource bitmap is replaced right away if a cached edited wig
                            // exists.
                            wigImageView.setImageBitmap(ImageOperations.decodeSampledBitmapFromResource(getResources(), wigResource, root.getWidth(), root.getHeight())); // wig

                            // A wig saved by makeHairOpenGl overrides both the resource bitmap and
                            // the computed placement.
                            if (photoBoothImageObject.getCachedBmpFile() != null && photoBoothImageObject.getCachedBmpFile().exists()) {
                                Bitmap cachedBitmap = BitmapFactory.decodeFile(photoBoothImageObject.getCachedBmpFile().getPath());
                                wigImageView.setImageBitmap(cachedBitmap);
                                wigDimensions[0] = photoBoothImageObject.cachedWigDimenions[0];
                                wigDimensions[1] = photoBoothImageObject.cachedWigDimenions[1];
                                wigDimensions[2] = photoBoothImageObject.cachedWigDimenions[2];
                                wigDimensions[3] = photoBoothImageObject.cachedWigDimenions[3];
                            } else {
                                // Bitmap pixels per view pixel on each axis, treating the face
                                // rect as bitmap coordinates. A 1000-pixel-wide bitmap in a
                                // 500-pixel view gives 2, so a face at x 400 maps to 200.
                                float scale_x = (float) faceBitmap.getWidth() / (float) faceImageView.getWidth();
                                float scale_y = (float) faceBitmap.getHeight() / (float) faceImageView.getHeight();

                                // face rect XY,WH in view coordinates
                                float faceX = rect.x / scale_x;
                                float faceY = rect.y / scale_y;
                                float faceW = rect.width / scale_x;
                                float faceH = rect.height / scale_y;

                                // wig XY,WH at its original ratio, scaled to fit the detected face
                                float wigOriginalWidth = (float) screenWidth * wigForeheadCentreRatioX;
                                // Scaling the base height by ratio makes the wig's height equal
                                // the face height. For example, screen height 1920 gives a base of
                                // about 421, and a 210-pixel face gives a ratio of about 0.5.
                                float wigOriginalHeight = (float) screenHeight * wigForeheadCentreRatioY;

                                float ratio = faceH / wigOriginalHeight;
                                // Top-left corner of the base-sized wig centred on the screen,
                                // truncated to whole pixels, then scaled by ratio.
                                float wigX = (int) (screenWidth / 2 - wigOriginalWidth / 2f);
                                float wigY = (int) (screenHeight / 2 - wigOriginalHeight / 2f);
                                float wigW = wigOriginalWidth * ratio;
                                float wigH = wigOriginalHeight * ratio;
                                wigX *= ratio;
                                wigY *= ratio;

                                // Width and height are the whole screen scaled by ratio. On a 1080
                                // by 1920 screen with ratio 0.5, the box is 540 by 960 and the
                                // scaled corner x is (int)(540 - 174.95) = 365, times 0.5 = 182.5.
                                // A face at x 300 then gives x 117.5.
                                wigDimensions[0] = faceX - wigX;
                                wigDimensions[1] = (float) screenWidth * ratio;
                                wigDimensions[2] = faceY - wigY;
                                wigDimensions[3] = (float) screenHeight * ratio;
                            }

                            // Both read the stored offsets, so offsets from a saved object are
                            // reapplied here.
                            layoutWig();
                            layoutFace();

                            // Deferred until this layout callback returns. It arms a one-shot
                            // listener so onImageReady fires after the layout requested just
                            // below.
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    PhotoBoothImageView.this.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                                        @Override
                                        public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                                            PhotoBoothImageView.this.removeOnLayoutChangeListener(this);
                                            if (listener != null) {
                                                listener.onImageReady(PhotoBoothImageView.this, photoBoothImageObject);
                                            }
                                        }
                                    });
                                    requestLayout();

                                    // Each view is first reset to its fit-to-screen state, then
                                    // any saved matrix and save scale are applied on top.
                                    if (photoBoothImageObject.getFaceMatrix() != null) {
                                        faceImageView.forceFitToScreen();
                                        faceImageView.setImageMatrix(photoBoothImageObject.getFaceMatrix());
                                        faceImageView.setSaveScale(photoBoothImageObject.faceSaveScale);
                                        faceImageView.requestLayout();
                                        faceImageView.invalidate();
                                    } else {
                                        faceImageView.forceFitToScreen();
                                    }

                                    // The wig matrix is rebuilt for the view's current size and
                                    // fitted matrix, matching how onMatrixChanged stores it
                                    // together with the view size and original matrix values.
                                    if (photoBoothImageObject.hasWigMatrix()) {
                                        wigImageView.forceFitToScreen();
                                        Matrix wigMatrix = photoBoothImageObject.getWigMatrix(wigImageView.getWidth(), wigImageView.getHeight(), wigImageView.getImageMatrix());
                                        wigImageView.setSaveScale(photoBoothImageObject.wigSaveScale);
                                        wigImageView.setImageMatrix(wigMatrix);
                                        wigImageView.requestLayout();
                                        wigImageView.invalidate();
                                    } else {
                                        wigImageView.forceFitToScreen();
                                    }
                                }
                            });
                        }
                    });
                    faceImageView.requestLayout();
                }
            }
        }.execute();
    }

    /**
     * Clears clipChildren on v if it is a ViewGroup and on each ancestor View. The walk stops at a
     * view with no parent and leaves that one unchanged. From a constructor, before attachment, it
     * therefore ends at this view.
     */
    public void disableClipOnParents(View v) {
        if (v.getParent() == null) {
            return;
        }

        if (v instanceof ViewGroup) {
            ((ViewGroup) v).setClipChildren(false);
        }

        if (v.getParent() instanceof View) {
            disableClipOnParents((View) v.getParent());
        }
    }

    /**
     * Margins are the box corner plus offset fractions of width and height, with a fixed 10-pixel
     * shift on x that makeHairOpenGl subtracts again. For x 100, w 500 and offset 0.1, the left
     * margin is 100 + 50 + 10 = 160.
     */
    public void layoutWig() {
        ViewGroup.MarginLayoutParams wigLayoutParams = ((ViewGroup.MarginLayoutParams) wigImageView.getLayoutParams());
        wigLayoutParams.leftMargin = (int) (wigDimensions[0] + photoBoothImageObject.wigOffset[0]*wigDimensions[1]+10f); // x+xo*w
        wigLayoutParams.width = (int) wigDimensions[1];
        wigLayoutParams.topMargin = (int) (wigDimensions[2] + photoBoothImageObject.wigOffset[1]*wigDimensions[3]); // y+yo*h
        wigLayoutParams.height = (int) wigDimensions[3];
        wigImageView.setLayoutParams(wigLayoutParams);
        // new Handler() binds to the calling thread's looper, so this must be called from a looper
        // thread such as the UI thread.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                wigImageView.requestLayout();
                wigImageView.invalidate();
            }
        });
    }

    /**
     * Offset fractions are multiplied by the face view's layout-param width and height, not its
     * measured size.
     */
    private void layoutFace() {
        ViewGroup.MarginLayoutParams faceLayoutParams = ((ViewGroup.MarginLayoutParams) faceImageView.getLayoutParams());
        faceLayoutParams.leftMargin = (int) (photoBoothImageObject.faceOffset[0]*faceLayoutParams.width); // xo*w
        faceLayoutParams.topMargin = (int) (photoBoothImageObject.faceOffset[1]*faceLayoutParams.height); // yo*h
        faceImageView.setLayoutParams(faceLayoutParams);
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                faceImageView.requestLayout();
            }
        });
    }

    /**
     * Offsets are stored as fractions. A drag converts the offset back to pixels, adds the delta
     * and divides again: offset 0.1 of width 500 is 50 pixels, and a 25-pixel drag gives 75/500 =
     * 0.15. A zero width or height makes the division give an infinite or NaN offset.
     */
    @Override
    public void onDragged(View view, float dragDx, float dragDy) {
        if (view.getId() == wigImageView.getId()) {
            float newWigOffsetx = photoBoothImageObject.wigOffset[0]*wigDimensions[1] + dragDx;
            float newWigOffsety = photoBoothImageObject.wigOffset[1]*wigDimensions[3] + dragDy;
            photoBoothImageObject.wigOffset[0] = newWigOffsetx / wigDimensions[1];
            photoBoothImageObject.wigOffset[1] = newWigOffsety / wigDimensions[3];
            layoutWig();
        } else if (view.getId() == faceImageView.getId()) {
            ViewGroup.MarginLayoutParams faceLayoutParams = ((ViewGroup.MarginLayoutParams) faceImageView.getLayoutParams());
            float newFaceOffsetx = photoBoothImageObject.faceOffset[0]*faceLayoutParams.width + dragDx;
            float newFaceOffsety = photoBoothImageObject.faceOffset[1]*faceLayoutParams.height + dragDy;
            photoBoothImageObject.faceOffset[0] = newFaceOffsetx / faceLayoutParams.width;
            photoBoothImageObject.faceOffset[1] = newFaceOffsety / faceLayoutParams.height;
            layoutFace();
        }
    }

    /**
     * Views are told apart by id. The wig matrix is stored with the view size and original values
     * so setup can rebuild it through getWigMatrix.
     */
    @Override
    public void onMatrixChanged(View view, Matrix matrix) {
        if (view.getId() == wigImageView.getId()) {
            photoBoothImageObject.setWigMatrix(matrix, view.getWidth(), view.getHeight(), wigImageView.getOriginalMatrixValues());
        }  else if (view.getId() == faceImageView.getId()) {
            photoBoothImageObject.setFaceMatrix(matrix);
        }
    }

    /**
     * Returns this so the calls can be chained.
     */
    public PhotoBoothImageView setEnableTouchingForWig(boolean enabled) {
        wigImageView.setEnableTouching(enabled);
        return this;
    }

    public PhotoBoothImageView setEnableTouchingForFace(boolean enabled) {
        faceImageView.setEnableTouching(enabled);
        return this;
    }

    public PhotoBoothImageObject getPhotoBoothImageObject() {
        return photoBoothImageObject;
    }

    /**
     * setup restores these scales with setSaveScale.
     */
    @Override
    public void onSaveScaleChanged(View view, float saveScale) {
        if (view.getId() == wigImageView.getId()) {
            photoBoothImageObject.wigSaveScale = saveScale;
        }  else if (view.getId() == faceImageView.getId()) {
            photoBoothImageObject.faceSaveScale = saveScale;
        }
    }

    public ZoomableImageView getFaceImageView() {
        return faceImageView;
    }

    public ZoomableImageView getWigImageView() {
        return wigImageView;
    }

    /**
     * Each view gets its own ColorMatrix, so face and wig adjustments stay separate.
     */
    public void updateBrightnessAndContrast() {
        ColorMatrix cm = new ColorMatrix();
        // Brightness is stored shifted by 50, so a stored 50 is passed as 0; contrast is passed as
        // stored.
        ColorFilterGenerator.adjustBrightness(cm, photoBoothImageObject.brightnessContrastFace[0]-50);
        ColorFilterGenerator.adjustContrast(cm, photoBoothImageObject.brightnessContrastFace[1]);
        getFaceImageView().setColorFilter(new ColorMatrixColorFilter(cm));
        cm = new ColorMatrix();
        ColorFilterGenerator.adjustBrightness(cm, photoBoothImageObject.brightnessContrastWig[0]-50);
        ColorFilterGenerator.adjustContrast(cm, photoBoothImageObject.brightnessContrastWig[1]);
        getWigImageView().setColorFilter(new ColorMatrixColorFilter(cm));
    }

    /**
     * Snapshots this whole view through its drawing cache and scales it, unfiltered, to the face
     * bitmap size recorded in setup. The cache stays enabled until finishGetOutputImage is called.
     */
    public Bitmap getOutputImage() {
        float[] bitmapDimensions = photoBoothImageObject.bitmapFitToScreenDim;
        setDrawingCacheEnabled(true);
        Bitmap bitmap = getDrawingCache();
        return Bitmap.createScaledBitmap(bitmap, (int) bitmapDimensions[0], (int) bitmapDimensions[1], false);
    }

    public void finishGetOutputImage() {
        setDrawingCacheEnabled(false);
    }

    /**
     * Synchronized on this view. Passing true hands the wig to the GL view and passing false takes
     * it back; both paths end with exactly one of the two views visible.
     */
    public synchronized void makeHairOpenGl(boolean makeOpenGl) {
        if (makeOpenGl) {
            ViewGroup.MarginLayoutParams wigLayoutParams = (ViewGroup.MarginLayoutParams) wigImageView.getLayoutParams();
            ViewGroup.MarginLayoutParams hairLayoutParams = (ViewGroup.MarginLayoutParams) hairOpenGl.getLayoutParams();
            // Sized from layout params, which must be positive pixel sizes, since createBitmap
            // throws for a zero or negative width or height.
            Bitmap bitmap = Bitmap.createBitmap(wigLayoutParams.width, wigLayoutParams.height, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bitmap);
            wigImageView.draw(c);
            // The GL view is placed exactly over the wig. Its params are changed in place, and no
            // setLayoutParams call follows.
            hairLayoutParams.leftMargin = wigLayoutParams.leftMargin;
            hairLayoutParams.topMargin = wigLayoutParams.topMargin;
            hairLayoutParams.width = wigLayoutParams.width;
            hairLayoutParams.height = wigLayoutParams.height;
            // The wig view stays in the layout but is hidden behind the GL view.
            hairOpenGl.setVisibility(VISIBLE);
            hairOpenGl.setTextureBitmap(bitmap, photoBoothImageObject, wigName);
            wigImageView.setVisibility(INVISIBLE);
        } else {
            // Without changes, the wig view keeps its previous bitmap and only the visibility swap
            // runs.
            if (hairOpenGl.hasImageChanged()) {
                Bitmap bitmap = hairOpenGl.getBitmap();
                ViewGroup.MarginLayoutParams oldLayoutParams = ((ViewGroup.MarginLayoutParams) wigImageView.getLayoutParams());
                // cache \/
                // A timestamp name gives each save its own file.
                String filename = String.valueOf(System.currentTimeMillis());
                // The file goes in the app's external cache directory, which may be null if shared
                // storage is unavailable.
                File dest = new File(getContext().getExternalCacheDir(), filename);
                try (FileOutputStream out = new FileOutputStream(dest)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    // The stored x and y undo layoutWig's offset and 10-pixel shift: a left margin
                    // of 160 with offset 0.1 and width 500 gives 160 - 50 - 10 = 100. setup copies
                    // these back into wigDimensions.
                    photoBoothImageObject.setCachedBmpFile(dest, new float[] {
                            oldLayoutParams.leftMargin - photoBoothImageObject.wigOffset[0]*wigDimensions[1]-10f,
                            wigDimensions[1],
                            oldLayoutParams.topMargin - photoBoothImageObject.wigOffset[1]*wigDimensions[3],
                            wigDimensions[3]
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                    // Clears the cached file and dimensions after a failed write.
                    photoBoothImageObject.setCachedBmpFile(null, null);
                }
                // cache /\
                float tx = photoBoothImageObject.wigOffset[0];
                // Rebuilds the wig margins from wigDimensions exactly as layoutWig does, changing
                // the params in place.
                float ty = photoBoothImageObject.wigOffset[1];
                oldLayoutParams.leftMargin = (int) (wigDimensions[0] + wigDimensions[1] * tx + 10f);
                oldLayoutParams.width = (int) wigDimensions[1];
                oldLayoutParams.topMargin = (int) (wigDimensions[2] + wigDimensions[3] * ty);
                oldLayoutParams.height = (int) wigDimensions[3];
                // FIT_XY stretches the edited bitmap over the wig box, and the save scale is reset
                // to 1 for the new bitmap.
                wigImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                wigImageView.setImageBitmap(bitmap);
                wigImageView.forceFitToScreen();
                wigImageView.setSaveScale(1f);
                // After the next layout, the wig's original size becomes the on-screen box size
                // instead of the resource's pixel size read in setup.
                wigImageView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                        wigImageView.removeOnLayoutChangeListener(this);
                        photoBoothImageObject.originalBitmapDim = new int[]{(int) wigDimensions[1], (int) wigDimensions[3]};
                    }
                });
            }
            // Runs whether or not the image changed.
            hairOpenGl.setVisibility(GONE);
            wigImageView.setVisibility(VISIBLE);
        }
    }

    public void showControlPoints() {
        hairOpenGl.showControlPoints();
    }
}
