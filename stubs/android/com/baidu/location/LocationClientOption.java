/*
 * Stand-in for com.baidu.location.LocationClientOption (Baidu location SDK), which no registry
 * serves.
 */
package com.baidu.location;

public class LocationClientOption {

	boolean openGps;
	String coorType = "gcj02";
	int scanSpan;
	boolean needAddress;

	/** Whether the GPS provider may be used. */
	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	/** Recorded only: the stand-in reports coordinates as the device gives them (WGS84). */
	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	/** Under 1000 ms: one location per start()/requestLocation(); else one every scanSpan ms. */
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setIsNeedAddress(boolean needAddress) {
		this.needAddress = needAddress;
	}
}
