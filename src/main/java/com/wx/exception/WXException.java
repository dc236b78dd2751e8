/*
 * Thrown by SmackImpl's login and roster methods with a readable message; a cause that is passed
 * in may itself be null.
 */
package com.wx.exception;

/**
 * Checked failure of the XMPP layer (connect, login, roster); may carry the underlying cause.
 */
public class WXException extends Exception {

	private static final long serialVersionUID = 1L;

	public WXException(String message) {
		super(message);
	}

	public WXException(String message, Throwable cause) {
		super(message, cause);
	}
}
