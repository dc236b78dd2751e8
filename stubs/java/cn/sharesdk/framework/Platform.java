// Stand-in for ShareSDK's cn.sharesdk.framework.Platform (outside code, not served by any registry):
// one sharing platform and the authorisation stored for it on this device (a preferences file).
package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;

public class Platform {
	private final SharedPreferences db;

	Platform(Context context, String name) {
		this.db = context.getSharedPreferences("ShareSDK_" + name, Context.MODE_PRIVATE);
	}

	/** Forgets the stored authorisation for this platform. */
	public void removeAccount() {
		db.edit().clear().commit();
	}
}
