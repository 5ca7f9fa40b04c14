/*
 * Extends the request event with a temporary path and a destination path read from HamiMusic at
 * construction, plus a file name defaulting to file.
 */
package com.weldevan.hamimusic.event.base;

import com.weldevan.hamimusic.HamiMusic;

public class DownloadEvent extends ConnectionEvent {

	protected String mTmpPath = HamiMusic.getTmpPath();
	protected String mPath = HamiMusic.getRootPath();
	protected String mFilename = "file";

	protected DownloadEvent() {

	}
	
	public String getTmpPath() {
		return mTmpPath;
	}

	public String getPath() {
		return mPath;
	}

	public String getFilename() {
		return mFilename;
	}

}
