/*
 * Serializable holder for a flock record: id, name, site, rank, type and picture, all stored as
 * strings. It has plain getters and setters and does no checking or conversion.
 */
package com.lordevex.wx.model;

import java.io.Serializable;

public class Flock implements Serializable {
	/**
	 * A fixed serial version keeps serialized instances readable as long as the field set stays
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;
	private String flockId;
	private String flockName;
	private String flockSite;
	private String flockRank;
	private String flockType;
	private String flockPic;

	public String getFlockType() {
		return flockType;
	}

	public void setFlockType(String flockType) {
		this.flockType = flockType;
	}

	public String getFlockPic() {
		return flockPic;
	}

	public void setFlockPic(String flockPic) {
		this.flockPic = flockPic;
	}

	public String getFlockRank() {
		return flockRank;
	}

	public void setFlockRank(String flockRank) {
		this.flockRank = flockRank;
	}

	public String getFlockId() {
		return flockId;
	}

	public void setFlockId(String flockId) {
		this.flockId = flockId;
	}

	public String getFlockName() {
		return flockName;
	}

	public void setFlockName(String flockName) {
		this.flockName = flockName;
	}

	public String getFlockSite() {
		return flockSite;
	}

	public void setFlockSite(String flockSite) {
		this.flockSite = flockSite;
	}

}
