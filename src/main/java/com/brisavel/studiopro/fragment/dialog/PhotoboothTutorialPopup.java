/*
 * Full-screen tutorial popup that pages through four captions in a ViewPager. Two indicators
 * follow the selected page: a row of dots, and a bottom bar whose items each show a marker for
 * their page. A second page listener closes the popup when the user tries to swipe past the last
 * page, and the close view closes it directly. Touches anywhere on the root view are forwarded to
 * the pager, so swiping also works outside the pager's bounds.
 */
package com.brisavel.studiopro.fragment.dialog;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisavel.studiopro.R;
import com.brisavel.studiopro.StudioProApplication;

import java.util.ArrayList;
import java.util.List;

public class PhotoboothTutorialPopup extends PopupDialog {
    /**
     * One pager page per entry; the dot and bottom-bar loops treat a child's index as the matching
     * page index.
     */
    private String[] tutorialStrings = new String[] {"TRY A NEW LOOK", "DISCOVER THE PRODUCTS TO USE", "SAVE YOUR LOOK", "SHARE YOUR LOOK"};

    private final LinearLayout bottomBar;
    private final LinearLayout dots;

    private final View close;

    public PhotoboothTutorialPopup(Context context) {
        super(context, R.layout.photoreel_tutorial);

        this.bottomBar = findViewById(R.id.bottom_bar);
        this.dots = findViewById(R.id.dots);

        this.close = findViewById(R.id.close);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Hide the first child of every bottom bar item; show the second one only for the first page
        for(int i=0; i<bottomBar.getChildCount(); i++) {
            ViewGroup child = (ViewGroup) bottomBar.getChildAt(i);
            child.getChildAt(0).setVisibility(View.INVISIBLE);

            if (i == 0) {
                child.getChildAt(1).setVisibility(View.VISIBLE);
            }
        }

        final ViewPager viewPager = findViewById(R.id.tutorial_view_pager);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return tutorialStrings.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Each page is inflated fresh and added to the container, and destroyItem removes
                // it again. isViewFromObject can compare by identity because the view itself is
                // the key returned here.
                View v = getLayoutInflater().inflate(R.layout.photobooth_tutorial_item, container, false);

                TextView text = v.findViewById(R.id.text);
                text.setText(tutorialStrings[position]);

                // When the app language is "el", the caption gets a font loaded from assets; it is
                // loaded again for every page that is instantiated.
                if (((StudioProApplication) getContext().getApplicationContext()).getLanguage().equals("el")) {
                    Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "arial_narrow.ttf");
                    text.setTypeface(tf);
                }

                container.addView(v);
                return v;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });


        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Only the dot whose index equals the selected page is filled; every other dot is
                // reset to the empty image.
                for (int i = 0; i < dots.getChildCount(); i++) {
                    ImageView imageView = (ImageView) dots.getChildAt(i);

                    if (i == position) {
                        imageView.setImageResource(R.drawable.tutorial_dot_filled);

                    } else {
                        imageView.setImageResource(R.drawable.tutorial_dot);
                    }
                }

                // Only the second child of each bottom-bar item is toggled; the first stays
                // invisible as set in the constructor.
                for(int i=0; i < bottomBar.getChildCount(); i++) {
                    if (i == position) {
                        ((ViewGroup) bottomBar.getChildAt(i)).getChildAt(1).setVisibility(View.VISIBLE);
                    } else {
                        ((ViewGroup) bottomBar.getChildAt(i)).getChildAt(1).setVisibility(View.INVISIBLE);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Detects an attempt to swipe past the last page. A scroll state change on the last page
        // with no non-zero pixel offset recorded means the pager could not move.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Set by onPageScrollStateChanged and consumed by the very next onPageScrolled, which
            // clears it in both branches.
            private boolean mIsLast;
            private int mPreviousPage = 0;
            // Pixel offsets reported since the last state change; an empty list counts the same as
            // all zeros.
            private List<Integer> scrollList = new ArrayList<Integer>();
            // Once true, the dismiss branch can never run again.
            boolean callHappened;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Dismiss only once
                if (mIsLast && position == mPreviousPage && !callHappened) {
                    PhotoboothTutorialPopup.this.dismiss();
                    mIsLast = false;
                    callHappened = true;
                } else {
                    mIsLast = false;
                }

                mPreviousPage = position;
                scrollList.add(positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {

            }

            private boolean containsNonZeroValue(List<Integer> l) {
                for (Integer i : l)
                    if (i != 0)
                        return true;

                return false;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Example with four pages: on page 3 the user drags further, and the pager reports
                // position 3 with offset 0. The state change then sees page 3 with no non-zero
                // offset and sets mIsLast, and the next scroll callback at position 3 dismisses
                // the popup.
                if (mPreviousPage == viewPager.getAdapter().getCount() - 1 && !containsNonZeroValue(scrollList))
                    mIsLast = true;

                scrollList.clear();
            }
        });


        // Allow touch events to be passed to viewpager
        findViewById(R.id.root_view).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch on the root view after it has been passed to
                // the pager.
                viewPager.dispatchTouchEvent(event);
                return true;
            }
        });

    }
}
