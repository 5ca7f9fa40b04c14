/*
 * Runs the app's server requests and file downloads as events on fixed thread pools, and merges
 * events that share a signature. execute() either attaches a new event to a running one with the
 * same signature or starts it, sending downloads to a pool chosen by their kind and API calls to
 * the connection pool. DownloadThread and ConnectionThread each POST the request and react to
 * session, check-code and login errors by parking the event as a sub-event of an auth or
 * server-time event. Otherwise they store the parsed data and call notifyResult, which notifies
 * callbacks and listeners, clears the executing entry and runs any sub-events. init must run
 * before anything that reads the cookie, preferences or connectivity.
 */
package com.weldevan.hamimusic.manager;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StatFs;
import android.widget.Toast;

import com.weldevan.component.database.exception.DatabaseUnavailableException;
import com.weldevan.component.database.exception.UnsupportedTypeException;
import com.weldevan.component.util.SimpleBase64Coder;
import com.weldevan.component.util.Unzip;
import com.weldevan.hamimusic.HamiMusic;
import com.weldevan.hamimusic.activity.login.LoginPage;
import com.weldevan.hamimusic.bean.ConnectionBean;
import com.weldevan.hamimusic.database.bean.PlayLogDBean;
import com.weldevan.hamimusic.database.bean.RcDBean;
import com.weldevan.hamimusic.database.bean.SongDBean;
import com.weldevan.hamimusic.database.bean.UserDBean;
import com.weldevan.hamimusic.database.bean.base.MediaBaseDBean;
import com.weldevan.hamimusic.event.AlbumInfoEvent;
import com.weldevan.hamimusic.event.AuthEvent;
import com.weldevan.hamimusic.event.BuySongEvent;
import com.weldevan.hamimusic.event.DownloadBookletEvent;
import com.weldevan.hamimusic.event.DownloadImageEvent;
import com.weldevan.hamimusic.event.DownloadLyricsEvent;
import com.weldevan.hamimusic.event.DownloadMediaEvent;
import com.weldevan.hamimusic.event.GetCurrentCaseEvent;
import com.weldevan.hamimusic.event.GetServerTimeEvent;
import com.weldevan.hamimusic.event.LangListEvent;
import com.weldevan.hamimusic.event.MyAlbumEvent;
import com.weldevan.hamimusic.event.MyFavoriteEvent;
import com.weldevan.hamimusic.event.MySongEvent;
import com.weldevan.hamimusic.event.QueryHistoryEvent;
import com.weldevan.hamimusic.event.QueryMeEvent;
import com.weldevan.hamimusic.event.QueryMySnsEvent;
import com.weldevan.hamimusic.event.QueryRBTEvent;
import com.weldevan.hamimusic.event.QuerySingerStatusEvent;
import com.weldevan.hamimusic.event.RcListEvent;
import com.weldevan.hamimusic.event.SendLogEvent;
import com.weldevan.hamimusic.event.SingerInfoEvent;
import com.weldevan.hamimusic.event.SongInfoEvent;
import com.weldevan.hamimusic.event.StyleListEvent;
import com.weldevan.hamimusic.event.TypeListEvent;
import com.weldevan.hamimusic.event.base.ConnectionEvent;
import com.weldevan.hamimusic.event.base.ConnectionEvent.Parameter;
import com.weldevan.hamimusic.event.base.DownloadEvent;
import com.weldevan.hamimusic.event.base.Event;
import com.weldevan.hamimusic.event.iface.IEventCallback;
import com.weldevan.hamimusic.iface.IDataGetCallback;
import com.weldevan.hamimusic.media.MediaController;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventManager
{

	/** The Constant preferences file name. */
	private static final String	PREF_EVENTMANAGER			= EventManager.class.getSimpleName();
	private static final String	PREF_AUTH					= AuthEvent.class.getSimpleName();
	/**
	 * Keys inside the preferences file named after this class; the cookie and the server time
	 * offset are stored there.
	 */
	private static final String	PREF_EVENTMANAGER_COOKIE	= "cookie";
	private static final String	PREF_EVENTMANAGER_SERVERTIME_OFFSET	= "server_time_offset";
	private static final String	PREF_EVENTMANAGER_NOTIFY	= "Event_Notify";

	/**
	 * Lazily created by getInstance and kept for the life of the process.
	 */
	private static EventManager			mAPIManager			= null;

	private static HashMap<String, Integer>	mWordsCountger		= null;

	/**
	 * new Handler() binds to the looper of the thread that builds the manager, so getInstance must
	 * first be called on a looper thread such as the main thread; workers post their toasts
	 * through it.
	 */
	Handler									mHandler			= new Handler();

	ConnectivityManager						mConnectivityManager		= null;
	NetworkInfo								mNetworkInfo				= null;

	/**
	 * Guards mIsSdcardProblem, which keeps the storage-full toast from repeating until a download
	 * succeeds again.
	 */
	final Object								mBooleanLock		= new Object();
	boolean									mIsSdcardProblem	= false;

	/**
	 * Application context kept by init; using it avoids holding on to an activity.
	 */
	private android.content.Context			mContext			= null;

	private PowerManager					powerManager		= null;
	private PowerManager.WakeLock			wakeLock			= null;

	/**
	 * Callbacks registered per signature; they hear every run of that signature as well as the
	 * event's own callbacks.
	 */
	private HashMap<String, List<IEventCallback>> mListenerMap   = null;
	/**
	 * Events parked for later: an auth event carrying events to re-run after login, or events left
	 * behind after a login or IP-auth failure.
	 */
	private HashMap<String, Event> mPendingMap  = null;
	/**
	 * Events currently running, keyed by signature; execute uses it to fold a duplicate request
	 * into the running one.
	 */
	private HashMap<String, Event> mExecutingMap= null;
	
	/**
	 * The getters return the live maps, which worker threads change while holding each map's own
	 * lock.
	 */
	public HashMap<String, List<IEventCallback>> getListenerMap() {
		return mListenerMap;
	}

	public HashMap<String, Event> getPendingMap() {
		return mPendingMap;
	}

	public HashMap<String, Event> getExecutingMap() {
		return mExecutingMap;
	}

	/**
	 * Pool sizes: song files download one at a time, while streaming media and images use up to
	 * five threads each.
	 */
	private static final int	MAX_CONNECTION			= 10;
	private static final int	MAX_GENERAL				= 50;
	private static final int	MAX_SONG_DOWNLOAD		= 1;
	private static final int	MAX_STREAMING_DOWNLOAD	= 5;
	private static final int	MAX_IMAGE_DOWNLOAD		= 5;
	private static final int	MAX_BOOKLET_DOWNLOAD	= 1;
	private static final int	MAX_LYRICS_DOWNLOAD		= 3;
	/**
	 * Number of attempts each post makes before giving up; the counter starts at 0 and stops at 3.
	 */
	private static final int	MAX_RETRY				= 3;

	/**
	 * Runs bookkeeping tasks (listener changes, execute, notifications); workers do the network
	 * I/O in the narrower pools below.
	 */
	private Executor	mGeneralPool				= Executors.newFixedThreadPool(MAX_GENERAL);
	private Executor	mConnectionPool				= Executors.newFixedThreadPool(MAX_CONNECTION);
	private Executor	mDownloadSongPool			= Executors.newFixedThreadPool(MAX_SONG_DOWNLOAD);
	private Executor	mDownloadStreamingPool		= Executors.newFixedThreadPool(MAX_STREAMING_DOWNLOAD);
	private Executor	mDownloadImagePool			= Executors.newFixedThreadPool(MAX_IMAGE_DOWNLOAD);
	private Executor	mDownloadBookletPool		= Executors.newFixedThreadPool(MAX_BOOKLET_DOWNLOAD);
	private Executor	mDownloadLyricsPool			= Executors.newFixedThreadPool(MAX_LYRICS_DOWNLOAD);

	/**
	 * Also the success code that DownloadThread sets locally, next to its own codes 1, -1, -2 and
	 * -3.
	 */
	public static final int	RESPONSE_SUCCESS				= 0;
	/** 無效的IP. */
	public static final int	RESPONSE_INVALID_IP				= 1001;

	/** 資料不完整或無效. */
	public static final int	RESPONSE_INSUFFICIENT_PARAMETER	= 1002;

	/** 資料長度有誤. */
	public static final int	RESPONSE_PARAMETER_ERROR		= 1003;

	/** cmd 無效或不存在. */
	public static final int	RESPONSE_FUNCTION_NOTEXIST		= 1004;

	/** scid 檢查碼檢查失敗. */
	public static final int	RESPONSE_CHECKCODE_ERROR		= 1005;

	/** Cookie 無效. */
	public static final int	RESPONSE_COOKIE_ERROR			= 1006;

	/** 查詢結果為空集合. */
	public static final int	RESPONSE_DATA_NOTEXIST			= 1007;

	/** 登入失敗. */
	public static final int	RESPONSE_LOGIN_ERROR			= 1008;

	/** 非登入狀態. */
	public static final int	RESPONSE_NOT_LOGIN				= 1009;

	/** 未通過 IP 認証. */
	public static final int	RESPONSE_IPAUTH_ERROR			= 1010;

	/** HamiID 或 HamiID Token 認證未通過. */
	public static final int	RESPONSE_CHTAUTH_ERROR			= 1011;

	/** 服務過載. */
	public static final int	RESPONSE_OVERLOADING			= 1099;

	/** 服務 Timeout */
	public static final int	RESPONSE_FAILED					= -1;

	/**
	 * Result codes of the purchase flow; they are separate from the request codes above.
	 */
	public static final int	RESPONSE_BUY_DB_FAILED						= 1;
	public static final int	RESPONSE_BUY_INTERNAL_ERROR					= 2;
	public static final int	RESPONSE_BUY_INSUFFICIENT_PARAMETER			= 3;
	public static final int	RESPONSE_BUY_FORMAT_ERROR					= 4;
	public static final int	RESPONSE_BUY_ALREADY_BOUGHT					= 5;
	public static final int	RESPONSE_BUY_QUOTA_REACED					= 6;
	public static final int	RESPONSE_BUY_NOSUCH_PRODUCT					= 7;
	public static final int	RESPONSE_BUY_LACK_EMAIL						= 8;
	public static final int	RESPONSE_BUY_SERVICE_OUTAGE					= 9;

	public static final int	RESPONSE_BUY_CANCELED_BYSERVER				= 22;
	public static final int	RESPONSE_BUY_CANCELED_BYPAYMENT				= 23;
                                                                            
	public static final int	RESPONSE_BUY_SERVER_FAILED					= 30;
	public static final int	RESPONSE_BUY_AUTHORIZED_FAILED				= 31;
	public static final int	RESPONSE_BUY_AUTHORIZED_CONFIRMED_FAILED	= 32;
	public static final int	RESPONSE_BUY_NETWORK_EROR					= 33;

	private static final String	PREF_AUTH_ACCOUNT				= "account";
	private static final String	PREF_AUTH_PASSWORD				= "password";

	/**
	 * The maps are created here, and the thread pools are created by the field initialisers, so
	 * the single instance owns all worker threads.
	 */
	private EventManager() {

		mListenerMap			= new HashMap<String, List<IEventCallback>>();
		mPendingMap				= new HashMap<String, Event>();
		mExecutingMap			= new HashMap<String, Event>();

	}

	/**
	 * The first call builds the manager, and with it the Handler on the calling thread.
	 */
	public static EventManager getInstance()
	{
		if (mAPIManager == null)
		{
			mAPIManager = new EventManager();
		}
		return mAPIManager;
	}

	/**
	 * Only the first context is kept; later calls leave mContext alone but look up the
	 * connectivity service again.
	 */
	public void init(android.content.Context context)
	{
		if ( mContext == null ) {
			mContext = context.getApplicationContext();
		}
		mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * Returns null when no cookie has been saved, and then post sends no Cookie header.
	 */
	public String getCookie()
	{
		return mContext.getSharedPreferences(PREF_EVENTMANAGER, android.content.Context.MODE_PRIVATE).getString(PREF_EVENTMANAGER_COOKIE, null);
	}

	/**
	 * A null or empty value removes the key, so getCookie returns null afterwards; commit writes
	 * to disk synchronously.
	 */
	public void setCookie(String cookie)
	{
		if (cookie == null || cookie.equals("")) {
			mContext.getSharedPreferences(PREF_EVENTMANAGER, android.content.Context.MODE_PRIVATE).edit().remove(PREF_EVENTMANAGER_COOKIE).commit();
		} else {
			mContext.getSharedPreferences(PREF_EVENTMANAGER, android.content.Context.MODE_PRIVATE).edit().putString(PREF_EVENTMANAGER_COOKIE, cookie).commit();
		}
	}

	/**
	 * Milliseconds between the server clock and the device time as computed in ConnectionThread; 0
	 * until a server time event succeeds.
	 */
	public long getServerTimeOffset()
	{
		return mContext.getSharedPreferences(PREF_EVENTMANAGER, android.content.Context.MODE_PRIVATE).getLong(PREF_EVENTMANAGER_SERVERTIME_OFFSET, 0);
	}

	public void setServerTimeOffset(long offset)
	{
		mContext.getSharedPreferences(PREF_EVENTMANAGER, android.content.Context.MODE_PRIVATE).edit().putLong(PREF_EVENTMANAGER_SERVERTIME_OFFSET, offset).commit();
	}

	/**
	 * True when any network reports CONNECTED; false when init has not yet supplied the
	 * connectivity manager.
	 */
	public boolean isNetworkAvailable()
	{
		boolean result = false;
		if ( mConnectivityManager != null ) {
			NetworkInfo[] info = mConnectivityManager.getAllNetworkInfo();
			if ( info != null ) {
				for ( int i=0; i<info.length; i++ )
					if ( info[i].getState() == NetworkInfo.State.CONNECTED ) {
						result = true;
						break;
					}
			}
		}
		return result;
	}

	/**
	 * Only the active network is checked. It has no null check on mConnectivityManager, so init
	 * must run first.
	 */
	public boolean is3gConnection() {
		boolean result = false;
		NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
		if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE) {
			result = true;
		}
		return result;
	}

	/**
	 * Reads both maps without their locks, so the answer can already be out of date when it is
	 * returned.
	 */
	public boolean queryEvent(String signature)
	{
		return mExecutingMap.containsKey(signature) || mPendingMap.containsKey(signature);
	}

	/**
	 * The add runs on the general pool, so a listener registered just before execute can miss the
	 * first notifications. Registering the same callback twice adds it twice, and it is then
	 * called twice.
	 */
	public void registerListener(final String signature, final IEventCallback callback) {
		if (callback != null) {
			mGeneralPool.execute(new Runnable() {
				public void run() {
					synchronized (mListenerMap) {
						if (mListenerMap.containsKey(signature)) {
							List<IEventCallback> iCallbacks = mListenerMap.get(signature);
							iCallbacks.add(callback);
						} else {
							List<IEventCallback> iCallbacks = new ArrayList<IEventCallback>();
							iCallbacks.add(callback);
							mListenerMap.put(signature, iCallbacks);
						}
					}
				}
			});
		}
	}

	/**
	 * Removes the callback from every signature's list; lists that become empty stay in the map.
	 */
	public void unregisterListener(final IEventCallback callback) {
		if (callback != null) {
			mGeneralPool.execute(new Runnable() {
				public void run() {
					synchronized (mListenerMap) {
						Iterator<Map.Entry<String, List<IEventCallback>>> it = mListenerMap.entrySet().iterator();
						while ( it.hasNext() ) {
							List<IEventCallback> list = it.next().getValue();
							list.remove(callback);
						}
					}
				}
			});
		}
	}

	/**
	 * Only forgets the signature. A thread already running keeps going and still reports to the
	 * event's own callbacks through notifyResult.
	 */
	public void cancel(final String signature)
	{
		mGeneralPool.execute(new Runnable() {
			public void run() {
				synchronized (mPendingMap) {
					synchronized (mExecutingMap) {
						mPendingMap.remove(signature);
						mExecutingMap.remove(signature);
					}
				}
			}
		});
	}

	/**
	 * Runs synchronously, unlike cancel. Events still running will try to remove themselves again
	 * when they finish.
	 */
	public void clearExecutingMap() {
		synchronized (mExecutingMap) {
			mExecutingMap.clear();
		}
	}

	/**
	 * Prefix such as "DownloadMediaEvent" followed by the medium's full class name; notifyResult
	 * also delivers to listeners of this prefix any download whose signature contains it.
	 */
	public String genDownloadMediaEventSignature(MediaBaseDBean medium){
		return new StringBuilder().append(DownloadMediaEvent.class.getSimpleName()).append(medium.getClass().getName()).toString();
	}

	/**
	 * Both locks are taken pending-then-executing, the same order used everywhere else both are
	 * held. A request for a signature already running is merged into it. Otherwise the event takes
	 * over any pending entry and is dispatched.
	 */
	public void execute(final Event event)
	{
		mGeneralPool.execute(new Runnable() {
			public void run() {

				synchronized (mPendingMap) {
					synchronized (mExecutingMap) {
						// Merge case: two requests for the same image lead to one download, and
						// the first event ends up with both sets of callbacks; the second event
						// object is then dropped.
						if (mExecutingMap.containsKey(event.getSignature())) {
							Event executingEvent = mExecutingMap.get(event.getSignature());
							if (executingEvent != null) {
								executingEvent.addSubEvents(event.getSubEvents());
								executingEvent.addCallbacks(event.getCallbacks());
							}
						} else {
							// A parked event's sub-events and callbacks move into the new one.
							// This is how an auth event that holds failed requests brings them
							// along when login is executed again.
							if (mPendingMap.containsKey(event.getSignature())) {
								Event pendingEvent = mPendingMap.get(event.getSignature());
								event.addSubEvents(pendingEvent.getSubEvents());
								event.addCallbacks(pendingEvent.getCallbacks());
								mPendingMap.remove(event.getSignature());
							}

							mExecutingMap.put(event.getSignature(), event);
							// Progress 0 is sent before queuing, so callers see the download as
							// started even while it waits for a pool thread.
							if (event instanceof DownloadEvent) {
								notifyProgress(event, 0, null);
							}

							if (event instanceof DownloadEvent) {
								if (event instanceof DownloadMediaEvent) {
									DownloadMediaEvent downloadEvent = (DownloadMediaEvent) event;
									Object obj = downloadEvent.getObject();
									// Streaming media goes to the five-thread pool; every other
									// media download waits in the single-thread song pool.
									if ( (obj instanceof MediaBaseDBean) && ((MediaBaseDBean)obj).getPlayingType() == MediaBaseDBean.TYPE.TYPE_STREAMING ) {
										mDownloadStreamingPool.execute(new DownloadThread((DownloadEvent) event));
									} else {
										mDownloadSongPool.execute(new DownloadThread((DownloadEvent) event));
									}
								} else if (event instanceof DownloadImageEvent) {
									mDownloadImagePool.execute(new DownloadThread((DownloadEvent) event));
								} else if (event instanceof DownloadBookletEvent) {
									mDownloadBookletPool.execute(new DownloadThread((DownloadEvent) event));
								} else if (event instanceof DownloadLyricsEvent) {
									mDownloadLyricsPool.execute(new DownloadThread((DownloadEvent) event));
								}
							} else if (event instanceof ConnectionEvent) {
								mConnectionPool.execute(new ConnectionThread((ConnectionEvent) event));
								// Writes a "start" marker into a preferences file named after the
								// signature; notifyResult removes it when a non-download
								// connection event finishes.
								mContext.getSharedPreferences( event.getSignature(), android.content.Context.MODE_PRIVATE).edit().putString(event.getSignature(), "start").commit();
							} else {
								// Any other event finishes at once as a success with a null
								// result, so its sub-events still run.
								notifyResult(event, null, true ,false);
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Each sub-event goes back through execute, with the same merge rules as a new request.
	 */
	void executeSubEvents(Event event)
	{
		List<Event> subEvents = event.getSubEvents();
		for (int i = 0; i < subEvents.size(); i++) {
			execute(subEvents.get(i));
		}
	}

	/**
	 * Reports to the event's own callbacks and clears its executing entry, but unlike notifyResult
	 * it skips registered listeners and sub-events, because the event stays parked in mPendingMap.
	 */
	void notifyAuthByIPFailed(final Event event, final ConnectionBean connectionBean, boolean isSuccess, boolean isDownload)
	{

		List<IEventCallback> callbacks = event.getCallbacks();
		for (int i = 0; i < callbacks.size(); i++) {
			final IEventCallback callback = callbacks.get(i);
			mGeneralPool.execute(new Runnable() {
				public void run() {
					callback.result(event, connectionBean);
				}
			});
		}

		mGeneralPool.execute(new Runnable() {
			public void run() {
				synchronized (mExecutingMap) {
					mExecutingMap.remove(event.getSignature());
					if (event instanceof ConnectionEvent && !event.getSignature().contains("Download")) {
						mContext.getSharedPreferences( event.getSignature(), android.content.Context.MODE_PRIVATE).edit().remove(event.getSignature()).commit();
					}
				}
			}
		});
	}

	/**
	 * Each callback runs as its own pool task and the executing entry is removed in another task,
	 * so a callback may run before or after the signature is cleared.
	 */
	void notifyResult(final Event event, final ConnectionBean connectionBean, boolean isSuccess, boolean isDownload)
	{

		List<IEventCallback> callbacks = event.getCallbacks();
		for (int i = 0; i < callbacks.size(); i++) {
			final IEventCallback callback = callbacks.get(i);
			mGeneralPool.execute(new Runnable() {
				public void run() {
					callback.result(event, connectionBean);
				}
			});
		}

		mGeneralPool.execute(new Runnable() {
			public void run() {
				synchronized (mExecutingMap) {
					mExecutingMap.remove(event.getSignature());

					if (event instanceof ConnectionEvent && !event.getSignature().contains("Download")) {
						mContext.getSharedPreferences( event.getSignature(), android.content.Context.MODE_PRIVATE).edit().remove(event.getSignature()).commit();
					}
				}
			}
		});

		// Listeners and sub-events are reached on success, and also on any finished download,
		// success or not.
		if (isSuccess || isDownload) {
			synchronized (mListenerMap) {
				String signature = event.getSignature();
				callbacks = mListenerMap.get(signature);
				if (callbacks != null) {
					for (int i = 0; i < callbacks.size(); i++) {
						final IEventCallback callback = callbacks.get(i);
						mGeneralPool.execute(new Runnable() {
							public void run() {
								callback.result(event, connectionBean);
							}
						});
					}

				}
				// Building a SongDBean gives the song-download prefix; a download whose signature
				// contains it also reaches listeners registered under the prefix. Any exception
				// here is ignored.
				try {
					String songSignature = genDownloadMediaEventSignature(new SongDBean(mContext));
					if (signature.contains(songSignature)) {
						callbacks = mListenerMap.get(songSignature);
						if (callbacks != null) {
							for (int i = 0; i < callbacks.size(); i++) {
								final IEventCallback callback = callbacks.get(i);
								mGeneralPool.execute(new Runnable() {
									public void run() {
										callback.result(event, connectionBean);
									}
								});
							}

						}
					}
				} catch (Exception e) {
				}
			}

			// Runs while the listener lock is still held, but execute only queues tasks, so the
			// lock is not held while the sub-events run.
			executeSubEvents(event);
		}

	}

	/**
	 * The event's own callbacks run on the calling thread, so they get the values in the order
	 * sent (a bean's progress ends at -1, not at a late percentage). Each registered listener runs
	 * as its own pool task, so with 50 threads the order in which they get values is not
	 * guaranteed.
	 */
	void notifyProgress(final Event event, final int progress, final String tmpPath)
	{
		List<IEventCallback> callbacks = event.getCallbacks();
		for (int i = 0; i < callbacks.size(); i++) {
			callbacks.get(i).progress(event, progress, tmpPath);
		}

		// Listener lookup happens in a pool task, so the download loop calling here never waits on
		// mListenerMap.
		mGeneralPool.execute(new Runnable() {
			public void run() {
				synchronized (mListenerMap) {
					List<IEventCallback> callbacks = mListenerMap.get(event.getSignature());
					if (callbacks != null) {
						for (int i = 0; i < callbacks.size(); i++) {
							final IEventCallback callback = callbacks.get(i);
							mGeneralPool.execute(new Runnable() {
								public void run() {
									callback.progress(event, progress, tmpPath);
								}
							});
						}

					}
				}
			}
		});
	}

	/**
	 * Clears all three maps; threads already running carry on and still report to their events'
	 * own callbacks.
	 */
	public void reset()
	{
		synchronized (mListenerMap) {
			if (mListenerMap != null) {
				mListenerMap.clear();
			}
		}
		synchronized (mExecutingMap) {
			if (mExecutingMap != null) {
				mExecutingMap.clear();
			}
		}

		synchronized (mPendingMap) {
			if (mPendingMap != null) {
				mPendingMap.clear();
			}
		}
	}

	/**
	 * Downloads one DownloadEvent: POSTs the request, streams the response into a temp file, then
	 * moves or unzips it to the event's target and reports the outcome.
	 */
	class DownloadThread extends Thread
	{
		DownloadEvent	mEvent;

		/**
		 * The 30-second default is replaced by the event's own timeout in the constructor.
		 */
		int				mTimeout	= 30 * 1000;
		/**
		 * Storage stats are taken when the thread object is built, which happens inside execute,
		 * not when the download starts.
		 */
		StatFs			stat		= new StatFs(Environment.getExternalStorageDirectory().getPath());

		public DownloadThread(DownloadEvent event)
		{
			mEvent = event;
			mTimeout = mEvent.timeout;
		}

		/**
		 * Branches on the code from post: a lost session leads to login and a later retry, -2
		 * leads to a toast, and all other codes finish the event.
		 */
		public void run()
		{
			boolean isSuccess = false;
			ConnectionBean connectionBean = post(mEvent.getUrl(), mEvent.getParam(), mEvent.getExtraHeaders());
			int resultCode = connectionBean.getResultCode();

			// The download is added to the pending auth event, leaving the executing map, and the
			// cookie is cleared. Login then runs with the saved account and password, or with none
			// when either is empty. If that login event has the same signature, execute folds this
			// download into it, and it is re-run as a sub-event after success.
			if (resultCode == RESPONSE_COOKIE_ERROR || resultCode == RESPONSE_NOT_LOGIN) {

				synchronized (mPendingMap) {
					synchronized (mExecutingMap) {
						Event authEvent = mPendingMap.get(AuthEvent.getInstance().getSignature());
						if (authEvent == null) {
							authEvent = AuthEvent.getInstance();
						}
						authEvent.addSubEvent(mEvent);
						mPendingMap.put(authEvent.getSignature(), authEvent);
						mExecutingMap.remove(mEvent.getSignature());
						setCookie(null);
						String account = HamiMusic.getAccount(mContext);
						String password = HamiMusic.getPassword(mContext);
						if (account == null || account.length() == 0 || password == null || password.length() == 0) {
							execute(AuthEvent.getInstance());
						} else {
							execute(AuthEvent.getInstance(account, password));
						}
					}
				}

			} else if ( resultCode == -2 ) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(mContext, "無網路連線，請重新確認網路狀態", Toast.LENGTH_SHORT).show();
					}
				});
				notifyResult(mEvent, connectionBean, false, true);
			} else {
				// Any failure sends progress -1 before the result so progress views end.
				isSuccess = resultCode == EventManager.RESPONSE_SUCCESS;
				if (!isSuccess) {
					notifyProgress(mEvent, -1, null);
				}
				if (resultCode == EventManager.RESPONSE_SUCCESS) {
					// The downloaded data sits in the temp file named in the bean; the target is
					// the event's path plus filename.
					File oldFile = new File(connectionBean.getPath());
					File newFile = new File(mEvent.getPath(), mEvent.getFilename());
					// Booklets arrive as a zip archive and are extracted into the target, after
					// which the temp file is deleted; other files are renamed into place.
					if (mEvent instanceof DownloadBookletEvent) {
						Unzip.extract(oldFile, newFile);
						if (oldFile.exists()) {
							oldFile.delete();
						}
					} else {
						oldFile.renameTo(newFile);
					}
					// A success resets the flag, so the next storage failure shows the toast
					// again.
					synchronized (mBooleanLock) {
						mIsSdcardProblem = false;
					}
				} else if (resultCode == 1) {
					synchronized (mBooleanLock) {
						if (!mIsSdcardProblem) {
							mIsSdcardProblem = true;
							mHandler.post(new Runnable() {

								@Override
								public void run()
								{
									try {
										Toast.makeText(mContext, "記憶卡已滿或無記憶卡", Toast.LENGTH_LONG).show();
									} catch (Exception e) {
									}

								}
							});
						}
					}
				}
				notifyResult(mEvent, connectionBean, isSuccess, true);

			}
		}

		/**
		 * Starts the retry counter at 0.
		 */
		private ConnectionBean post(String urlString, String paramString, Map<String, String> headers)
		{
			return post(0, urlString, paramString, headers);
		}

		/**
		 * Recurses while the result code is negative: attempts run at counters 0, 1 and 2, and
		 * counter 3 returns -1. A redirect starts a fresh chain at 0 with the event's URL
		 * replaced.
		 */
		private ConnectionBean post(int recursionCounter, String urlString, String paramString, Map<String, String> extraHeaders)
		{
			ConnectionBean connectionBean = new ConnectionBean();
			OutputStreamWriter wr = null;
			BufferedReader rd = null;
			HttpURLConnection conn = null;

			// Example: an HTML reply on every attempt gives -3 three times, then -1 here, which
			// run() reports as a failed download.
			if (recursionCounter == MAX_RETRY) {
				connectionBean.setResultCode(-1);
				return connectionBean;
			}
			try {

				URL url = new URL(urlString);
				conn = (HttpURLConnection) url.openConnection();

				conn.setConnectTimeout(mTimeout);
				conn.setReadTimeout(mTimeout);

				// The saved session cookie is sent with every download.
				String cookie = getCookie();
				if (cookie != null) {
					conn.setRequestProperty("Cookie", cookie);
				}
				conn.setRequestMethod("POST");
				if (paramString != null) {
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				}
				conn.setUseCaches(false);
				conn.setDoOutput(true);
				conn.setDoInput(true);

				if (extraHeaders != null) {
					Iterator<Map.Entry<String, String>> it = extraHeaders.entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry<String, String> entry = it.next();
						conn.addRequestProperty(entry.getKey(), entry.getValue());
					}
				}

				// A body is written only when there are parameters; with null the POST goes out
				// without one.
				if (paramString != null) {
					wr = new OutputStreamWriter(conn.getOutputStream());
					wr.write(paramString);
					wr.flush();
				}

				// A location header means a redirect. The event's URL is overwritten, so later
				// retries of this event also use the new address.
				String location = conn.getHeaderField("location");
				if (location != null && location.length() > 0) {
					mEvent.setUrl(location);
					connectionBean = post(mEvent.getUrl(), mEvent.getParam(), mEvent.getExtraHeaders());
					return connectionBean;
				}
				connectionBean.setHeader(conn.getHeaderFields());

				String contentType = conn.getHeaderField("Content-Type");

				// anything but an HTML page is treated as the file to download
				boolean isFile = !(contentType == null || contentType.contains("text/html"));

				if (isFile) {
					int flag;
					// Content-Length is used both for the free-space check and as the denominator
					// of the progress percentage.
					long total = Integer.parseInt(conn.getHeaderField("Content-Length"));
					// The privateKey header is base64-decoded and handed on in the bean next to
					// the file path.
					String privateKey = conn.getHeaderField("privateKey");
					byte[] key = SimpleBase64Coder.decode(privateKey);

					InputStream in = null;
					OutputStream out = null;
					boolean isReading = true;
					try {

						// Free space is available blocks times block size. If reading the stats
						// throws, the check is skipped and the download goes ahead.
						double sdAvailSize = (double) stat.getAvailableBlocks() * (double) stat.getBlockSize();
						if (sdAvailSize < total) {
							connectionBean.setResultCode(1);
							return connectionBean;
						}
					} catch (Exception e) {
					}

					// isReading is true while waiting on the network and false while opening or
					// writing the file. An IOException while waiting gives -1 and is rethrown into
					// the outer catch, leading to a retry. One while writing gives 1 and returns
					// without retry.
					try {
						in = conn.getInputStream();
						isReading = false;
						File file = null;
						long filename;
						// Random names from 0 to 10000 are tried until one is free in the temp
						// directory, which is created if missing.
						do {
							filename = Math.round(Math.random() * 10000);
							File tmp = new File(mEvent.getTmpPath());
							if (!tmp.exists()) {
								tmp.mkdirs();
							}
							file = new File(mEvent.getTmpPath(), String.valueOf(filename));

						} while (file.exists());
						out = new BufferedOutputStream(new FileOutputStream(file));

						byte[] buffer = new byte[1024];
						int curLength = 0;
						int progress = 0;
						int cur = 0;
						isReading = true;
						while ((flag = in.read(buffer)) >= 0) {
							isReading = false;
							out.write(buffer, 0, flag);
							isReading = true;
							cur = curLength += flag;

							// Example: with 2000 bytes in total, the first 1024 bytes give 51, and
							// the end gives 100. A notice goes out only when the percentage rises
							// by at least one point or reaches 100.
							int curProgress = (int) (cur * 100f / total);
							if (curProgress - progress < 1 && curProgress != 100) {
								continue;
							}
							progress = curProgress;
							notifyProgress(mEvent, progress, file.getAbsolutePath());
						}
						// Path and key are recorded only after the stream ends without an
						// exception.
						connectionBean.setPath(file.getAbsolutePath());
						connectionBean.setKey(key);
					} catch (IOException ex) {
						if (isReading) {
							connectionBean.setResultCode(-1);
							throw ex;
						}
						connectionBean.setResultCode(1);
						return connectionBean;
					} catch (Exception e) {
						connectionBean.setResultCode(-2);
						return connectionBean;
					} finally {
						if (in != null) {
							in.close();
						}
						if (out != null) {
							out.close();
						}
						// Every attempt that reached the stream ends with progress -1, whatever
						// the outcome.
						notifyProgress(mEvent, -1, null);
					}
					connectionBean.setResultCode(RESPONSE_SUCCESS);

				} else {
					// A text/html reply is read as a body but marked -3, so it is retried until
					// the attempts run out.
					connectionBean.setResultCode(-3);
					rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					StringBuilder stringBuilder = new StringBuilder();

					String line = null;
					while ((line = rd.readLine()) != null) {
						stringBuilder.append(line);
					}
					connectionBean.setBody(stringBuilder.toString());
					rd.close();
				}
				conn.disconnect();
				if (wr != null)
				{
					wr.close();
				}
			}
			catch (Exception e) {

			}
			finally {
				try {
					if (wr != null)
						wr.close();
					if (rd != null)
						rd.close();
				}
				catch (IOException e1) {
				}
				if (conn != null) {
					conn.disconnect();
				}
			}
			// Only negative codes retry; 0 and 1 are returned as they are.
			if (connectionBean.getResultCode() < 0) {
				return post(recursionCounter + 1, urlString, paramString, extraHeaders);
			} else {
				return connectionBean;
			}
		}
	}

	/**
	 * Runs one API request as a ConnectionEvent: POSTs it, then decides by result code whether to
	 * resync time, log in again, park the event, or store the returned data and finish.
	 */
	class ConnectionThread extends Thread
	{
		ConnectionEvent		mEvent;

		/**
		 * Taken only from the event; there is no default here.
		 */
		int							mTimeout;

		public ConnectionThread(ConnectionEvent event)
		{
			mEvent = event;
			mTimeout = mEvent.timeout;
		}

		public void run()
		{
			ConnectionBean connectionBean = post(mEvent.getUrl(), mEvent.getParam(), mEvent.getExtraHeaders());

			// SERVER_TIME comes in seconds and is scaled to milliseconds. The local time is
			// shifted by getTimezoneOffset minutes: with the device at UTC+8 that value is -480,
			// so 28,800,000 ms are subtracted before the difference is saved as the offset.
			if (mEvent instanceof GetServerTimeEvent) {
				boolean isSuccess = false;

				if (connectionBean.getBody() != null) {
					try {
						JSONObject json = new JSONObject(connectionBean.getBody());
						long serverTime = json.getLong("SERVER_TIME") * 1000;

						long time = new Date().getTime();
						long offset = new Date().getTimezoneOffset();

						long utcTime = time + (offset * 60 * 1000);
						long offsetTime = serverTime - utcTime;
						setServerTimeOffset(offsetTime);
						// Sub-events that failed their check code recompute it with the new
						// offset; notifyResult then runs them again.
						List<Event> subEvents = mEvent.getSubEvents();
						for (int i = 0; i < subEvents.size(); i++) {
							Event subEvent = subEvents.get(i);
							if (subEvent instanceof ConnectionEvent) {
								((ConnectionEvent) subEvent).refreshCheckCode();
							}
						}
						isSuccess = true;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				notifyResult(mEvent, connectionBean, isSuccess, false);
			} else {
				int resultCode = connectionBean.getResultCode();
				// Negative codes show a toast for -2. A failed play log is stored in the database
				// by timestamp, unless already there, so it can be sent later.
				if (resultCode < 0) {
					if ( resultCode == -2 ) {
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(mContext, "無網路連線，請重新確認網路狀態", Toast.LENGTH_SHORT).show();
							}
						});
					}
					if (mEvent instanceof SendLogEvent) {
						SendLogEvent sentLog = (SendLogEvent)mEvent;
						if ( !PlayLogDBean.queryFromDbByTimestamp(mContext, (String) sentLog.getDataSource().get(Parameter.SendLog.TIMESTAMP)) ) {
							try {
								PlayLogDBean log = new PlayLogDBean(mContext);
								log.ACCOUNT = (String) sentLog.getDataSource().get(Parameter.SendLog.USERNAME);
								log.ALBUM_ID = (String) sentLog.getDataSource().get(Parameter.SendLog.ALBUM_ID);
								log.CHANNEL_ID = (String) sentLog.getDataSource().get(Parameter.SendLog.CHANNEL_ID);
								log.SONG_ID = (String) sentLog.getDataSource().get(Parameter.SendLog.SONG_ID);
								log.TIMESTAMP = (String) sentLog.getDataSource().get(Parameter.SendLog.TIMESTAMP);
								log.TYPE = (String) sentLog.getDataSource().get(Parameter.SendLog.TYPE);
								log.VERSION = (String) sentLog.getDataSource().get(Parameter.SendLog.VERSION);
								log.write(null);
							} catch (UnsupportedTypeException e) {
								e.printStackTrace();
							} catch (DatabaseUnavailableException e) {
								e.printStackTrace();
							}
						}
					}
					notifyResult(mEvent, connectionBean, false, false);
				} else if (resultCode == RESPONSE_CHECKCODE_ERROR) {
					synchronized (mExecutingMap) {
						mExecutingMap.remove(mEvent.getSignature());
						Event getServerTimeEvent = mExecutingMap.get(GetServerTimeEvent.getInstance().getSignature());
						if (getServerTimeEvent == null) {
							getServerTimeEvent = GetServerTimeEvent.getInstance();
						}
						getServerTimeEvent.addSubEvent(mEvent);
						execute(getServerTimeEvent);
					}
				} else if (resultCode == RESPONSE_LOGIN_ERROR) {

					setCookie(null);
					synchronized (mPendingMap) {
						synchronized (mExecutingMap) {
							mPendingMap.put(mEvent.getSignature(), mEvent);
							mExecutingMap.remove(mEvent.getSignature());
						}
					}
					notifyResult(mEvent, connectionBean, false, false);

				} else if (resultCode == RESPONSE_IPAUTH_ERROR) {
					setCookie(null);
					synchronized (mPendingMap) {
						synchronized (mExecutingMap) {
							mPendingMap.put(mEvent.getSignature(), mEvent);
							mExecutingMap.remove(mEvent.getSignature());

							mContext.startActivity(new Intent(mContext, LoginPage.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
							notifyAuthByIPFailed(mEvent, connectionBean, false, false);
						}
					}
				} else if (resultCode == RESPONSE_COOKIE_ERROR || resultCode == RESPONSE_NOT_LOGIN) {
					synchronized (mPendingMap) {
						synchronized (mExecutingMap) {
							Event authEvent = mPendingMap.get(AuthEvent.getInstance().getSignature());
							if (authEvent == null) {
								authEvent = AuthEvent.getInstance();
							}
							authEvent.addSubEvent(mEvent);
							mPendingMap.put(authEvent.getSignature(), authEvent);
							mExecutingMap.remove(mEvent.getSignature());
							setCookie(null);
							String account = HamiMusic.getAccount(mContext);
							String password = HamiMusic.getPassword(mContext);
							if (account == null || account.length() == 0 || password == null || password.length() == 0) {
								execute(AuthEvent.getInstance());
							} else {
								execute(AuthEvent.getInstance(account, password));
							}
						}
					}

				} else {

					// Success and any remaining server codes reach the type-specific handling
					// below, which runs before notifyResult reports the event.
					boolean isSuccess = resultCode == EventManager.RESPONSE_SUCCESS;

					// On successful login, playback is paused. With credentials in the request
					// they are saved; otherwise the account is read from the response and the
					// current case is requested. Either way the sub-events carry the account.
					if (mEvent instanceof AuthEvent) {

						if (resultCode == EventManager.RESPONSE_SUCCESS) {
							MediaController.getInstance().pause();

							AuthEvent auth = (AuthEvent) mEvent;
							if (!auth.getDataSource().isEmpty()) {
								String account = (String) auth.getDataSource().get( Parameter.Auth.USERNAME );
								String password = (String) auth.getDataSource().get( Parameter.Auth.PASSWORD );
								HamiMusic.setAccount( mContext, account, true, null );
								HamiMusic.setPassword( mContext, password );
								List<Event> subEvents = mEvent.getSubEvents();
								for ( int i=0; i<subEvents.size(); i++ ) {
									Event e = subEvents.get(i);
									if ( e instanceof ConnectionEvent ) {
										((ConnectionEvent) e).account = account;
									}
								}
							} else {
								try{

									JSONObject json = new JSONObject( connectionBean.getBody() );
									String account = json.optString( Parameter.Auth.USERNAME );
									HamiMusic.setAccount( mContext, account, true, null );
									DataManager.getInstance().setAccount(account, true, null);
									List<Event> subEvents = mEvent.getSubEvents();
									for ( int i=0; i<subEvents.size(); i++ ) {
										Event e = subEvents.get(i);
										if ( e instanceof ConnectionEvent ) {
											((ConnectionEvent) e).account = account;
										}
									}
								}catch ( JSONException e ) {
									e.printStackTrace();
								}
								GetCurrentCaseEvent currentCase = GetCurrentCaseEvent.getInstance();
								EventManager.getInstance().execute(currentCase);
							}

							// Any queued album or song queries are swapped for fresh instances at
							// the end of the list, so both reload once after every login. The i--
							// keeps the index on the element that moved into the removed slot.
							List<Event> subEvents = mEvent.getSubEvents();
							MyAlbumEvent ev1 = MyAlbumEvent.getInstance();
							MySongEvent ev2 = MySongEvent.getInstance();
							for ( int i=0; i<subEvents.size(); i++ ) {
								Event e = subEvents.get(i);
								if ( e instanceof MyAlbumEvent || e instanceof MySongEvent ) {
									subEvents.remove(i);
									i--;
								}
							}
							subEvents.add(ev1);
							subEvents.add(ev2);

							// After login, the user's profile is fetched. Its callback then starts
							// the user's own history query, a general status query and a status
							// query for the followed singers.
							QueryMeEvent query = QueryMeEvent.getInstance();
							query.addCallback(new IEventCallback() {
								@Override
								public void result(Event event, Object result)
								{
									if(((ConnectionBean)result).getResultCode()==EventManager.RESPONSE_SUCCESS){
										try {
											JSONObject returnObject = new JSONObject(((ConnectionBean)result).getBody());
											DataManager.getInstance().getUserFromJSONString(returnObject, new IDataGetCallback() {

												@Override
												public void getData(Object obj)
												{
													final UserDBean user = (UserDBean)obj;
													DataManager.getInstance().getUserStatusLastModifyAsync(new IDataGetCallback() {

														@Override
														public void getData(Object obj) {
															String lastModify = (String)obj;
															QueryHistoryEvent myStatus = QueryHistoryEvent
																	.getInstance("", "", user.ACCOUNT, "1", lastModify);
															// The "my" suffix keeps this query's signature apart
															// from the general one below, so execute does not
															// merge the two.
															myStatus.setSignature(new StringBuilder().append(QueryHistoryEvent.class.getSimpleName()).append("my").toString());
															EventManager.getInstance().execute(myStatus);

															QueryHistoryEvent userStatus = QueryHistoryEvent
																	.getInstance("album,song,singer", "", "", "1", lastModify);
															userStatus.setSignature(QueryHistoryEvent.class.getSimpleName());
															EventManager.getInstance().execute(userStatus);
														}
													});


													DataManager.getInstance().getSingerStatusLastModifyAsync(null, new IDataGetCallback() {

														@Override
														public void getData(Object obj) {
															String lastModify = (String)obj;
															QuerySingerStatusEvent singerStatus = QuerySingerStatusEvent.getInstance(user.followSingerID, lastModify);
															// The followed singer ids are appended to the
															// signature; the handler for this event later strips
															// the class name back off to recover them.
															singerStatus.setSignature(new StringBuilder().append(QuerySingerStatusEvent.class.getSimpleName()).append(user.followSingerID).toString());
															EventManager.getInstance().execute(singerStatus);
														}
													});
												}
											});
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}

								@Override
								public void progress(Event event, int percent, String filePath) {

								}
							});

							EventManager.getInstance().execute(query);
						}
					} else if (mEvent instanceof QueryMeEvent) {
						// Bodies that fail to parse are only printed; the event is still reported
						// with the server's code.
						try {
							JSONObject returnJSON = new JSONObject(connectionBean.getBody());
							DataManager.getInstance().addUsers(returnJSON);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else if ( mEvent instanceof QueryMySnsEvent ) {
						try {
							JSONObject returnJSON = new JSONObject(connectionBean.getBody());
							DataManager.getInstance().addUsers(returnJSON);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else if ( mEvent instanceof MySongEvent ) {
						try {
							JSONObject returnJSON = new JSONObject(connectionBean.getBody());
							DataManager.getInstance().addSongs(returnJSON, null);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else if (mEvent instanceof MyAlbumEvent) {
						try {
							JSONObject returnJSON = new JSONObject(connectionBean.getBody());
							DataManager.getInstance().addAlbums(returnJSON, null);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else if (mEvent instanceof QueryRBTEvent) {
						try {
							final JSONObject returnJSON = new JSONObject(connectionBean.getBody());
							DataManager.getInstance().storeRentRBT(returnJSON);
							DataManager.getInstance().addRBT(returnJSON);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else if (mEvent instanceof AlbumInfoEvent) {
					} else if (mEvent instanceof SongInfoEvent) {

						// The first entry of SONGS becomes a SongDBean attached to the event
						// through setObj, for its callbacks to read.
						try {
							final JSONObject returnJSON = new JSONObject(connectionBean.getBody());
							SongDBean song = new SongDBean(mContext);
							song.set(returnJSON.getJSONArray("SONGS").getJSONObject(0));
							mEvent.setObj(song);
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (UnsupportedTypeException e) {
							e.printStackTrace();
						} catch (DatabaseUnavailableException e) {
							e.printStackTrace();
						}

					} else if (mEvent instanceof BuySongEvent) {

						// Every public field of the bought song is copied into a one-element SONGS
						// array, so addSongs stores it in the same form as a server song list.
						if (resultCode == EventManager.RESPONSE_SUCCESS && mEvent.getObject() != null && mEvent.getObject() instanceof SongDBean) {
							SongDBean song = (SongDBean) mEvent.getObject();
							try {
								JSONObject songJson = new JSONObject();
								Class<?> dbInstance = song.getClass();

								Field[] fields = dbInstance.getFields();
								for (Field field : fields) {
									songJson.put(field.getName(), field.get(song));
								}
								JSONArray jsonArraySong = new JSONArray();
								jsonArraySong.put(songJson);

								JSONObject json = new JSONObject();
								json.put("SONGS", jsonArraySong);

								DataManager.getInstance().addSongs(json, null);
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					} else if (mEvent instanceof LangListEvent) {
						try {
							JSONObject returnJSON = new JSONObject(connectionBean.getBody());
							DataManager.getInstance().addLangs(returnJSON, null);
						} catch (JSONException e) {
							e.printStackTrace();
						}

					} else if (mEvent instanceof TypeListEvent) {
						try {
							JSONObject returnJSON = new JSONObject(connectionBean.getBody());
							DataManager.getInstance().addTypes(returnJSON, null);
						} catch (JSONException e) {
							e.printStackTrace();
						}

					} else if (mEvent instanceof StyleListEvent) {
						try {
							JSONObject returnJSON = new JSONObject(connectionBean.getBody());
							DataManager.getInstance().addStyles(returnJSON, null);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else if (mEvent instanceof SingerInfoEvent) {
					} else if (mEvent instanceof QueryHistoryEvent) {
						// An empty username means the general query and is stored with mode 1,
						// while the user's own query uses mode 0, matching the two queries started
						// after login.
						QueryHistoryEvent mQuery = ((QueryHistoryEvent)mEvent);
						String username = "";
						if ( !mQuery.getDataSource().isEmpty() ) {
							username = (String) mQuery.getDataSource().get(Parameter.QueryHistory.USERNAME);
						}
						try {
							JSONObject returnJSON = new JSONObject(connectionBean.getBody());
							if(username.equals("")){
								DataManager.getInstance().addStatuses(returnJSON,1);
							}
							else{
								DataManager.getInstance().addStatuses(returnJSON,0);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					else if(mEvent instanceof QuerySingerStatusEvent){
						try {
							JSONObject returnJSON = new JSONObject(connectionBean.getBody());
							// Recovers the followed singer ids by removing the class name from the
							// signature built when the query was started.
							String followID = mEvent.getSignature().replace(QuerySingerStatusEvent.class.getSimpleName(), "");
							DataManager.getInstance().addSingerStatuses(returnJSON,followID);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					else if(mEvent instanceof RcListEvent){
						try {
							JSONObject returnJSON = new JSONObject(connectionBean.getBody());
							DataManager.getInstance().addRcs(returnJSON);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					else if ( mEvent instanceof MyFavoriteEvent ) {
						try {
							// The favourite list comes from RADIOS.RC_SONGS and is saved under the
							// current account, replacing the stored songs of the favourite entry.
							JSONArray jsonArray = (new JSONObject(connectionBean.getBody())).getJSONObject("RADIOS").getJSONArray("RC_SONGS");
							RcDBean rc = RcDBean.obtainMyFavorite(mContext);
							rc.ACCOUNT = HamiMusic.getAccount(mContext);
							rc.setRcSongs( jsonArray.toString() );
							DataManager.getInstance().addRcSync(rc, true, null);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					else if(mEvent instanceof SendLogEvent){

						// On success, the timestamp is the part of the signature after the class
						// name and the stored log with that timestamp is deleted. Any other code
						// stores the log like the negative-code branch does.
						if ( resultCode == EventManager.RESPONSE_SUCCESS ) {
							String timestamp = mEvent.getSignature().replace(SendLogEvent.class.getSimpleName(), "");
							PlayLogDBean.deleteFromDBByTimestamp(mContext, timestamp);
						} else {
							SendLogEvent sentLog = (SendLogEvent)mEvent;
							if ( !PlayLogDBean.queryFromDbByTimestamp(mContext, (String) sentLog.getDataSource().get(Parameter.SendLog.TIMESTAMP)) ) {
								try {
									PlayLogDBean log = new PlayLogDBean(mContext);
									log.ACCOUNT = (String) sentLog.getDataSource().get(Parameter.SendLog.USERNAME);
									log.ALBUM_ID = (String) sentLog.getDataSource().get(Parameter.SendLog.ALBUM_ID);
									log.CHANNEL_ID = (String) sentLog.getDataSource().get(Parameter.SendLog.CHANNEL_ID);
									log.SONG_ID = (String) sentLog.getDataSource().get(Parameter.SendLog.SONG_ID);
									log.TIMESTAMP = (String) sentLog.getDataSource().get(Parameter.SendLog.TIMESTAMP);
									log.TYPE = (String) sentLog.getDataSource().get(Parameter.SendLog.TYPE);
									log.VERSION = (String) sentLog.getDataSource().get(Parameter.SendLog.VERSION);
									log.write(null);
								} catch (UnsupportedTypeException e) {
									e.printStackTrace();
								} catch (DatabaseUnavailableException e) {
									e.printStackTrace();
								}
							}

						}

					}
					notifyResult(mEvent, connectionBean, isSuccess, false);

				}
			}
		}

		/**
		 * Starts the retry counter at 0.
		 */
		private ConnectionBean post(String urlString, String paramString, Map<String, String> headers)
		{
			return post(0, urlString, paramString, headers);
		}

		/**
		 * Unlike the download post, it sets no result code and retries only while no body was
		 * read. Counter 3 returns an empty bean, and a redirect restarts the count.
		 */
		private ConnectionBean post(int recursionCounter, String urlString, final String paramString, final Map<String, String> extraHeaders)
		{
			ConnectionBean connectionBean = new ConnectionBean();
			OutputStreamWriter wr = null;
			BufferedReader rd = null;

			if (recursionCounter == MAX_RETRY) {
				return connectionBean;
			}
			try {

				URL url = new URL(urlString);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();

				conn.setConnectTimeout(mTimeout);
				conn.setReadTimeout(mTimeout);

				String cookie = getCookie();
				if (cookie != null) {
					conn.setRequestProperty("Cookie", cookie);
				}
				conn.setRequestMethod("POST");
				if (paramString != null) {
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				}
				conn.setUseCaches(false);
				conn.setDoOutput(true);
				conn.setDoInput(true);

				if (extraHeaders != null) {
					Iterator<Map.Entry<String, String>> it = extraHeaders.entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry<String, String> entry = it.next();
						conn.addRequestProperty(entry.getKey(), entry.getValue());
					}
				}

				if (paramString != null) {
					wr = new OutputStreamWriter(conn.getOutputStream());
					wr.write(paramString);
					wr.flush();
				}

				String location = conn.getHeaderField("location");
				if (location != null && location.length() > 0) {
					mEvent.setUrl(location);
					connectionBean = post(mEvent.getUrl(), mEvent.getParam(), mEvent.getExtraHeaders());
					return connectionBean;
				} else {
					connectionBean = new ConnectionBean();
				}

				connectionBean.setHeader(conn.getHeaderFields());

				// Reads raw characters until -1, so line breaks in the body are kept, unlike the
				// line-by-line reading in DownloadThread.
				rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				StringBuilder stringBuilder = new StringBuilder();

				char[] chars = new char[1024];
				int count;
				while ((count = rd.read(chars)) > -1) {
					stringBuilder.append(chars, 0, count);
				}
				connectionBean.setBody(stringBuilder.toString());

				// Only an auth response updates the saved cookie, cut at the first ';': "SID=abc;
				// Path=/" is stored as "SID=abc".
				String cookie2 = conn.getHeaderField("set-cookie");
				if (cookie2 != null) {
					if ( mEvent instanceof AuthEvent ) {
						int index = cookie2.indexOf(";");
						if ( index != -1 ) {
							cookie2 = cookie2.substring(0, index);
						}
						setCookie(cookie2);
					}
				}

				conn.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				try {
					if (wr != null)
						wr.close();
					if (rd != null)
						rd.close();
				}
				catch (IOException e1) {
				}
			}

			// An empty body is not null, so it counts as an answer and is not retried.
			if (connectionBean.getBody() == null) {
				return post(recursionCounter + 1, urlString, paramString, extraHeaders);
			} else {
				return connectionBean;
			}
		}
	}
}
