/*
 * Each tab inflates its layout, lets the subclass bind its views, and loads its data every time it
 * becomes visible. The host is cast in onAttach, so mActivity is set before onCreateView runs
 * initView and lazyLoad. lazyLoad can run many times for one fragment, so it should cope with
 * repeats.
 */
package com.drarilio.adas.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of SettingActivity's tabs: inflates getLayoutId(), hands the root to initView() with
 * mActivity already set, and calls lazyLoad() whenever the tab is shown.
 */
public abstract class BaseFragment extends Fragment {

    protected SettingActivity mActivity;

    protected abstract int getLayoutId();

    protected abstract void initView(View root);

    protected abstract void lazyLoad();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a SettingActivity; any other host makes this cast throw.
        mActivity = (SettingActivity) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(getLayoutId(), container, false);
        initView(root);
        if (!isHidden()) {
            lazyLoad();
        }
        return root;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            lazyLoad();
        }
    }
}
