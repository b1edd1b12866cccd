/*
 * Lists normal recordings from the USB device in a sticky-header grid and opens BackPlayActivity
 * for the tapped one. The loader thread is started from onCreateView, after the grid is found. It
 * switches the device to playback mode, reads the TYPE_NORMAL count and names, parses them into
 * mDatas, posts a HeaderAdapter to the UI thread and then closes the progress dialog. mDatas and
 * mHeaderAdapter are shared between the loader and the UI thread. onBackKey interrupts the loader
 * and clears it, then returns to MainActivity.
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

public class RecordFragment extends FileBaseFragment {
    private static final String TAG = "RecordFragment";
    private static final boolean CODE_BUG = false;

    private Context mContext;

    /**
     * Null until the first onCreateView and again after onBackKey. Its null state decides whether
     * onCreateView starts a loader or reuses mHeaderAdapter.
     */
    private getFileListThread mGetFileListThread;

    private UsbDeviceMgr mUsbDeviceMgr = UsbDeviceMgr.getInstance();
    /**
     * Starts as an empty list and is replaced by the loader's parsed result; the click handler
     * indexes it by grid position.
     */
    private List<FileBean> mDatas = new ArrayList<>();
    private HeaderAdapter mHeaderAdapter;

    private int mFileCount;

    protected StickyGridHeadersGridView mHeadersGridView;
    private View mView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The loader's constructor and the click handler use this context, so it has to be set
        // here before onCreateView starts the loader.
        mContext = this.getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.file_list_fragment_base, container, false);
        initControls(mView);
        // Started here, after initControls, so mHeadersGridView exists before the loader posts its
        // adapter; the null check keeps a recreated view from starting a second loader, and a
        // recreated view gets the list that loader already made.
        if (null == mGetFileListThread) {
            mGetFileListThread = new getFileListThread();
            mGetFileListThread.start();
        } else if (mHeaderAdapter != null) {
            mHeadersGridView.setAdapter(mHeaderAdapter);
        }
        return mView;
    }

    private void initControls(View view) {
        mHeadersGridView = view.findViewById(R.id.id_Headrs_GridView);
        mHeadersGridView.setOnItemClickListener(new HeadersItemOnClick());
    }

    private class getFileListThread extends Thread {
        private getFileListThread() {
            // Called on the UI thread from onCreateView, so the dialog shows before the thread
            // starts.
            startProgressDialog(mContext);
        }

        @Override
        public void run() {
            super.run();

            // Done first, so both the count and the name queries below are made after the device
            // is put in playback mode.
            mUsbDeviceMgr.switch2PlaybackMode();
            mFileCount = mUsbDeviceMgr.getFileNum(UsbDeviceMgr.TYPE_NORMAL);
            // the device may not have the file list ready yet: retried once
            String names = getFileNames(mUsbDeviceMgr, mFileCount, UsbDeviceMgr.TYPE_NORMAL);
            mDatas = parData(names);
            // Only the parsed size is checked here, not mFileCount. If the names parse to nothing,
            // the grid is left without an adapter, but the dialog is still closed below.
            if (mDatas.size() != 0 && getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mHeaderAdapter = new HeaderAdapter(mContext, mDatas);
                        mHeadersGridView.setAdapter(mHeaderAdapter);
                    }
                });
            }
            // Closes the dialog on both the filled and the empty outcome, as long as the fragment
            // is still attached.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopProgressDialog();
                    }
                });
            }
        }
    }

    class HeadersItemOnClick implements AdapterView.OnItemClickListener {
        //headers内的item点击事件
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            Intent intent = new Intent(mContext, BackPlayActivity.class);
            // position comes straight from the grid and indexes mDatas, so the adapter built from
            // mDatas must keep the same item order. Every extra is read from that one entry.
            intent.putExtra("name", mDatas.get(position).getFileName());
            intent.putExtra("duration", mDatas.get(position).getFileDuration());
            // TYPE_NORMAL here; RecordLockFragment sends TYPE_EVENT under the same extra keys.
            intent.putExtra("type", UsbDeviceMgr.TYPE_NORMAL);
            intent.putExtra("res", mDatas.get(position).getResolution());
            mContext.startActivity(intent);

        }
    }

    @Override
    public void onBackKey() {
        // run() never checks the interrupt flag, so only a blocking call that responds to
        // interruption ends the loader early. Clearing the field lets a later onCreateView start a
        // new loader.
        if (mGetFileListThread != null) {
            mGetFileListThread.interrupt();
            mGetFileListThread = null;
        }
        Intent intent = new Intent(getActivity(), MainActivity.class);
        startActivity(intent);
    }

}
