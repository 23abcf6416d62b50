/*
 * The same non-cancelable, untitled, transparent progress dialog as its parent, but it inflates
 * the progress_fragment_hidden layout. It declares its own text and visibility fields, which hide
 * the parent's. Its setText and hideProgress therefore write values that only its own onCreateView
 * reads. As in the parent, hideProgress must come before the view is created, and both show
 * overloads go through showAllowingStateLoss.
 */
package com.brisavel.studiopro.fragment;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.brisavel.studiopro.R;

public class ProgressDialogHiddenProgress extends ProgressDialog {
    private String text = "";
    private TextView textView;
    private View progBar;
    private int progBarVisibility = View.VISIBLE;

    @NonNull @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        // super.onCreateDialog already applies the parent's title and background settings; the
        // same two settings are applied here as well.
        Dialog d = super.onCreateDialog(savedInstanceState);
        d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return d;
    }

    @Nullable @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.progress_fragment_hidden, container, false);

        progBar = v.findViewById(R.id.prog_bar);
        progBar.setVisibility(progBarVisibility);

        setCancelable(false);

        return v;
    }

    /**
     * Returns the subclass type, so a chain started here keeps the subclass's methods.
     */
    public ProgressDialogHiddenProgress setText(String str) {
        text = str;
        return this;
    }
    public ProgressDialogHiddenProgress hideProgress() {
        progBarVisibility = View.GONE;

        return this;
    }

    public void show(FragmentManager manager, String tag) {
        showAllowingStateLoss(manager, tag);
    }
    public int show(FragmentTransaction transaction, String tag) {
        return showAllowingStateLoss(transaction, tag);
    }
}
