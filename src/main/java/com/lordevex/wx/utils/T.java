/*
 * Shows toasts from any thread: runOnMain runs the work at once on the main thread, or posts it
 * there otherwise. The shared toast field is touched only inside these main-thread runnables, so
 * show and hideToast take effect in call order. Toasts use the application context so they do not
 * hold the caller's activity.
 */
package com.lordevex.wx.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 吐司工具。showShort/showLong 各弹一个提示；show 用同一个提示框，可由 hideToast 收起。
 * 不在主线程调用时转到主线程去弹。
 */
public class T {
	private static Toast toast;
	private static final Handler handler = new Handler(Looper.getMainLooper());

	public static void showShort(Context context, CharSequence message) {
		make(context, message, Toast.LENGTH_SHORT);
	}

	public static void showShort(Context context, int resId) {
		make(context, context.getText(resId), Toast.LENGTH_SHORT);
	}

	public static void showLong(Context context, CharSequence message) {
		make(context, message, Toast.LENGTH_LONG);
	}

	/**
	 * duration 可为 Toast.LENGTH_SHORT/LENGTH_LONG，也可为毫秒数（超过 2 秒按长提示）。
	 */
	public static void show(final Context context, final CharSequence message, int duration) {
		// Millisecond durations map onto the two lengths: 3000 gives long and 1500 gives short.
		// LENGTH_LONG, which is 1, is also long.
		final int length = (duration == Toast.LENGTH_LONG || duration > 2000) ? Toast.LENGTH_LONG
				: Toast.LENGTH_SHORT;
		runOnMain(new Runnable() {
			@Override
			public void run() {
				if (toast != null) {
					toast.cancel();
				}
				toast = Toast.makeText(context.getApplicationContext(), message, length);
				toast.show();
			}
		});
	}

	public static void hideToast() {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				if (toast != null) {
					toast.cancel();
					toast = null;
				}
			}
		});
	}

	private static void make(final Context context, final CharSequence message, final int length) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				// showShort and showLong build a fresh toast each time and never touch the shared
				// one, so hideToast cannot close them.
				Toast.makeText(context.getApplicationContext(), message, length).show();
			}
		});
	}

	private static void runOnMain(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			handler.post(r);
		}
	}
}
