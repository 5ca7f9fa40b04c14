/*
 * Callback contract for when the background music playback stops.
 */
package com.weldevan.hamimusic.booklet;

public interface IListener {

	/**
	 * 音频播放停止回调接口
	 */
	public void onMusicStopped();

}
