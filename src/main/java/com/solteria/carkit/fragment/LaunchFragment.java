/*
 * Loads the device's launch-type file list on a background thread and shows it in a sticky-header
 * grid. onCreate starts the loader; the loader's constructor opens the wait dialog, and run
 * fetches the count and names, parses them with parLaunchData, then sets the adapter and closes
 * the dialog on the UI thread. A tap opens BackPlayActivity for that entry with TYPE_LAUNCH, and
 * the dialog's back key leaves for MainActivity.
 */
package com.solteria.carkit.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.solteria.carkit.R;
import com.solteria.carkit.activity.BackPlayActivity;
import com.solteria.carkit.activity.MainActivity;
import com.solteria.carkit.adapter.HeaderAdapter;
import com.solteria.carkit.bean.FileBean;
import com.solteria.carkit.manager.UsbDeviceMgr;
import com.solteria.carkit.view.StickyGridHeadersGridView;

import java.util.ArrayList;
import java.util.List;


public class LaunchFragment extends FileBaseFragment {

	private static final String TAG = RecordLockFragment.class.getSimpleName();
	private static final boolean CODE_BUG = false;
	private List<FileBean> mDatas = new ArrayList<FileBean>();

	private getFileListThread mGetFileListThread;
	private HeaderAdapter mHeaderAdapter;
	private Context mContext;
	protected StickyGridHeadersGridView mHeadersGridView;
	private int mFileCount;
	private UsbDeviceMgr mUsbDeviceMgr = UsbDeviceMgr.getInstance();
	private View mView;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();

		// A loader starts only while none is held, so calling onCreate again on the same instance
		// does not start a second one.
		if (mGetFileListThread == null) {
			mGetFileListThread = new getFileListThread();
			mGetFileListThread.start();
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.file_list_fragment_base, container, false);
		initControls(mView);
		// a recreated view gets the list that this fragment's loader already made
		if (mHeaderAdapter != null) {
			mHeadersGridView.setAdapter(mHeaderAdapter);
		}
		return mView;
	}

	private void initControls(View view) {
		mHeadersGridView = view.findViewById(R.id.id_Headrs_GridView);
		mHeadersGridView.setOnItemClickListener(new HeadersItemOnClick());
	}

	class HeadersItemOnClick implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent it = new Intent(mContext, BackPlayActivity.class);
			it.putExtra("name", mDatas.get(position).getFileName());
			it.putExtra("duration", mDatas.get(position).getFileDuration());
			it.putExtra("type", UsbDeviceMgr.TYPE_LAUNCH);
			it.putExtra("res",mDatas.get(position).getResolution());
			startActivity(it);
		}
	}

	private class getFileListThread extends Thread {

		/**
		 * Runs on the creating thread, which here is the one running onCreate, so the dialog opens
		 * before loading begins.
		 */
		private getFileListThread() {
			startProgressDialog(getActivity());
		}

		@Override
		public void run() {
			super.run();
			int type = UsbDeviceMgr.TYPE_LAUNCH;
			mFileCount = mUsbDeviceMgr.getFileNum(type);

			// the device may not have the file list ready yet: retried once
			String name = getFileNames(mUsbDeviceMgr, mFileCount, type);

			if (type==UsbDeviceMgr.TYPE_LAUNCH) {
				mDatas = parLaunchData(name);
			}

			// With a count of 0 no adapter is set, and the grid stays empty.
			if ((type == UsbDeviceMgr.TYPE_LAUNCH) && mFileCount != 0) {
				// getActivity() is null once the fragment is detached; the adapter update and the
				// dialog dismissal are then skipped.
				if (getActivity() == null) {
					return;
				}
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Built on the UI thread and kept in a field, so onCreateView can attach
						// it to a recreated grid.
						mHeaderAdapter = new HeaderAdapter(mContext, mDatas);
						mHeadersGridView.setAdapter(mHeaderAdapter);
					}
				});
			}

			if (getActivity() == null) {
				return;
			}

			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopProgressDialog();
				}
			});
		}
	}

	@Override
	public void onBackKey() {
		// Interrupts the loader and clears the field before leaving for MainActivity and finishing
		// this activity.
		if (mGetFileListThread != null) {
			mGetFileListThread.interrupt();
			mGetFileListThread = null;
		}

		startActivity(new Intent(getActivity(), MainActivity.class));
		getActivity().finish();
	}
}
