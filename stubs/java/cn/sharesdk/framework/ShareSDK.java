// Stand-in for ShareSDK's cn.sharesdk.framework.ShareSDK (outside code, not served by any registry).
// No sharing service is reachable here: initSDK and stopSDK have nothing to do, and the SDK only
// hands out the platforms' local account records.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
	/**
	 * Empty here; ShareSDK's initSDK sets the SDK up.
	 */
	public static void initSDK(Context context) {
	}

	public static void stopSDK(Context context) {
	}

	public static Platform getPlatform(Context context, String name) {
		return new Platform(context.getApplicationContext(), name);
	}
}
