package com.brisavel.studiopro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.brisavel.studiopro.activity.EditPhotoActivity;
import com.brisavel.studiopro.model.HaircutControlPointObject;
import com.brisavel.studiopro.model.PhotoBoothImageObject;
import com.brisavel.studiopro.view.ZoomableImageView;
import com.brisavel.studiopro.view.photobooth.NativeGl;
import com.brisavel.studiopro.view.photobooth.PhotoBoothImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditTest {
    /** A photo with one face that the app's cascade finds (Debian's opencv-doc). */
    private static final String FACE = "/usr/share/doc/opencv-doc/opencv4/html/face_swapped.jpg";

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    private static File faceFile() throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot_1.jpg");
        Files.copy(new File(FACE).toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return f;
    }

    /** The editor on the photo, once the wig is placed on its face. */
    private static EditPhotoActivity open(File face) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditPhotoActivity.class)
                .putExtra("face_file", face).putExtra("wig", "wig_spiky");
        final EditPhotoActivity activity = Robolectric.buildActivity(EditPhotoActivity.class, intent).setup().get();
        waitFor(() -> activity.findViewById(R.id.fullscreen_progress).getVisibility() == View.INVISIBLE);
        return activity;
    }

    private static PhotoBoothImageObject state(Activity activity) {
        return ((PhotoBoothImageView) activity.findViewById(R.id.photobooth_image)).getPhotoBoothImageObject();
    }

    private static int[] pixels(Bitmap b) {
        int[] p = new int[b.getWidth() * b.getHeight()];
        b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return p;
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void draggingAControlPointBendsTheWig() throws Exception {
        EditPhotoActivity activity = open(faceFile());
        ZoomableImageView wig = (ZoomableImageView) activity.findViewById(R.id.hair_image_view);
        ViewGroup.LayoutParams lp = wig.getLayoutParams();
        Bitmap before = Bitmap.createBitmap(lp.width, lp.height, Bitmap.Config.ARGB_8888);
        wig.draw(new Canvas(before));

        activity.findViewById(R.id.deform).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        View hair = activity.findViewById(R.id.hair_opengl);
        assertEquals(View.VISIBLE, hair.getVisibility());
        assertEquals(View.INVISIBLE, wig.getVisibility());
        // the spiky wig's control points, read from the asset
        assertEquals(5, state(activity).haircutControlPoints.size());

        // drag its top point (wig pixels 64,4 of the 128x96 picture) down and to the right
        HaircutControlPointObject.HaircutControlPoint top = state(activity).haircutControlPoints.get(1);
        float x = top.x * hair.getWidth() / 128f, y = top.y * hair.getHeight() / 96f;
        touch(hair, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 5; i++) {
            touch(hair, MotionEvent.ACTION_MOVE, x + 4 * i, y + 6 * i);
        }
        touch(hair, MotionEvent.ACTION_UP, x + 20, y + 30);
        assertTrue(top.y > 4);

        // back to moving: the bent wig comes back to the wig view
        activity.findViewById(R.id.move_and_rotate).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.GONE, hair.getVisibility());
        assertEquals(View.VISIBLE, wig.getVisibility());
        Bitmap after = ((BitmapDrawable) wig.getDrawable()).getBitmap();
        assertEquals(before.getWidth(), after.getWidth());
        int[] a = pixels(before), b = pixels(after);
        int changed = 0;
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) changed++;
        }
        assertTrue("changed " + changed, changed > a.length / 100);
        assertTrue(state(activity).getCachedBmpFile().exists());
    }

    @Test
    public void slidersChangeOnlyTheChosenPart() throws Exception {
        EditPhotoActivity activity = open(faceFile());
        activity.findViewById(R.id.colors).performClick();
        waitFor(() -> activity.findViewById(R.id.sliders).getVisibility() == View.VISIBLE);
        SeekBar brightness = (SeekBar) activity.findViewById(R.id.brightness);
        SeekBar contrast = (SeekBar) activity.findViewById(R.id.contrast);

        // a finger on the brightness bar at 80% (hair chosen)
        touch(brightness, MotionEvent.ACTION_DOWN, brightness.getWidth() * 0.8f, brightness.getHeight() / 2f);
        touch(brightness, MotionEvent.ACTION_UP, brightness.getWidth() * 0.8f, brightness.getHeight() / 2f);
        int hairBrightness = brightness.getProgress();
        assertTrue(hairBrightness > 60);
        assertArrayEquals(new int[]{hairBrightness, 0}, state(activity).brightnessContrastWig);
        assertArrayEquals(new int[]{50, 0}, state(activity).brightnessContrastFace);

        // the picture: the bars show its own values, and moving them leaves the hair's alone
        activity.findViewById(R.id.picture_button).performClick();
        assertEquals(50, brightness.getProgress());
        touch(contrast, MotionEvent.ACTION_DOWN, contrast.getWidth() * 0.3f, contrast.getHeight() / 2f);
        touch(contrast, MotionEvent.ACTION_UP, contrast.getWidth() * 0.3f, contrast.getHeight() / 2f);
        assertTrue(contrast.getProgress() > 10);
        assertArrayEquals(new int[]{50, contrast.getProgress()}, state(activity).brightnessContrastFace);
        assertArrayEquals(new int[]{hairBrightness, 0}, state(activity).brightnessContrastWig);

        activity.findViewById(R.id.hair_button).performClick();
        assertEquals(hairBrightness, brightness.getProgress());
        assertEquals(0, contrast.getProgress());
    }

    @Test
    public void saveReturnsThePhotoAndReopeningRestoresTheEdit() throws Exception {
        File face = faceFile();
        final EditPhotoActivity activity = open(face);
        // the hair tutorial shows until a touch anywhere dismisses it, for good
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tutorial).getVisibility());
        assertEquals(activity.getString(R.string.tutorial_move_hair), ((TextView) activity.findViewById(R.id.tuto_text)).getText().toString());
        touch(activity.findViewById(R.id.overlay), MotionEvent.ACTION_DOWN, 10, 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tutorial).getVisibility());
        state(activity).brightnessContrastWig[0] = 73;
        state(activity).wigOffset[0] = 0.25f;

        activity.findViewById(R.id.save).performClick();
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        File out = (File) shadowOf(activity).getResultIntent().getSerializableExtra("file");
        Bitmap photo = BitmapFactory.decodeFile(out.getAbsolutePath());
        assertNotNull(photo);
        assertEquals(320, photo.getWidth());
        assertEquals(320, photo.getHeight());

        EditPhotoActivity again = open(face);
        assertEquals(73, ((SeekBar) again.findViewById(R.id.brightness)).getProgress());
        assertEquals(0.25f, state(again).wigOffset[0], 0.0001f);
        assertEquals(View.INVISIBLE, again.findViewById(R.id.tutorial).getVisibility());
    }

    @Test
    public void backAsksFirstAndLeavesOnYes() throws Exception {
        EditPhotoActivity activity = open(faceFile());
        activity.onBackPressed();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure?", dialog.getContentView().getText().toString());
        assertFalse(activity.isFinishing());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void deformMovesNearerPointsMore() {
        // three mesh points on a line, the pull at the first; the fourth is out of reach
        float[] mesh = {0, 0, 10, 0, 20, 0, 30, 0};
        NativeGl.PointSortStructure[] near = new NativeGl.PointSortStructure[3];
        for (int i = 0; i < 3; i++) {
            near[i] = new NativeGl.PointSortStructure();
            near[i].pointIndex = i;
            near[i].distance = 10 * i + 2;
        }
        new NativeGl().generateDeform(mesh, 4, 0, 10, near);
        assertTrue(mesh[1] > mesh[3]);
        assertTrue(mesh[3] > mesh[5]);
        assertTrue(mesh[1] <= 10);
        assertEquals(0, mesh[5], 0.0001f);
        assertEquals(0, mesh[7], 0f);
        assertEquals(10, mesh[2], 0f);
    }
}
