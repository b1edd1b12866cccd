/*
 * Wraps a Drawable with DrawableCompat and tints it with the given colour, returning the wrapper
 * rather than the original.
 */
package com.drarilio.adas;

import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;

public class Util {
    public static Drawable tintDrawable(Drawable drawable, int color) {
        Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(wrappedDrawable, color);
        return wrappedDrawable;
    }
}
