/*
 * Serializable holder for one school: picture, id, name, site, principal, rank and set-up type,
 * all as strings. SearchSchoolResultActivity builds lists of it from response JSON with
 * JSONArray.parseArray, which fills these properties through the setters by key name. It reads
 * getSchoolId to open the detail screen.
 */
package com.lordevex.wx.model;

import java.io.Serializable;

public class School implements Serializable {
	private static final long serialVersionUID = 1L;
	private String schoolPic;
	/**
	 * The value passed as the schoolId extra when a search result row is tapped.
	 */
	private String schoolId;
	private String schoolName;
	private String schoolSite;
	private String principal;
	private String schoolRank;
	private String setUpSchoolType;

	public String getSchoolPic() {
		return schoolPic;
	}

	public void setSchoolPic(String schoolPic) {
		this.schoolPic = schoolPic;
	}

	public String getSchoolName() {
		return schoolName;
	}

	public void setSchoolName(String schoolName) {
		this.schoolName = schoolName;
	}

	public String getPrincipal() {
		return principal;
	}

	public void setPrincipal(String principal) {
		this.principal = principal;
	}

	public String getSetUpSchoolType() {
		return setUpSchoolType;
	}

	public void setSetUpSchoolType(String setUpSchoolType) {
		this.setUpSchoolType = setUpSchoolType;
	}

	public String getSchoolRank() {
		return schoolRank;
	}

	public void setSchoolRank(String schoolRank) {
		this.schoolRank = schoolRank;
	}

	public String getSchoolId() {
		return schoolId;
	}

	public void setSchoolId(String schoolId) {
		this.schoolId = schoolId;
	}

	public String getSchoolSite() {
		return schoolSite;
	}

	public void setSchoolSite(String schoolSite) {
		this.schoolSite = schoolSite;
	}

}
