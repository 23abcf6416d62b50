/*
 * Robolectric tests of the photo booth results screen, which shows the four booth photos and puts
 * the haircut's wig on those where a face is found, and of the test screen where a wig is placed
 * by hand. setUp copies the face photo into every step file except WINK_AND_SMILE, which gets the
 * fruit photo, and loads the haircuts from the asset. startResults launches the results activity
 * through its start method and waits until all four cells have a drawable. waitFor drives the
 * paused main looper while background face detection finishes, and touch builds multi-pointer
 * MotionEvents for the drag and pinch checks.
 */
package com.brisavel.studiopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisavel.studiopro.activity.BuyActivity;
import com.brisavel.studiopro.activity.EditPhotoActivity;
import com.brisavel.studiopro.activity.PhotoBoothResultsActivity;
import com.brisavel.studiopro.activity.TestActivity;
import com.brisavel.studiopro.fragment.ShareFragment;
import com.brisavel.studiopro.fragment.dialog.PhotoboothTutorialPopup;
import com.brisavel.studiopro.model.Haircut;
import com.brisavel.studiopro.model.PhotoStep;
import com.brisavel.studiopro.utils.FaceUtils;
import com.brisavel.studiopro.view.ZoomableImageView;
import com.brisavel.studiopro.view.photobooth.PhotoBoothImageView;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ResultsTest {
    /** A portrait photo shipped by Debian's opencv-doc; the app's cascade finds one face in it. */
    static final File FACE = new File("/usr/share/doc/opencv-doc/opencv4/html/face_swapped.jpg");
    /** A photo of fruit from the same package: no face. */
    static final File NO_FACE = new File("/usr/share/doc/opencv-doc/examples/data/fruits.jpg");

    private StudioProApplication app;
    private File folder;
    private Haircut[] haircuts;
    private Haircut haircut;

    @Before
    public void setUp() throws Exception {
        app = (StudioProApplication) RuntimeEnvironment.getApplication();
        // The photos live in a subfolder named 1 of the app's external photos directory. mkdirs
        // leaves an existing folder in place.
        folder = new File(app.getExternalFilesDir("photos"), "1");
        folder.mkdirs();
        // The booth's four photos: all faces but the second one.
        for (PhotoStep step : PhotoStep.values()) {
            File src = step == PhotoStep.WINK_AND_SMILE ? NO_FACE : FACE;
            // REPLACE_EXISTING overwrites files already there instead of failing with
            // FileAlreadyExistsException.
            Files.copy(src.toPath(), new File(folder, step.name() + ".jpg").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Parsed as an array so that haircuts[1] can later be compared with the haircut the dev
        // button hands on.
        haircuts = new Gson().fromJson(new InputStreamReader(app.getAssets().open("haircuts.json")), Haircut[].class);
        haircut = haircuts[0];
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Face detection runs on AsyncTask's real threads; the main looper is paused: advance it.
        long end = System.currentTimeMillis() + 60000;
        // The condition is tested before any wait, so a condition that is already true returns at
        // once. The timeout is only checked while the condition is still false, and the test fails
        // after 60 seconds.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Sleeping lets the background threads run. idleFor then moves the main looper's clock
            // forward by 50 ms, so posted results and delayed animations run on this thread.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private PhotoBoothResultsActivity startResults() throws InterruptedException {
        // A bare Activity only serves as the context for start. The intent that start fires is
        // captured and replayed into a built PhotoBoothResultsActivity.
        Activity booth = Robolectric.buildActivity(Activity.class).create().get();
        PhotoBoothResultsActivity.start(booth, folder, haircut);
        Intent started = shadowOf(booth).getNextStartedActivity();
        final PhotoBoothResultsActivity activity = Robolectric.buildActivity(PhotoBoothResultsActivity.class, started).setup().get();
        // The four image cells, in the same order as the step files. A cell whose drawable is
        // still null has not loaded its photo yet.
        final int[] cells = {R.id.left_top_image, R.id.right_top_image, R.id.left_bottom_image, R.id.right_bottom_image};
        waitFor("four photos", () -> {
            for (int id : cells) {
                if (((ImageView) activity.findViewById(id)).getDrawable() == null) return false;
            }
            return true;
        });
        return activity;
    }

    private static Bitmap bitmapOf(ImageView v) {
        // Casts without checking: a drawable of another type throws ClassCastException, and a
        // missing one throws NullPointerException.
        return ((BitmapDrawable) v.getDrawable()).getBitmap();
    }

    @Test
    public void facesGetAWigAndTheReelShowsWithItsTutorial() throws Exception {
        final PhotoBoothResultsActivity activity = startResults();
        PhotoBoothImageView face = activity.findViewById(R.id.left_top);
        PhotoBoothImageView noFace = activity.findViewById(R.id.right_top);

        assertTrue(face.getPhotoBoothImageObject().hasWig());
        assertNotNull(face.getWigImageView().getDrawable());
        // The booth view of the face cell ends up GONE. The photo the user sees is the
        // left_top_image cell checked below.
        assertEquals(View.GONE, face.getVisibility());
        // The wig's reference box (the face box of the texture, centred on the screen) lies on the
        // face that OpenCV finds, in the cell's coordinates.
        Bitmap photo = BitmapFactory.decodeFile(FACE.getAbsolutePath());
        // Runs the face detection directly on the same photo, with the same cascade files and 320
        // and 470 as arguments. The first face it returns is the reference for the wig's
        // placement.
        org.opencv.core.Rect found = FaceUtils.getFaceRectsFor(app, "face_cascades.xml", "eye_cascades.xml", photo, 320, 470).faces[0];
        // sx and sy convert photo pixels to face-view pixels. For example, a 640-wide photo in a
        // 320-wide view gives sx = 0.5.
        float sx = face.getFaceImageView().getWidth() / (float) photo.getWidth();
        float sy = face.getFaceImageView().getHeight() / (float) photo.getHeight();
        View wig = face.getWigImageView();
        // In the texture, the face box starts 0.338 of the wig's width from its left edge after a
        // 10px shift. It starts 0.39 of the wig's height down and is 0.219 of that height tall.
        // Each value must match the detected face within 3 pixels.
        assertEquals(found.x * sx, wig.getLeft() - 10 + wig.getWidth() * 0.338f, 3);
        assertEquals(found.y * sy, wig.getTop() + wig.getHeight() * 0.39f, 3);
        assertEquals(found.height * sy, wig.getHeight() * 0.219f, 3);
        // The hair itself is at most twice as wide as the face.
        Bitmap hair = bitmapOf(face.getWigImageView());
        // left starts at the full width and right at 0, so every opaque pixel narrows them to the
        // hair's horizontal extent. A fully transparent bitmap would leave right - left negative.
        int left = hair.getWidth(), right = 0;
        for (int x = 0; x < hair.getWidth(); x++) {
            for (int y = 0; y < hair.getHeight(); y++) {
                if (Color.alpha(hair.getPixel(x, y)) > 0) {
                    left = Math.min(left, x);
                    right = Math.max(right, x + 1);
                }
            }
        }
        // Scales the opaque span from bitmap pixels to the wig view's width before comparing it
        // with twice the face width in view pixels.
        assertTrue(right - left + " of " + hair.getWidth(), (right - left) * wig.getWidth() / (float) hair.getWidth() <= 2 * found.width * sx);
        // The output photo is the cell drawn at the photo's size.
        assertEquals(photo.getWidth(), bitmapOf((ImageView) activity.findViewById(R.id.left_top_image)).getWidth());

        assertTrue(!noFace.getPhotoBoothImageObject().hasWig());
        assertNull(noFace.getWigImageView().getDrawable());
        // A cell without a face gets no click listener, so it cannot be opened in the editor.
        assertNull(shadowOf((View) activity.findViewById(R.id.right_top_image)).getOnClickListener());

        // The reel slides in, the bar fades in, the tutorial shows once and the last photo becomes
        // the profile picture.
        waitFor("tutorial", () -> ShadowDialog.getLatestDialog() instanceof PhotoboothTutorialPopup);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_bar).getVisibility());
        assertEquals(1f, activity.findViewById(R.id.photo_reel).getScaleX(), 0.001);
        // The SHOWN_PHOTO_REEL_TUTO flag in the default shared preferences records that the
        // tutorial has been shown.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("SHOWN_PHOTO_REEL_TUTO", false));
        // Polls because the profile picture can appear after the tutorial. decodeFile returns null
        // for a missing or unreadable file, so the loop keeps waiting until the file decodes.
        waitFor("profile picture", () -> BitmapFactory.decodeFile(app.getProfilePictureFile().getAbsolutePath()) != null);
        Dialog tutorial = ShadowDialog.getLatestDialog();
        tutorial.findViewById(R.id.close).performClick();
        assertTrue(!tutorial.isShowing());
    }

    @Test
    public void editedPhotoReplacesTheTappedOne() throws Exception {
        PhotoBoothResultsActivity activity = startResults();
        ImageView cell = activity.findViewById(R.id.left_bottom_image);
        // left_bottom_image is the third cell, which maps to the LOOK_UP step file, as the
        // face_file extra below shows.
        cell.performClick();
        // The cell starts the editor for a result. Passing the same intent back to receiveResult
        // lets Robolectric match the request code the activity used.
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(EditPhotoActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(new File(folder, "LOOK_UP.jpg"), edit.getSerializableExtra("face_file"));
        assertEquals(haircut.getTextureName(), edit.getStringExtra("wig"));

        // A 30 by 40 JPEG in the cache comes back under the file extra. A width of 30 in the cell
        // shows that the cell now holds the edited file.
        File edited = new File(app.getCacheDir(), "LOOK_UP.jpg");
        try (FileOutputStream out = new FileOutputStream(edited)) {
            Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("file", edited));
        assertEquals(30, bitmapOf(cell).getWidth());
        assertEquals(ImageView.ScaleType.CENTER_CROP, cell.getScaleType());
        // The untouched top-left cell keeps the full-size face photo, which is 320 wide.
        assertEquals(320, bitmapOf((ImageView) activity.findViewById(R.id.left_top_image)).getWidth());

        activity.findViewById(R.id.redo).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void heartSavesTheReelCheckBuysAndShareShares() throws Exception {
        PhotoBoothResultsActivity activity = startResults();
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        ByteArrayOutputStream gallery = new ByteArrayOutputStream();
        // Registering the stream before the click captures the bytes the activity writes to the
        // new gallery row, so they can be decoded and measured.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), gallery); // the first insert's id
        activity.findViewById(R.id.heart).performClick();
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, resolver.getInsertStatements().get(0).getUri());
        Bitmap saved = BitmapFactory.decodeByteArray(gallery.toByteArray(), 0, gallery.size());
        View reel = activity.findViewById(R.id.photo_reel);
        // The saved image has the reel view's exact width and height, so the reel is rendered at
        // its on-screen size.
        assertEquals(reel.getWidth(), saved.getWidth());
        assertEquals(reel.getHeight(), saved.getHeight());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The confirmation text is read from android.R.id.message, the platform's message view in
        // an alert dialog.
        assertEquals(app.getString(R.string.added_to_camera_roll), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.dismiss();

        activity.findViewById(R.id.check).performClick();
        assertEquals(BuyActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.share).performClick();
        // The share fragment is added through a fragment transaction that commits on the main
        // looper. The looper is idled first so the lookup by tag finds the fragment.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("SHARE_FRAGMENT_TAG") instanceof ShareFragment);
    }

    @Test
    public void devButtonShowsTheLastBoothPhotoWithTheSecondHaircutsWig() throws Exception {
        // testClicked reads the dev build's kept photo: without it the screen closes
        Activity first = Robolectric.buildActivity(TestActivity.class,
                new Intent().putExtra("PICTURE", new File(folder, "none.jpg")).putExtra("HAIRCUT", haircut)).setup().get();
        // none.jpg does not exist, so the first TestActivity is already finishing. It can still
        // call testClicked and start another activity.
        assertTrue(first.isFinishing());

        // The kept photo must sit in this exact folder under this file name for testClicked to
        // find it.
        File kept = new File(app.getExternalFilesDir("photos") + "/1447415188427", "STICK_OUT_YOUR_TONGUE.jpg");
        kept.getParentFile().mkdirs();
        Files.copy(FACE.toPath(), kept.toPath(), StandardCopyOption.REPLACE_EXISTING);
        ((TestActivity) first).testClicked(null);
        Intent started = shadowOf(first).getNextStartedActivity();
        assertEquals(TestActivity.class.getName(), started.getComponent().getClassName());
        // The started screen carries the asset's second haircut, not the one this screen was
        // given.
        assertEquals(haircuts[1].getTextureName(), ((Haircut) started.getSerializableExtra("HAIRCUT")).getTextureName());
        Activity test = Robolectric.buildActivity(TestActivity.class, started).setup().get();
        // Takes the first child of the content frame as the booth view. A different root layout
        // would make this cast fail.
        final PhotoBoothImageView view = (PhotoBoothImageView) ((ViewGroup) test.findViewById(android.R.id.content)).getChildAt(0);
        // The wig needs both a drawable and a laid-out width before its hit rectangle means
        // anything.
        waitFor("wig", () -> view.getWigImageView().getDrawable() != null && view.getWigImageView().getWidth() > 0);
        assertTrue(view.getPhotoBoothImageObject().hasWig());
        Rect wig = new Rect();
        view.getWigImageView().getHitRect(wig);
        // Rect.intersect returns true only when the wig overlaps the booth view's bounds, so at
        // least part of the wig is on screen.
        assertTrue(wig.intersect(0, 0, view.getWidth(), view.getHeight()));

        // One finger drags the wig, two fingers zoom it; both are kept in the photo's edit state.
        ZoomableImageView wigView = view.getWigImageView();
        // The copy constructor snapshots the margins, so later changes to the view's params cannot
        // alter the baseline.
        ViewGroup.MarginLayoutParams before = new ViewGroup.MarginLayoutParams((ViewGroup.MarginLayoutParams) wigView.getLayoutParams());
        touch(wigView, MotionEvent.ACTION_DOWN, 50, 50);
        touch(wigView, MotionEvent.ACTION_MOVE, 70, 60);
        touch(wigView, MotionEvent.ACTION_UP, 70, 60);
        ViewGroup.MarginLayoutParams after = (ViewGroup.MarginLayoutParams) wigView.getLayoutParams();
        // A drag from (50,50) to (70,60) must move the margins by the finger's 20 and 10 pixels,
        // within 1 pixel.
        assertEquals(before.leftMargin + 20, after.leftMargin, 1);
        assertEquals(before.topMargin + 10, after.topMargin, 1);

        touch(wigView, MotionEvent.ACTION_DOWN, 60, 60);
        // Index 1 in the action's pointer-index bits marks the second finger landing. The two
        // fingers start 180 pixels apart on each axis.
        touch(wigView, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 60, 240, 240);
        touch(wigView, MotionEvent.ACTION_MOVE, 40, 40, 260, 260);
        touch(wigView, MotionEvent.ACTION_MOVE, 20, 20, 280, 280);
        touch(wigView, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 20, 20, 280, 280);
        touch(wigView, MotionEvent.ACTION_UP, 20, 20);
        // The pinch must leave the left margin where the drag put it.
        assertEquals(after.leftMargin, ((ViewGroup.MarginLayoutParams) wigView.getLayoutParams()).leftMargin);
        // Expects 260/220, about 1.18: the spacing at the last move (20 to 280) over the spacing
        // at the first move (40 to 260). The scale is therefore measured from the first move, not
        // from the 180 at pointer down.
        assertEquals(260f / 220f, view.getPhotoBoothImageObject().wigSaveScale, 0.01);
        assertTrue(view.getPhotoBoothImageObject().hasWigMatrix());
        // wigMatrixScale, relative to the original matrix's x-scale, must equal the pinch scale
        // minus one, about 0.18.
        assertEquals(260f / 220f - 1, view.getPhotoBoothImageObject().wigMatrixScale / wigView.getOriginalMatrixValues()[0], 0.01);
    }

    static void touch(View v, int action, float... xy) {
        // Takes x,y pairs, one per pointer, with ids 0, 1 and so on. n rounds down, so a trailing
        // odd value is ignored.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Times, meta state, button state, device, edge and source flags are all 0, and precision
        // is 1. Dispatching through the view runs its own touch handling.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }
}
