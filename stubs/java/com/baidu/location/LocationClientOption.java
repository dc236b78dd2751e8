// Stand-in for the Baidu location SDK's com.baidu.location.LocationClientOption (outside code, not
// served by any registry): the settings a LocationClient runs with. Only the scan span changes what
// this machine's stand-in does; the rest are kept as given.
package com.baidu.location;

public class LocationClientOption {
	boolean openGps;
	String coorType = "gcj02";
	int priority;
	String addrType;
	String prodName;
	int scanSpan;
	boolean disableCache;
	int poiNumber;
	float poiDistance;
	boolean poiExtraInfo;
	String serviceName;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setAddrType(String addrType) {
		this.addrType = addrType;
	}

	public void setProdName(String prodName) {
		this.prodName = prodName;
	}

	/** Milliseconds between fixes; under 1000 means a single fix. */
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void disableCache(boolean disableCache) {
		this.disableCache = disableCache;
	}

	public void setPoiNumber(int poiNumber) {
		this.poiNumber = poiNumber;
	}

	public void setPoiDistance(float poiDistance) {
		this.poiDistance = poiDistance;
	}

	public void setPoiExtraInfo(boolean poiExtraInfo) {
		this.poiExtraInfo = poiExtraInfo;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
}
