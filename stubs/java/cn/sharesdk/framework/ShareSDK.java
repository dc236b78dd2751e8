// Stand-in for ShareSDK's cn.sharesdk.framework.ShareSDK (outside code, not served by any registry).
// No sharing service is reachable here: the SDK only keeps the application context while a screen
// has it initialised and hands out the platforms' local account records.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
	private static Context appContext;
	private static int users;

	public static synchronized void initSDK(Context context) {
		appContext = context.getApplicationContext();
		users++;
	}

	public static synchronized void stopSDK(Context context) {
		if (users > 0 && --users == 0) {
			appContext = null;
		}
	}

	public static synchronized Platform getPlatform(Context context, String name) {
		Context c = appContext != null ? appContext : context.getApplicationContext();
		return new Platform(c, name);
	}
}
