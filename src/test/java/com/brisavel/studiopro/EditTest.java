/*
 * Robolectric tests for the photo editor. Each test builds a 1024 x 1024 picture around a real
 * face photo, opens EditPhotoActivity on it, and waits until the progress view is hidden. The
 * tests then bend, move and zoom the wig, use the colour sliders, save, and press back. They check
 * the PhotoBoothImageObject held by the photo view, the pixels of the wig view, and the JPEG
 * returned in the result intent. Reopening on the same face file restores the saved edit, and
 * several tests depend on that. The last test calls NativeGl.generateDeform directly on a small
 * mesh.
 */
package com.brisavel.studiopro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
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

    /**
     * The loop advances the main looper by 100 ms and sleeps 10 ms of real time on each turn, so
     * work on other threads can progress between checks. The 20 s limit is wall-clock time, and
     * running past it fails the test through the assertTrue.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // After the condition holds, another 1100 ms of looper time lets delayed main-thread work
        // finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    /** A camera-sized 1024 x 1024 picture with the face (about 200 px) in its upper middle. */
    private static File faceFile() throws Exception {
        // Every call writes to the same cache path, shot_1.jpg. A test that calls faceFile again
        // overwrites the picture but keeps the path.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot_1.jpg");
        Bitmap photo = Bitmap.createBitmap(1024, 1024, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.GRAY);
        // The face photo is scaled into a 400 x 400 square. Its left edge is 312, and 312 + 400 +
        // 312 = 1024, so the square is centred horizontally.
        canvas.drawBitmap(BitmapFactory.decodeFile(FACE), null, new Rect(312, 100, 712, 500), null);
        try (FileOutputStream out = new FileOutputStream(f)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    /** The editor on the photo with the look's wig, once the wig is placed on its face. */
    private static EditPhotoActivity open(File face, String look) throws Exception {
        // face_file carries the File as a serializable extra, and wig carries the look's drawable
        // name.
        return open(new Intent(RuntimeEnvironment.getApplication(), EditPhotoActivity.class)
                .putExtra("face_file", face).putExtra("wig", look));
    }

    private static EditPhotoActivity open(Intent intent) throws Exception {
        final EditPhotoActivity activity = Robolectric.buildActivity(EditPhotoActivity.class, intent).setup().get();
        // The activity counts as ready once the full-screen progress view is INVISIBLE.
        waitFor(() -> activity.findViewById(R.id.fullscreen_progress).getVisibility() == View.INVISIBLE);
        return activity;
    }

    private static EditPhotoActivity open(File face) throws Exception {
        return open(face, "wig_spiky");
    }

    private static PhotoBoothImageObject state(Activity activity) {
        return ((PhotoBoothImageView) activity.findViewById(R.id.photobooth_image)).getPhotoBoothImageObject();
    }

    private static int[] pixels(Bitmap b) {
        int[] p = new int[b.getWidth() * b.getHeight()];
        // Pixels are copied row by row with a stride equal to the width, so p[y * width + x] is
        // the pixel at (x, y).
        b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return p;
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // A single-pointer event with the same down and event time and no meta state.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        // The event is recycled only after dispatch has returned.
        e.recycle();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Clicking and then idling 1100 ms lets the click's delayed effects finish before the
        // caller checks anything.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    /** Pixels of the output photo near the spiky wig's colour. */
    private static int hairPixels(Bitmap b) {
        int n = 0;
        for (int p : pixels(b)) {
            // A pixel counts as hair when the sum of its channel differences from (59, 35, 20) is
            // under 40. For example, (70, 40, 25) gives 11 + 5 + 5 = 21 and counts.
            if (Math.abs(Color.red(p) - 59) + Math.abs(Color.green(p) - 35) + Math.abs(Color.blue(p) - 20) < 40) n++;
        }
        return n;
    }

    @Test
    public void aBentAndZoomedWigComesBackAsItWasSaved() throws Exception {
        File face = faceFile();
        EditPhotoActivity activity = open(face);
        PhotoBoothImageView photo = activity.findViewById(R.id.photobooth_image);
        ZoomableImageView wig = activity.findViewById(R.id.hair_image_view);
        // A snapshot of the wig view before bending, compared later against the bent bitmap.
        Bitmap unbent = Bitmap.createBitmap(wig.getWidth(), wig.getHeight(), Bitmap.Config.ARGB_8888);
        wig.draw(new Canvas(unbent));

        click(activity, R.id.deform);
        View hair = activity.findViewById(R.id.hair_opengl);
        assertEquals(View.VISIBLE, hair.getVisibility());
        assertEquals(View.INVISIBLE, wig.getVisibility());
        // the spiky wig's control points, read from the asset; its top one (64,45 of the 128x188
        // picture) is dragged down and to the right
        assertEquals(5, state(activity).haircutControlPoints.size());
        // The write is discarded. It fails with an exception if the state object or its control
        // points cannot be serialized.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(state(activity));
        HaircutControlPointObject.HaircutControlPoint top = state(activity).haircutControlPoints.get(1);
        // Control points are in wig-picture pixels, so they are scaled to the view. In a 256 px
        // wide view, for example, x 64 becomes 128.
        float x = top.x * hair.getWidth() / 128f, y = top.y * hair.getHeight() / 188f;
        touch(hair, MotionEvent.ACTION_DOWN, x, y);
        // Five moves of (+2, +3) each end at (+10, +15), which is where the UP event lands.
        for (int i = 1; i <= 5; i++) {
            touch(hair, MotionEvent.ACTION_MOVE, x + 2 * i, y + 3 * i);
        }
        touch(hair, MotionEvent.ACTION_UP, x + 10, y + 15);
        // In picture coordinates the point started at y 45, so a larger y means the point moved
        // down.
        assertTrue(top.y > 45);

        // back to moving: the bent wig comes back to the wig view, cached
        click(activity, R.id.move_and_rotate);
        assertEquals(View.GONE, hair.getVisibility());
        assertEquals(View.VISIBLE, wig.getVisibility());
        Bitmap bent = ((BitmapDrawable) wig.getDrawable()).getBitmap();
        int[] a = pixels(unbent), b = pixels(bent);
        int changed = 0;
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) changed++;
        }
        // More than 1 pixel in 500 must differ from the unbent snapshot.
        assertTrue("changed " + changed, changed > a.length / 500);
        assertTrue(state(activity).getCachedBmpFile().exists());
        // A copy of the margins taken before the zoom, so the check after reopening compares
        // against the placement as it was then.
        ViewGroup.MarginLayoutParams placed = new ViewGroup.MarginLayoutParams((ViewGroup.MarginLayoutParams) wig.getLayoutParams());
        // The hair pixel count of the rendered output before zooming, used as the baseline for the
        // check after saving.
        int unzoomedHair = hairPixels(photo.getOutputImage());
        photo.finishGetOutputImage();

        // two fingers zoom the hair by 1.3; the colours and save keep the zoom
        ResultsTest.touch(wig, MotionEvent.ACTION_DOWN, 60, 60);
        // The pointer index 1 is packed into the action with ACTION_POINTER_INDEX_SHIFT. Both
        // pointers are listed, at (60, 60) and (240, 240).
        ResultsTest.touch(wig, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 60, 240, 240);
        ResultsTest.touch(wig, MotionEvent.ACTION_MOVE, 40, 40, 260, 260);
        // Between the two moves, each axis of the finger spread grows from 220 px to 286 px, and
        // 286 / 220 = 1.3, the zoom asserted below.
        ResultsTest.touch(wig, MotionEvent.ACTION_MOVE, 7, 7, 293, 293);
        ResultsTest.touch(wig, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 7, 7, 293, 293);
        ResultsTest.touch(wig, MotionEvent.ACTION_UP, 7, 7);
        assertEquals(1.3f, state(activity).wigSaveScale, 0.01f);
        click(activity, R.id.colors);
        activity.findViewById(R.id.save).performClick();
        waitFor(activity::isFinishing);
        assertEquals(1.3f, state(activity).wigSaveScale, 0.01f);
        // The saved photo comes back as the serializable extra "file" of the result intent.
        File out = (File) shadowOf(activity).getResultIntent().getSerializableExtra("file");
        int savedHair = hairPixels(BitmapFactory.decodeFile(out.getAbsolutePath()));
        // A zoom of 1.3 scales the hair's area by about 1.69, so requiring more than 1.4 times the
        // unzoomed count leaves room for edges and blending.
        assertTrue(savedHair + " hair pixels, unzoomed " + unzoomedHair, savedHair > 1.4 * unzoomedHair);

        // reopened: the bent hair, at the same place and zoom
        EditPhotoActivity again = open(face);
        ZoomableImageView wigAgain = again.findViewById(R.id.hair_image_view);
        // The restored wig bitmap must equal the bent bitmap pixel for pixel.
        assertArrayEquals(b, pixels(((BitmapDrawable) wigAgain.getDrawable()).getBitmap()));
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) wigAgain.getLayoutParams();
        assertEquals(placed.leftMargin, lp.leftMargin);
        assertEquals(placed.topMargin, lp.topMargin);
        float[] m = new float[9];
        wigAgain.getImageMatrix().getValues(m);
        // m[0] is the matrix's x scale; dividing it by the original x scale gives the user's zoom.
        assertEquals(1.3f, m[0] / wigAgain.getOriginalMatrixValues()[0], 0.02f);
    }

    @Test
    public void everyLooksControlPointsAreOnScreen() throws Exception {
        File face = faceFile();
        for (String look : new String[]{"wig_spiky", "wig_quiff", "wig_curly"}) {
            EditPhotoActivity activity = open(face, look);
            click(activity, R.id.deform);
            View hair = activity.findViewById(R.id.hair_opengl);
            // the part of the screen that shows the photo, below the action bar
            Rect shown = new Rect();
            // Only the part of the photo view that is visible on screen counts, so points hidden
            // under the action bar fail the check.
            activity.findViewById(R.id.photobooth_image).getGlobalVisibleRect(shown);
            int[] at = new int[2];
            hair.getLocationOnScreen(at);
            BitmapFactory.Options picture = new BitmapFactory.Options();
            picture.inJustDecodeBounds = true;
            // Decoding with inJustDecodeBounds reads only the drawable's size, found by the look's
            // name, without loading its pixels.
            BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier(look, "drawable", activity.getPackageName()), picture);
            for (HaircutControlPointObject.HaircutControlPoint p : state(activity).haircutControlPoints) {
                // Each point's screen position is the view's origin plus the point scaled from
                // picture size to view size.
                float x = at[0] + p.x * hair.getWidth() / (float) picture.outWidth, y = at[1] + p.y * hair.getHeight() / (float) picture.outHeight;
                assertTrue(look + " " + x + "," + y + " out of " + shown, shown.contains((int) x, (int) y));
            }
        }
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
        // Padding on the bar means 80% of its width does not land exactly on progress 80, hence
        // the looser check below.
        int hairBrightness = brightness.getProgress();
        assertTrue(hairBrightness > 60);
        // Each array is {brightness, contrast}. The hair is the part chosen when the colours open,
        // so only the wig's values change.
        assertArrayEquals(new int[]{hairBrightness, 0}, state(activity).brightnessContrastWig);
        // The picture's defaults are brightness 50 and contrast 0.
        assertArrayEquals(new int[]{50, 0}, state(activity).brightnessContrastFace);

        // the picture: the bars show its own values, and moving them leaves the hair's alone
        activity.findViewById(R.id.picture_button).performClick();
        // After switching to the picture, the bars show the picture's stored values.
        assertEquals(50, brightness.getProgress());
        touch(contrast, MotionEvent.ACTION_DOWN, contrast.getWidth() * 0.3f, contrast.getHeight() / 2f);
        touch(contrast, MotionEvent.ACTION_UP, contrast.getWidth() * 0.3f, contrast.getHeight() / 2f);
        assertTrue(contrast.getProgress() > 10);
        assertArrayEquals(new int[]{50, contrast.getProgress()}, state(activity).brightnessContrastFace);
        assertArrayEquals(new int[]{hairBrightness, 0}, state(activity).brightnessContrastWig);

        activity.findViewById(R.id.hair_button).performClick();
        // Switching back to the hair restores the hair's values on both bars.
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
        // Only a DOWN event is sent to the overlay.
        touch(activity.findViewById(R.id.overlay), MotionEvent.ACTION_DOWN, 10, 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tutorial).getVisibility());
        // The state is changed directly, without the UI, to check that save and reopen carry these
        // values.
        state(activity).brightnessContrastWig[0] = 73;
        state(activity).wigOffset[0] = 0.25f;

        activity.findViewById(R.id.save).performClick();
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        File out = (File) shadowOf(activity).getResultIntent().getSerializableExtra("file");
        Bitmap photo = BitmapFactory.decodeFile(out.getAbsolutePath());
        assertNotNull(photo);
        // The saved photo keeps the picture's original 1024 x 1024 size.
        assertEquals(1024, photo.getWidth());
        assertEquals(1024, photo.getHeight());

        EditPhotoActivity again = open(face);
        // On reopening, the brightness bar shows the hair's saved value, 73.
        assertEquals(73, ((SeekBar) again.findViewById(R.id.brightness)).getProgress());
        assertEquals(0.25f, state(again).wigOffset[0], 0.0001f);
        // The tutorial dismissed before saving stays hidden after reopening.
        assertEquals(View.INVISIBLE, again.findViewById(R.id.tutorial).getVisibility());
    }

    @Test
    public void aPhotoHandedAsABitmapGetsTheWigAndIsSaved() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // This start path takes a Bitmap and a drawable id instead of a file and a look name.
        EditPhotoActivity.start(host, BitmapFactory.decodeFile(faceFile().getAbsolutePath()), R.drawable.wig_spiky);
        EditPhotoActivity activity = open(shadowOf(host).getNextStartedActivity());
        activity.findViewById(R.id.save).performClick();
        waitFor(activity::isFinishing);
        File out = (File) shadowOf(activity).getResultIntent().getSerializableExtra("file");
        // More than 1000 pixels near the wig's colour means the wig was drawn onto the saved
        // photo.
        assertTrue(hairPixels(BitmapFactory.decodeFile(out.getAbsolutePath())) > 1000);
    }

    @Test
    public void backAsksFirstAndLeavesOnYes() throws Exception {
        EditPhotoActivity activity = open(faceFile());
        activity.onBackPressed();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The back press only opens the dialog; the activity keeps running until the answer is
        // given.
        assertEquals("Are you sure?", dialog.getContentView().getText().toString());
        assertFalse(activity.isFinishing());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(activity.isFinishing());
        // Even leaving on yes gives RESULT_CANCELED, so no photo is returned.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void deformMovesNearerPointsMore() {
        // three mesh points on a line, the pull at the first; the fourth is out of reach
        float[] mesh = {0, 0, 10, 0, 20, 0, 30, 0};
        // The sorted near list gives points 0, 1 and 2 at distances 2, 12 and 22. Point 3 is not
        // in the list.
        NativeGl.PointSortStructure[] near = new NativeGl.PointSortStructure[3];
        for (int i = 0; i < 3; i++) {
            near[i] = new NativeGl.PointSortStructure();
            near[i].pointIndex = i;
            near[i].distance = 10 * i + 2;
        }
        new NativeGl().generateDeform(mesh, 4, 0, 10, near);
        // The assertions fix the outcome. Only y values move. Point 0 moves most and by at most
        // 10, point 1 moves less, and point 2 at distance 22 does not move. Point 3 stays at 0,
        // and point 1's x stays at 10.
        assertTrue(mesh[1] > mesh[3]);
        assertTrue(mesh[3] > mesh[5]);
        assertTrue(mesh[1] <= 10);
        assertEquals(0, mesh[5], 0.0001f);
        assertEquals(0, mesh[7], 0f);
        assertEquals(10, mesh[2], 0f);
    }
}
