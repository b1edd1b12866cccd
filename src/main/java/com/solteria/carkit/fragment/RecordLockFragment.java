/*
 * Shows the device's TYPE_EVENT recordings in a sticky-header grid and opens BackPlayActivity for
 * the tapped one. onCreate starts one loader per fragment instance. The loader reads the count and
 * names, parses them only when the count is non-zero, posts a HeaderAdapter to the UI thread and
 * then closes the progress dialog. onCreateView finds the grid and reattaches an adapter the
 * loader already built. mDatas and mHeaderAdapter are shared between the loader and the UI thread;
 * onBackKey interrupts the loader and returns to MainActivity.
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

public class RecordLockFragment extends FileBaseFragment {
    private static final String TAG = "RecordLockFragment";
    private static final boolean CODE_BUG = false;
    private Context mContext;

    /**
     * Set once in onCreate and cleared by onBackKey.
     */
    private getFileListThread mGetFileListThread;

    private UsbDeviceMgr mUsbDeviceMgr = UsbDeviceMgr.getInstance();
    /**
     * Stays the initial empty list when the count is 0, because parsing is skipped then.
     */
    private List<FileBean> mDatas = new ArrayList<>();

    /**
     * Null until the loader posts it; onCreateView uses that to decide whether to reattach an
     * adapter.
     */
    private HeaderAdapter mHeaderAdapter;

    private int mFileCount;

    protected StickyGridHeadersGridView mHeadersGridView;
    private View mView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before the loader is built below, because the loader's constructor passes
        // mContext to startProgressDialog.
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
            startProgressDialog(mContext);
        }

        @Override
        public void run() {
            super.run();

            mFileCount = mUsbDeviceMgr.getFileNum(UsbDeviceMgr.TYPE_EVENT);
            // the device may not have the file list ready yet: retried once
            String names = getFileNames(mUsbDeviceMgr, mFileCount, UsbDeviceMgr.TYPE_EVENT);
            // Parsing and the adapter happen only when the count is non-zero.
            if (mFileCount != 0) {
                // Only the count is tested, not the parsed size. A count of 2 posts an adapter
                // even if the names parse to an empty list, while a count of 0 leaves mDatas empty
                // and the grid without an adapter.
                mDatas = parData(names);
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
            // Runs after either branch, so the dialog also closes for zero files, provided the
            // fragment is still attached.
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
            // position indexes mDatas directly. The extras match those RecordFragment sends, apart
            // from the type value.
            intent.putExtra("name", mDatas.get(position).getFileName());
            intent.putExtra("duration", mDatas.get(position).getFileDuration());
            intent.putExtra("type", UsbDeviceMgr.TYPE_EVENT);
            intent.putExtra("res", mDatas.get(position).getResolution());
            startActivity(intent);

        }
    }

    @Override
    public void onBackKey() {
        // run() never checks the interrupt flag, so the loader stops early only if a blocking call
        // it is in responds to interruption. Clearing the field has no effect on this instance's
        // onCreate, which has already run.
        if (mGetFileListThread != null) {
            mGetFileListThread.interrupt();
            mGetFileListThread = null;
        }
        Intent intent = new Intent(getActivity(), MainActivity.class);
        startActivity(intent);
    }
}
