/*
 * Maps each list position to a new page fragment that carries the zero-based position as text and
 * that file's name.
 */
package com.solteria.carkit.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.solteria.carkit.bean.FileBean;
import com.solteria.carkit.fragment.ArrayListFragment;

import java.util.ArrayList;

/**
 * ViewPagerActivity's pages: one ArrayListFragment per file of the list, told its page number
 * and the file's name.
 */
public class PagerAdapter extends FragmentPagerAdapter {

    private ArrayList<FileBean> mDatas;

    public PagerAdapter(FragmentManager fm, ArrayList<FileBean> datas) {
        super(fm);
        this.mDatas = datas;
    }

    @Override
    public int getCount() {
        if (mDatas == null) {
            return 0;
        }
        return mDatas.size();
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when it holds no fragment for the position yet, so
        // the info set here applies once per page.
        ArrayListFragment fragment = new ArrayListFragment();
        fragment.setShowInfo(String.valueOf(position), mDatas.get(position).getFileName());
        return fragment;
    }
}
