/*
 * Robolectric tests that drive the look screens through their views and check the intents they
 * start: the haircut grid opens the photo booth, the look book opens a look page, and a look page
 * steps through its pictures or plays its video. Expected names and texture names follow the order
 * of the app's haircuts.json asset, which the haircut helper reads. The grid tests share
 * laidOutGrid, which must run after the activity is set up so that view holders exist before
 * positions are looked up.
 */
package com.brisavel.studiopro;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.brisavel.studiopro.activity.BuyActivity;
import com.brisavel.studiopro.activity.ChooseLookActivity;
import com.brisavel.studiopro.activity.LookActvity;
import com.brisavel.studiopro.activity.LookbookActivity;
import com.brisavel.studiopro.activity.PhotoboothActivity;
import com.brisavel.studiopro.activity.VideoActivity;
import com.brisavel.studiopro.model.Haircut;
import com.google.gson.Gson;
import com.melrotia.gsontools.GsonUtils;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStreamReader;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LooksTest {

    /** The haircuts as the app's asset lists them. */
    static Haircut haircut(int index) throws Exception {
        // Reads the whole asset again on each call and closes the reader through
        // try-with-resources. An index past the end of the list throws IndexOutOfBoundsException
        // from List.get.
        try (InputStreamReader reader = new InputStreamReader(RuntimeEnvironment.getApplication().getAssets().open("haircuts.json"), "UTF-8")) {
            // The anonymous TypeToken subclass keeps the generic type List<Haircut> at runtime, so
            // Gson builds Haircut objects rather than maps.
            List<Haircut> haircuts = new Gson().fromJson(reader, new TypeToken<List<Haircut>>(){}.getType());
            return haircuts.get(index);
        }
    }

    private static RecyclerView laidOutGrid(android.app.Activity activity) {
        // Runs everything queued on the paused main looper, so work posted during setup is done
        // before measuring. Without the measure and layout that follow, RecyclerView creates no
        // view holders and findViewHolderForAdapterPosition returns null.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // Fixes the grid at 500 by 1600 pixels so the gap arithmetic is predictable. With 50px at
        // both edges and between the two columns, each cell is (500 - 3 * 50) / 2 = 175 wide, so
        // the second cell runs from 275 to 450.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 500, 1600);
        return recycler;
    }

    @Test
    public void choosingAHaircutOpensThePhotoBoothWithIt() throws Exception {
        ChooseLookActivity activity = Robolectric.buildActivity(ChooseLookActivity.class).setup().get();
        RecyclerView recycler = laidOutGrid(activity);
        assertEquals(3, recycler.getAdapter().getItemCount());

        View first = recycler.findViewHolderForAdapterPosition(0).itemView;
        View second = recycler.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Spiky Top", ((TextView) first.findViewById(R.id.text)).getText().toString());
        // only the haircut marked is_new shows the mark
        assertEquals(View.INVISIBLE, first.findViewById(R.id.is_new).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.is_new).getVisibility());
        // 50px gaps at the edges and between the two columns, cells of equal width
        assertEquals(50, first.getLeft());
        assertEquals(50, second.getLeft() - first.getRight());
        assertEquals(450, second.getRight());
        assertEquals(first.getWidth(), second.getWidth());
        assertEquals(50, first.getTop());

        // The second cell must start the booth and pass the second haircut as a Serializable under
        // the HAIRCUT extra.
        second.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoboothActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("wig_quiff", ((Haircut) started.getSerializableExtra("HAIRCUT")).getTextureName());
    }

    @Test
    public void theLookBookOpensTheLooksPageWithItsTitle() throws Exception {
        LookbookActivity lookbook = Robolectric.buildActivity(LookbookActivity.class).setup().get();
        // Position 2 is the third cell. Its started intent is replayed into a newly built
        // LookActvity, so the page reads exactly the extras the look book put on it.
        laidOutGrid(lookbook).findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent started = shadowOf(lookbook).getNextStartedActivity();
        assertEquals(LookActvity.class.getName(), started.getComponent().getClassName());

        LookActvity look = Robolectric.buildActivity(LookActvity.class, started).setup().get();
        assertEquals("Loose Curls", ((TextView) look.findViewById(R.id.title)).getText().toString());
        // a single look book picture: no arrows at all
        assertEquals(View.INVISIBLE, look.findViewById(R.id.left).getVisibility());
        assertEquals(View.INVISIBLE, look.findViewById(R.id.right).getVisibility());
    }

    @Test
    public void aLookWithoutVideoShowsItsPicturesWithArrowsHiddenAtTheEnds() throws Exception {
        // The asset's second haircut is the look without a video; the pager assertions below
        // require it to have three pictures.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LookActvity.class).putExtra("HAIRCUT", haircut(1));
        LookActvity look = Robolectric.buildActivity(LookActvity.class, intent).setup().get();
        assertEquals(View.VISIBLE, look.findViewById(R.id.no_video).getVisibility());
        assertEquals(View.GONE, look.findViewById(R.id.has_video).getVisibility());

        ViewPager pager = (ViewPager) look.findViewById(R.id.view_pager);
        View left = look.findViewById(R.id.left);
        View right = look.findViewById(R.id.right);
        assertEquals(3, pager.getAdapter().getCount());
        // Arrows hide at the ends. On page 0 only the right arrow shows, on a middle page both
        // show, and on the last page only the left one shows.
        assertEquals(View.INVISIBLE, left.getVisibility());
        assertEquals(View.VISIBLE, right.getVisibility());

        right.performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, left.getVisibility());
        assertEquals(View.VISIBLE, right.getVisibility());
        // The first of these two clicks reaches page 2, the last of three, and hides the right
        // arrow. performClick still fires the hidden arrow's listener on the second click, so the
        // pager must stay at 2 rather than overrun.
        right.performClick();
        right.performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(View.INVISIBLE, right.getVisibility());
        // From page 2, two left clicks reach page 0. The third click goes to the already hidden
        // left arrow and must leave the pager at 0.
        left.performClick();
        left.performClick();
        left.performClick();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(View.INVISIBLE, left.getVisibility());
        assertEquals(View.VISIBLE, right.getVisibility());
    }

    @Test
    public void aLookWithVideoPlaysItsLinkAndTriesTheLook() throws Exception {
        // The asset's first haircut has a video link, so the video block shows and the no-video
        // block is gone.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LookActvity.class).putExtra("HAIRCUT", haircut(0));
        LookActvity look = Robolectric.buildActivity(LookActvity.class, intent).setup().get();
        assertEquals(View.VISIBLE, look.findViewById(R.id.has_video).getVisibility());
        assertEquals(View.GONE, look.findViewById(R.id.no_video).getVisibility());

        look.findViewById(R.id.video_thumb).performClick();
        Intent video = shadowOf(look).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        // The thumb passes the link to VideoActivity as a parsed Uri under URI_KEY.
        assertEquals(Uri.parse("http://localhost:8089/videos/spiky.mp4"), video.getParcelableExtra("URI_KEY"));

        look.findViewById(R.id.try_the_look).performClick();
        Intent booth = shadowOf(look).getNextStartedActivity();
        assertEquals(PhotoboothActivity.class.getName(), booth.getComponent().getClassName());
        assertEquals("wig_spiky", ((Haircut) booth.getSerializableExtra("HAIRCUT")).getTextureName());
    }

    @Test
    public void aLookWithOnlyABundledVideoPlaysItOnItsPageAndInTheShop() throws Exception {
        // Sets a Video field of Quiff_Video on the second haircut from JSON. The test expects that
        // name, lower-cased to quiff_video, to resolve to a raw resource in the app's package.
        Haircut haircut = GsonUtils.populate("{\"Video\":\"Quiff_Video\"}", haircut(1));
        Uri bundled = Uri.parse("android.resource://com.brisavel.studiopro/raw/quiff_video");
        LookActvity look = Robolectric.buildActivity(LookActvity.class, new Intent(RuntimeEnvironment.getApplication(), LookActvity.class).putExtra("HAIRCUT", haircut)).setup().get();
        assertEquals(View.VISIBLE, look.findViewById(R.id.has_video).getVisibility());
        look.findViewById(R.id.video_thumb).performClick();
        assertEquals(bundled, shadowOf(look).getNextStartedActivity().getParcelableExtra("URI_KEY"));

        // The same haircut goes to BuyActivity, which must reach the same bundled Uri through its
        // own thumb view.
        BuyActivity buy = Robolectric.buildActivity(BuyActivity.class, new Intent(RuntimeEnvironment.getApplication(), BuyActivity.class).putExtra("HAIRCUT", haircut)).setup().get();
        assertEquals(View.VISIBLE, buy.findViewById(R.id.video).getVisibility());
        buy.findViewById(R.id.thumb).performClick();
        assertEquals(bundled, shadowOf(buy).getNextStartedActivity().getParcelableExtra("URI_KEY"));
    }
}
