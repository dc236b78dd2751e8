// Stand-in for Umeng's com.umeng.update.UmengUpdateAgent (outside code, not served by any registry).
// No update service is reachable here, so a check always finds the installed version current and
// says so with a toast.
package com.umeng.update;

import android.content.Context;
import android.widget.Toast;

public class UmengUpdateAgent {
	public static void update(Context context) {
		// Makes no request, unlike Umeng's agent, which asks its update server.
		Toast.makeText(context, "当前已是最新版本（无可用的更新服务）", Toast.LENGTH_SHORT).show();
	}
}
