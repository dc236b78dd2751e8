/*
 * Serializable holder for one province's id and name, both strings, accessed only through plain
 * getters and setters.
 */
package com.lordevex.wx.model;

import java.io.Serializable;

public class Province implements Serializable {
	/**
	 * Fixed at 1, so serialized instances stay readable as long as the fields stay the same.
	 */
	private static final long serialVersionUID = 1L;
	private String provinceId;
	private String provinceName;

	public String getProvinceId() {
		return provinceId;
	}

	public void setProvinceId(String provinceId) {
		this.provinceId = provinceId;
	}

	public String getProvinceName() {
		return provinceName;
	}

	public void setProvinceName(String provinceName) {
		this.provinceName = provinceName;
	}
}
