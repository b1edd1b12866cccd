package com.solteria.carkit.utils;

import android.content.Context;

/**
 * Notice dialog with a title, a message and one button, which runs its listener and then closes
 * the dialog: a ThemeDialog that is given no negative button.
 */
public class ThemeHintDialog extends ThemeDialog {

	/**
	 * Call builder() first and set only the positive button.
	 */
	public ThemeHintDialog(Context context) {
		super(context);
	}
}
