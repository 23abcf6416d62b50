/*
 * Shows a wig bitmap as a 20 by 20 cell mesh stretched over the view and lets the user bend it by
 * dragging control points. setTextureBitmap must come first: it resets the mesh, loads or reuses
 * the control points held in the PhotoBoothImageObject, and places them on the texture through the
 * wig's scale and move. After showControlPoints, onTouchEvent picks the nearest point, and drag
 * hands the nearby mesh vertices to NativeGl, moves the point and writes its new position in wig
 * pixels back into the shared list. getBitmap renders the same mesh at texture size and clears the
 * changed flag.
 */
package com.brisavel.studiopro.view.photobooth;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.brisavel.studiopro.model.HaircutControlPointObject;
import com.brisavel.studiopro.model.PhotoBoothImageObject;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The wig as a deformable texture: a mesh over the wig bitmap, bent by dragging the haircut's
 * control points. The mesh is drawn with Canvas.drawBitmapMesh, so the deformed wig is the same
 * on screen and in getBitmap().
 */
public class PhotoBoothHairTextureGL extends View {

    /** Asset holding, per wig texture name, the groups of control points (in wig pixels). */
    public static final String CONTROL_POINTS_ASSET = "haircut_control_points.json";

    /**
     * A grid of 20 by 20 cells has 21 by 21 vertices, so MESH_POINTS is 441 and mesh holds 882
     * floats, x then y for each vertex, row by row.
     */
    private static final int MESH_WIDTH = 20;
    private static final int MESH_HEIGHT = 20;
    private static final int MESH_POINTS = (MESH_WIDTH + 1) * (MESH_HEIGHT + 1);

    private final float[] mesh = new float[MESH_POINTS * 2];
    private final NativeGl nativeGl = new NativeGl();
    private final Paint meshPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Pixel radius of a drawn control point, 10dp, for example 20px at density 2; both the hit
     * test and the border width are derived from it.
     */
    private final float pointRadius;

    private Bitmap texture;
    /**
     * After setTextureBitmap this is the same list object as
     * photoBoothImageObject.haircutControlPoints, so drags edit the image object's points
     * directly.
     */
    private List<HaircutControlPointObject.HaircutControlPoint> controlPoints = new ArrayList<>();
    /** Control point positions on the texture, x and y pairs. */
    private float[] pointPositions = new float[0];
    // Wig pixels to texture pixels: texture = wig * scale + translation
    private float wigScaleX = 1, wigScaleY = 1, wigTranslateX, wigTranslateY;
    private boolean controlPointsShown;
    private boolean imageChanged;
    /**
     * Index into controlPoints of the point under the finger, or -1 when there is none.
     */
    private int draggedPoint = -1;
    /**
     * Last touch position in texture pixels, so each move yields a delta in texture pixels.
     */
    private float lastTouchX, lastTouchY;

    public PhotoBoothHairTextureGL(Context context) {
        this(context, null);
    }

    public PhotoBoothHairTextureGL(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoBoothHairTextureGL(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        pointRadius = 10 * getResources().getDisplayMetrics().density;
        pointPaint.setColor(Color.parseColor("#e7e100"));
        pointBorderPaint.setColor(Color.BLACK);
        pointBorderPaint.setStyle(Paint.Style.STROKE);
        pointBorderPaint.setStrokeWidth(pointRadius / 4);
    }

    /**
     * Starts a deform session on the wig: an unbent mesh over the bitmap, and the wig's control
     * points, read from the asset into photoBoothImageObject the first time, placed on it.
     */
    public void setTextureBitmap(Bitmap bitmap, PhotoBoothImageObject photoBoothImageObject, String wigName) {
        texture = bitmap;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Vertex (col, row) starts at col/20 of the width and row/20 of the height; with w = 400,
        // col 5 sits at x = 100.
        for (int row = 0; row <= MESH_HEIGHT; row++) {
            for (int col = 0; col <= MESH_WIDTH; col++) {
                int i = 2 * (row * (MESH_WIDTH + 1) + col);
                mesh[i] = (float) w * col / MESH_WIDTH;
                mesh[i + 1] = (float) h * row / MESH_HEIGHT;
            }
        }
        // A new bitmap starts unbent, with points hidden and no drag, whatever the previous
        // session left.
        imageChanged = false;
        controlPointsShown = false;
        draggedPoint = -1;

        // Points are read only when the image object has none yet; otherwise its earlier, possibly
        // dragged, positions are kept.
        if (photoBoothImageObject.haircutControlPoints.isEmpty()) {
            photoBoothImageObject.haircutControlPoints.addAll(readControlPoints(wigName));
        }
        controlPoints = photoBoothImageObject.haircutControlPoints;

        // The wig picture fills the texture (as the wig view fits it), moved and zoomed by the wig
        // matrix kept in photoBoothImageObject.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Only the size of the wig drawable is decoded, not its pixels, to relate wig pixels to
        // texture pixels.
        int wigResource = getResources().getIdentifier("drawable/" + wigName.toLowerCase(), null, getContext().getPackageName());
        if (wigResource != 0) {
            BitmapFactory.decodeResource(getResources(), wigResource, bounds);
        }
        // When the drawable is missing or has no size, outWidth stays 0 and the scale falls back
        // to 1; a texture 600 wide over a wig decoded 300 wide gives a scale of 2.
        wigScaleX = bounds.outWidth > 0 ? (float) w / bounds.outWidth : 1;
        wigScaleY = bounds.outHeight > 0 ? (float) h / bounds.outHeight : 1;
        wigTranslateX = 0;
        wigTranslateY = 0;
        // The wig matrix's scale is added on both axes, and its translation is stored as fractions
        // of the size: with 2 plus 0.5 and a ratio of 0.1 on a width of 600, a point at x = 100
        // lands at 100 times 2.5 plus 60, which is 310.
        if (photoBoothImageObject.hasWigMatrix()) {
            wigScaleX += photoBoothImageObject.wigMatrixScale;
            wigScaleY += photoBoothImageObject.wigMatrixScale;
            wigTranslateX += photoBoothImageObject.wigTranXRatio * w;
            wigTranslateY += photoBoothImageObject.wigTranYRatio * h;
        }
        pointPositions = new float[controlPoints.size() * 2];
        for (int i = 0; i < controlPoints.size(); i++) {
            pointPositions[2 * i] = controlPoints.get(i).x * wigScaleX + wigTranslateX;
            pointPositions[2 * i + 1] = controlPoints.get(i).y * wigScaleY + wigTranslateY;
        }
        invalidate();
    }

    /**
     * Flattens every group for wigName into one list, in file order; an unknown wig name or an
     * unreadable asset gives an empty list.
     */
    private List<HaircutControlPointObject.HaircutControlPoint> readControlPoints(String wigName) {
        List<HaircutControlPointObject.HaircutControlPoint> points = new ArrayList<>();
        try (Reader reader = new InputStreamReader(getContext().getAssets().open(CONTROL_POINTS_ASSET), "UTF-8")) {
            HaircutControlPointObject object = new Gson().fromJson(reader, HaircutControlPointObject.class);
            List<List<HaircutControlPointObject.HaircutControlPoint>> groups = object.points.get(wigName);
            if (groups != null) {
                for (List<HaircutControlPointObject.HaircutControlPoint> group : groups) {
                    points.addAll(group);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return points;
    }

    public void showControlPoints() {
        controlPointsShown = true;
        invalidate();
    }

    /** Whether the wig was bent since getBitmap() last took it. */
    public boolean hasImageChanged() {
        return imageChanged;
    }

    /** The deformed wig at the texture's size, without the control points. */
    public Bitmap getBitmap() {
        // The flag is reset before drawing, so hasImageChanged is true only for bends made after
        // this copy was taken.
        imageChanged = false;
        Bitmap bitmap = Bitmap.createBitmap(texture.getWidth(), texture.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawn at the texture's own size with no scaling, unlike onDraw, so the result matches
        // the texture's pixels.
        new Canvas(bitmap).drawBitmapMesh(texture, MESH_WIDTH, MESH_HEIGHT, mesh, 0, null, 0, meshPaint);
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (texture == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // The canvas is scaled so the texture fills the view, even where that stretches it
        // unevenly; mesh coordinates stay in texture pixels.
        float scaleX = (float) getWidth() / texture.getWidth();
        float scaleY = (float) getHeight() / texture.getHeight();
        canvas.save();
        canvas.scale(scaleX, scaleY);
        canvas.drawBitmapMesh(texture, MESH_WIDTH, MESH_HEIGHT, mesh, 0, null, 0, meshPaint);
        canvas.restore();
        // The points are drawn after restore, in view coordinates, so the circles stay round and
        // keep pointRadius whatever the stretch.
        if (controlPointsShown) {
            for (int i = 0; i < pointPositions.length; i += 2) {
                float x = pointPositions[i] * scaleX;
                float y = pointPositions[i + 1] * scaleY;
                canvas.drawCircle(x, y, pointRadius, pointPaint);
                canvas.drawCircle(x, y, pointRadius, pointBorderPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets touches reach the views below while the points are hidden or no
        // texture is set.
        if (texture == null || !controlPointsShown || getWidth() == 0 || getHeight() == 0) {
            return false;
        }
        float scaleX = (float) getWidth() / texture.getWidth();
        float scaleY = (float) getHeight() / texture.getHeight();
        // Touch coordinates are converted to texture pixels, the space that mesh and
        // pointPositions use.
        float x = event.getX() / scaleX;
        float y = event.getY() / scaleY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The nearest control point within twice its drawn radius is picked up.
                draggedPoint = -1;
                // Distances are measured back in view pixels, so with a 20px radius a point up to
                // 40px away can be picked; a later point at an equal or shorter distance replaces
                // an earlier one.
                double nearest = 2 * pointRadius;
                for (int i = 0; i < controlPoints.size(); i++) {
                    double d = Math.hypot((pointPositions[2 * i] - x) * scaleX, (pointPositions[2 * i + 1] - y) * scaleY);
                    if (d <= nearest) {
                        nearest = d;
                        draggedPoint = i;
                    }
                }
                lastTouchX = x;
                lastTouchY = y;
                // When no point is hit, the down event is not claimed, which leaves the rest of
                // that gesture to other views.
                return draggedPoint != -1;
            case MotionEvent.ACTION_MOVE:
                if (draggedPoint != -1) {
                    // The deltas are taken per move event, so the point follows the finger step by
                    // step.
                    drag(draggedPoint, x - lastTouchX, y - lastTouchY);
                    lastTouchX = x;
                    lastTouchY = y;
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                draggedPoint = -1;
                return true;
        }
        return true;
    }

    /**
     * Pulls control point `index` by (forceX, forceY) texture pixels along the axes its modifiers
     * allow ("x", "y"), bending the mesh within its offset (wig pixels) around it.
     */
    private void drag(int index, float forceX, float forceY) {
        HaircutControlPointObject.HaircutControlPoint point = controlPoints.get(index);
        List<String> modifiers = point.getModifiers();
        // Axes missing from the modifiers are zeroed; a point that allows neither axis, or a zero
        // move, returns without marking a change.
        if (!modifiers.contains("x")) {
            forceX = 0;
        }
        if (!modifiers.contains("y")) {
            forceY = 0;
        }
        if (forceX == 0 && forceY == 0) {
            return;
        }
        float px = pointPositions[2 * index];
        float py = pointPositions[2 * index + 1];
        // offset is in wig pixels and is converted to texture pixels by the mean of the two
        // scales; an offset of 50 with scales 2 and 2.5 gives a reach of 112.5.
        double reach = point.offset * (wigScaleX + wigScaleY) / 2;
        List<NativeGl.PointSortStructure> near = new ArrayList<>();
        // Every mesh vertex within reach of the point's current position is gathered with its
        // distance; there may be none, and the point still moves.
        for (int i = 0; i < MESH_POINTS; i++) {
            double d = Math.hypot(mesh[2 * i] - px, mesh[2 * i + 1] - py);
            if (d <= reach) {
                NativeGl.PointSortStructure s = new NativeGl.PointSortStructure();
                s.pointIndex = i;
                s.distance = d;
                near.add(s);
            }
        }
        // The list is sorted by PointSortStructure's own ordering. generateDeform then receives
        // the mesh array itself, which is the array onDraw and getBitmap draw from.
        Collections.sort(near);
        nativeGl.generateDeform(mesh, MESH_POINTS, forceX, forceY, near.toArray(new NativeGl.PointSortStructure[0]));

        // The control point itself moves by the full force, however the mesh around it was bent.
        pointPositions[2 * index] = px + forceX;
        pointPositions[2 * index + 1] = py + forceY;
        // The new position is mapped back to wig pixels and rounded: 320 on the texture becomes
        // (320 - 60) / 2.5 = 104.
        point.x = Math.round((pointPositions[2 * index] - wigTranslateX) / wigScaleX);
        point.y = Math.round((pointPositions[2 * index + 1] - wigTranslateY) / wigScaleY);
        imageChanged = true;
        invalidate();
    }
}
