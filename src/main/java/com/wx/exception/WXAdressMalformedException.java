/*
 * Checked exception that carries only a caller-supplied message.
 */
package com.wx.exception;

public class WXAdressMalformedException extends Exception {

	private static final long serialVersionUID = 1L;

	public WXAdressMalformedException(String msg) {
		super(msg);
	}
}
