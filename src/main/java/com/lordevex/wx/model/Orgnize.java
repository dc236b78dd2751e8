/*
 * Serializable holder for an organization record, using the onzt field names as they stand: id,
 * name, rank, set-up type, picture and site. Every value is a string behind plain getters and
 * setters, with no checks.
 */
package com.lordevex.wx.model;

import java.io.Serializable;

public class Orgnize implements Serializable {
	/**
	 * A fixed serial version keeps serialized instances readable as long as the field set stays
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;
	private String onztId;
	private String onztName;
	private String onztRank;
	private String setUpOnztType;
	private String onztPic;
	private String onztSite;

	public String getOnztId() {
		return onztId;
	}

	public void setOnztId(String onztId) {
		this.onztId = onztId;
	}

	public String getOnztName() {
		return onztName;
	}

	public void setOnztName(String onztName) {
		this.onztName = onztName;
	}

	public String getOnztRank() {
		return onztRank;
	}

	public void setOnztRank(String onztRank) {
		this.onztRank = onztRank;
	}

	public String getSetUpOnztType() {
		return setUpOnztType;
	}

	public void setSetUpOnztType(String setUpOnztType) {
		this.setUpOnztType = setUpOnztType;
	}

	public String getOnztPic() {
		return onztPic;
	}

	public void setOnztPic(String onztPic) {
		this.onztPic = onztPic;
	}

	public String getOnztSite() {
		return onztSite;
	}

	public void setOnztSite(String onztSite) {
		this.onztSite = onztSite;
	}

}
