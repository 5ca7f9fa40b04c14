package net.renvifen.hamiapps.sdk.exception;

/**
 * HamiApps Market is not installed, or none of its signatures matches the expected one.
 * 
 */
public class AMNotFoundException extends Exception {
	private static final long serialVersionUID = 1L;

	public AMNotFoundException() {
		super();
	}
}
