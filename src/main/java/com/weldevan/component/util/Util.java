/*
 * Static helpers for the player: appending and logging files, decoding tag text with a Big5
 * fallback, formatting play time, building and splitting 'id*type' song list strings, and building
 * event beans. The playlist helpers drive the MediaController singleton; the "song" instance
 * parameters keep the media list and current index in step and are then stored. Most methods print
 * exceptions instead of throwing them.
 */
package com.weldevan.component.util;

import android.content.Context;
import android.widget.Toast;

import com.weldevan.hamimusic.HamiMusic;
import com.weldevan.hamimusic.database.bean.SdcardSongDBean;
import com.weldevan.hamimusic.database.bean.SongDBean;
import com.weldevan.hamimusic.database.bean.SonglistEventDBean;
import com.weldevan.hamimusic.database.bean.base.MediaBaseDBean;
import com.weldevan.hamimusic.media.MediaController;
import com.weldevan.hamimusic.media.iface.IMediaCallback;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.List;

import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.KeyNotFoundException;
import org.jaudiotagger.tag.Tag;

public class Util {
	/**
	 * Appends the bytes of from, starting at offset fromWhere, to the end of to. If skip reports
	 * fewer bytes than requested, for example when the offset is past the end of the file, nothing
	 * is written.
	 */
	public static void appendFile(File from, File to, long fromWhere) {
		DataOutputStream dos = null;
		InputStream is = null;
		try {
			FileOutputStream fos = new FileOutputStream(to, true);
			dos = new DataOutputStream(fos);
			is = new FileInputStream(from);
			// Copy only when the requested offset could be skipped
			if (is.skip(fromWhere) == fromWhere) {
				byte[] buffer = new byte[1024];
				int bytesRead;
				while ((bytesRead = is.read(buffer)) > 0)
					dos.write(buffer, 0, bytesRead);
				is.close();
				dos.close();
			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e2) {
				}
			}
			if (dos != null) {
				try {
					dos.close();
				} catch (IOException e3) {
				}
			}
		}
	}
	
	/**
	 * If the value survives an ISO-8859-1 round trip, every char is below 256, so the chars are
	 * taken as raw bytes and decoded as Big5. Text with a higher char is kept as is. Plain ASCII
	 * comes out unchanged.
	 */
	public static final void append(Tag tag, FieldKey key, StringBuilder buffer) {
		String info = tag.getFirst(key);		
		try {
			if(info.equals(new String(info.getBytes("ISO-8859-1"), "ISO-8859-1"))) {				
				info = new String(tag.getFirst(key).getBytes("ISO-8859-1"), "Big5");
			}			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (KeyNotFoundException e) {
			e.printStackTrace();
		}		
		buffer.append(info);
	}
	
	/**
	 * Returns the same decoded value that append adds to its buffer.
	 */
	public static final String getTag(Tag tag, FieldKey key) {
		String info = tag.getFirst(key);		
		try {
			if(info.equals(new String(info.getBytes("ISO-8859-1"), "ISO-8859-1"))) {				
				info = new String(tag.getFirst(key).getBytes("ISO-8859-1"), "Big5");
			}			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (KeyNotFoundException e) {
			e.printStackTrace();
		}		
		return info;
	}
	
	/**
	 * Replaces the file's content with info, creating missing parents and the file first. A file
	 * that already exists is also marked for deletion when the VM exits.
	 */
	public static void logToFile(String info, String logFullPath) {
		BufferedWriter bw = null;
		try {
			File log = new File(logFullPath);
			if(!log.exists()) {
				log.getParentFile().mkdirs();			
				log.createNewFile();
			}
			else
				log.deleteOnExit();
				
			bw = new BufferedWriter(new FileWriter(log));
			bw.append(info);
			bw.flush();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {
			if (bw != null) {
				try {
					bw.close();
				} catch (IOException ioe2) {
				}
			}
		}
	}
	
	/**
	 * Formats milliseconds as zero-padded mm:ss, without wrapping into hours. For example, 125000
	 * gives "02:05" and 6000000 gives "100:00".
	 */
	public static String formatTime(long time) {
		int minute = (int) (time / 1000 / 60);
		int second = (int) (time / 1000) % 60;
		StringBuilder timeDisplay = new StringBuilder();
		if (minute < 10) {
			timeDisplay.append("0");
		}
		timeDisplay.append(minute);
		timeDisplay.append(":");
		if (second < 10) {
			timeDisplay.append("0");
		}
		timeDisplay.append(second);
		return timeDisplay.toString();
	}
	
	/**
	 * Returns the text before the first '*', so "42*SongDBean" gives "42". Input with no '*', or
	 * null, is returned unchanged.
	 */
	public static String parseSonglistId(String mediaId) {
		if(mediaId != null) {
			int splitIndex = mediaId.indexOf("*");
			if (splitIndex != -1) {
			    mediaId = mediaId.substring(0, splitIndex);
			}
		}
		return mediaId;
	}
	
	/**
	 * Returns the text after the first '*', or an empty string when there is no '*' or the input
	 * is null.
	 */
	public static String parseSonglistType(String mediaId) {
		if(mediaId != null) {
			int splitIndex = mediaId.indexOf("*");
			if (splitIndex != -1) {
			    return mediaId.substring(splitIndex + 1);
			}
		}
		return "";
	}
	
	/**
	 * Any failure is printed. When construction fails the result is null; with a null media the
	 * result is a partly filled bean.
	 */
	public static SonglistEventDBean genSonglistEventDBean(Context context, MediaBaseDBean media, String event) {
		SonglistEventDBean songlistEventDBean = null;
		try {
			songlistEventDBean = new SonglistEventDBean(context);
			songlistEventDBean.ACCOUNT = HamiMusic.getAccount(context);
			songlistEventDBean.EVENT = event;
			songlistEventDBean.TIMESTAMP = String.valueOf(System.currentTimeMillis());
			songlistEventDBean.TYPECLASS = media.getClass().getSimpleName();
			songlistEventDBean.SONG = parseSonglistEventSongStr(media);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return songlistEventDBean;
	}
	
	/**
	 * An empty result marks an unsupported or null media, and genSongListByMediaBaseDBean skips
	 * such entries.
	 */
	public static String parseSonglistEventSongStr(MediaBaseDBean media) {
		if(media != null) {
			if(media instanceof SongDBean) {
				return ((SongDBean) media).SONG_ID;
			}
			else if(media instanceof SdcardSongDBean) {
				return ((SdcardSongDBean) media).FULLPATH;
			}
		}
		return "";
	}
	
	public static String getTypeClassStr(MediaBaseDBean media) {
		if(media != null) {
			if(media instanceof SongDBean) {
				return SongDBean.class.getSimpleName();
			}
			else if(media instanceof SdcardSongDBean) {
				return SdcardSongDBean.class.getSimpleName();
			}
		}
		return "";
	}
	
	/**
	 * Joins entries with '|', skipping any with an empty id or type. For example, song 42 and file
	 * /a.mp3 give "42*SongDBean|/a.mp3*SdcardSongDBean".
	 */
	public static String genSongListByMediaBaseDBean(List<MediaBaseDBean> male) {
		StringBuffer sb = new StringBuffer();
		if(male != null) {
			for(MediaBaseDBean media: male) {
				String songId = parseSonglistEventSongStr(media);
				String typeClassStr = getTypeClassStr(media);
				if(songId.length() > 0 && typeClassStr.length() > 0) {
					if(sb.length() > 0) {
						sb.append("|");
					}
					sb.append(songId).append("*").append(typeClassStr);
				}
			}
		}
		return sb.toString();
	}
	
	/**
	 * A null list does nothing. If hasAnyFile finds nothing playable, only a toast is shown.
	 */
	public static void playSongList(Context context, List<? extends MediaBaseDBean> media_sd, String PlaylistId, boolean random, IMediaCallback iMediaCallback) {
		try {
			if(media_sd != null) {
				if(hasAnyFile(media_sd)) {
					MediaController mc = MediaController.getInstance();
					mc.setPlaylist(PlaylistId, media_sd);
					mc.getInstanceParameters(PlaylistId).mRandom = random;
					if(!random) {
						int pos = -1;
						// Starts at the first entry whose song exists. If none exists, the
						// playlist stays installed but nothing plays.
						for(int i=0;i<media_sd.size();i++) {
							MediaBaseDBean media = media_sd.get(i);
							if(media.isSongExists()) {
								pos = i;
								break;
							}
						}
						if(pos != -1) {
							mc.play(PlaylistId, pos, iMediaCallback);
						}
					}
					else {
						mc.playRandom(PlaylistId, iMediaCallback);
					}
				}
				else {
					Toast.makeText(context, "您尚未下載歌曲，請選擇全部立即下載", Toast.LENGTH_SHORT).show();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * True for the first local-file bean or existing song; an empty list gives false.
	 */
	private static boolean hasAnyFile(List<? extends MediaBaseDBean> media) {
		boolean ret = false;
		for(MediaBaseDBean d:media) {
			if(d instanceof SdcardSongDBean || d.isSongExists()) {
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Inserts at the front of the "song" list. An empty list starts playback; otherwise a set
	 * index moves up by one, so index 3 becomes 4 and still names the same song.
	 */
	public static void addCurrSonglist(MediaBaseDBean mbsdb, Context context) {
		MediaController mc = MediaController.getInstance();
		List<MediaBaseDBean> mbsdbList = mc.getInstanceParameters("song").mMediaList;
		
		boolean bPlay = false;
		if(mbsdbList.size() == 0)
			bPlay = true;	
		mbsdbList.add(0, mbsdb);
		if(bPlay)
			mc.play("song", 0, null);
		else if(mc.getInstanceParameters("song").mCurrIndex >= 0)
			mc.getInstanceParameters("song").mCurrIndex++;
		mc.getInstanceParameters("song").store(context);
	}
	
	/**
	 * Same as the single-item version, but a set index moves by the list's size.
	 */
	@SuppressWarnings("unchecked")
	public static void addCurrSonglist(List<?> mbsdblist, Context context) {
		MediaController mc = MediaController.getInstance();
		List<MediaBaseDBean> mbsdbList = mc.getInstanceParameters("song").mMediaList;
		
		boolean bPlay = false;
		if(mbsdbList.size() == 0)
			bPlay = true;
		mbsdbList.addAll(0, (Collection<? extends MediaBaseDBean>) mbsdblist);
		if(bPlay)
			mc.play("song", 0, null);
		else if(mc.getInstanceParameters("song").mCurrIndex >= 0)
			mc.getInstanceParameters("song").mCurrIndex += mbsdblist.size();
		mc.getInstanceParameters("song").store(context);
	}
	
}
