/*
 * Shows the picture list from the intent's "images" extra in a ViewPager inside a 16:9 frame sized
 * from the screen width. The adapter is built in the handler, which a background thread triggers
 * with an empty message, so construction and setAdapter run on the main thread's looper.
 */
package com.solteria.carkit.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.widget.RelativeLayout;

import com.solteria.carkit.R;
import com.solteria.carkit.adapter.PagerAdapter;
import com.solteria.carkit.bean.FileBean;
import com.solteria.carkit.fragment.ArrayListFragment;

import java.util.ArrayList;

public class ViewPagerActivity extends FragmentActivity implements ArrayListFragment.getInfo {
	/**
	 * Built during construction on the main thread, so messages are handled on the main looper;
	 * any message rebuilds the adapter from mDatas.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Replaces any earlier adapter, so each call to GetInfoDate starts over with a new
			// adapter over the current list.
			mAdapter = new PagerAdapter(getSupportFragmentManager(),mDatas);
			mAdapter.notifyDataSetChanged();
			mPager.setAdapter(mAdapter);
		}
	};

	public ViewPager mPager;// viewPager
	private PagerAdapter mAdapter;// adapter
	private RelativeLayout mMainLayout;
	private int mScreenWidth;
	private int mScreenHeight;
	private ArrayList<FileBean> mDatas;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pic_pager);
		Display mDisplay = getWindow().getWindowManager().getDefaultDisplay();
		mScreenWidth = mDisplay.getWidth();
		mScreenHeight = mDisplay.getHeight();
		mMainLayout = findViewById(R.id.id_viewpager_layout);
		RelativeLayout.LayoutParams mMainParams = (RelativeLayout.LayoutParams) mMainLayout.getLayoutParams();
		mMainParams.width = mScreenWidth;
		mMainParams.height = mScreenWidth * 9 / 16;
		mMainLayout.setLayoutParams(mMainParams);
		// 初始化控件
		mPager = findViewById(R.id.id_vp_img);
		mPager.setOffscreenPageLimit(0);
		Bundle bundle = getIntent().getExtras();
		mDatas = (ArrayList<FileBean>) bundle.getSerializable("images");
		GetInfoDate();
	}

	@Override
	public void GetInfoDate() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				handler.sendMessage(new Message());
			}
		}).start();
	}
}
