/*
 * Base fragment whose helper returns the host activity cast to BaseActivity, or null while
 * detached.
 */
package com.brisavel.studiopro.fragment;

import android.support.v4.app.Fragment;

import com.brisavel.studiopro.activity.BaseActivity;

public class BaseFragment extends Fragment {
    public BaseActivity getBaseActivity() {
        return getActivity() == null ? null : (BaseActivity) getActivity();
    }
}
