/*
 * Checked exception for an unsupported value type; getError returns the given text, or a default
 * naming the accepted types.
 */
package com.weldevan.component.database.exception;

public class UnsupportedTypeException extends Exception {
	private static final long serialVersionUID = -3619079199778982526L;
	String mistake;

	public UnsupportedTypeException() {
		super();
		mistake = "Only support String, Boolean, Float, and Double";
	}

	public UnsupportedTypeException(String err) {
		super(err);
		mistake = err;
	}

	public String getError() {
		return mistake;
	}
}
