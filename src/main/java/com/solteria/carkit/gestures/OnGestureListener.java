/*
 * Callbacks a gesture detector fires: drag offsets, a scale factor about a focus point, and a
 * fling's start point and velocity.
 */
package com.solteria.carkit.gestures;

public interface OnGestureListener {
    void onDrag(float dx, float dy);

    void onScale(float scaleFactor, float focusX, float focusY);

    void onFling(float startX, float startY, float velocityX, float velocityY);
}
