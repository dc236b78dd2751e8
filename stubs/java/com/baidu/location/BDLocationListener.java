// Stand-in for the Baidu location SDK's com.baidu.location.BDLocationListener (outside code, not served
// by any registry): the callback a LocationClient delivers fixes to.
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);

	void onReceivePoi(BDLocation poiLocation);
}
