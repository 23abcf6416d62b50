package com.brisavel.studiopro.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * An ImageView whose picture fills the view until two fingers zoom it. One finger drags: the drag
 * is only reported to dragListener, which moves the view. Zooming changes the image matrix and is
 * reported to matrixChangeListener and saveScaleListener.
 */
public class ZoomableImageView extends ImageView {

    public interface DragListener {
        void onDragged(View view, float dragDx, float dragDy);
    }

    public interface MatrixChangeListener {
        void onMatrixChanged(View view, Matrix matrix);
    }

    public interface SaveScaleListener {
        void onSaveScaleChanged(View view, float saveScale);
    }

    private static final float MIN_SCALE = 0.5f;
    private static final float MAX_SCALE = 4f;

    public DragListener dragListener;
    public MatrixChangeListener matrixChangeListener;
    public SaveScaleListener saveScaleListener;

    private final Matrix matrix = new Matrix();
    private final float[] originalMatrixValues = new float[9];
    private final ScaleGestureDetector scaleDetector;
    /** Zoom over the fitted picture: 1 is the fitted size. */
    private float saveScale = 1f;
    private boolean enableTouching = true;
    private boolean zooming;
    private float lastX, lastY;

    public ZoomableImageView(Context context) {
        this(context, null);
    }

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        new Matrix().getValues(originalMatrixValues);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                float newScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, saveScale * factor));
                factor = newScale / saveScale;
                saveScale = newScale;
                matrix.set(getImageMatrix());
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                invalidate();
                if (matrixChangeListener != null) {
                    matrixChangeListener.onMatrixChanged(ZoomableImageView.this, new Matrix(matrix));
                }
                if (saveScaleListener != null) {
                    saveScaleListener.onSaveScaleChanged(ZoomableImageView.this, saveScale);
                }
                return true;
            }
        });
    }

    public void setEnableTouching(boolean enableTouching) {
        this.enableTouching = enableTouching;
    }

    /**
     * Stretches the picture over the whole view (no zoom), and keeps that matrix as the original
     * one. Until the view has a size it is done when the size comes, and again on every size
     * change while the picture is not zoomed.
     */
    public void forceFitToScreen() {
        saveScale = 1f;
        Drawable d = getDrawable();
        setScaleType(ScaleType.MATRIX);
        if (d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.FILL);
        matrix.getValues(originalMatrixValues);
        setImageMatrix(matrix);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (getScaleType() == ScaleType.MATRIX && saveScale == 1f) {
            forceFitToScreen();
        } else if (getScaleType() == ScaleType.MATRIX && oldw > 0 && oldh > 0) {
            // A zoomed picture keeps its zoom and move over the new fit, as the photo's edit state
            // keeps them: an amount added to the fitted scale, and fractions of the view's size.
            float[] values = new float[9];
            getImageMatrix().getValues(values);
            float[] oldFit = originalMatrixValues.clone();
            float zoom = saveScale;
            forceFitToScreen();
            saveScale = zoom;
            values[Matrix.MSCALE_X] += originalMatrixValues[Matrix.MSCALE_X] - oldFit[Matrix.MSCALE_X];
            values[Matrix.MSCALE_Y] += originalMatrixValues[Matrix.MSCALE_Y] - oldFit[Matrix.MSCALE_Y];
            values[Matrix.MTRANS_X] = originalMatrixValues[Matrix.MTRANS_X] + (values[Matrix.MTRANS_X] - oldFit[Matrix.MTRANS_X]) * w / oldw;
            values[Matrix.MTRANS_Y] = originalMatrixValues[Matrix.MTRANS_Y] + (values[Matrix.MTRANS_Y] - oldFit[Matrix.MTRANS_Y]) * h / oldh;
            matrix.setValues(values);
            setImageMatrix(matrix);
        }
    }

    public void setSaveScale(float saveScale) {
        this.saveScale = saveScale;
    }

    public float[] getOriginalMatrixValues() {
        return originalMatrixValues;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!enableTouching) {
            return false;
        }
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                zooming = false;
                lastX = event.getRawX();
                lastY = event.getRawY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                zooming = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // Raw coordinates, because the listener moves this view under the finger.
                if (!zooming && event.getPointerCount() == 1) {
                    float dx = event.getRawX() - lastX;
                    float dy = event.getRawY() - lastY;
                    lastX = event.getRawX();
                    lastY = event.getRawY();
                    if (dragListener != null) {
                        dragListener.onDragged(this, dx, dy);
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }
}
