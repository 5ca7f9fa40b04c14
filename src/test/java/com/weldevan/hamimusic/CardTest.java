package com.weldevan.hamimusic;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.widget.ListView;
import android.os.Environment;
import android.view.ViewGroup;

import com.weldevan.component.widget.tab.TabView;
import com.weldevan.hamimusic.activity.Library;
import com.weldevan.hamimusic.activity.MainTab;
import com.weldevan.hamimusic.activity.library.BySdcard;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.id3.ID3v23Tag;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

/**
 * Tests of the songs on the memory card and in the app's databases: Robolectric's external
 * storage stands in for the card (HostTest mounts it) and the tests put tagged MP3 files on it.
 */
public abstract class CardTest extends PlayerTest {

	/** One MPEG-1 Layer III frame, 128 kbit/s, 44.1 kHz, stereo, no padding: 417 bytes. */
	private static final int FRAME_LENGTH = 417;
	/** The scan skips files under 2 MB. */
	private static final int FRAMES = 2 * 1024 * 1024 / FRAME_LENGTH + 1;
	/** jaudiotagger logs every frame it reads; kept here so the setting holds. */
	private static final Logger TAGGER_LOG = Logger.getLogger("org.jaudiotagger");

	@Before
	public void quietTagger() {
		TAGGER_LOG.setLevel(Level.WARNING);
	}

	/** Library › 記憶卡 from the program's start. */
	protected BySdcard openBySdcard() throws InterruptedException {
		MainTab mainTab = startApp();
		Library library = (Library) mainTab.getLocalActivityManager().getActivity("library");
		clickTab(library, 5);
		return (BySdcard) library.getLocalActivityManager().getActivity("記憶卡");
	}

	/** Taps the search row of Library › 記憶卡 and waits for the scan to end. */
	protected static ListView scan(BySdcard bySdcard) throws InterruptedException {
		ListView list = (ListView) bySdcard.findViewById(R.id.sdcard_list);
		list.performItemClick(null, 0, 0);
		settle(5000);
		return list;
	}

	/** Picks the which-th row of the list dialog shown last (long-press menus). */
	protected static void pick(int which) throws InterruptedException {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getListView().performItemClick(null, which, which);
		settle(1000);
	}

	/**
	 * Writes folder/name on the card (folder "" is the card's root): silent MP3 frames past the 2 MB the scan asks for, with an
	 * ID3v2.3 tag of title, artist and album (each skipped when null).
	 */
	protected static File putSong(String folder, String name, String title, String artist, String album)
			throws Exception {
		File dir = folder.length() == 0 ? Environment.getExternalStorageDirectory()
				: new File(Environment.getExternalStorageDirectory(), folder);
		dir.mkdirs();
		File file = new File(dir, name);
		writeFrames(file);
		AudioFile audio = AudioFileIO.read(file);
		ID3v23Tag tag = new ID3v23Tag();
		if (title != null) {
			tag.setField(FieldKey.TITLE, title);
		}
		if (artist != null) {
			tag.setField(FieldKey.ARTIST, artist);
		}
		if (album != null) {
			tag.setField(FieldKey.ALBUM, album);
		}
		audio.setTag(tag);
		audio.commit();
		return file;
	}

	protected static void writeFrames(File file) throws IOException {
		byte[] frame = new byte[FRAME_LENGTH];
		frame[0] = (byte) 0xFF;
		frame[1] = (byte) 0xFB;
		frame[2] = (byte) 0x90;
		frame[3] = (byte) 0x00;
		FileOutputStream out = new FileOutputStream(file);
		for (int i = 0; i < FRAMES; i++) {
			out.write(frame);
		}
		out.close();
	}

	/** How many rows the list dialog shown last offers. */
	protected static int lastDialogRows() {
		return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount();
	}

	/** Clicks the index-th tab of a tab screen (MainTab, Library, Community) as a user does. */
	protected static void clickTab(ActivityGroup group, int index) throws InterruptedException {
		ViewGroup bar = (ViewGroup) group.getWindow().getDecorView().findViewById(TabView.TABS_VIEW_ID);
		bar.getChildAt(index).performClick();
		settle(1000);
	}
}
