/*
 * Keeps one process-wide list of live activities so they can be finished together. BaseActivity
 * adds each activity in onCreate and removes it in onDestroy, and exit() finishes them all before
 * ending the process.
 */
package com.lordevex.wx.main.activiy;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class ActivityManage {

	private static ActivityManage instance;
	private List<Activity> mActivityList = new ArrayList<Activity>();

	private ActivityManage() {

	}

	public static synchronized ActivityManage getInstance() {
		if (instance == null)
			instance = new ActivityManage();
		return instance;
	}

	public void addActivity(Activity activity) {
		mActivityList.add(activity);
	}

	public void delActivity(Activity activity) {
		mActivityList.remove(activity);
	}

	/**
	 * Compares exact runtime classes, so subclasses of cls are finished too. Finished entries stay
	 * listed until each one's onDestroy removes it.
	 */
	public void delOtherActtivity(Class<?> cls) {
		for (Activity act : mActivityList) {
			if (!act.getClass().equals(cls)) {
				act.finish();
			}
		}
	}

	public void delAllActivity() {
		for (Activity activity : mActivityList) {
			activity.finish();
		}
		mActivityList.clear();
	}

	public void exit() {
		delAllActivity();
		System.exit(0);
	}

}
