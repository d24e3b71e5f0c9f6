/*
 * Stand-in for com.baidu.location.BDLocation (Baidu location SDK), which no registry serves: one
 * location result as LocationClient reports it.
 */
package com.baidu.location;

public class BDLocation {

	/** Located by GPS. */
	public static final int TypeGpsLocation = 61;
	/** No location could be determined. */
	public static final int TypeCriteriaException = 62;
	/** Located by the network. */
	public static final int TypeNetWorkLocation = 161;

	int locType = TypeCriteriaException;
	double latitude = Double.MIN_VALUE;
	double longitude = Double.MIN_VALUE;
	String addrStr;
	String province;
	String city;
	String district;

	BDLocation() {
	}

	public int getLocType() {
		return locType;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/** The full address, or null when none is known or none was asked for. */
	public String getAddrStr() {
		return addrStr;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}
}
