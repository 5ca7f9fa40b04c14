/*
 * Plain holder for a song's display text; duration starts at "0:00".
 */
package com.weldevan.hamimusic.bean;

public class SongInfo {
	public String songName  = "";
	public String albumName = "";
	public String singerName= "";
	public String duration  = "0:00";
}
