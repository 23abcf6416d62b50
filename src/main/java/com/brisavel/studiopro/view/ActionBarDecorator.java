/*
 * Replaces a support ActionBar's home and title with the inflated titlebar layout and lets callers
 * toggle its icons. initialiseActionBar must come first, since every other method works on the
 * custom view it stores. Calls usually chain hideAll followed by the show methods a screen needs,
 * each returning the same decorator.
 */
package com.brisavel.studiopro.view;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brisavel.studiopro.R;
import com.brisavel.studiopro.activity.BaseActivity;

import java.util.Locale;

public class ActionBarDecorator {
	private ActionBar mActionBar;
	private Activity mContext;
	private ViewGroup mCustomView;
	private int height;
	
    public int getHeight() {
		return height;
	}

	/**
	 * Turns off the built-in home and title display so only the custom view shows.
	 */
	public static ActionBarDecorator initialiseActionBar (Activity context, ActionBar actionBar) {
    	ActionBarDecorator abd = new ActionBarDecorator();
    	abd.mContext = context;
    	abd.mActionBar = actionBar;
    	abd.mActionBar.setDisplayShowHomeEnabled(false);
    	abd.mActionBar.setDisplayShowTitleEnabled(false);
    	abd.mActionBar.setDisplayShowCustomEnabled(true);
    	
        abd.mCustomView = (ViewGroup) LayoutInflater.from(abd.mContext).inflate(R.layout.titlebar, null);
        abd.mCustomView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY));

        // MATCH_PARENT in both directions makes the custom view fill the bar.
        abd.mActionBar.setCustomView(abd.mCustomView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));

        // The cast relies on the bar hosting the custom view in a Toolbar; zeroing its content
        // insets removes the gap it leaves at the start and end, so the layout spans the full
        // width.
        Toolbar parent = (Toolbar) abd.mCustomView.getParent();
        parent.setContentInsetsAbsolute(0, 0);
        
        return abd;
    }
    	
    /**
     * Only the direct children of untagged top-level groups are hidden; deeper views keep their
     * own visibility but vanish with a GONE parent. For example, an untagged group holding two
     * icons stays visible while both icons go GONE, and an ALLOW_HIDE group or a plain view is
     * itself set GONE.
     */
    public ActionBarDecorator hideAll () {
    	for ( int i = 0; i < mCustomView.getChildCount(); i++ ) {
    		View view = mCustomView.getChildAt(i);

    		// Groups not tagged ALLOW_HIDE stay visible; only their children are hidden
    		if (view instanceof ViewGroup && (view.getTag() == null || !view.getTag().equals("ALLOW_HIDE"))) {
    			for (int j = 0; j < ((ViewGroup) view).getChildCount(); j++) {
    				View nestedView = ((ViewGroup) view).getChildAt(j);
    				nestedView.setVisibility(View.GONE);
    			}
            } else {
    			mCustomView.getChildAt(i).setVisibility(View.GONE);
            }
    	}
    	
    	return this;
    }

    public ActionBarDecorator showHamburger () {
    	mCustomView.findViewById(R.id.ab_profile).setVisibility(View.VISIBLE);
		return this;
    }

    public ActionBarDecorator showTitle () {
    	mCustomView.findViewById(R.id.ab_header_text).setVisibility(View.VISIBLE);
		return this;
    }

    public ActionBarDecorator showLeftArrow () {
    	mCustomView.findViewById(R.id.left_arrow).setVisibility(View.VISIBLE);
		return this;
    }

    public ActionBarDecorator showBasket (Fragment fragment) {
        return showBasket(fragment.getActivity());
    }

    public ActionBarDecorator showBasket (Context context) {
    	// The basket appears only when the ecommerce_url string resource is non-empty; otherwise
    	// it keeps its current visibility.
    	if (!context.getString(R.string.ecommerce_url).isEmpty()) {
    		mCustomView.findViewById(R.id.basket).setVisibility(View.VISIBLE);
		}
    	return this;
    }

    public ActionBarDecorator showHome () {
    	mCustomView.findViewById(R.id.home).setVisibility(View.VISIBLE);
		return this;
    }
    
	public ActionBarDecorator showClose() {
		mCustomView.findViewById(R.id.close).setVisibility(View.VISIBLE);
		return this;
	}
	
    public ActionBarDecorator showInfo () {
    	mCustomView.findViewById(R.id.info).setVisibility(View.VISIBLE);
		return this;
    }

    public ActionBarDecorator showTest () {
    	mCustomView.findViewById(R.id.test).setVisibility(View.VISIBLE);
		return this;
    }
    
    public ActionBarDecorator showLogout () {
    	mCustomView.findViewById(R.id.logout).setVisibility(View.VISIBLE);
		return this;
    }

    public ActionBarDecorator showLanguageSwitcher (BaseActivity context) {
        mCustomView.findViewById(R.id.language_switcher).setVisibility(View.VISIBLE);
        TextView currLanguageTV = mCustomView.findViewById(R.id.current_language);
        final String language = context.getSpecificApplication().getLanguage();
        // The stored value is used as a language code, and getDisplayLanguage names it in the
        // device's default locale, e.g. "fr" shows as "French" on an English device.
        final Locale locale = new Locale(language);
        final String languageDisplayableName = locale.getDisplayLanguage();
        currLanguageTV.setText(languageDisplayableName);
		return this;
    }

    /**
     * Returns nothing, so unlike the show methods it cannot be chained.
     */
    public void makeLeftArrowGone() {
    	mCustomView.findViewById(R.id.left_arrow).setVisibility(View.GONE);
    }
}
