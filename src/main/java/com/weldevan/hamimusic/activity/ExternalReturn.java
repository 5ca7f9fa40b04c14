package com.weldevan.hamimusic.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Entry for another app to bring up HamiMusic with a song. It accepts either the three extras
 * below, or a VIEW intent with the URI
 * <pre>
 *     hamimusic://play?song_name=&lt;name&gt;&amp;song_album=&lt;album&gt;&amp;song_singer=&lt;singer&gt;
 * </pre>
 * (values URL-encoded; extras win over the URI). It starts MainTab with the extras, which then
 * skips the splash, shows the playing notification and opens the mini player. Without a song
 * name MainTab starts as usual.
 */
public class ExternalReturn extends Activity {

	/** Intent extra keys, also the URI's query parameter names. */
	public static final String SONG_NAME = "song_name";
	public static final String SONG_ALBUM = "song_album";
	public static final String SONG_SINGER = "song_singer";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this, MainTab.class);
		Uri uri = getIntent().getData();
		String[] keys = { SONG_NAME, SONG_ALBUM, SONG_SINGER };
		for (String key : keys) {
			String value = getIntent().getStringExtra(key);
			if (value == null && uri != null && uri.isHierarchical()) {
				value = uri.getQueryParameter(key);
			}
			// Only the name decides; a missing album or singer shows as empty text.
			if (value == null && !key.equals(SONG_NAME)) {
				value = "";
			}
			if (value != null) {
				intent.putExtra(key, value);
			}
		}
		// MainTab reads the extras in onCreate, so a new instance is started in the app's task
		// rather than an old one reordered.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}
}
