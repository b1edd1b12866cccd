package com.solteria.carkit.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The PhotoView library's zoomable image view under the app's name, as PictrueActivity uses it.
 */
public class PhotoView extends uk.co.senab.photoview.PhotoView {

    /**
     * The constructors pass straight through; inflating from layout XML uses the (Context,
     * AttributeSet) one.
     */
    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
