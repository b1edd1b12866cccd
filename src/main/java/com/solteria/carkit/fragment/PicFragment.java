/*
 * Loads the picture list from the USB device on a background thread and shows it in a
 * sticky-header grid; tapping a cell opens PictrueActivity with the whole list. onCreate starts
 * the loader once. The loader reads the TYPE_PIC count and names, parses them into mDatas and
 * posts an adapter to the UI thread. onCreateView reattaches that adapter when the view is
 * rebuilt. mDatas, mHeaderAdapter and mFileCount are written by the loader and read on the UI
 * thread.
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
import com.solteria.carkit.activity.MainActivity;
import com.solteria.carkit.activity.PictrueActivity;
import com.solteria.carkit.adapter.HeaderAdapter;
import com.solteria.carkit.bean.FileBean;
import com.solteria.carkit.manager.UsbDeviceMgr;
import com.solteria.carkit.view.StickyGridHeadersGridView;

import java.util.ArrayList;

public class PicFragment extends FileBaseFragment {

    private static final String TAG = "PicFragment";
    private static final boolean CODE_BUG = false;
    private Context mContext;

    /**
     * Non-null from onCreate until onBackKey clears it; the null check in onCreate keeps it to one
     * loader per fragment instance.
     */
    private getFileListThread mGetFileListThread;

    private int mFileCount;

    private UsbDeviceMgr mUsbDeviceMgr = UsbDeviceMgr.getInstance();
    /**
     * Declared as ArrayList rather than List so the click handler can pass it to putSerializable.
     * The loader replaces the whole list rather than appending to it.
     */
    private ArrayList<FileBean> mDatas = new ArrayList<>();
    /**
     * Null until the loader finds at least one picture, which is how onCreateView tells whether a
     * list is ready to reattach.
     */
    private HeaderAdapter mHeaderAdapter;

    protected StickyGridHeadersGridView mHeadersGridView;
    private View mView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this.getActivity();
        if (null == mGetFileListThread) {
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

    private class getFileListThread extends Thread {
        private getFileListThread() {
            // Runs on the thread that constructs the loader (onCreate here), so the dialog appears
            // before any device work starts; run() posts its close.
            startProgressDialog(mContext);
        }

        @Override
        public void run() {
            super.run();
            mFileCount = mUsbDeviceMgr.getFileNum(UsbDeviceMgr.TYPE_PIC);

            // the device may not have the file list ready yet: retried once
            String names = getFileNames(mUsbDeviceMgr, mFileCount, UsbDeviceMgr.TYPE_PIC);
            mDatas = parPicData(names);

            // Both checks must pass to fill the grid. For example, a count of 3 whose names parse
            // to an empty list leaves the grid without an adapter, and so does a count of 0.
            if (mDatas.size() != 0 && mFileCount > 0) {
                // getActivity() returns null once the fragment is detached, and then neither UI
                // step runs.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mHeaderAdapter = new HeaderAdapter(mContext, mDatas);
                            mHeadersGridView.setAdapter(mHeaderAdapter);
                        }
                    });
                }
            }
            // Posted whether or not any picture was found, so the dialog closes on an empty result
            // too.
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
            Bundle bundle = new Bundle();
            // position is the grid index into mDatas; sending it with the full list gives the
            // receiver both the list and the starting index.
            bundle.putInt("code", position);
            bundle.putSerializable("images", mDatas);
            Intent intent = new Intent(getActivity(), PictrueActivity.class);
            intent.putExtras(bundle);
            getActivity().startActivity(intent);
        }
    }

    @Override
    public void onBackKey() {
        // run() never checks the interrupt flag itself, so this stops the loader early only if a
        // call it is blocked in responds to interruption. A loader that finishes later still posts
        // to the UI while an activity is attached.
        if (mGetFileListThread != null) {
            mGetFileListThread.interrupt();
            mGetFileListThread = null;
        }
        Intent intent = new Intent(getActivity(), MainActivity.class);
        startActivity(intent);
    }

}
