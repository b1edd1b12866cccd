/*
 * Contract for turning raw touch events into drag and scale gestures, with ongoing-gesture queries
 * and one listener receiving the results.
 */
package com.solteria.carkit.gestures;

import android.view.MotionEvent;

public interface GestureDetector {
    boolean onTouchEvent(MotionEvent ev);

    boolean isScaling();

    boolean isDragging();

    void setOnGestureListener(OnGestureListener listener);
}
