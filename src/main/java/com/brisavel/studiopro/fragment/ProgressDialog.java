/*
 * A non-cancelable progress dialog fragment with a transparent, untitled window whose layout holds
 * a progress bar. Callers chain setText and hideProgress before showing it. The stored visibility
 * is applied only when onCreateView inflates the view, so calling hideProgress after that leaves
 * the shown bar unchanged. Both show overloads go through showAllowingStateLoss from
 * DialogFragment2.
 */
package com.brisavel.studiopro.fragment;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment2;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.brisavel.studiopro.R;

public class ProgressDialog extends DialogFragment2 {
    private String text = "";
    private TextView textView;
    private View progBar;
    private int progBarVisibility = View.VISIBLE;

    @NonNull @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        // The title feature is requested on the freshly created dialog, before any content is set
        // on its window.
        d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return d;
    }

    @Nullable @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.progress_fragment, container, false);

        progBar = v.findViewById(R.id.prog_bar);
        progBar.setVisibility(progBarVisibility);

        // Back presses and outside touches cannot dismiss it, so code must dismiss it.
        setCancelable(false);

        return v;
    }

    public ProgressDialog setText(String str) {
        text = str;
        return this;
    }
    /**
     * Returns this so it can be chained with setText before show.
     */
    public ProgressDialog hideProgress() {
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
