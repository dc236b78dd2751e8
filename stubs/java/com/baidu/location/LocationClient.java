// Stand-in for the Baidu location SDK's com.baidu.location.LocationClient (outside code, not served
// by any registry). The device's position comes from the Java system property "wx.location" in the
// form "lat,lng,address" (read at each fix, so it can change while running). While started, the
// client delivers a fix to its listeners on the main looper right away and then every scan span;
// with no usable property there is no fix and nothing is delivered.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private static final String TAG = "LocationClient";
	public static final String PROPERTY = "wx.location";

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final Runnable scan = new Runnable() {
		@Override
		public void run() {
			if (!started) {
				return;
			}
			BDLocation location = readLocation();
			// With no fix nothing is delivered, where Baidu's client still calls
			// onReceiveLocation, with an error location type.
			if (location != null) {
				for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
					l.onReceiveLocation(location);
				}
			}
			if (started && option.scanSpan >= 1000) {
				handler.postDelayed(this, option.scanSpan);
			}
		}
	};

	/**
	 * The context is ignored; Baidu's client uses it to reach its location service.
	 */
	public LocationClient(Context context) {
	}

	/** The Baidu key: no Baidu service is asked here, so it is not needed. */
	public void setAK(String ak) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void setLocOption(LocationClientOption option) {
		if (option != null) {
			this.option = option;
		}
	}

	public void start() {
		if (started) {
			return;
		}
		started = true;
		handler.post(scan);
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(scan);
	}

	public boolean isStarted() {
		return started;
	}

	static BDLocation readLocation() {
		String value = System.getProperty(PROPERTY);
		if (value == null || value.trim().length() == 0) {
			Log.w(TAG, "no position: system property " + PROPERTY + " is not set");
			return null;
		}
		String[] parts = value.split(",", 3);
		try {
			double lat = Double.parseDouble(parts[0].trim());
			double lng = Double.parseDouble(parts[1].trim());
			String addr = parts.length > 2 ? parts[2].trim() : null;
			return new BDLocation(lat, lng, addr);
		} catch (RuntimeException e) {
			Log.w(TAG, "bad " + PROPERTY + " \"" + value + "\", expected lat,lng,address");
			return null;
		}
	}
}
