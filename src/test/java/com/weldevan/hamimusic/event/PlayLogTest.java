/*
 * Checks that playing a song posts a play log to the test server, and that a log which cannot be
 * sent is stored in the database and later delivered by a batch event. logOf reads the server's
 * recorded logs, and each test polls through waitFor until the expected state appears.
 */
package com.weldevan.hamimusic.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.weldevan.hamimusic.HamiMusic;
import com.weldevan.hamimusic.PlayerTest;
import com.weldevan.hamimusic.activity.MainTab;
import com.weldevan.hamimusic.database.bean.PlayLogDBean;
import com.weldevan.hamimusic.manager.EventManager;

import java.net.ServerSocket;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PlayLogTest extends PlayerTest {

	/** After the play time the player counts, the server holds a log of the song. */
	@Test
	public void playingSendsLogAfterCountedTime() throws Exception {
		MainTab mainTab = startApp();
		downloadAndPlay(openBySong(mainTab), SONG);
		// Waits up to 60 seconds because the log is only sent once the player has counted enough
		// play time.
		assertTrue(waitFor(60000, new Condition() {
			public boolean holds() {
				return logOf(SONG) != null;
			}
		}));
		Map<String, String> log = logOf(SONG);
		assertEquals("library", log.get("type"));
		assertEquals("0912345678", log.get("username"));
		assertEquals("201", log.get("albumId"));
	}

	/**
	 * A log that cannot be sent (no network) is stored; the next batch sends it through its
	 * SendLog sub-events, after which the server holds it and the stored row is gone.
	 */
	@Test
	public void failedLogIsStoredAndSentAgainByBatch() throws Exception {
		final MainTab mainTab = startApp();
		final String account = HamiMusic.getAccount(mainTab);
		// Binding port 0 takes a free port, and closing it at once leaves nothing listening there.
		// Using that port as the HTTP proxy makes each request fail to connect.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		try {
			EventManager.getInstance().execute(SendLogEvent.getInstance("library", account, "", "201", SONG, "1300000000000",
					HamiMusic.getVersionCode()));
			assertTrue(waitFor(10000, new Condition() {
				public boolean holds() {
					return PlayLogDBean.dumpFromDb(mainTab, account).size() == 1;
				}
			}));
			assertTrue(ShadowToast.showedToast("無網路連線，請重新確認網路狀態"));
		} finally {
			// Restores the server as proxy even when an assertion fails, so the batch step below
			// can reach it again.
			sServer.setAsHttpProxy();
		}
		// The server must not hold the log yet, so the later check proves that the batch delivered
		// it.
		assertEquals(null, logOf(SONG));

		BatchLogEvent batch = BatchLogEvent.getInstance(mainTab);
		assertEquals(1, batch.getSubEvents().size());
		EventManager.getInstance().execute(batch);
		assertTrue(waitFor(5000, new Condition() {
			public boolean holds() {
				return logOf(SONG) != null && PlayLogDBean.dumpFromDb(mainTab, account).isEmpty();
			}
		}));
		assertEquals("1300000000000", logOf(SONG).get("time"));
	}

	/**
	 * Returns the first server log whose songId matches, or null if none matches.
	 */
	private static Map<String, String> logOf(String songId) {
		for (Map<String, String> log : sServer.getPlayLogs()) {
			if (songId.equals(log.get("songId"))) {
				return log;
			}
		}
		return null;
	}
}
