/*
 * Base activity that registers every subclass with ActivityManage for its whole lifetime. It also
 * forwards resume and pause events to a shared static list of listeners, so registered objects see
 * the lifecycle of whichever subclass is in front.
 */
package com.lordevex.wx.main.activiy;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;

public class BaseActivity extends Activity {

	/**
	 * Static and shared by all subclasses. Nothing here removes entries, so callers must
	 * unregister their listeners themselves.
	 */
	public static ArrayList<BackPressHandler> mListeners = new ArrayList<BackPressHandler>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered after super.onCreate and removed in onDestroy, so ActivityManage only lists
		// activities that have not been destroyed.
		ActivityManage.getInstance().addActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mListeners.size() > 0) {
			for (BackPressHandler listener : mListeners) {

				listener.activityOnResume();

			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mListeners.size() > 0) {
			for (BackPressHandler listener : mListeners) {

				listener.activityOnPause();

			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityManage.getInstance().delActivity(this);
	}

	public interface BackPressHandler {
		public void activityOnResume();

		public void activityOnPause();

	}

}
