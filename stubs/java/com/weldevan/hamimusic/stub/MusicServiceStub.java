// Stands in for the outside music service (songs.example, service.example); it is no part of the app.
// A small HTTP server on a free loopback port. The app reaches it through the JVM's proxy setting
// (http.proxyHost=127.0.0.1, http.proxyPort=getPort()), so its requests arrive in absolute form
// and are routed on host and path. The protocol is the one the client speaks (shared/notes/api.md):
// every call a POST with its parameters in the query string, every API reply a JSON object with ERRNO.
package com.weldevan.hamimusic.stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class MusicServiceStub {

	public static final String TEST_ACCOUNT = StubCatalogue.TEST_ACCOUNT;
	public static final String TEST_PASSWORD = StubCatalogue.TEST_PASSWORD;
	public static final String OTHER_ACCOUNT = StubCatalogue.OTHER_ACCOUNT;
	public static final String OTHER_PASSWORD = StubCatalogue.OTHER_PASSWORD;
	public static final String WEB_ACCOUNT = StubCatalogue.WEB_ACCOUNT;
	public static final String WEB_PASSWORD = StubCatalogue.WEB_PASSWORD;

	public static final String COOKIE_NAME = "SID";

	/** ERRNO values of the protocol (the client's EventManager.RESPONSE_*). */
	public static final int SUCCESS = 0;
	public static final int MISSING_DATA = 1002;
	public static final int BAD_PARAMETER = 1003;
	public static final int NO_SUCH_COMMAND = 1004;
	public static final int CHECKCODE_ERROR = 1005;
	public static final int COOKIE_ERROR = 1006;
	public static final int NO_DATA = 1007;
	public static final int LOGIN_ERROR = 1008;
	public static final int NOT_LOGIN = 1009;
	public static final int IPAUTH_ERROR = 1010;
	public static final int OVERLOADING = 1099;
	public static final int BUY_ALREADY_BOUGHT = 5;
	public static final int BUY_QUOTA_REACHED = 6;
	public static final int BUY_NO_SUCH_PRODUCT = 7;
	/** What billing answers while unpaid: the purchase was not authorised. */
	public static final int BUY_AUTHORIZED_FAILED = 31;

	private static final String SONGS_URL = "http://songs.example/";
	private static final String SERVICE_URL = "http://service.example/";
	private static final String HTML = "text/html; charset=utf-8";
	/** Sent with every file; the client decodes it as Base64 and never uses it. */
	private static final String PRIVATE_KEY = "AAAAAAAAAAAAAAAAAAAAAA==";
	private static final int FULL_SECONDS = 12;
	/** A preview clip: well past the 30 000 bytes the streaming player starts on. */
	private static final int SHORT_SECONDS = 30;
	/**
	 * A ringback preview: long enough to pass the streaming player's 30 000-byte start buffer,
	 * which a file that arrives whole below it never passes (it is prepared but not started).
	 */
	private static final int RBT_SECONDS = 30;
	private static final int MAX_RBTS = 5;
	/** checkCode minutes accepted: any zone from UTC-12 to UTC+14, give or take 10 minutes. */
	private static final int EARLIEST_MINUTE = -(12 * 60 + 10);
	private static final int LATEST_MINUTE = 14 * 60 + 10;
	private static final DateTimeFormatter MINUTE_FORMAT = DateTimeFormatter.ofPattern("yyyyMMddHHmm").withZone(ZoneOffset.UTC);
	private static final ZoneId TAIPEI = ZoneId.of("Asia/Taipei");

	/** API paths (host + path) that need a signed-in session. */
	private static final Set<String> SIGNED_IN = new HashSet<String>(Arrays.asList(
			"songs.example/feed/queryMyAlbum", "songs.example/feed/queryMySong", "songs.example/rbt/queryRbt",
			"songs.example/radio/queryMyFavorite", "songs.example/user/queryMe", "songs.example/feed/buy",
			"songs.example/haokang/getSong", "songs.example/haokang/queryCounts", "songs.example/sns/follow",
			"songs.example/sns/share", "songs.example/radio/addFavorite", "songs.example/rbt/addRbt",
			"service.example/radio/removeFavorite", "service.example/rbt/removeRbt", "service.example/rbt/removeUnUsedRbt",
			"service.example/rbt/rbtApply",
			"service.example/sns/unfollow", "service.example/user/uploadMe"));

	/** What the service keeps for one account. Tests may read it. */
	public static class Account {
		public final String mName;
		public String mPassword;
		public String mNickname;
		public int mFreeCount;
		public boolean mRented;
		public boolean mPublicPhoto;
		public String mSyncFB, mSyncPK, mSyncTW;
		/** Owned albums and songs bought or exchanged one by one, each with the time it was got (ms). */
		public final Map<String, Long> mAlbums = new LinkedHashMap<String, Long>();
		public final Map<String, Long> mSongs = new LinkedHashMap<String, Long>();
		/** Radio favourites, the newest last. */
		public final List<String> mFavorites = new ArrayList<String>();
		public final List<String> mFollows = new ArrayList<String>();
		/** Ringback tones in use, and those the account may pick. */
		public final List<String> mRbts = new ArrayList<String>();
		public final List<String> mUnusedRbts = new ArrayList<String>();
		/** Uploaded photo; null until one is uploaded. */
		public byte[] mPhoto;
		public int mPicVersion = 1;

		Account(String name) {
			mName = name;
		}
	}

	private static class Reply {
		String mType = HTML;
		byte[] mBody;
		String mSetCookie;
	}

	private HttpServer mServer;
	private ExecutorService mExecutor;
	private int mPort;

	private boolean mPaid;
	private String mCard;
	private boolean mCheckCodeVerified;
	private String mIpAccount;
	private long mLastStamp;
	private long mLastShareTime;

	private Map<String, List<Map<String, String>>> mTables;
	private Map<String, Map<String, String>> mSingerRows, mAlbumRows, mSongRows, mChannelRows, mRbtRows;
	private final Map<String, Account> mAccounts = new LinkedHashMap<String, Account>();
	/** Session cookie value → account name. */
	private final Map<String, String> mSessions = new HashMap<String, String>();
	/** Statuses of the users, oldest first: username, shareSNS, shareTarget, shareId, message, PUBLIC, shareTime. */
	private final List<Map<String, String>> mShares = new ArrayList<Map<String, String>>();
	private final List<Map<String, String>> mPlayLogs = new ArrayList<Map<String, String>>();
	private final List<String> mRequests = new ArrayList<String>();
	private final Map<String, Integer> mCheckCodeMisses = new HashMap<String, Integer>();

	public MusicServiceStub() {
		reset();
	}

	/** Starts on a free loopback port and returns it. */
	public synchronized int start() throws IOException {
		if (mServer == null) {
			mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			mServer.createContext("/", new HttpHandler() {
				@Override
				public void handle(HttpExchange exchange) throws IOException {
					MusicServiceStub.this.handle(exchange);
				}
			});
			mExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable runnable) {
					Thread thread = new Thread(runnable, "MusicServiceStub");
					thread.setDaemon(true);
					return thread;
				}
			});
			mServer.setExecutor(mExecutor);
			mServer.start();
			mPort = mServer.getAddress().getPort();
		}
		return mPort;
	}

	public synchronized void stop() {
		if (mServer != null) {
			mServer.stop(0);
			mExecutor.shutdownNow();
			mServer = null;
		}
	}

	public synchronized int getPort() {
		return mPort;
	}

	/** Points this JVM's HTTP proxy setting at the server, the way the app is meant to reach it. */
	public void setAsHttpProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(getPort()));
	}

	/** Billing answers unpaid (BUY_AUTHORIZED_FAILED) until a test sets it paid. */
	public synchronized void setPaid(boolean paid) {
		mPaid = paid;
	}

	/** The device's card as the booklets name it (their saveTo paths); a device's is /sdcard. */
	public synchronized void setCard(String card) {
		mCard = card;
	}

	/** The account loginByIp identifies from the network; null = none (ERRNO 1010). */
	public synchronized void setIpAccount(String account) {
		mIpAccount = account;
	}

	/** checkCode is verified on API calls (except serverTime) unless turned off. */
	public synchronized void setCheckCodeVerified(boolean verified) {
		mCheckCodeVerified = verified;
	}

	/** Ends every session, as when they expire on the server: their cookies then get 1006. */
	public synchronized void expireSessions() {
		mSessions.clear();
	}

	public synchronized Account getAccount(String name) {
		return find(name);
	}

	/** host + path + query of every request so far, in order. */
	public synchronized List<String> getRequests() {
		return new ArrayList<String>(mRequests);
	}

	/** The MobileLog calls received: their query parameters. */
	public synchronized List<Map<String, String>> getPlayLogs() {
		return new ArrayList<Map<String, String>>(mPlayLogs);
	}

	/** All users' statuses, oldest first. */
	public synchronized List<Map<String, String>> getShares() {
		return new ArrayList<Map<String, String>>(mShares);
	}

	/** Back to the data file's state: catalogue, accounts, no sessions, unpaid, checkCode verified, the card /sdcard. */
	public synchronized void reset() {
		mTables = StubCatalogue.tables();
		mSingerRows = index("SINGER", "SINGER_ID");
		mAlbumRows = index("ALBUM", "ALBUM_ID");
		mSongRows = index("SONG", "SONG_ID");
		mChannelRows = index("CHANNEL", "RC_ID");
		mRbtRows = index("RBT", "ID");
		mAccounts.clear();
		mSessions.clear();
		mShares.clear();
		mPlayLogs.clear();
		mRequests.clear();
		mCheckCodeMisses.clear();
		mPaid = false;
		mCard = "/sdcard";
		mCheckCodeVerified = true;
		mIpAccount = null;
		mLastStamp = 0;
		for (String albumId : mAlbumRows.keySet()) {
			mLastStamp = Math.max(mLastStamp, albumTime(albumId));
		}
		for (Map<String, String> row : mTables.get("ACCOUNT")) {
			Account account = new Account(row.get("username"));
			account.mPassword = row.get("password");
			account.mNickname = row.get("nickname");
			account.mFreeCount = Integer.parseInt(row.get("counts"));
			account.mRented = "1".equals(row.get("rent"));
			account.mPublicPhoto = "1".equals(row.get("isPublicPhoto"));
			account.mSyncFB = row.get("syncFB");
			account.mSyncPK = row.get("syncPK");
			account.mSyncTW = row.get("syncTW");
			for (String albumId : list(row.get("albums"))) {
				account.mAlbums.put(albumId, albumTime(albumId));
			}
			for (String songId : list(row.get("songs"))) {
				account.mSongs.put(songId, albumTime(mSongRows.get(songId).get("ALBUM_ID")));
			}
			account.mFavorites.addAll(list(row.get("favorites")));
			account.mFollows.addAll(list(row.get("follows")));
			account.mRbts.addAll(list(row.get("rbts")));
			account.mUnusedRbts.addAll(list(row.get("unusedRbts")));
			mAccounts.put(account.mName, account);
			if ("1".equals(row.get("ip"))) {
				mIpAccount = account.mName;
			}
		}
		mLastShareTime = 0;
		for (Map<String, String> row : mTables.get("SHARE")) {
			mShares.add(new LinkedHashMap<String, String>(row));
			mLastShareTime = Math.max(mLastShareTime, Long.parseLong(row.get("shareTime")));
		}
	}

	/** The client's checkCode (ConnectionEvent.genCheckCode) of a path + query and a yyyyMMddHHmm time. */
	public static String checkCode(String stripped, String time) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			StringBuilder hex = new StringBuilder();
			for (byte b : md5.digest((stripped + time).getBytes(StandardCharsets.ISO_8859_1))) {
				hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
			}
			int[] picks = { 4, 11, 2, 6, 8, 19, 12, 14, 6, 21 };
			StringBuilder code = new StringBuilder();
			for (int pick : picks) {
				code.append(hex.charAt(pick));
			}
			return code.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- transport

	private void handle(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		Reply reply;
		try {
			URI uri = exchange.getRequestURI();
			String target = uri.toString();
			String host = uri.getHost();
			if (host == null) {
				host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"));
			}
			if (host.indexOf(':') >= 0) {
				host = host.substring(0, host.indexOf(':'));
			}
			// what the client hashed: the URL from the first "/" after "http://"
			int slash = target.indexOf('/', 7);
			String stripped = target.startsWith("/") ? target : slash < 0 ? "/" : target.substring(slash);
			Headers headers = exchange.getRequestHeaders();
			synchronized (this) {
				mRequests.add(host + stripped);
				reply = route(host.toLowerCase(), uri.getPath() == null ? "/" : uri.getPath(), stripped,
						parse(uri.getRawQuery()), parse(new String(body, StandardCharsets.UTF_8)),
						cookie(headers.getFirst("Cookie")), headers.getFirst("checkCode"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply = json(error(OVERLOADING));
		}
		Headers headers = exchange.getResponseHeaders();
		headers.set("Content-Type", reply.mType);
		if (!reply.mType.startsWith("text/html")) {
			headers.set("privateKey", PRIVATE_KEY);
		}
		if (reply.mSetCookie != null) {
			headers.set("Set-Cookie", reply.mSetCookie);
		}
		exchange.sendResponseHeaders(200, reply.mBody.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply.mBody);
		out.close();
	}

	/** The session cookie's value; "" when a Cookie header came without it; null with no header. */
	private static String cookie(String header) {
		if (header == null) {
			return null;
		}
		for (String pair : header.split(";")) {
			String[] nameValue = pair.trim().split("=", 2);
			if (nameValue.length == 2 && nameValue[0].equals(COOKIE_NAME)) {
				return nameValue[1];
			}
		}
		return "";
	}

	private static Map<String, String> parse(String query) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					map.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return map;
	}

	private Reply route(String host, String path, String stripped, Map<String, String> query, Map<String, String> form,
			String cookie, String checkCode) throws IOException {
		boolean ours = host.equals("songs.example") || host.equals("service.example");
		if (ours && path.startsWith("/file/")) {
			return file(path.substring("/file/".length()), cookie);
		}
		String key = host + path;
		if (!ours) {
			return json(error(NO_SUCH_COMMAND));
		}
		if (mCheckCodeVerified && !key.equals("songs.example/serverTime") && !checkCodeFits(stripped, checkCode)) {
			return json(error(CHECKCODE_ERROR));
		}
		Account account = cookie == null ? null : mAccounts.get(mSessions.get(cookie));
		if (SIGNED_IN.contains(key) && account == null) {
			return json(error(cookie == null ? NOT_LOGIN : COOKIE_ERROR));
		}
		if (key.equals("songs.example/login") || key.equals("songs.example/login/loginByIp")) {
			Account user = key.endsWith("loginByIp") ? find(mIpAccount) : find(query.get("username"));
			if (user == null) {
				return json(error(key.endsWith("loginByIp") ? IPAUTH_ERROR : LOGIN_ERROR));
			}
			if (!key.endsWith("loginByIp") && !user.mPassword.equals(query.get("password"))) {
				return json(error(LOGIN_ERROR));
			}
			String session = UUID.randomUUID().toString().replace("-", "");
			mSessions.put(session, user.mName);
			Map<String, Object> result = ok();
			if (key.endsWith("loginByIp")) {
				result.put("username", user.mName);
			}
			Reply reply = json(result);
			reply.mSetCookie = COOKIE_NAME + "=" + session + "; Path=/";
			return reply;
		}
		return json(api(key, query, form, account));
	}

	/**
	 * Lenient check of the client's checkCode: the client hashes the minute as read on its clock plus
	 * the offset of the last serverTime, in a zone the server cannot know, so any minute of any zone
	 * around now is accepted. A miss answers 1005 (the client then asks serverTime and resends);
	 * a request refused twice in a row is let through with a warning, so a client whose hash
	 * differs is not kept in that loop.
	 */
	private boolean checkCodeFits(String stripped, String code) {
		long minute = now() / 60000;
		for (long m = minute + EARLIEST_MINUTE; code != null && m <= minute + LATEST_MINUTE; m++) {
			if (checkCode(stripped, MINUTE_FORMAT.format(Instant.ofEpochSecond(m * 60))).equalsIgnoreCase(code)) {
				mCheckCodeMisses.remove(stripped);
				return true;
			}
		}
		Integer misses = mCheckCodeMisses.get(stripped);
		misses = misses == null ? 1 : misses + 1;
		if (misses <= 2) {
			mCheckCodeMisses.put(stripped, misses);
			return false;
		}
		System.err.println("MusicServiceStub: checkCode " + code + " does not fit " + stripped + "; let through");
		mCheckCodeMisses.remove(stripped);
		return true;
	}

	private static Reply json(Map<String, Object> result) {
		Reply reply = new Reply();
		reply.mBody = StubFiles.json(result).getBytes(StandardCharsets.UTF_8);
		return reply;
	}

	private static Map<String, Object> ok() {
		return error(SUCCESS);
	}

	private static Map<String, Object> error(int code) {
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put("ERRNO", code);
		return result;
	}

	// ---- API

	private Map<String, Object> api(String key, Map<String, String> q, Map<String, String> form, Account account) {
		Map<String, Object> result = ok();
		List<Object> items = new ArrayList<Object>();
		long lastModify = parseLong(q.get("lastmodify"));
		Map<String, String> song = mSongRows.get(String.valueOf(q.get("songId")));
		switch (key) {
		case "songs.example/serverTime":
			result.put("SERVER_TIME", now() / 1000);
			return result;
		case "songs.example/feed/queryMyAlbum":
			for (Map.Entry<String, Long> owned : account.mAlbums.entrySet()) {
				if (owned.getValue() > lastModify) {
					items.add(album(mAlbumRows.get(owned.getKey()), owned.getValue()));
				}
			}
			result.put("ALBUMS", items);
			return result;
		case "songs.example/feed/queryMySong":
			for (Map.Entry<String, Long> owned : account.mSongs.entrySet()) {
				if (owned.getValue() > lastModify) {
					items.add(song(mSongRows.get(owned.getKey()), owned.getValue()));
				}
			}
			result.put("SONGS", items);
			return result;
		case "songs.example/rbt/queryRbt":
			Map<String, Object> rent = new LinkedHashMap<String, Object>();
			rent.put("RENT", account.mRented ? "1" : "0");
			result.put("Rbt", Collections.singletonList(rent));
			result.put("UnUsedRbts", rbts(account.mUnusedRbts));
			result.put("Rbts", rbts(account.mRbts));
			return result;
		case "songs.example/radio/queryMyFavorite":
			return radios(result, account.mFavorites);
		case "songs.example/user/queryMe":
			result.put("USERS", Collections.singletonList(user(account)));
			return result;
		case "songs.example/sns/queryHistory":
			return history(result, q, account);
		case "songs.example/feed/queryAlbum":
			Map<String, String> albumRow = mAlbumRows.get(String.valueOf(q.get("albumId")));
			if (albumRow == null) {
				return error(q.get("albumId") == null ? MISSING_DATA : NO_DATA);
			}
			result.put("ALBUMS", Collections.singletonList(album(albumRow, albumTime(albumRow.get("ALBUM_ID")))));
			return result;
		case "songs.example/feed/langList":
			result.put("LANGS", mTables.get("LANG"));
			return result;
		case "service.example/feed/typeList":
			result.put("TYPES", mTables.get("TYPE"));
			return result;
		case "service.example/feed/styleList":
			result.put("STYLES", mTables.get("STYLE"));
			return result;
		case "songs.example/feed/buy":
			return buy(song, account);
		case "songs.example/haokang/getCurrentEvent":
			for (Map<String, String> row : mTables.get("HAOKANG")) {
				items.add(Collections.singletonMap("HAOKANG", row));
			}
			// with no event the key is left out: present, even empty, it opens the dialog
			if (!items.isEmpty()) {
				result.put("HAOKANGS", items);
			}
			return result;
		case "songs.example/haokang/getSong":
			if (song == null || !"1".equals(song.get("HAOKANG"))) {
				return error(BUY_NO_SUCH_PRODUCT);
			}
			if (owns(account, song)) {
				return error(BUY_ALREADY_BOUGHT);
			}
			if (account.mFreeCount <= 0) {
				return error(BUY_QUOTA_REACHED);
			}
			account.mFreeCount--;
			account.mSongs.put(song.get("SONG_ID"), nextStamp());
			return result;
		case "songs.example/haokang/queryCounts":
			result.put("HAOKANG", Collections.singletonList(Collections.singletonMap("counts", String.valueOf(account.mFreeCount))));
			return result;
		case "songs.example/sns/follow":
		case "service.example/sns/unfollow":
			String singerId = q.get("singerId");
			if (!mSingerRows.containsKey(String.valueOf(singerId))) {
				return error(singerId == null ? MISSING_DATA : NO_DATA);
			}
			if (key.endsWith("unfollow")) {
				account.mFollows.remove(singerId);
			} else if (!account.mFollows.contains(singerId)) {
				account.mFollows.add(singerId);
				addShare(account, "", "follow", singerId, "追隨歌手", "1");
			}
			return result;
		case "songs.example/sns/share":
			String target = String.valueOf(q.get("shareTarget"));
			Map<String, Map<String, String>> rows = target.equals("album") ? mAlbumRows
					: target.equals("song") ? mSongRows : target.equals("singer") ? mSingerRows : null;
			if (rows == null || q.get("shareId") == null) {
				return error(rows == null ? BAD_PARAMETER : MISSING_DATA);
			}
			if (!rows.containsKey(q.get("shareId"))) {
				return error(NO_DATA);
			}
			addShare(account, q.getOrDefault("shareSNS", ""), target, q.get("shareId"), q.getOrDefault("message", ""),
					"0".equals(q.get("public")) ? "0" : "1");
			return result;
		case "songs.example/radio/addFavorite":
		case "service.example/radio/removeFavorite":
			if (song == null) {
				return error(q.get("songId") == null ? MISSING_DATA : NO_DATA);
			}
			account.mFavorites.remove(song.get("SONG_ID"));
			if (key.endsWith("addFavorite")) {
				account.mFavorites.add(song.get("SONG_ID"));
			}
			return result;
		case "songs.example/rbt/addRbt":
		case "service.example/rbt/removeRbt":
			boolean add = key.endsWith("addRbt");
			List<String> ids = list(q.get("rbtId"));
			List<String> from = add ? account.mUnusedRbts : account.mRbts;
			List<String> to = add ? account.mRbts : account.mUnusedRbts;
			if (ids.isEmpty()) {
				return error(MISSING_DATA);
			}
			if (!from.containsAll(ids)) {
				return error(NO_DATA);
			}
			if (add && account.mRbts.size() + ids.size() > MAX_RBTS) {
				return error(BAD_PARAMETER);
			}
			from.removeAll(ids);
			to.addAll(ids);
			return result;
		case "service.example/rbt/removeUnUsedRbt":
			// ByNewRBTView's delete: the tones leave the account's unused ones
			List<String> unused = list(q.get("rbtId"));
			if (unused.isEmpty()) {
				return error(MISSING_DATA);
			}
			if (!account.mUnusedRbts.containsAll(unused)) {
				return error(NO_DATA);
			}
			account.mUnusedRbts.removeAll(unused);
			return result;
		case "service.example/rbt/rbtApply":
			account.mRented = true;
			return result;
		case "service.example/feed/querySong":
			if (song == null) {
				return error(q.get("songId") == null ? MISSING_DATA : NO_DATA);
			}
			result.put("SONGS", Collections.singletonList(song(song, albumTime(song.get("ALBUM_ID")))));
			return result;
		case "service.example/feed/querySinger":
			Map<String, String> singer = mSingerRows.get(String.valueOf(q.get("singerId")));
			if (singer == null) {
				return error(q.get("singerId") == null ? MISSING_DATA : NO_DATA);
			}
			result.put("SINGERS", Collections.singletonList(singer(singer)));
			return result;
		case "service.example/radio/channelList":
			for (Map<String, String> row : mTables.get("CHANNEL")) {
				Map<String, Object> rc = new LinkedHashMap<String, Object>();
				rc.put("RC_ID", row.get("RC_ID"));
				rc.put("RC_NAME", row.get("RC_NAME"));
				rc.put("RC_INTRO", row.get("RC_INTRO"));
				rc.put("LASTMODIFY", String.valueOf(dayTime(row.get("LASTMODIFY"))));
				rc.put("PRIORITY", row.get("PRIORITY"));
				items.add(rc);
			}
			result.put("RADIOS", items);
			return result;
		case "service.example/radio/queryChannel":
			Map<String, String> channel = mChannelRows.get(String.valueOf(q.get("rcId")));
			// the client reads RADIOS whatever the ERRNO, so an unknown channel gets an empty one
			return radios(channel == null ? error(NO_DATA) : result, list(channel == null ? null : channel.get("SONGS")));
		case "service.example/sns/singer":
			List<String> singerIds = list(q.get("singerId"));
			for (Map<String, String> row : mTables.get("SINGER_STATUS")) {
				if (singerIds.contains(row.get("singerId")) && Long.parseLong(row.get("publicTime")) > lastModify) {
					Map<String, Object> status = new LinkedHashMap<String, Object>(row);
					status.put("singerName", mSingerRows.get(row.get("singerId")).get("SINGER_NAME"));
					status.put("singerPicUrl", SONGS_URL + "file/singer/" + row.get("singerId") + ".png");
					items.add(0, status);
				}
			}
			result.put("SNSSINGER", items);
			return result;
		case "service.example/user/uploadMe":
			return uploadMe(form, account);
		case "service.example/MobileLog":
			if (q.get("type") == null || q.get("songId") == null) {
				return error(MISSING_DATA);
			}
			if (!q.get("type").equals("library") && !q.get("type").equals("radio")) {
				return error(BAD_PARAMETER);
			}
			if (song == null) {
				return error(NO_DATA);
			}
			mPlayLogs.add(q);
			return result;
		default:
			return error(NO_SUCH_COMMAND);
		}
	}

	/** Billing stand-in: unpaid unless a test said paid; web accounts buy in the web shop, not here. */
	private Map<String, Object> buy(Map<String, String> song, Account account) {
		if (song == null || Integer.parseInt(song.get("PRICE")) < 0 || "1".equals(song.get("FREE_GIFT"))) {
			return error(BUY_NO_SUCH_PRODUCT);
		}
		if (owns(account, song)) {
			return error(BUY_ALREADY_BOUGHT);
		}
		if (!mPaid || account.mName.contains("@")) {
			return error(BUY_AUTHORIZED_FAILED);
		}
		account.mSongs.put(song.get("SONG_ID"), nextStamp());
		return ok();
	}

	private Map<String, Object> history(Map<String, Object> result, Map<String, String> q, Account account) {
		List<String> targets = list(q.get("shareTarget"));
		Account user = q.get("username") == null ? null : find(q.get("username"));
		List<Object> items = new ArrayList<Object>();
		if (q.get("username") == null || user != null) {
			for (Map<String, String> share : mShares) {
				boolean visible = "1".equals(share.get("PUBLIC")) || ("1".equals(q.get("include_non_public"))
						&& account != null && account.mName.equals(share.get("username")));
				if (visible && (targets.isEmpty() || targets.contains(share.get("shareTarget")))
						&& (q.get("shareId") == null || q.get("shareId").equals(share.get("shareId")))
						&& (user == null || user.mName.equals(share.get("username")))
						&& Long.parseLong(share.get("shareTime")) > parseLong(q.get("lastmodify"))) {
					items.add(0, status(share));
				}
			}
		}
		result.put("Sns", items);
		return result;
	}

	private Map<String, Object> uploadMe(Map<String, String> form, Account account) {
		if (form.isEmpty()) {
			return error(MISSING_DATA);
		}
		if (form.get("photo") != null) {
			byte[] photo;
			try {
				// "+" may come back as a space when the Base64 text was not URL-encoded
				photo = Base64.getMimeDecoder().decode(form.get("photo").replace(' ', '+'));
			} catch (IllegalArgumentException e) {
				return error(BAD_PARAMETER);
			}
			boolean png = photo.length > 8 && photo[0] == (byte) 0x89 && photo[1] == 'P' && photo[2] == 'N';
			boolean jpeg = photo.length > 3 && photo[0] == (byte) 0xFF && photo[1] == (byte) 0xD8;
			if (!png && !jpeg) {
				return error(BAD_PARAMETER);
			}
			account.mPhoto = photo;
			account.mPicVersion++;
		}
		if (form.get("nickname") != null) {
			account.mNickname = form.get("nickname");
		}
		if (form.get("is_public_pic") != null) {
			account.mPublicPhoto = "1".equals(form.get("is_public_pic"));
		}
		return ok();
	}

	private void addShare(Account account, String sns, String target, String id, String message, String isPublic) {
		Map<String, String> share = new LinkedHashMap<String, String>();
		share.put("username", account.mName);
		share.put("shareSNS", sns);
		share.put("shareTarget", target);
		share.put("shareId", id);
		share.put("message", message);
		share.put("PUBLIC", isPublic);
		// the key of a status on the client: one second apart at least
		mLastShareTime = Math.max(now() / 1000, mLastShareTime + 1);
		share.put("shareTime", String.valueOf(mLastShareTime));
		mShares.add(share);
	}

	// ---- reply objects (key names exact; every value a string)

	private Map<String, Object> song(Map<String, String> row, long lastModify) {
		Map<String, String> album = mAlbumRows.get(row.get("ALBUM_ID"));
		Map<String, String> singer = mSingerRows.get(album.get("SINGER_ID"));
		String id = row.get("SONG_ID");
		Map<String, Object> song = new LinkedHashMap<String, Object>();
		song.put("SONG_ID", id);
		song.put("SONG_NAME", row.get("SONG_NAME"));
		song.put("SINGER_ID", singer.get("SINGER_ID"));
		song.put("SINGER_NAME", singer.get("SINGER_NAME"));
		song.put("SUPPLIER_ID", singer.get("SUPPLIER_ID"));
		song.put("ALBUM_ID", album.get("ALBUM_ID"));
		song.put("ALBUM_NAME", album.get("ALBUM_NAME"));
		song.put("ALBUM_COVER", SONGS_URL + "file/cover/" + album.get("ALBUM_ID") + ".png");
		song.put("ALBUM_COVER2", SONGS_URL + "file/cover2/" + album.get("ALBUM_ID") + ".png");
		song.put("TRACK_NO", row.get("TRACK_NO"));
		song.put("LANG_ID", album.get("LANG_ID"));
		song.put("STYLE_ID", row.get("STYLE_ID"));
		song.put("TYPE_ID", row.get("TYPE_ID"));
		song.put("MP3_URL", SONGS_URL + "file/song/" + id + ".mp3");
		song.put("MP3_TRIAL_URL", SERVICE_URL + "file/trial/" + id + ".mp3");
		song.put("MP3_RC_URL", SERVICE_URL + "file/radio/" + id + ".mp3");
		song.put("LYRICS_URL", SONGS_URL + "file/lyrics/" + id + ".lrc");
		song.put("DRM", "0");
		song.put("KEY", "");
		song.put("SONG_LASTMODIFY", String.valueOf(lastModify));
		song.put("LASTMODIFY", String.valueOf(lastModify));
		song.put("LENGTH", row.get("LENGTH"));
		song.put("SIZE", String.valueOf(mp3(row, FULL_SECONDS).length));
		song.put("FREE_GIFT", row.get("FREE_GIFT"));
		song.put("PRICE", row.get("PRICE"));
		song.put("RBT_ID", row.get("RBT_ID"));
		song.put("HAOKANG", row.get("HAOKANG"));
		return song;
	}

	private Map<String, Object> album(Map<String, String> row, long lastModify) {
		String id = row.get("ALBUM_ID");
		Map<String, String> singer = mSingerRows.get(row.get("SINGER_ID"));
		Map<String, Object> album = new LinkedHashMap<String, Object>();
		album.put("ALBUM_ID", id);
		album.put("ALBUM_NAME", row.get("ALBUM_NAME"));
		album.put("SINGER_ID", singer.get("SINGER_ID"));
		album.put("SINGER_NAME", singer.get("SINGER_NAME"));
		album.put("LANG_ID", row.get("LANG_ID"));
		album.put("RELEASE_DATE", String.valueOf(albumTime(id) / 1000));
		album.put("SUPPLIER_ID", singer.get("SUPPLIER_ID"));
		album.put("FEATURE", row.get("FEATURE"));
		album.put("ALBUM_INTRO", row.get("ALBUM_INTRO"));
		album.put("ALBUM_COVER", SONGS_URL + "file/cover/" + id + ".png");
		album.put("ALBUM_COVER2", SONGS_URL + "file/cover2/" + id + ".png");
		List<Object> songs = new ArrayList<Object>();
		for (Map<String, String> song : mSongRows.values()) {
			if (song.get("ALBUM_ID").equals(id)) {
				songs.add(song(song, albumTime(id)));
			}
		}
		album.put("SONGS", songs);
		album.put("DIGITAL_BOOKLET", "1".equals(row.get("BOOKLET")) ? SONGS_URL + "file/booklet/" + id + ".zip" : "");
		album.put("LASTMODIFY", String.valueOf(lastModify));
		album.put("ALBUM_LASTMODIFY", String.valueOf(lastModify));
		album.put("FREE_GIFT", "0");
		return album;
	}

	private Map<String, Object> singer(Map<String, String> row) {
		Map<String, Object> singer = new LinkedHashMap<String, Object>(row);
		singer.put("IMG1", SONGS_URL + "file/singer/" + row.get("SINGER_ID") + ".png");
		singer.put("IMG2", SONGS_URL + "file/singer2/" + row.get("SINGER_ID") + ".png");
		return singer;
	}

	private List<Object> rbts(List<String> ids) {
		List<Object> rbts = new ArrayList<Object>();
		for (String id : ids) {
			Map<String, String> row = mRbtRows.get(id);
			List<String> members = list(row.get("MEMBERS"));
			String songId = members.isEmpty() ? row.get("SONG_ID") : mRbtRows.get(members.get(0)).get("SONG_ID");
			Map<String, Object> rbt = new LinkedHashMap<String, Object>();
			rbt.put("ID", id);
			rbt.put("NAME", row.get("NAME"));
			rbt.put("TRIAL_URL", members.isEmpty() ? SERVICE_URL + "file/rbt/" + id + ".mp3" : "");
			rbt.put("LASTMODIFY", String.valueOf(albumTime(mSongRows.get(songId).get("ALBUM_ID"))));
			rbt.put("IS_BOX", members.isEmpty() ? "0" : "1");
			if (!members.isEmpty()) {
				rbt.put("RBTS", rbts(members));
			}
			rbts.add(rbt);
		}
		return rbts;
	}

	/** RADIOS as an object holding RC_SONGS, the songs in the given order. */
	private Map<String, Object> radios(Map<String, Object> result, List<String> songIds) {
		List<Object> songs = new ArrayList<Object>();
		for (String songId : songIds) {
			Map<String, String> row = mSongRows.get(songId);
			songs.add(song(row, albumTime(row.get("ALBUM_ID"))));
		}
		result.put("RADIOS", Collections.singletonMap("RC_SONGS", songs));
		return result;
	}

	private Map<String, Object> user(Account account) {
		int shares = 0, trials = 0;
		for (Map<String, String> share : mShares) {
			if (share.get("username").equals(account.mName) && !share.get("shareTarget").equals("follow")) {
				shares++;
			}
		}
		for (Map<String, String> log : mPlayLogs) {
			if (account.mName.equals(log.get("username")) && "radio".equals(log.get("type"))) {
				trials++;
			}
		}
		int bought = 0;
		for (Map<String, String> song : mSongRows.values()) {
			bought += owns(account, song) ? 1 : 0;
		}
		Map<String, Object> user = new LinkedHashMap<String, Object>();
		user.put("photo", SONGS_URL + "file/photo/" + account.mName + ".png");
		user.put("countShare", String.valueOf(shares));
		user.put("countBuy", String.valueOf(bought));
		user.put("countTrial", String.valueOf(trials));
		user.put("countLike", String.valueOf(account.mFavorites.size()));
		user.put("countFollow", String.valueOf(account.mFollows.size()));
		user.put("followSingerID", String.join(",", account.mFollows));
		user.put("syncFB", account.mSyncFB);
		user.put("syncPK", account.mSyncPK);
		user.put("syncTW", account.mSyncTW);
		user.put("isPublicPhoto", account.mPublicPhoto ? "1" : "0");
		user.put("nickname", account.mNickname);
		user.put("pic_version", String.valueOf(account.mPicVersion));
		return user;
	}

	private Map<String, Object> status(Map<String, String> share) {
		Account user = mAccounts.get(share.get("username"));
		String target = share.get("shareTarget");
		String id = share.get("shareId");
		String title = "", albumId = "";
		if (target.equals("album")) {
			title = mAlbumRows.get(id).get("ALBUM_NAME");
			albumId = id;
		} else if (target.equals("song")) {
			title = mSongRows.get(id).get("SONG_NAME");
			albumId = mSongRows.get(id).get("ALBUM_ID");
		} else {
			title = mSingerRows.get(id).get("SINGER_NAME");
		}
		Map<String, Object> status = new LinkedHashMap<String, Object>();
		status.put("shareSNS", share.get("shareSNS"));
		status.put("shareTarget", target);
		status.put("shareId", id);
		status.put("albumId", albumId);
		status.put("shareTitle", title);
		status.put("shareTime", share.get("shareTime"));
		status.put("username", user.mName);
		status.put("nickname", user.mNickname);
		status.put("userPicUrl", SONGS_URL + "file/photo/" + user.mName + ".png");
		status.put("message", share.get("message"));
		status.put("PUBLIC", share.get("PUBLIC"));
		status.put("isPublicPic", user.mPublicPhoto ? "1" : "0");
		status.put("picVersion", String.valueOf(user.mPicVersion));
		return status;
	}

	// ---- files

	/** A file reply, or on a bad request a JSON error as text/html (what the client reads as an error). */
	private Reply file(String name, String cookie) throws IOException {
		int slash = name.indexOf('/');
		int dot = name.lastIndexOf('.');
		if (slash < 0 || dot < slash) {
			return json(error(NO_DATA));
		}
		String kind = name.substring(0, slash);
		String id = name.substring(slash + 1, dot);
		Map<String, String> song = mSongRows.get(id);
		Map<String, String> album = mAlbumRows.get(id);
		Account account = cookie == null ? null : mAccounts.get(mSessions.get(cookie));
		Reply reply = new Reply();
		if (kind.equals("song") && song != null) {
			// the full song: only for its owner
			if (account == null) {
				return json(error(cookie == null ? NOT_LOGIN : COOKIE_ERROR));
			}
			if (!owns(account, song)) {
				return json(error(NO_DATA));
			}
			reply.mType = "audio/mpeg";
			reply.mBody = mp3(song, FULL_SECONDS);
		} else if ((kind.equals("trial") || kind.equals("radio")) && song != null) {
			// the radio streams the whole song, a preview a short clip
			reply.mType = "audio/mpeg";
			reply.mBody = mp3(song, kind.equals("radio") ? Integer.parseInt(song.get("LENGTH")) : SHORT_SECONDS);
		} else if (kind.equals("rbt") && mRbtRows.containsKey(id) && mSongRows.containsKey(mRbtRows.get(id).get("SONG_ID"))) {
			reply.mType = "audio/mpeg";
			reply.mBody = mp3(mSongRows.get(mRbtRows.get(id).get("SONG_ID")), RBT_SECONDS);
		} else if (kind.startsWith("cover") && album != null) {
			reply.mType = "image/png";
			reply.mBody = StubFiles.png("album" + id, kind.equals("cover") ? 160 : 320);
		} else if (kind.startsWith("singer") && mSingerRows.containsKey(id)) {
			reply.mType = "image/png";
			reply.mBody = StubFiles.png("singer" + id, kind.equals("singer") ? 120 : 240);
		} else if (kind.equals("photo") && mAccounts.containsKey(id)) {
			Account user = mAccounts.get(id);
			reply.mType = "image/png";
			reply.mBody = user.mPhoto != null ? user.mPhoto : StubFiles.png("photo" + id, 60);
		} else if (kind.equals("lyrics") && song != null) {
			Map<String, String> songAlbum = mAlbumRows.get(song.get("ALBUM_ID"));
			reply.mType = "text/plain; charset=utf-8";
			reply.mBody = StubFiles.lyrics(song, mSingerRows.get(songAlbum.get("SINGER_ID")).get("SINGER_NAME"),
					songAlbum.get("ALBUM_NAME"));
		} else if (kind.equals("booklet") && album != null && "1".equals(album.get("BOOKLET"))) {
			reply.mType = "application/zip";
			reply.mBody = StubFiles.booklet(album, mSingerRows.get(album.get("SINGER_ID")).get("SINGER_NAME"), mCard);
		} else {
			return json(error(NO_DATA));
		}
		return reply;
	}

	private byte[] mp3(Map<String, String> song, int seconds) {
		Map<String, String> album = mAlbumRows.get(song.get("ALBUM_ID"));
		return StubFiles.mp3(song.get("SONG_NAME"), mSingerRows.get(album.get("SINGER_ID")).get("SINGER_NAME"),
				album.get("ALBUM_NAME"), seconds);
	}

	// ---- helpers

	/** The account of a name as the client may send it: with or without the leading 0. */
	private Account find(String name) {
		if (name == null || name.length() == 0) {
			return null;
		}
		return mAccounts.containsKey(name) ? mAccounts.get(name) : mAccounts.get("0" + name);
	}

	private boolean owns(Account account, Map<String, String> song) {
		return account.mSongs.containsKey(song.get("SONG_ID")) || account.mAlbums.containsKey(song.get("ALBUM_ID"));
	}

	/** A time for something just got: now, but always after every earlier one, so lastmodify deltas find it. */
	private long nextStamp() {
		mLastStamp = Math.max(now(), mLastStamp + 1);
		return mLastStamp;
	}

	/**
	 * The real clock. Inside Robolectric's sandbox System.currentTimeMillis() is the fake looper
	 * clock; Instant is not faked, and the client's checkCode reads the real clock (new Date()).
	 */
	private static long now() {
		return Instant.now().toEpochMilli();
	}

	private long albumTime(String albumId) {
		return dayTime(mAlbumRows.get(albumId).get("RELEASE_DATE"));
	}

	private static long dayTime(String date) {
		return LocalDate.parse(date).atStartOfDay(TAIPEI).toEpochSecond() * 1000;
	}

	private static long parseLong(String value) {
		try {
			return value == null ? 0 : Long.parseLong(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static List<String> list(String value) {
		List<String> list = new ArrayList<String>();
		if (value != null) {
			for (String item : value.split(",")) {
				if (item.trim().length() > 0) {
					list.add(item.trim());
				}
			}
		}
		return list;
	}

	private Map<String, Map<String, String>> index(String table, String key) {
		Map<String, Map<String, String>> index = new LinkedHashMap<String, Map<String, String>>();
		for (Map<String, String> row : mTables.get(table)) {
			index.put(row.get(key), row);
		}
		return index;
	}
}
