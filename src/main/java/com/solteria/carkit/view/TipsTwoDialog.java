/*
 * Shows a full-screen, centered tip dialog whose layout depends on the device language. onCreate
 * loads a two-button layout when utils.isZh holds and a one-button layout otherwise, and wires the
 * buttons to onClick. Callers use show(String), which sizes the window, shows the dialog and then
 * fills the text view that onCreate found. The help button exists only in the Chinese layout; it
 * closes this dialog and opens a TipsThreeDialog.
 */
package com.solteria.carkit.view;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.solteria.carkit.R;
import com.solteria.carkit.utils.utils;

public class TipsTwoDialog extends AlertDialog implements View.OnClickListener {


    private Button mNoNeed;
    /**
     * Stays null outside the Chinese layout, since only that branch looks it up.
     */
    private Button mNeedHelp;
    private TextView mContentView;
    private Context mContext;
    private View.OnClickListener mListener = null;
    /**
     * Set to true by show(String), so a second call while it is set dismisses the dialog before
     * showing it again.
     */
    public boolean isShowing = false;
    private TipsThreeDialog tipsThreeDialog;

    public TipsTwoDialog(Context context, int themeResId) {
        super(context, themeResId);
        mContext = context;
    }

    public TipsTwoDialog(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (utils.isZh(mContext)) {
            setContentView(R.layout.transparent_two_dialog);
            mNoNeed = findViewById(R.id.btn_ok);
            mNeedHelp = findViewById(R.id.btn_need_help);
            mContentView = findViewById(R.id.tv_content);
            mNoNeed.setOnClickListener(this);
            mNeedHelp.setOnClickListener(this);
        }else{
            setContentView(R.layout.transparent_two_ru_en_dialog);
            mNoNeed = findViewById(R.id.btn_ok);
            mContentView = findViewById(R.id.tv_content);
            mNoNeed.setOnClickListener(this);
        }

    }

    public void show(String content) {
        if (isShowing) {
            dismiss();
            isShowing = false;
        }

        Window window = getWindow();
        WindowManager.LayoutParams wl = new WindowManager.LayoutParams();
        Display d = getWindow().getWindowManager().getDefaultDisplay();
        wl.gravity = Gravity.CENTER;
        // Width and height come from the default display, so the dialog covers the whole screen.
        wl.width = d.getWidth();
        wl.height = d.getHeight();
        window.setAttributes(wl);
        setCanceledOnTouchOutside(false);

            // The first show() runs onCreate, which assigns mContentView, so the text is set only
            // after this call, once the view exists.
            show();
        isShowing = true;
        // With null or empty content, the text from the layout stays.
        if (content != null && !"".equals(content)) {
            if (utils.isRu(mContext)){
                mContentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimensionPixelSize(R.dimen.x10));
            }
            if (utils.isEh(mContext)){
                mContentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimensionPixelSize(R.dimen.x10));
            }
            mContentView.setText(content);
        }
    }

    /**
     * mNoNeed is assigned in onCreate, so this works only after the first show. The listener
     * replaces onClick for that button, so the button no longer dismisses the dialog unless the
     * listener does.
     */
    public void setNeedClickListener(View.OnClickListener listener) {
        mNoNeed.setOnClickListener(listener);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                dismiss();
                break;
            case R.id.btn_need_help:
                dismiss();
                // The help dialog is created on the first tap and shown on every tap.
                if (tipsThreeDialog ==null){
                    tipsThreeDialog = new TipsThreeDialog(mContext,R.style.tips_dialog);
                }
                tipsThreeDialog.show(mContext.getString(R.string.dvr_need_help_tip));
                break;
        }
    }
}
