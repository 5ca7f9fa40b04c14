/*
 * Checked exception for an unavailable database; getError returns the given text, or a fixed
 * default, while the no-argument constructor leaves getMessage null.
 */
package com.weldevan.component.database.exception;

public class DatabaseUnavailableException extends Exception {
	private static final long serialVersionUID = -6840320420812857736L;
	String mistake;

	public DatabaseUnavailableException() {
		super();
		mistake = "Database is not available";
	}

	public DatabaseUnavailableException(String err) {
		super(err);
		mistake = err;
	}

	public String getError() {
		return mistake;
	}
}
