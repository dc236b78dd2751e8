/*
 * Serializable holder for one city's id and name, both strings, accessed only through plain
 * getters and setters.
 */
package com.lordevex.wx.model;

import java.io.Serializable;

public class City implements Serializable {
	/**
	 * Fixed at 1, so serialized instances stay readable as long as the fields stay the same.
	 */
	private static final long serialVersionUID = 1L;
	private String cityId;
	private String cityName;

	public String getCityId() {
		return cityId;
	}

	public void setCityId(String cityId) {
		this.cityId = cityId;
	}

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}
}
