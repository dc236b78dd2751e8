/*
 * Serializable holder for one feedback entry: its id, content, date, admin reply and check flag,
 * all kept as strings with plain getters and setters and no validation.
 */
package com.lordevex.wx.model;

import java.io.Serializable;

public class Feedback implements Serializable {
	/**
	 * A fixed serial version keeps serialized instances readable as long as the field set stays
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;
	private String backId;
	private String backContent;
	private String date;
	private String adminBack;
	private String isCheck;

	public String getAdminBack() {
		return adminBack;
	}

	public void setAdminBack(String adminBack) {
		this.adminBack = adminBack;
	}

	public String getBackContent() {
		return backContent;
	}

	public void setBackContent(String backContent) {
		this.backContent = backContent;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getBackId() {
		return backId;
	}

	public void setBackId(String backId) {
		this.backId = backId;
	}

	public String getIsCheck() {
		return isCheck;
	}

	public void setIsCheck(String isCheck) {
		this.isCheck = isCheck;
	}

}
