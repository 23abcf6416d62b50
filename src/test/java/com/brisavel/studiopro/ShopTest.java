/*
 * Robolectric tests of the buy, cart, video and info screens. The cart tests expect the cart to
 * outlive each WebViewCartActivity: every cart(ean) call adds one of that product. The page
 * address is CART followed by "ean:qty;" for each product. Cart commands are fed straight into the
 * WebView's client as "studiopro:" URLs, the way the cart page's links would send them. Each test
 * builds its activities from intents with the extras those screens read.
 */
package com.brisavel.studiopro;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.brisavel.studiopro.activity.BuyActivity;
import com.brisavel.studiopro.activity.InfoActivity;
import com.brisavel.studiopro.activity.VideoActivity;
import com.brisavel.studiopro.activity.WebActivity;
import com.brisavel.studiopro.activity.WebViewCartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    /**
     * Base of the cart page address the tests expect; the product list is appended to it.
     */
    private static final String CART = "http://localhost:8089/cart/";

    /**
     * Opens BuyActivity for the haircut at that index, as LooksTest supplies it, and idles so
     * posted setup work has run.
     */
    private static BuyActivity buy(int haircut) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BuyActivity.class).putExtra("HAIRCUT", LooksTest.haircut(haircut));
        BuyActivity activity = Robolectric.buildActivity(BuyActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Each call adds one of this product to the stored cart, so calling it twice with 111 gives a
     * count of 2.
     */
    private static WebViewCartActivity cart(long ean) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewCartActivity.class).putExtra("PRODUCT_EAN", ean);
        return Robolectric.buildActivity(WebViewCartActivity.class, intent).setup().get();
    }

    @Test
    public void buyingLoggedOutOpensTheSettings() throws Exception {
        BuyActivity activity = buy(1);
        // Null user details leave the user logged out, so Buy must open the settings fragment
        // instead of the cart.
        activity.setUserDetails(null, null);
        // one product and no video: no right arrow, the look book pager instead of the video
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.product_viewpager)).getAdapter().getCount());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.right_arrow).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pager).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.video).getVisibility());

        activity.findViewById(R.id.buy).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("SETTINGS_FRAGMENT_TAG"));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void buyingLoggedInStartsTheCartWithTheShownProduct() throws Exception {
        BuyActivity activity = buy(0);
        activity.setUserDetails(null, "session");
        assertEquals("Spiky Top", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.video).getVisibility());

        ((ViewPager) activity.findViewById(R.id.product_viewpager)).setCurrentItem(1);
        assertEquals("2/2", ((TextView) activity.findViewById(R.id.page_no)).getText().toString());
        activity.findViewById(R.id.buy).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewCartActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(3600500000028L, started.getLongExtra("PRODUCT_EAN", 0));
        activity.setUserDetails(null, null);
    }

    @Test
    public void theCartCountsStoredProductsIntoThePageAddress() {
        cart(111L);
        // Second call: the count of 111 goes 1 → 2, and the loaded page is CART + "111:2;".
        WebViewCartActivity activity = cart(111L);
        Map<String, Integer> expected = new HashMap<>();
        expected.put("111", 2);
        assertEquals(expected, activity.getCurrentCart());
        WebView web = (WebView) activity.findViewById(R.id.web);
        assertEquals(CART + "111:2;", shadowOf(web).getLastLoadedUrl());

        // a recreated screen, as on turning the device, adds nothing more
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewCartActivity.class).putExtra("PRODUCT_EAN", 111L);
        // This build adds one more (2 → 3), and the recreate that follows must not add a fourth.
        WebViewCartActivity turned = Robolectric.buildActivity(WebViewCartActivity.class, intent).setup().recreate().get();
        expected.put("111", 3);
        assertEquals(expected, turned.getCurrentCart());
    }

    @Test
    public void theCartPageCommandsChangeTheCart() {
        cart(111L);
        // The cart now holds 111 × 1 and 222 × 1.
        WebViewCartActivity activity = cart(222L);
        WebView web = (WebView) activity.findViewById(R.id.web);
        WebViewClient client = shadowOf(web).getWebViewClient();

        client.shouldOverrideUrlLoading(web, "studiopro:addQuantity:111");
        assertEquals(Integer.valueOf(2), activity.getCurrentCart().get("111"));
        // The count goes 2 → 1 → 1: removeQuantity is expected never to go below one;
        // removeItemFromCart deletes the product.
        client.shouldOverrideUrlLoading(web, "studiopro:removeQuantity:111");
        client.shouldOverrideUrlLoading(web, "studiopro:removeQuantity:111");
        assertEquals(Integer.valueOf(1), activity.getCurrentCart().get("111"));

        client.shouldOverrideUrlLoading(web, "studiopro:removeItemFromCart:111");
        assertFalse(activity.getCurrentCart().containsKey("111"));
        // After the removal the page is reloaded with only the remaining product.
        assertEquals(CART + "222:1;", shadowOf(web).getLastLoadedUrl());

        client.shouldOverrideUrlLoading(web, "studiopro:goToRetailer:https:111:www.example.com/product/111");
        assertEquals(Uri.parse("https://www.example.com/product/111"), shadowOf(activity).getNextStartedActivity().getData());

        client.shouldOverrideUrlLoading(web, "studiopro:outofstockAlert:Out of stock");
        // The alert is shown only after posted work runs, so the looper is idled before the latest
        // dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("Out of stock", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());

        client.shouldOverrideUrlLoading(web, "studiopro:closeView");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theCartIgnoresCommandsFromAnotherSite() {
        WebViewCartActivity activity = cart(111L);
        WebView web = (WebView) activity.findViewById(R.id.web);
        web.loadUrl("http://elsewhere.example/");
        // Once the WebView shows a page outside the cart address, the same command must leave the
        // count at 1.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "studiopro:addQuantity:111");
        assertEquals(Integer.valueOf(1), activity.getCurrentCart().get("111"));
    }

    @Test
    public void theVideoPlaysWhenPreparedAndDoneGoesBack() throws Exception {
        Uri uri = Uri.parse("http://localhost:8089/videos/spiky.mp4");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class).putExtra("URI_KEY", uri);
        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        assertNull(activity.getSupportActionBar());
        VideoView video = (VideoView) activity.findViewById(R.id.video);
        assertEquals(uri.toString(), shadowOf(video).getVideoURIString());

        // Robolectric's MediaPlayer only prepares a data source that has media info. This
        // registers 1000 ms of media with no preparation delay, so prepare() succeeds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri.toString()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(uri.toString());
        player.prepare();
        // The test calls the VideoView's prepared listener by hand with this player; the screen
        // must then hide its progress view and start playback.
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progress).getVisibility());
        assertTrue(player.isPlaying());

        // the controller made on layout shows and hides the top bar with itself
        video.layout(0, 0, 320, 240);
        // mMediaController is a private VideoView field, reached by reflection.
        MediaController controller = ReflectionHelpers.getField(video, "mMediaController");
        controller.hide();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.top_bar).getVisibility());
        controller.show();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.top_bar).getVisibility());

        activity.findViewById(R.id.done).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void infoOpensTheLanguagesPrivacyPageWhichLoadsWithAProgressBar() throws Exception {
        ((StudioProApplication) RuntimeEnvironment.getApplication()).setOverrideLanguage("fr");
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        assertEquals("© STUDIO/PRO. Version 1.0", ((TextView) info.findViewById(R.id.copyright_and_version)).getText().toString());
        info.findViewById(R.id.privacy).performClick();
        Intent started = shadowOf(info).getNextStartedActivity();
        assertEquals("file:///android_asset/privacy_fr.html", started.getStringExtra(WebActivity.URI_KEY));
        info.findViewById(R.id.tandc).performClick();
        assertEquals("file:///android_asset/cgu_fr.html", shadowOf(info).getNextStartedActivity().getStringExtra(WebActivity.URI_KEY));

        WebActivity web = Robolectric.buildActivity(WebActivity.class, started).setup().get();
        WebView webView = (WebView) web.findViewById(R.id.web);
        assertEquals("file:///android_asset/privacy_fr.html", shadowOf(webView).getLastLoadedUrl());
        // Opening the asset throws if privacy_fr.html is missing, so the URL checked above points
        // at a real file.
        web.getAssets().open("privacy_fr.html").close();
        ProgressBar prog = (ProgressBar) web.findViewById(R.id.prog);
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(40, prog.getProgress());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        // At 100 % the bar is hidden only after a delay, so the looper is advanced by one second
        // before checking GONE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, prog.getVisibility());
    }
}
