package net.renvifen.hamiapps.sdk.exception;

/**
 * HamiApps Market is installed but its version is older than the one required.
 * 
 */
public class AMNeedUpdateException extends Exception {
	private static final long serialVersionUID = 1L;

	public AMNeedUpdateException() {
		super();
	}
}
