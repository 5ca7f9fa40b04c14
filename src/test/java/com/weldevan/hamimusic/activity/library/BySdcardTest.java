/*
 * Robolectric tests for the BySdcard screen and the Sdcard folder screen it opens, built on song
 * files that CardTest helpers put on the emulated card. A tap on the list's first row starts the
 * scan. The scan fills the list with folders and stores each accepted song as an SdcardSongDBean.
 * Stored rows are read back with dumpFromDb. The `settle` waits give background work time to
 * finish before each assertion.
 */
package com.weldevan.hamimusic.activity.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.weldevan.hamimusic.CardTest;
import com.weldevan.hamimusic.R;
import com.weldevan.hamimusic.activity.player.Add2List;
import com.weldevan.hamimusic.activity.playlist.Sdcard;
import com.weldevan.hamimusic.bean.NodeBean;
import com.weldevan.hamimusic.database.bean.SdcardSongDBean;
import com.weldevan.hamimusic.event.GlobalEvent;
import com.weldevan.hamimusic.event.base.Event;
import com.weldevan.hamimusic.event.iface.IEventCallback;
import com.weldevan.hamimusic.manager.EventManager;
import com.weldevan.hamimusic.media.InstanceParameters;
import com.weldevan.hamimusic.media.MediaController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class BySdcardTest extends CardTest {

	/**
	 * The search row scans the card with a progress dialog; the folder with its tagged songs
	 * is listed and stored.
	 */
	@Test
	public void searchRowScansTheCard() throws Exception {
		// One song sits in Music and one in its subfolder Music/live, so the check below shows
		// whether a folder's count takes in nested folders.
		File a = putSong("Music", "a.mp3", "Sunny", "Lin", "Diary");
		putSong("Music/live", "b.mp3", "海風", "海風樂團", "海上的風");
		BySdcard bySdcard = openBySdcard();
		ListView list = (ListView) bySdcard.findViewById(R.id.sdcard_list);

		// Row 0 is the search row; once the scan ends, the folder rows follow it.
		list.performItemClick(null, 0, 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The scan runs in the background, so this wait lets it finish and close its dialog before
		// the checks.
		settle(5000);

		assertFalse(dialog.isShowing());
		// The test asks only that the bar passed halfway, not that it reached 100.
		assertTrue(((ProgressBar) dialog.findViewById(R.id.search_dialog_progressbar)).getProgress() >= 50);
		NodeBean music = (NodeBean) list.getItemAtPosition(1);
		assertEquals("Music", ((File) music.parent).getName());
		// The count is 2 although only a.mp3 lies directly in Music, so b.mp3 in Music/live is
		// counted too.
		assertEquals(2, music.getCount());
		List<SdcardSongDBean> stored = SdcardSongDBean.dumpFromDb(bySdcard);
		assertEquals(2, stored.size());
		// The stored order is not fixed, so the row is found by its path.
		SdcardSongDBean song = stored.get(0).FULLPATH.equals(a.getAbsolutePath()) ? stored.get(0) : stored.get(1);
		assertEquals("Sunny", song.SONG_NAME);
		assertEquals("Lin", song.SINGER_NAME);
		assertEquals("Diary", song.ALBUM_NAME);
	}

	/**
	 * What the scan takes and how it reads tags: Big5 bytes stored as Latin-1 text are read back
	 * as Big5, Unicode text stays, an untagged file gets its file name and the placeholders; files
	 * under 2 MB, other extensions and hidden folders are left out.
	 */
	@Test
	public void scanReadsTagsAndSkipsWhatItShould() throws Exception {
		// Encoding to Big5 and decoding as ISO-8859-1 turns each Big5 byte into one char. The scan
		// has to undo this to store the original title.
		String big5AsLatin1 = new String("晴天".getBytes("Big5"), "ISO-8859-1");
		File big5 = putSong("Music", "big5.mp3", big5AsLatin1, "Lin", "Diary");
		File unicode = putSong("Music", "unicode.mp3", "夜曲", "林小晴", "港灣夜曲");
		File untagged = new File(big5.getParentFile(), "untagged.mp3");
		writeFrames(untagged);
		File small = new File(big5.getParentFile(), "small.mp3");
		// Zero bytes, so it falls under the size floor.
		small.createNewFile();
		File other = new File(big5.getParentFile(), "other.flac");
		writeFrames(other);
		putSong(".hidden", "c.mp3", "Hidden", "Lin", "Diary");

		BySdcard bySdcard = openBySdcard();
		scan(bySdcard);

		List<SdcardSongDBean> stored = SdcardSongDBean.dumpFromDb(bySdcard);
		// Only big5, unicode and untagged are stored; small, other.flac and the song under .hidden
		// are all left out.
		assertEquals(3, stored.size());
		for (SdcardSongDBean song : stored) {
			if (song.FULLPATH.equals(big5.getAbsolutePath())) {
				assertEquals("晴天", song.SONG_NAME);
			} else if (song.FULLPATH.equals(unicode.getAbsolutePath())) {
				assertEquals("夜曲", song.SONG_NAME);
				assertEquals("林小晴", song.SINGER_NAME);
			} else {
				assertEquals(untagged.getAbsolutePath(), song.FULLPATH);
				assertEquals("untagged.mp3", song.SONG_NAME);
				assertEquals("未知的歌手", song.SINGER_NAME);
				assertEquals("未知的專輯", song.ALBUM_NAME);
			}
		}
	}

	/** Without a card the scan stores nothing and says "無記憶卡". */
	@Test
	public void scanWithoutCardSaysSo() throws Exception {
		putSong("Music", "a.mp3", "Sunny", "Lin", "Diary");
		BySdcard bySdcard = openBySdcard();
		// The card is unmounted after the screen opens, so only the scan sees it missing.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		scan(bySdcard);

		assertEquals("無記憶卡", ShadowToast.getTextOfLatestToast());
		assertEquals(0, SdcardSongDBean.dumpFromDb(bySdcard).size());
	}

	/**
	 * A folder opens Sdcard(root) with that folder's songs; a tap plays from that song;
	 * a long-pressed folder is added to now playing, plays the card's songs at random, or goes to
	 * Add2List.
	 */
	@Test
	public void folderScreenPlaysAndAdds() throws Exception {
		File a = putSong("Music", "a.mp3", "Sunny", "Lin", "Diary");
		File b = putSong("Music/live", "b.mp3", "海風", "海風樂團", "海上的風");
		BySdcard bySdcard = openBySdcard();
		ListView list = scan(bySdcard);

		// Position 1 is the Music folder, right after the search row.
		list.performItemClick(null, 1, 1);
		Intent intent = shadowOf(bySdcard).getNextStartedActivity();
		assertEquals(Sdcard.class.getName(), intent.getComponent().getClassName());
		assertEquals(a.getParent(), intent.getStringExtra("root"));
		Sdcard sdcard = Robolectric.buildActivity(Sdcard.class, intent).setup().get();
		settle(1000);
		ListView songs = (ListView) sdcard.findViewById(R.id.songlist_detail_list);
		// The adapter holds one row more than the folder's two entries, a.mp3 and the live folder.
		assertEquals(2, songs.getAdapter().getCount() - 1);

		// Song and folder rows have no fixed order, so the song row is found by the type of its
		// parent.
		int songRow = ((NodeBean) songs.getItemAtPosition(0)).parent instanceof SdcardSongDBean ? 0 : 1;
		songs.performItemClick(null, songRow, songRow);
		InstanceParameters queue = MediaController.getInstance().getInstanceParameters("song");
		assertEquals(a.getAbsolutePath(), ((SdcardSongDBean) queue.mCurrMedium).FULLPATH);

		// With only two entries, the folder row is whichever row the song is not in.
		int folderRow = 1 - songRow;
		songs.getOnItemLongClickListener().onItemLongClick(songs, null, folderRow, folderRow);
		// The second menu entry puts the folder's songs in the queue, so b.mp3 heads it.
		pick(1);
		assertEquals(b.getAbsolutePath(), ((SdcardSongDBean) queue.mMediaList.get(0)).FULLPATH);

		songs.getOnItemLongClickListener().onItemLongClick(songs, null, folderRow, folderRow);
		// The fourth entry queues both songs on the card and turns on random play.
		pick(3);
		assertEquals(2, queue.mMediaList.size());
		assertTrue(queue.mRandom);

		songs.getOnItemLongClickListener().onItemLongClick(songs, null, folderRow, folderRow);
		pick(0);
		Intent add = shadowOf(sdcard).getNextStartedActivity();
		assertEquals(Add2List.class.getName(), add.getComponent().getClassName());
		// The extra is the song's path joined to the bean's class name by "*".
		assertEquals(b.getAbsolutePath() + "*SdcardSongDBean", add.getStringExtra("song"));
	}

	/** A folder removed after Sdcard(root) listed it opens nothing when tapped. */
	@Test
	public void removedFolderOpensNothing() throws Exception {
		putSong("Music", "a.mp3", "Sunny", "Lin", "Diary");
		File b = putSong("Music/live", "b.mp3", "海風", "海風樂團", "海上的風");
		BySdcard bySdcard = openBySdcard();
		scan(bySdcard).performItemClick(null, 1, 1);
		Sdcard sdcard = Robolectric.buildActivity(Sdcard.class, shadowOf(bySdcard).getNextStartedActivity()).setup().get();
		settle(1000);
		ListView songs = (ListView) sdcard.findViewById(R.id.songlist_detail_list);
		int folderRow = ((NodeBean) songs.getItemAtPosition(0)).parent instanceof File ? 0 : 1;
		b.delete();
		// The folder can only be deleted once b.mp3 is gone, so the two deletes run in this order.
		b.getParentFile().delete();
		songs.performItemClick(null, folderRow, folderRow);
		// Null means the tap started no activity.
		assertNull(shadowOf(sdcard).getNextStartedActivity());
	}

	/** The card going and coming reaches the screens as GlobalEvent SDCARD_UNMOUNT / SDCARD_MOUNT. */
	@Test
	public void cardBroadcastsBecomeGlobalEvents() throws Exception {
		BySdcard bySdcard = openBySdcard();
		final List<String> heard = new ArrayList<String>();
		IEventCallback listener = new IEventCallback() {
			@Override
			public void result(Event event, Object result) {
				// Signatures are kept in the order they arrive, which the asserts below depend on.
				heard.add(event.getSignature());
			}

			@Override
			public void progress(Event event, int percent, String info) {
			}
		};
		String unmount = GlobalEvent.getInstance(GlobalEvent.TYPE.SDCARD_UNMOUNT).getSignature();
		String mount = GlobalEvent.getInstance(GlobalEvent.TYPE.SDCARD_MOUNT).getSignature();
		EventManager.getInstance().registerListener(unmount, listener);
		EventManager.getInstance().registerListener(mount, listener);
		settle(200);
		// The broadcasts carry the external storage directory as their data URI.
		Uri card = Uri.fromFile(Environment.getExternalStorageDirectory());

		bySdcard.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, card));
		settle(500);
		bySdcard.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, card));
		settle(500);

		// Exactly two events, one per broadcast, with unmount heard before mount.
		assertEquals(2, heard.size());
		assertEquals(unmount, heard.get(0));
		assertEquals(mount, heard.get(1));
	}
}
