package com.weldevan.hamimusic;

import android.app.WallpaperManager;

import java.io.IOException;
import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part: the device's wallpaper service keeps the image it is given. (Robolectric's own
 * wallpaper shadow needs a class that the SDK 35 framework jar does not hold.)
 */
@Implements(WallpaperManager.class)
public class ShadowHostWallpaperManager {

	private byte[] mWallpaper;

	@Implementation
	protected void setStream(InputStream data) throws IOException {
		mWallpaper = data.readAllBytes();
	}

	/** The image last set as the wallpaper, null while none is. */
	public byte[] getWallpaper() {
		return mWallpaper;
	}
}
