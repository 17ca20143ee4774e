package com.gardedex.ncsmusic2018;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The resource the theme gives for attr (for example a theme style), or 0 when it gives none. */
	public static int getThemeResId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// Passing true follows references to the final resource. When the theme lacks attr,
		// resourceId is not read and 0 is returned.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** A context that applies theme over the context's own theme. */
	public static Context getThemedContext(Context context, int theme) {
		return new ContextThemeWrapper(context, theme);
	}

	/** The colour for controls and text: the theme's primary text colour. */
	public static int getControlColor(Context context) {
		// The fallback 0 is the fully transparent ARGB colour, so a theme without this attribute
		// gives a transparent colour.
		return getColor(context, android.R.attr.textColorPrimary, 0);
	}

	/** The dimmed colour: the theme's secondary text colour, or fallback when it has none. */
	public static int getDimColor(Context context, int fallback) {
		return getColor(context, android.R.attr.textColorSecondary, fallback);
	}

	/** The colour the theme gives for attr, or 0 when it gives none. */
	public static int getAttrColor(Context context, int attr) {
		return getColor(context, attr, 0);
	}

	private static int getColor(Context context, int attr, int fallback) {
		// The attribute array holds a single entry, so its value sits at index 0.
		TypedArray values = context.obtainStyledAttributes(new int[] {attr});
		try {
			return values.getColor(0, fallback);
		} finally {
			// The TypedArray is handed back for reuse in finally, even when getColor throws. It
			// must not be read after this.
			values.recycle();
		}
	}
}
