/*
 * Immutable entry for QuickAction: the id passed back on click and the label shown.
 */
package com.selrelio.quickaction;

/**
 * QuickAction 里的一项：动作编号和显示的文字。
 */
public class ActionItem {

	private final int actionId;
	private final String title;

	public ActionItem(int actionId, String title) {
		this.actionId = actionId;
		this.title = title;
	}

	public int getActionId() {
		return actionId;
	}

	public String getTitle() {
		return title;
	}
}
