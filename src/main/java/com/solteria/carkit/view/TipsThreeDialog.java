/*
 * Shows a full-screen text dialog. show(String) first closes a copy already up, stretches the
 * window to the display, shows it, and only then sets the text, because onCreate inflates the
 * layout during the first show. The public isShowing flag tracks the shows and OK dismissals made
 * in this class.
 */
package com.solteria.carkit.view;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.solteria.carkit.R;

/**
 * The "need help" tip that TipsTwoDialog opens: a full-screen text with one OK button.
 */
public class TipsThreeDialog extends AlertDialog implements View.OnClickListener {

    private Button mOk;
    private TextView mContentView;
    private Context mContext;
    public boolean isShowing = false;

    public TipsThreeDialog(Context context, int themeResId) {
        super(context, themeResId);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transparent_two_ru_en_dialog);
        mOk = findViewById(R.id.btn_ok);
        mContentView = findViewById(R.id.tv_content);
        mOk.setOnClickListener(this);
    }

    public void show(String content) {
        if (isShowing) {
            dismiss();
            isShowing = false;
        }

        Window window = getWindow();
        // A fresh LayoutParams replaces the window's attributes wholly, with the size taken from
        // the display, for example 1024 by 600.
        WindowManager.LayoutParams wl = new WindowManager.LayoutParams();
        Display d = getWindow().getWindowManager().getDefaultDisplay();
        wl.gravity = Gravity.CENTER;
        wl.width = d.getWidth();
        wl.height = d.getHeight();
        window.setAttributes(wl);
        setCanceledOnTouchOutside(false);

        // onCreate runs inside the first show(), so the text view exists only after it.
        show();
        isShowing = true;
        // Null or empty content leaves the text already in the view.
        if (content != null && !"".equals(content)) {
            mContentView.setText(content);
        }
    }

    @Override
    public void onClick(View v) {
        // OK closes the dialog and clears isShowing.
        if (v.getId() == R.id.btn_ok) {
            dismiss();
            isShowing = false;
        }
    }
}
