package com.solteria.carkit.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The stickygridheaders library's grid under the app's name, as the layouts and screens use it.
 */
public class StickyGridHeadersGridView extends com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView {

    /**
     * The constructors pass straight through to the library grid; inflating from layout XML uses
     * the (Context, AttributeSet) one.
     */
    public StickyGridHeadersGridView(Context context) {
        super(context);
    }

    public StickyGridHeadersGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickyGridHeadersGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
