package com.weldevan.component.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.weldevan.hamimusic.HostTest;
import com.weldevan.hamimusic.database.bean.SdcardSongDBean;
import com.weldevan.hamimusic.database.bean.SongDBean;
import com.weldevan.hamimusic.database.bean.base.MediaBaseDBean;
import com.weldevan.hamimusic.media.InstanceParameters;
import com.weldevan.hamimusic.media.MediaController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.id3.ID3v23Tag;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class UtilTest extends HostTest {

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	/** Writes a zip with the given entries; a name ending in / is a directory. */
	private File zip(String... namesAndTexts) throws Exception {
		File file = mFolder.newFile();
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
		for (int i = 0; i < namesAndTexts.length; i += 2) {
			out.putNextEntry(new ZipEntry(namesAndTexts[i]));
			out.write(namesAndTexts[i + 1].getBytes("UTF-8"));
			out.closeEntry();
		}
		out.close();
		return file;
	}

	private static void write(File file, String text) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	/** As the README example does it: unpack a booklet, read its page, log what was read. */
	@Test
	public void unzipReadAndLog() throws Exception {
		File booklet = new File(mFolder.getRoot(), "booklet");
		Unzip.extract(zip("pages/", "", "pages/1.html", "<p>第一頁</p>"), booklet);
		String page = File2String.convert(new File(booklet, "pages/1.html").getPath());
		String log = new File(mFolder.getRoot(), "log/booklet.txt").getPath();
		Util.logToFile(page, log);

		assertEquals("<p>第一頁</p>", page);
		assertEquals("<p>第一頁</p>", File2String.convert(log));
	}

	/** A file two folders deep unpacks even when the zip has no entries for its folders. */
	@Test
	public void unzipCreatesMissingFolders() throws Exception {
		File booklet = new File(mFolder.getRoot(), "booklet");
		Unzip.extract(zip("pages/a/1.html", "<p>1</p>"), booklet);
		assertEquals("<p>1</p>", File2String.convert(new File(booklet, "pages/a/1.html").getPath()));
	}

	/** Entries that would land outside the target, even in a sibling sharing its prefix, are skipped. */
	@Test
	public void unzipSkipsEntriesOutsideTheTarget() throws Exception {
		File target = new File(mFolder.getRoot(), "booklet");
		Unzip.extract(zip("../evil.txt", "x", "../booklet-other/evil.txt", "x", "ok.txt", "ok"), target);
		assertFalse(new File(mFolder.getRoot(), "evil.txt").exists());
		assertFalse(new File(mFolder.getRoot(), "booklet-other").exists());
		assertEquals("ok", File2String.convert(new File(target, "ok.txt").getPath()));

		File none = new File(mFolder.getRoot(), "none");
		Unzip.extract(new File(mFolder.getRoot(), "missing.zip"), none);
		assertFalse(none.exists());
	}

	/** File2String gives empty text for no name or a missing file; logToFile replaces earlier text. */
	@Test
	public void readAndLogEdgeCases() throws Exception {
		assertEquals("", File2String.convert(null));
		assertEquals("", File2String.convert(""));
		assertEquals("", File2String.convert(new File(mFolder.getRoot(), "missing").getPath()));

		String log = new File(mFolder.getRoot(), "a/b/log.txt").getPath();
		Util.logToFile("first", log);
		Util.logToFile("second", log);
		assertEquals("second", File2String.convert(log));
	}

	/** appendFile keeps the target and adds the source from the offset on. */
	@Test
	public void appendFileCopiesFromTheOffset() throws Exception {
		File from = mFolder.newFile();
		File to = mFolder.newFile();
		write(from, "0123456789");
		write(to, "ab");
		Util.appendFile(from, to, 4);
		assertEquals("ab456789", File2String.convert(to.getPath()));
	}

	/** Times are mm:ss with minutes not capped; song-list ids split at the first *. */
	@Test
	public void formatTimeAndSonglistIds() {
		assertEquals("02:05", Util.formatTime(125000));
		assertEquals("62:00", Util.formatTime(3720000));
		assertEquals("42", Util.parseSonglistId("42*SongDBean"));
		assertEquals("SongDBean", Util.parseSonglistType("42*SongDBean"));
		assertEquals("42", Util.parseSonglistId("42"));
		assertEquals("", Util.parseSonglistType("42"));
		assertNull(Util.parseSonglistId(null));
		assertEquals("", Util.parseSonglistType(null));
	}

	/** Tag text that fits in ISO-8859-1 is reread as Big5; real Unicode text is kept. */
	@Test
	public void tagTextIsReadAsBig5() throws Exception {
		Tag tag = new ID3v23Tag();
		tag.setField(FieldKey.TITLE, new String("你好".getBytes("Big5"), "ISO-8859-1"));
		tag.setField(FieldKey.ARTIST, "歌手");
		assertEquals("你好", Util.getTag(tag, FieldKey.TITLE));
		StringBuilder buffer = new StringBuilder("by ");
		Util.append(tag, FieldKey.ARTIST, buffer);
		assertEquals("by 歌手", buffer.toString());
	}

	/** A song list joins id*type pairs and skips entries without an id. */
	@Test
	public void songListJoinsOnlyEntriesWithAnId() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		SongDBean song = new SongDBean(context);
		song.SONG_ID = "7";
		SdcardSongDBean sdcard = new SdcardSongDBean(context);
		sdcard.FULLPATH = "/sd/a.mp3";
		List<MediaBaseDBean> list = new ArrayList<MediaBaseDBean>();
		list.add(song);
		list.add(new SongDBean(context));
		list.add(sdcard);
		assertEquals("7*SongDBean|/sd/a.mp3*SdcardSongDBean", Util.genSongListByMediaBaseDBean(list));
	}

	/** Playing a list with nothing downloaded only tells the user so. */
	@Test
	public void playingUndownloadedSongsShowsAToast() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		SongDBean song = new SongDBean(context);
		song.SONG_ID = "not-downloaded";
		List<SongDBean> list = new ArrayList<SongDBean>();
		list.add(song);
		Util.playSongList(context, list, "song", false, null);
		assertTrue(ShadowToast.showedToast("您尚未下載歌曲，請選擇全部立即下載"));
	}

	/** Adding to an empty now-playing list starts it; a later add goes in front without a restart. */
	@Test
	public void addToNowPlayingStartsOnlyAnEmptyList() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		SdcardSongDBean first = new SdcardSongDBean(context);
		first.FULLPATH = mp3("first.mp3");
		SdcardSongDBean second = new SdcardSongDBean(context);
		second.FULLPATH = mp3("second.mp3");
		MediaController controller = MediaController.getInstance();

		Util.addCurrSonglist(first, context);
		settle(300);
		assertTrue(controller.isPlaying("song"));
		Util.addCurrSonglist(second, context);
		InstanceParameters song = controller.getInstanceParameters("song");
		assertSame(second, song.mMediaList.get(0));
		assertSame(first, song.mCurrMedium);
		controller.stop();
		controller.cleanCurrInstanceParameters();
	}

	/** A file in the test folder that begins as an MP3 does, with a frame header. */
	private String mp3(String name) throws Exception {
		File file = mFolder.newFile(name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[] {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0});
		out.close();
		return file.getPath();
	}
}
