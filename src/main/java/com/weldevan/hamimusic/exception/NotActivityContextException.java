/*
 * Checked exception that keeps its message in a field read through getError; the no-argument form
 * stores a fixed default text.
 */
package com.weldevan.hamimusic.exception;

public class NotActivityContextException extends Exception {
   
	private static final long serialVersionUID = 1220471025275585844L;
	
	String mistake;

    public NotActivityContextException() {
        super();
        mistake = "Not Activity Context";
    }

    public NotActivityContextException(String err) {
        super(err);
        mistake = err;
    }

    public String getError() {
        return mistake;
    }
}
