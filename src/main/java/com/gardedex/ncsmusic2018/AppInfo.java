package com.gardedex.ncsmusic2018;

import android.content.Context;

/**
 * The app's name, as the share text uses it.
 */
public final class AppInfo {

	private AppInfo() {
	}

	/** The app's name from the string nameResId. */
	public static String getName(Context context, int nameResId) {
		return context.getString(nameResId);
	}

	/** The string resource of the app's name: the application label. */
	public static int getNameResId(Context context) {
		return context.getApplicationInfo().labelRes;
	}
}
