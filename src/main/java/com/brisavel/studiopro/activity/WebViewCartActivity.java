/*
 * A web shopping cart built on a map from product EAN to quantity, kept as JSON in the default
 * shared preferences. onCreate can add one unit of an EAN passed in the intent. It then saves the
 * cart, encodes it into the cart URL as EAN:count; pairs, and only after that lets WebActivity
 * load the URL. Non-http links clicked on the cart page act as commands: they change quantities,
 * remove items, start a VIEW intent for a retailer, show an out-of-stock dialog or close the
 * screen. Cart changes go through updateCart, which replaces the in-memory map and writes the
 * preferences.
 */
package com.brisavel.studiopro.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brisavel.studiopro.R;

import java.util.HashMap;
import java.util.Map;

public class WebViewCartActivity extends  WebActivity{

    /**
     * The in-memory cart. updateCart replaces it, and createUrlandLoadWebPage builds the URL from
     * it.
     */
    Map<String,Integer> cart;

    public enum CartTask {
        NONE,REMOVE_QUANTITY,ADD_QUANTITY,REMOVE_FROM_CART,CLOSE_VIEW
    }

    private static final String PRODUCT_EAN = "PRODUCT_EAN";

    public static void startActivity(final Context context,long selectedProductEan){
        final Intent intent = new Intent(context,WebViewCartActivity.class);
        intent.putExtra(PRODUCT_EAN, selectedProductEan);
        context.startActivity(intent);
    }

    /**
     * Opens the cart without adding anything, because the missing extra reads as 0 in onCreate.
     */
    public static void startActivity(final Context context){
        final Intent intent = new Intent(context,WebViewCartActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {


        // The stored cart is read first because the intent's product is merged into it.
        cart = getCurrentCart();
        // With no extra the default 0 becomes "0", meaning nothing to add. Adding an EAN already
        // in the cart raises its count by one. A recreated screen has added it already.
        String productEan = String.valueOf(getIntent().getLongExtra(PRODUCT_EAN,0));
        if(!productEan.equals("0") && savedInstanceState == null){
            if(cart.containsKey(productEan)){
                cart.put(productEan,cart.get(productEan)+1);
            }else {
                cart.put(productEan,1);
            }
        }
        updateCart(cart);

        String url = "";

        // Builds a URL tail such as "123:2;456:1;" from the map. HashMap iteration order is
        // unspecified, so the order of the pairs can vary.
        for (final String key: cart.keySet()){
            url = url + key+":"+String.valueOf(cart.get(key))+";";
        }
        // The URL is stored under WebActivity's key before super.onCreate runs, because that
        // method takes the page to load from the intent.
        getIntent().putExtra(URI_KEY, getString(R.string.ecommerce_url) + url);


        super.onCreate(savedInstanceState);

    }

    /**
     * Rebuilds the same EAN:count; URL from the cart field, stores it in the intent as well, and
     * loads it into the existing WebView.
     */
    public void createUrlandLoadWebPage(){
        String url = "";

        for (final String key: cart.keySet()){
            url = url + key+":"+String.valueOf(cart.get(key))+";";
        }
        getIntent().putExtra(URI_KEY, getString(R.string.ecommerce_url) + url);
        loadUrl(getString(R.string.ecommerce_url) + url);

    }

    @Override
    public void setupWebViewClient(final WebView webView) {
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // task stays null for an unrecognised command, in which case no handler runs.
                CartTask task = null;
                String productEan = null;
                boolean result =true;

                if(url.startsWith("http")) {
                    // For http and https links the base WebViewClient decides, and its false
                    // result lets the WebView load them itself.
                    result = super.shouldOverrideUrlLoading(view, url);
                }else {
                    // non-http URLs are commands sent by the cart page
                    if(!isCartPage(view)){
                        // Commands from any page whose host differs from the ecommerce_url host
                        // are ignored, and returning true also keeps the WebView from loading
                        // them.
                        return result;
                    }
                    if(url.contains("addQuantity")){
                        task = CartTask.ADD_QUANTITY;
                        // The EAN is the text after the last colon, so "x:addQuantity:123" gives
                        // "123".
                        final String[] arr = url.split(":");
                        productEan = arr[arr.length-1];
                    }else if(url.contains("removeQuantity")){
                        task = CartTask.REMOVE_QUANTITY;
                        final String[] arr = url.split(":");
                        productEan = arr[arr.length-1];
                    }else if (url.contains("removeItemFromCart")){
                        task = CartTask.REMOVE_FROM_CART;
                        final String[] arr = url.split(":");
                        productEan = arr[arr.length-1];
                    } else if (url.contains("closeView")){
                        task = CartTask.CLOSE_VIEW;
                    } else if (url.contains("goToRetailer")){
                        String[] split = url.split(":");
                        // Segment 2 supplies the scheme and segment 4 the rest, joined with "://".
                        // The result is then opened by whichever app handles VIEW for it.
                        String retailerStr = split[2] + "://" + split[4];
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(retailerStr));
                        startActivity(browserIntent);
                        return result;
                    } else if (url.contains("outofstockAlert")){
                        String[] urlSegments = url.split(":");
                        // The message is the third colon-separated segment, so any text after a
                        // further colon is dropped. Commands with fewer than three segments show
                        // nothing.
                        if(urlSegments.length>=3) {
                            final String message = urlSegments[2];
                            new AlertDialog.Builder(WebViewCartActivity.this)
                                    .setTitle("STUDIO/PRO")
                                    .setMessage(message)
                                    .setNegativeButton(getSpecificApplication().getTranslationObject().getTranslationFor("Dismiss"), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog, final int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                        return result;
                    }
                    // CLOSE_VIEW carries no EAN, so it goes to the one-argument handler.
                    if(task != null){
                        if(productEan != null) {
                            eventHandled(task, productEan);
                        } else {
                            eventHandled(task);
                        }
                    }

                }
                // Command URLs return true, so the WebView never tries to load them as pages.
                return result;
            }

            @Override
            public void onPageFinished(WebView view, String url) {

            }

        });
    }


    /**
     * Compares only the hosts, ignoring case, of the page now shown and the configured cart URL. A
     * WebView with no URL yet does not count as the cart.
     */
    private boolean isCartPage(final WebView view){
        final String current = view.getUrl();
        if(current == null){
            return false;
        }
        final String cartHost = Uri.parse(getString(R.string.ecommerce_url)).getHost();
        return cartHost != null && cartHost.equalsIgnoreCase(Uri.parse(current).getHost());
    }

    /**
     * Only CLOSE_VIEW has an effect here; NONE does nothing.
     */
    private void eventHandled(CartTask task){
        switch (task) {
            case NONE:
                break;
                case CLOSE_VIEW:
                    finish();
        }
    }

    private void eventHandled(CartTask task,final String productEan){
        // Works on a fresh copy read from preferences rather than the cart field, and updateCart
        // then makes that copy the field.
        Map<String,Integer> cart = getCurrentCart();
        switch (task){
            case NONE:
                break;
            case REMOVE_QUANTITY:
                // A quantity of 1 is never lowered to 0. The item stays at 1 and leaves the cart
                // only through REMOVE_FROM_CART.
                if (cart.get(productEan) != 1){
                    cart.put(productEan,cart.get(productEan) - 1);
                }
                updateCart(cart);
                break;

            case ADD_QUANTITY:
                cart.put(productEan,(cart.get(productEan)+1));
                updateCart(cart);
                break;

            case REMOVE_FROM_CART:
                cart.remove(productEan);
                updateCart(cart);
                // Only removal reloads the page, so the page stops listing the removed EAN.
                // Quantity changes are only saved.
                createUrlandLoadWebPage();
                break;

            case CLOSE_VIEW:
                finish();
                break;
        }
    }

    /**
     * A missing preference gives a new empty map. Otherwise Gson decodes the stored JSON object
     * into EAN-to-count pairs.
     */
    public Map<String,Integer> getCurrentCart() {

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final String val = prefs.getString(CART_KEY, null);
        if (val == null) {
            return new HashMap<>();
        }
        return new Gson().fromJson(val, new TypeToken<Map<String,Integer>>(){}.getType());
    }

    public void updateCart(Map<String,Integer> orders) {
        this.cart = orders;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);


        // commit writes synchronously before returning, unlike apply.
        prefs.edit().putString(CART_KEY, new Gson().toJson(cart)).commit();
    }


    private static final String CART_KEY = "CART_KEY";

    @Override
    public void decorateActionBar() {
        // Unlike WebActivity, this neither calls super nor shows a title; only the back arrow
        // remains.
        getActionBarDecorator().hideAll().showLeftArrow();
    }
}
