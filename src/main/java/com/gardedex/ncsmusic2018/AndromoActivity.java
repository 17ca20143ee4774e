package com.gardedex.ncsmusic2018;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens, on the platform Activity and its action bar (the toolbar). It sets the
 * screen's content through the setContentView() hook, shows Up when a parent screen is reachable,
 * hands the theme's primary colour to onToolbarSwatchReady once the screen is built, and asks for a
 * delayed ad load when the screen comes back to the front.
 */
public abstract class AndromoActivity extends Activity {

	/**
	 * Tells whether a screen can navigate Up to its parent. The "material" style is the action
	 * bar's Up arrow: it is offered when the screen names a parent activity this app declares.
	 */
	public static class ParentHelper {

		public boolean isReachable(Activity activity, String style) {
			return "material".equals(style) && activity instanceof AndromoActivity
					&& ((AndromoActivity) activity).findParent() != null;
		}
	}

	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public final void run() {
			onDelayedAdLoad();
		}
	};

	private boolean adReloadPending;

	/** Sets the screen's content view. Called from onCreate. */
	protected abstract void setContentView();

	/** Class names of the parent screens, nearest first; may be empty. */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/**
	 * Called once the toolbar colours are known: swatchColor is the background for the screen's
	 * own bars, textColor the colour drawn on it. -1 means none (the toolbar theme's colour is used).
	 */
	protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

	/** Called after the screen returns to the front, to load the ad again. */
	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			if (!isToolbarEnabled()) {
				actionBar.hide();
			} else if (isParentReachable()) {
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// No artwork gives a palette here, so the swatch is the theme's primary colour.
		onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
	}

	protected void setToolbarTitle(int titleResId) {
		setTitle(titleResId);
	}

	/** Ends the screen's menu creation. The base screen adds no items of its own, whatever addOwnItems says. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			ComponentName parent = findParent();
			if (parent != null) {
				startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		adReloadPending = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (adReloadPending) {
			adReloadPending = false;
			handler.post(delayedAdLoad);
		}
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	/** The platform's hook for keeping an object across a configuration change, passed to the screens' hook. */
	@Override
	public final Object onRetainNonConfigurationInstance() {
		return onRetainCustomNonConfigurationInstance();
	}

	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}

	/** The first parent screen this app declares, or null. */
	private ComponentName findParent() {
		for (String className : getParentClassNamesArray()) {
			ComponentName component = new ComponentName(this, className);
			try {
				getPackageManager().getActivityInfo(component, 0);
				return component;
			} catch (PackageManager.NameNotFoundException e) {
				// not an activity of this app: try the next one
			}
		}
		return null;
	}
}
