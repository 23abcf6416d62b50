/*
 * Shows a haircut's lookbook pictures as swipeable pages with left and right arrow buttons. The
 * haircut comes from the host activity in onAttach through the nested interface. The host must
 * implement that interface before onCreateView runs, because onCreateView reads the picture list
 * for the page count, each page image and the arrow state. Arrow clicks move the ViewPager one
 * page. The page-change listener then hides whichever arrow would point past an end.
 */
package com.brisavel.studiopro.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brisavel.studiopro.R;
import com.brisavel.studiopro.model.Haircut;

public class LookBookPagerFragment extends Fragment {
    private LookBookPagerFragmentInterface lookBookPagerFragmentInterface;
    private View leftArrow;
    private View rightArrow;
    private ViewPager viewPager;
    /**
     * Set once in onAttach and kept after onDetach; the adapter and every arrow check read its
     * lookbook picture names.
     */
    private Haircut haircut;

    @Nullable @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.look_viewpager, container, false);

        leftArrow = v.findViewById(R.id.left);
        leftArrow.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Steps back one page only when not already on the first page.
                if (viewPager.getCurrentItem() > 0) viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
            }
        });
        rightArrow = v.findViewById(R.id.right);
        rightArrow.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Steps forward only when a later page exists; with 3 pictures, a click on page
                // index 2 does nothing because 2 is not below 3 - 1.
                if (viewPager.getCurrentItem() < viewPager.getAdapter().getCount() - 1) viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            }
        });

        viewPager = v.findViewById(R.id.view_pager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            @Override public void onPageSelected(int position) {
                // A single picture leaves nowhere to go, so both arrows are hidden. Otherwise both
                // are shown and then the one at an end is hidden: index 0 hides left, index count
                // - 1 hides right.
                if (haircut.getLookbookPics().size() == 1) {
                    leftArrow.setVisibility(View.INVISIBLE);
                    rightArrow.setVisibility(View.INVISIBLE);
                }
                else {
                    leftArrow.setVisibility(View.VISIBLE);
                    rightArrow.setVisibility(View.VISIBLE);

                    if (viewPager.getCurrentItem() == 0) {
                        leftArrow.setVisibility(View.INVISIBLE);
                    }
                    else if (viewPager.getCurrentItem() == viewPager.getAdapter().getCount() - 1) {
                        rightArrow.setVisibility(View.INVISIBLE);
                    }
                }

            }
            @Override public void onPageScrollStateChanged(int state) {}
        });
        viewPager.setAdapter(new PagerAdapter() {
            @Override public int getCount() {
                return haircut.getLookbookPics().size();
            }
            @Override public boolean isViewFromObject(View view, Object object) {
                // Each page is keyed by its own inflated view, so instantiateItem returns the view
                // and destroyItem removes that same object.
                return view == object;
            }
            @Override public Object instantiateItem(ViewGroup container, int position) {
                // Turns a picture name into a drawable resource name, e.g. "Bob_Front" becomes
                // "drawable/bob_front", and looks up its id in the app's package; getIdentifier
                // returns 0 when no such drawable exists.
                String uri = "drawable/" + haircut.getLookbookPics().get(position).toLowerCase();
                int id = getResources().getIdentifier(uri, null, getActivity().getPackageName());

                View v = getActivity().getLayoutInflater().inflate(R.layout.look_viewpager_item, container, false);
                ImageView imageView = v.findViewById(R.id.imageView);
                imageView.setImageResource(id);

                container.addView(v);
                return v;
            }
            @Override public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // Repeats the single-picture check so both arrows start hidden before any page is
        // selected.
        if (haircut.getLookbookPics().size() == 1) {
            leftArrow.setVisibility(View.INVISIBLE);
            rightArrow.setVisibility(View.INVISIBLE);
        }

        return v;
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);

        // Only a host that implements the interface supplies the haircut; any other host leaves it
        // null.
        if (context instanceof LookBookPagerFragmentInterface) {
            lookBookPagerFragmentInterface = (LookBookPagerFragmentInterface) context;
            haircut = lookBookPagerFragmentInterface.getHaircut();
        }
    }
    @Override public void onDetach() {
        super.onDetach();

        // Drops the host reference; the haircut already read stays in place.
        lookBookPagerFragmentInterface = null;
    }


    public interface LookBookPagerFragmentInterface {
        Haircut getHaircut();
    }
}
