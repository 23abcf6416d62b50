/*
 * Shows one haircut's video thumbnail and title with a pager of its one or two products, and sends
 * the buyer to the cart for the product on screen. start packs the Haircut as an intent extra and
 * onCreate reads it back, then wires the pager. The adapter builds each product page from the
 * haircut's name, description and picture fields, while the page-change listener keeps the arrows
 * and the page counter in step. Laying out the first page both aligns the product title with that
 * page's product name and runs the listener once. The buy button and the basket appear only when
 * an e-commerce URL is configured.
 */
package com.brisavel.studiopro.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisavel.studiopro.R;
import com.brisavel.studiopro.fragment.LookBookPagerFragment;
import com.brisavel.studiopro.model.Haircut;

/**
 * @brief This activity is where the user sees info about the selected haircut & product
 * @brief and purchases the products for the selected haircut
 *
 */
public class BuyActivity extends BaseActivity implements LookBookPagerFragment.LookBookPagerFragmentInterface {
    /**
     * Extra key shared by start and onCreate.
     */
    private static final String HAIRCUT = "HAIRCUT";

    private Haircut haircut;
    private View leftArrow;
    private View rightArrow;
    private ImageView thumb;
    private TextView productTitle;
    private ViewPager productViewPager;
    private TextView title;
    private TextView pageNo;
    /**
     * Kept in a field so the adapter can call onPageSelected directly for the first page.
     */
    private ViewPager.OnPageChangeListener pagerListener;
    private View buy;
    private boolean layedOutTitle = false;

    public static void start(Context context, Haircut h) {
        Intent intent = new Intent(context, BuyActivity.class)
                .putExtra(HAIRCUT, h);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read back as a Serializable, matching how start packs it; every later step assumes it is
        // present.
        haircut = (Haircut) getIntent().getSerializableExtra(HAIRCUT);
        setContentView(R.layout.buy_look_2);

        pageNo = findViewById(R.id.page_no);
        buy = findViewById(R.id.buy);
        // INVISIBLE rather than GONE, so the button's space in the layout is kept.
        if (getString(R.string.ecommerce_url).isEmpty()) {
            buy.setVisibility(View.INVISIBLE);
        }

        productTitle = findViewById(R.id.product_title);

        // For the Greek language, the product title uses a narrow font from the assets.
        if (getSpecificApplication().getLanguage().equals("el")) {
            productTitle.setTypeface(Typeface.createFromAsset(getAssets(), "arial_narrow.ttf"));
        }
        thumb = findViewById(R.id.thumb);
        title = findViewById(R.id.title);
        leftArrow = findViewById(R.id.left_arrow);
        rightArrow = findViewById(R.id.right_arrow);
        productViewPager = findViewById(R.id.product_viewpager);
        productViewPager.addOnPageChangeListener(pagerListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Both arrows are reset to visible and then one is hidden: index 0 hides the left,
                // the last index hides the right. With a single page only the left is hidden here,
                // since getCount already hid the right. The counter is position plus one over the
                // pager's child count, so the second of two pages reads "2/2".
                leftArrow.setVisibility(View.VISIBLE);
                rightArrow.setVisibility(View.VISIBLE);
                if (productViewPager.getCurrentItem() == 0) {
                    leftArrow.setVisibility(View.INVISIBLE);
                } else if (productViewPager.getCurrentItem() == productViewPager.getAdapter().getCount() - 1) {
                    rightArrow.setVisibility(View.INVISIBLE);
                }
                pageNo.setText((position + 1) + "/" + productViewPager.getChildCount());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        productViewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // With no second EAN there is a single product page. As a side effect this hides
                // the right arrow every time the pager asks for the count.
                if (haircut.getProduct2EAN() == null) {
                    rightArrow.setVisibility(View.INVISIBLE);
                    return 1;
                }
                return 2;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Identity works because instantiateItem returns the page view itself as its key.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, final int position) {
                View v = getLayoutInflater().inflate(R.layout.product_viewpager_item, container, false);

                if (position == 0) {
                    // A one-shot listener: it removes itself, then sets productTitle's left margin
                    // to the on-screen left of the first page's product name so the title lines up
                    // with it, and records this in layedOutTitle.
                    v.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            v.removeOnLayoutChangeListener(this);
                            Rect r = new Rect();
                            v.findViewById(R.id.product_name).getGlobalVisibleRect(r);

                            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) productTitle.getLayoutParams();
                            lp.leftMargin = r.left;
                            productTitle.setLayoutParams(lp);
                            layedOutTitle = true;
                        }
                    });
                }

                v.setTag(String.valueOf(position));
                final TextView productName = v.findViewById(R.id.product_name);
                if (position == 0) {
                    // ViewPager does not report its initial page through onPageSelected, so once
                    // the first name is laid out this one-shot listener calls it for position 0 to
                    // set the arrows and the counter.
                    productName.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            productName.removeOnLayoutChangeListener(this);

                            pagerListener.onPageSelected(position);
                        }
                    });
                }
                TextView productDescription = v.findViewById(R.id.product_description);
                if (position == 0) {
                    // List tags are turned into the &#149; entity and line breaks before
                    // Html.fromHtml renders them; for example "<li>Hold</li><li>Shine</li>"
                    // becomes "&#149;Hold<br>&#149;Shine<br>".
                    String description = haircut.getProduct1Description().replaceAll("<li>", "&#149;").replaceAll("</li>", "<br>");
                    productName.setText(haircut.getProduct1Name());
                    productDescription.setText(Html.fromHtml(description));
                } else {
                    String description = haircut.getProduct2Description().replaceAll("<li>", "&#149;").replaceAll("</li>", "<br>");
                    productName.setText(haircut.getProduct2Name());
                    productDescription.setText(Html.fromHtml(description));
                }
                ImageView imageView = v.findViewById(R.id.image);

                int imageId;
                if (position == 0) {
                    // Resolves the drawable by its lower-cased name, so "Gel_A" becomes
                    // "drawable/gel_a"; an unknown name yields id 0.
                    String fileName = "drawable/" + haircut.getProduct1Picture().toLowerCase();
                    imageId = getResources().getIdentifier(fileName, null, getPackageName());
                } else {
                    String fileName = "drawable/" + haircut.getProduct2Picture().toLowerCase();
                    imageId = getResources().getIdentifier(fileName, null, getPackageName());
                }
                imageView.setImageResource(imageId);

                container.addView(v);

                return v;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        title.setText(haircut.getTvHaircutName());
        buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLoggedIn()) {
                    // The EAN follows the current page: index 0 uses product 1, any other uses
                    // product 2. A user who is not logged in gets the settings overlay instead.
                    WebViewCartActivity.startActivity(BuyActivity.this, productViewPager.getCurrentItem() == 0 ? haircut.getProduct1EAN() : haircut.getProduct2EAN());
                } else {
                    showSettings(v);

                }
            }
        });
        // Uses the same name-to-drawable lookup for the video thumbnail.
        String fileName = "drawable/" + haircut.getVideoImage().toLowerCase();
        int videoThumbId = getResources().getIdentifier(fileName, null, getPackageName());
        thumb.setImageResource(videoThumbId);
        thumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(haircut.getShareVideoLink() != null && (haircut.getShareVideoLink().startsWith("https://")||haircut.getShareVideoLink().startsWith("http://"))){
                    VideoActivity.start(BuyActivity.this, Uri.parse(haircut.getShareVideoLink()));
                } else {
                    VideoActivity.start(BuyActivity.this, Uri.parse("android.resource://"+getPackageName()+"/raw/" + haircut.getVideoName().toLowerCase()));
                }
            }
        });

        // With neither a share link nor a bundled video, the pager shows and the video thumbnail
        // is hidden.
        boolean hasVideo = (haircut.getShareVideoLink()!=null&&!haircut.getShareVideoLink().isEmpty()) || haircut.getVideoName()!=null;
        // Shows the video thumbnail if there is a video, otherwise the pager
        if(!hasVideo){
            // An empty share link counts as absent, but a video name alone is enough. Both areas
            // use INVISIBLE, so each keeps its place in the layout.
            findViewById(R.id.pager).setVisibility(View.VISIBLE);
            findViewById(R.id.video).setVisibility(View.INVISIBLE);
        } else{
            findViewById(R.id.pager).setVisibility(View.INVISIBLE);
            findViewById(R.id.video).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void decorateActionBar() {
        getActionBarDecorator()
                .hideAll()
                .showLeftArrow()
                .showTitle();
        // The basket follows the same e-commerce check as the buy button. This runs from the base
        // onCreate before setContentView, so it relies only on resources and the decorator.
        if(!getString(R.string.ecommerce_url).isEmpty()) {
            getActionBarDecorator().showBasket(this);
        }
    }

    @Override
    public Haircut getHaircut() {
        return haircut;
    }
}
