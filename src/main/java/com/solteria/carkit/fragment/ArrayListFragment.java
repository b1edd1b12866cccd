/*
 * A simple page fragment: setShowInfo stores a label, and onCreateView inflates the pager layout,
 * shows "i am " followed by that label, and exposes the background ImageView for callers to fill.
 */
package com.solteria.carkit.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solteria.carkit.R;
import com.solteria.carkit.manager.UsbDeviceMgr;

public class ArrayListFragment extends Fragment {

    private static final String TAG = ArrayListFragment.class.getSimpleName();
    private static final boolean CODE_BUG = false;

    public interface getInfo{
        public void GetInfoDate();
    }
    private TextView text_num;
    public ImageView image;
    private String num;
    private String URL;
    private UsbDeviceMgr usbDeviceMgr = UsbDeviceMgr.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout root's own layout_ parameters are not
        // applied.
        View view = inflater.inflate(R.layout.pagers, null);
        image = view.findViewById(R.id.backageground);
        text_num = view.findViewById(R.id.mytest);
        // setShowInfo must run before the view is built; otherwise num is null and the text reads
        // "i am null".
        text_num.setText("i am "+num);
        return view;
    }
    public void setShowInfo(String num,String URL) {
        this.num = num;
        this.URL = URL;
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only logs each call; the superclass handles the visibility itself.
        Log.d(TAG, "setUserVisibleHint");
    }
}
