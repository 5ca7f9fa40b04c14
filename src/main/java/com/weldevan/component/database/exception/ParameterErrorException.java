/*
 * Checked exception for a parameter error; getError returns the constructor's text, or a fixed
 * default when no text is given.
 */
package com.weldevan.component.database.exception;

public class ParameterErrorException extends Exception {
	private static final long serialVersionUID = -5285159698617676120L;
	String mistake;

	public ParameterErrorException() {
		super();
		mistake = "Parameter error";
	}

	public ParameterErrorException(String err) {
		super(err);
		mistake = err;
	}

	public String getError() {
		return mistake;
	}
}
