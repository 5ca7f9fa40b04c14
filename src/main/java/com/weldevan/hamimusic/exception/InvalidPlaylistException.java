/*
 * Checked exception that keeps its message in a separate field, read through getError; the
 * no-argument form stores a fixed default text.
 */
package com.weldevan.hamimusic.exception;

public class InvalidPlaylistException extends Exception {
    private static final long serialVersionUID = 2066044972492671119L;
    String mistake;

    public InvalidPlaylistException() {
        super();
        mistake = "Must be a 'MediaBaseDBean' list";
    }

    public InvalidPlaylistException(String err) {
        super(err);
        mistake = err;
    }

    public String getError() {
        return mistake;
    }
}
