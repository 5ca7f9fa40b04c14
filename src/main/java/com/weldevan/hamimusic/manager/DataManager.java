/*
 * Keeps the signed-in account's music data in memory as one process-wide singleton: purchased
 * songs and albums, singers, ring-back tones, radio channels, the user profile and statuses,
 * singer statuses, SD-card songs and song lists. Most resources are held as a list plus a keyed
 * map, guarded by synchronizing on those two objects, and each has a list of IDataCallback
 * listeners. Register methods run on a fixed pool, hand the listener a snapshot through onComplete
 * and keep it for later onChanged calls. Server JSON enters through the add methods, which merge
 * by key, write beans to the database and then notify listeners. setAccount starts thirteen
 * loaders that report progress through an IInitialCallback.
 */
package com.weldevan.hamimusic.manager;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.weldevan.component.database.exception.DatabaseUnavailableException;
import com.weldevan.component.database.exception.UnsupportedTypeException;
import com.weldevan.component.database.iface.IDatabaseCallback;
import com.weldevan.component.util.Util;
import com.weldevan.hamimusic.HamiMusic;
import com.weldevan.hamimusic.bean.ConnectionBean;
import com.weldevan.hamimusic.bean.NodeBean;
import com.weldevan.hamimusic.database.bean.AlbumDBean;
import com.weldevan.hamimusic.database.bean.FavoritComparator;
import com.weldevan.hamimusic.database.bean.LangDBean;
import com.weldevan.hamimusic.database.bean.RBTComparator;
import com.weldevan.hamimusic.database.bean.RBTDBean;
import com.weldevan.hamimusic.database.bean.RcDBean;
import com.weldevan.hamimusic.database.bean.RcSongDBean;
import com.weldevan.hamimusic.database.bean.SdcardSongDBean;
import com.weldevan.hamimusic.database.bean.SingerDBean;
import com.weldevan.hamimusic.database.bean.SingerStatusComparator;
import com.weldevan.hamimusic.database.bean.SingerStatusDBean;
import com.weldevan.hamimusic.database.bean.SongDBean;
import com.weldevan.hamimusic.database.bean.SonglistDBean;
import com.weldevan.hamimusic.database.bean.SonglistEventDBean;
import com.weldevan.hamimusic.database.bean.StyleDBean;
import com.weldevan.hamimusic.database.bean.TypeDBean;
import com.weldevan.hamimusic.database.bean.UserDBean;
import com.weldevan.hamimusic.database.bean.UserStatusComparator;
import com.weldevan.hamimusic.database.bean.UserStatusDBean;
import com.weldevan.hamimusic.database.bean.base.MediaBaseDBean;
import com.weldevan.hamimusic.database.bean.comparator.AlbumComparator;
import com.weldevan.hamimusic.database.bean.comparator.RcComparator;
import com.weldevan.hamimusic.database.bean.comparator.SongComparator;
import com.weldevan.hamimusic.event.GlobalEvent;
import com.weldevan.hamimusic.event.LangListEvent;
import com.weldevan.hamimusic.event.QueryMeEvent;
import com.weldevan.hamimusic.event.QueryRBTEvent;
import com.weldevan.hamimusic.event.StyleListEvent;
import com.weldevan.hamimusic.event.TypeListEvent;
import com.weldevan.hamimusic.event.base.Event;
import com.weldevan.hamimusic.event.iface.IEventCallback;
import com.weldevan.hamimusic.iface.IDataCallback;
import com.weldevan.hamimusic.iface.IDataGetCallback;
import com.weldevan.hamimusic.iface.IInitialCallback;
import com.weldevan.hamimusic.media.MediaController;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataManager {

	/**
	 * init starts exactly this many loaders; each passes the running value of initCount to
	 * initialFinish, so a caller can compare the reported number against this constant to tell
	 * when loading is done.
	 */
	public static final int INIT_FUNCTION_COUNT_COUNT = 13;
	
	/**
	 * Row limit passed to SonglistEventDBean.query when a smart song list is built, both at
	 * startup and after addSmartEvent records a new event.
	 */
	public static final int MAX_SMART_PLAYLIST = 49;
	/**
	 * When one addSongs payload holds more songs than this, a show-dialog global event is fired
	 * before parsing and a dismiss event after the last song.
	 */
	public static final int MAX_LOADING_SONG_COUNT = 100; 
	
	/**
	 * Values stored in UserStatusDBean.statusType by addStatuses, chosen from the int selector
	 * passed by the caller.
	 */
	public static final String STATUS_TYPE_MY_STATUS = "mystatus";
	public static final String STATUS_TYPE_USER_SHARE = "usershare";

	/**
	 * Selectors for addStatuses: they pick which statusType string is stored and whether status
	 * listeners or share listeners are notified afterwards.
	 */
	public static final int STATUS_MY_STATUS = 0;
	public static final int STATUS_USER_STATUS = 1;
	
	/**
	 * Caller-side selectors for getRBTList, deleteRBT and getRBTBoxList; they are mapped onto the
	 * RBTTYPE strings below, which are also the JSON array names read by addRBT.
	 */
	public static final int TYPE_MYRBT = 1;
	public static final int TYPE_NEWRBT = 0;
	private static final String RBT_TYPE_NEWRBT = "UnUsedRbts";
	private static final String RBT_TYPE_MYRBT = "Rbts";
	/**
	 * Name of the nested array holding the tones inside a box entry, read by addRBT when IS_BOX is
	 * "1".
	 */
	private static final String RBT_BOX_BRT = "RBTS";
	/**
	 * Field read from the first Rbt element by storeRentRBT and saved under PREF_RBT_ISRENT.
	 */
	private static final String RBT_ISRENT = "RENT";
	
	
	/**
	 * Size of the fixed pool that runs every asynchronous read, register, unregister and loader
	 * task of this class.
	 */
	private final int THREAD_MAX = 100;
		
	/**
	 * Created lazily by getInstance; every caller shares this one object and its caches.
	 */
	private static DataManager mDataManager;
	
	private String mAccount;
	private Context mContext;
	/**
	 * Set by the album/song loader and the SD-card loader when they finish; whichever finishes
	 * second sees the other flag and, when restore was requested, restores the player's song list.
	 */
	private boolean isInitAlbumAndSong;
	private boolean isInitSdcardSong;
	/**
	 * Shared by the thirteen loaders; reset to zero by init and incremented once per reported
	 * loader completion.
	 */
	private final AtomicInteger initCount = new AtomicInteger();

    /**
     * Root of the SD-card folder tree built by addLeaf; listeners receive it as a one-element list
     * and walk its children themselves.
     */
    private NodeBean mRootNode;
	
	/**
	 * All asynchronous work goes through this pool except registerRcListener and
	 * registerRcSongListener, which start their own threads.
	 */
	private Executor mThreadPool;
	/**
	 * Activities added by addActivity and returned as the live list by getActivity; removeActivity
	 * clears the whole list at once.
	 */
	private List<Activity> mActivityList;
	
	/**
	 * Preference file named after the QueryMeEvent class; addUsers copies the profile fields below
	 * into it so they are readable without the database.
	 */
	private static final String PREF_USER = QueryMeEvent.class.getSimpleName();
	private static final String PREF_USER_NICKNAME = "nickname";
	private static final String PREF_USER_PHOTOPUBLIC = "public";
	private static final String PREF_USER_COUNTFOLLOW = "countfollow";
	private static final String PREF_USER_FOLLOWID = "followid";
	private static final String PREF_USER_SYNCFB = "syncfb";
	private static final String PREF_USER_SYNCPK = "syncpk";
	private static final String PREF_USER_SYNCTW = "syncTW";
	private static final String PREF_USER_COUNTSHARE = "countshare";
	private static final String PREF_USER_COUNTBUY = "countbuy";
	private static final String PREF_USER_COUNTTRIAL = "counttrial";
	private static final String PREF_USER_COUNTLIKE = "countlike";
	private static final String PREF_USER_PICVERSION = "picversion";
	
	/**
	 * Preference file named after the QueryRBTEvent class; addRBT stores the top-level tone counts
	 * here and storeRentRBT stores the rent flag.
	 */
	private static final String PREF_RBT =QueryRBTEvent.class.getSimpleName();
	private static final String PREF_RBT_MYRBTCOUNT = "myrbt";
	private static final String PREF_RBT_ISRENT = "isrent";
	private static final String PREF_RBT_NEWRBTCOUNT = "newrbt";
	
	private static final String PREF_EVENTMANAGER_NOTIFY = "Event_Notify";

	/****************************Songlist Resource***********************************/	
	
	private List<SonglistDBean> mSmartSonglistList;
	/**
	 * Smart song lists keyed by SonglistDBean.getKey; entries are built from recorded song events
	 * rather than from server JSON.
	 */
	private Map<String, SonglistDBean> mSmartSonglistMap;
	/**
	 * Listeners for smart song lists; notified after songs or albums are merged and, optionally,
	 * after addSmartEvent.
	 */
	private List<IDataCallback> mSmartSonglistCallbacks;
	
	/**
	 * Listeners for the player's current song list, whose data comes from MediaController rather
	 * than from a cache in this class.
	 */
	private List<IDataCallback> mCurrentSonglistCallbacks;
	
	/****************************Song Resource***********************************/	
	private List<SongDBean> mSongList;
	/**
	 * Songs looked up by id in getSong, getSongSync, isMyFavoriteAndIsBought and
	 * getMediaPlayerList; the loader fills it by SONG_ID and addSong by getKey.
	 */
	private Map<String, SongDBean> mSongMap;
	private List<IDataCallback> mSongCallbacks;
	
	/****************************RBT Resource***********************************/	
	private List<RBTDBean> mRBTList;
	/**
	 * Holds whatever list setEditList was given, stored by reference; reset clears it.
	 */
	private List<RBTDBean> mEditList;
	/**
	 * Ring-back tones keyed by getKey, including the tones that sit inside a box (those carry a
	 * non-empty Box_ID).
	 */
	private Map<String, RBTDBean> mRBTMap;
	/**
	 * Scratch map used only inside addRBT: it holds the keys present in the current payload so
	 * local tones missing from it can be found and deleted.
	 */
	private Map<String, RBTDBean> mRBTTempMap;
	private List<IDataCallback> mNewRBTCallbacks;
	private List<IDataCallback> mMyRBTCallbacks;
	
	/****************************Rc Resource***********************************/	
	private List<RcDBean> mRcList;
	/**
	 * Radio channels keyed by getKey; addRcs and initRcFromDB make sure the favorite channel from
	 * RcDBean.obtainMyFavorite is present.
	 */
	private Map<String, RcDBean> mRcMap;
	private List<IDataCallback> mRcCallbacks;
	/**
	 * Listeners told about one channel at a time, after its songs have been fetched from the feed
	 * in addRcSync.
	 */
	private List<IDataCallback> mRcSongCallbacks;
	
	/****************************Album Resource***********************************/	
	private List<AlbumDBean> mAlbumList;
	/**
	 * Albums keyed by ALBUM_ID; placeholder albums are put here before their database read
	 * finishes so a second song of the same album does not start another read.
	 */
	private Map<String, AlbumDBean> mAlbumMap;
	private List<IDataCallback> mAlbumCallbacks;
	
	/****************************Singer Resource***********************************/	
	private List<SingerDBean> mSingerList;
	/**
	 * Singers keyed by SINGER_ID; like albums, placeholders are inserted before their asynchronous
	 * lookup completes.
	 */
	private Map<String, SingerDBean> mSingerMap;
	private List<IDataCallback> mSingerCallbacks;
	
	/****************************Lang Resource***********************************/	
	private List<LangDBean> mLangList;
	private Map<String, LangDBean> mLangMap;
	private List<IDataCallback> mLangCallbacks;
	
	/****************************Type Resource***********************************/	
	private List<TypeDBean> mTypeList;
	private Map<String, TypeDBean> mTypeMap;
	private List<IDataCallback> mTypeCallbacks;
	
	/****************************Style Resource***********************************/	
	private List<StyleDBean> mStyleList;
	private Map<String, StyleDBean> mStyleMap;
	private List<IDataCallback> mStyleCallbacks;
	
	/****************************User Resource***********************************/	
	private List<UserDBean> mUserList;
	private Map<String, UserDBean> mUserMap;
	private List<IDataCallback> mUserCallbacks;

	/****************************User Status Resource***********************************/
	private List<UserStatusDBean> mUserStatusList;
	/**
	 * Holds both the account's own statuses and song/album shares; the two listener groups below
	 * see different filtered views of the same list.
	 */
	private Map<String, UserStatusDBean> mUserStatusMap;
	private List<IDataCallback> mUserStatusCallbacks;
	private List<IDataCallback> mUserShareCallbacks;
	
	/****************************Singer Status Resource***********************************/	
	private List<SingerStatusDBean> mSingerStatusList;
	private Map<String, SingerStatusDBean> mSingerStatusMap;
	private List<IDataCallback> mSingerStatusCallbacks;
	
	/****************************Sdcard Resource***********************************/	
	private List<SdcardSongDBean> mSdcardSongList;
	/**
	 * SD-card songs keyed by their FULLPATH; the same songs also appear as leaves in the mRootNode
	 * tree.
	 */
	private Map<String, SdcardSongDBean> mSdcardSongMap;
	private List<IDataCallback> mSdcardSongCallbacks;
	
	/****************************MySongList Resource***********************************/	
	private List<SonglistDBean> mMySonglistList;
	/**
	 * User-made song lists keyed by getKey; deleteMySonglist finds entries by NAME.
	 */
	private Map<String, SonglistDBean> mMySonglistMap;
	private List<IDataCallback> mMySonglistCallbacks;
	
	private boolean restoreFlag;
	
	/**
	 * Builds every container empty up front so the synchronized blocks and listener loops never
	 * meet a null field before the loaders run.
	 */
	private DataManager(){
		
		mSongList = new ArrayList<SongDBean>();
		mSongMap = new HashMap<String, SongDBean>();
		mSongCallbacks = new ArrayList<IDataCallback>();
		
		mAlbumList = new ArrayList<AlbumDBean>();
		mAlbumMap = new HashMap<String, AlbumDBean>();
		mAlbumCallbacks = new ArrayList<IDataCallback>();
		
		mSingerList = new ArrayList<SingerDBean>();
		mSingerMap = new HashMap<String, SingerDBean>();
		mSingerCallbacks = new ArrayList<IDataCallback>();
		
		mLangList = new ArrayList<LangDBean>();
		mLangMap = new HashMap<String, LangDBean>();
		mLangCallbacks = new ArrayList<IDataCallback>();
		
		mTypeList = new ArrayList<TypeDBean>();
		mTypeMap = new HashMap<String, TypeDBean>();
		mTypeCallbacks = new ArrayList<IDataCallback>();
		
		mStyleList = new ArrayList<StyleDBean>();
		mStyleMap = new HashMap<String, StyleDBean>();
		mStyleCallbacks = new ArrayList<IDataCallback>();

		mRcList = new ArrayList<RcDBean>();
		mRcMap = new HashMap<String, RcDBean>();
		mRcCallbacks = new ArrayList<IDataCallback>();
		mRcSongCallbacks = new ArrayList<IDataCallback>();
		
		mUserList = new ArrayList<UserDBean>();
		mUserMap = new HashMap<String, UserDBean>();
		mUserCallbacks = new ArrayList<IDataCallback>();
		
		mUserStatusList = new ArrayList<UserStatusDBean>();
		mUserStatusMap = new HashMap<String, UserStatusDBean>();
		mUserStatusCallbacks = new ArrayList<IDataCallback>();
		mUserShareCallbacks = new ArrayList<IDataCallback>();
		
		mSingerStatusList = new ArrayList<SingerStatusDBean>();
		mSingerStatusMap = new HashMap<String, SingerStatusDBean>();
		mSingerStatusCallbacks = new ArrayList<IDataCallback>();

		mRBTList = new ArrayList<RBTDBean>();
		mEditList = new ArrayList<RBTDBean>();
		mRBTMap = new HashMap<String, RBTDBean>();
		mRBTTempMap = new HashMap<String, RBTDBean>();
		mNewRBTCallbacks = new ArrayList<IDataCallback>();
		mMyRBTCallbacks = new ArrayList<IDataCallback>();
		
		mSmartSonglistList = new ArrayList<SonglistDBean>();
		mSmartSonglistMap = new HashMap<String, SonglistDBean>();
		mSmartSonglistCallbacks = new ArrayList<IDataCallback>();
		
		mCurrentSonglistCallbacks = new ArrayList<IDataCallback>();
		
		mSdcardSongList = new ArrayList<SdcardSongDBean>();
		mSdcardSongMap = new HashMap<String, SdcardSongDBean>();
		mSdcardSongCallbacks = new ArrayList<IDataCallback>();
		
		mMySonglistList = new ArrayList<SonglistDBean>();
		mMySonglistMap = new HashMap<String, SonglistDBean>();
		mMySonglistCallbacks = new ArrayList<IDataCallback>();
		
		mActivityList = new ArrayList<Activity>();
		mRootNode = new NodeBean();
		
		mThreadPool = Executors.newFixedThreadPool(THREAD_MAX);
	}
	
	/**
	 * Empties the in-memory caches without touching the database and without notifying listeners;
	 * registered callbacks stay in place. It needs mContext to be set, because the favorite
	 * channel is identified through RcDBean.obtainMyFavorite(mContext).
	 */
	public void reset(){
		mSongList.clear();
		mSongMap.clear();
		
		mAlbumList.clear();
		mAlbumMap.clear();
		
		// The favorite channel entry stays in mRcMap and mRcList and only its songs are dropped,
		// so the channel survives a reset while all other channels remain untouched.
		if(mRcMap.containsKey(RcDBean.obtainMyFavorite(mContext).RC_ID)){
			mRcMap.get(RcDBean.obtainMyFavorite(mContext).RC_ID).clearRcSongs();
		}
		
		mMySonglistList.clear();
		mMySonglistMap.clear();
		
		mLangList.clear();
		mLangMap.clear();
		
		mRBTList.clear();
		mRBTMap.clear();
		
		mSdcardSongList.clear();
		mSdcardSongMap.clear();
		
		mSingerList.clear();
		mSingerMap.clear();
		
		mSingerStatusList.clear();
		mSingerStatusMap.clear();
		
		mSmartSonglistList.clear();
		mSmartSonglistMap.clear();

		mStyleList.clear();
		mStyleMap.clear();
		
		mTypeList.clear();
		mTypeMap.clear();
		
		mUserStatusList.clear();
		mUserStatusMap.clear();
		
		mEditList.clear();
		mUserList.clear();
		mUserMap.clear();
		// Only a hint to the runtime after dropping references to the cached beans; nothing here
		// depends on it running.
		System.gc();
		
	}

	/**
	 * Creates the shared instance on the first call and returns that same object afterwards.
	 */
	public static DataManager getInstance(){
		
		if(mDataManager == null){
			mDataManager = new DataManager();
		}
		return mDataManager;
	}
	
	public String getAccount(){
		return mAccount;
	}
	
	/**
	 * Replaces the account with a fixed placeholder string; because setAccount only reloads when
	 * the account differs, a later setAccount with a real account will trigger a full reload.
	 */
	public void clearAccount(){
		mAccount = "trail";
	}
	
	/**
	 * Reloads only when the account changes: a null current account counts as a change. Example:
	 * with "A" current, setAccount("A", ...) does nothing and the callback is never called;
	 * setAccount("B", ...) stores "B" and starts init. The method returns before any loader
	 * finishes.
	 */
	public void setAccount(String account,boolean restore,IInitialCallback callback){
		
		if(mDataManager.getAccount() == null || !mDataManager.getAccount().equals(account)){
			mAccount = account;
			init(restore,callback);
			if(account != null && !account.equals("trial")){
			}	
		}

	}
	

	public Context getContext(){
		return mContext;
	}
	
	/**
	 * Must run before any other method that touches mContext, since every bean, preference and
	 * database call uses it. It also loads radio channels with no progress callback, so the
	 * favorite channel is ready before an account is set.
	 */
	public void init(Context context) {
		mContext = context;
		initRcFromDB(null);
	}

	/**
	 * Stores the activity in a plain list with no duplicate check.
	 */
	public void addActivity(Activity activity){
		mActivityList.add(activity);
	}
	
	public List<Activity> getActivity(){
		return mActivityList;
	}
	
	public void removeActivity(){
		mActivityList.clear();
	}
	
	public void registerUserDataListener(final IDataCallback callback) {
		// Runs on the pool: delivers a list holding the cached user whose key equals the current
		// account, or an empty list, then keeps the callback for later onChanged calls. onComplete
		// runs while the user locks are held.
		mThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				List<UserDBean> list = new ArrayList<UserDBean>();
				synchronized (mUserList) {
					synchronized (mUserMap) {
						if (mUserMap.containsKey(mAccount)) {
							list.add(mUserMap.get(mAccount));
						}
						if (callback != null) {
							callback.onComplete(list);
							synchronized (mUserCallbacks) {
								mUserCallbacks.add(callback);
							}
						}
					}
				}
			}
		});

	}
	
	public void unregisterUserDataListener(final IDataCallback callback){
		// Removal happens later on a pool thread, so a notification already in progress can still
		// reach this callback.
		mThreadPool.execute(new Runnable(){
			@Override
			public void run() {		
				if(callback != null){
					synchronized(mUserCallbacks){
						mUserCallbacks.remove(callback);
					}
				}
			}
		});	
	}
	
	/**
	 * Empties the user cache in memory only and tells listeners, which then receive an empty list;
	 * the database rows stay.
	 */
	public void clearUserData(){
		synchronized (mUserList) {
			synchronized (mUserMap) {
				if(mUserList != null){
					mUserList.clear();
				}
				if(mUserMap != null){
					mUserMap.clear();
				}
				notifyUserDataChange();
			}
		}
	}
	
	/**
	 * Each listener gets its own fresh list holding at most the current account's user, so one
	 * listener changing its list cannot affect another.
	 */
	private void notifyUserDataChange() {
		synchronized (mUserCallbacks) {
			Iterator<IDataCallback> iterator = mUserCallbacks.iterator();
			while (iterator.hasNext()) {
				IDataCallback callback = iterator.next();
				List<UserDBean> list = new ArrayList<UserDBean>();
				synchronized (mUserMap) {
					if (mUserMap.containsKey(mAccount)) {
						list.add(mUserMap.get(mAccount));
					}
					if (callback != null) {
						callback.onChanged(list);
					}
				}
			}
		}
	}
	
	public void getUser(final String account,final IDataGetCallback callback) {
		// Does nothing when callback is null; otherwise the callback receives the cached user or
		// null when the account is unknown, on a pool thread.
		if(callback != null){
			mThreadPool.execute(new Runnable(){
				
				@Override
				public void run() {
					synchronized (mUserMap) {
						callback.getData(mUserMap.get(account));
					}
				}
				
			});
		}
	}
	
	public void updateUser(final UserDBean user) {
		// Replaces the map entry and every list entry with the same key, then writes the bean and
		// notifies. A user absent from the list is only put in the map.
		mThreadPool.execute(new Runnable(){
			
			@Override
			public void run() {
				synchronized (mUserList) {
					synchronized (mUserMap) {
						mUserMap.put(user.getKey(), user);
						for (int i = 0; i < mUserList.size(); i++) {
							if (mUserList.get(i).getKey()
									.equals(user.getKey())) {
								mUserList.set(i, user);
							}
						}
						user.write(null);
						notifyUserDataChange();
					}
				}
			}
		});
	}

	public void getUserFromJSONString(final JSONObject jsonobject,
			final IDataGetCallback callback) {
		// Parses the first USERS element into a new bean tagged with the current account and hands
		// it to the callback without caching or writing it. When USERS is missing or parsing
		// fails, the callback is not called.
		mThreadPool.execute(new Runnable(){
			@Override
			public void run() {
				if (!jsonobject.isNull("USERS")) {
					try {
						JSONArray jsonArray = jsonobject.getJSONArray("USERS");
						JSONObject obj = jsonArray.getJSONObject(0);
						try {
							UserDBean user = new UserDBean(mContext);
							user.ACCOUNT = mAccount;
							user.setUser(obj);
							if(callback != null){
								callback.getData(user);
							}
						} catch (UnsupportedTypeException e) {
							e.printStackTrace();
						} catch (DatabaseUnavailableException e) {
							e.printStackTrace();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	public void addUsers(JSONObject jsonobject){
		// Parses the first USERS element, refreshes the cached icon if the picture version
		// changed, merges the user via addUser and copies the profile fields into the PREF_USER
		// preferences. A missing profile key makes getString throw, so the preferences are skipped
		// after addUser has already run. Listeners are notified even when USERS is absent.
		if (!jsonobject.isNull("USERS")) {
			try {
				JSONArray jsonArray = jsonobject.getJSONArray("USERS");
				JSONObject obj = jsonArray.getJSONObject(0);
				try {
					UserDBean user = new UserDBean(mContext);
					user.ACCOUNT = mAccount;
					user.setUser(obj);
					
					// A stale icon is dropped only when the icon file exists, the photo is public
					// and the cached user's pic_version differs; the cached version is then
					// updated and written, so the following addUser sees equal versions and skips
					// its own delete and download.
					if(user.isIconExists()){
						if(user.isPublicPhoto.equals("1")){
							if(mUserMap.containsKey(user.getKey())){
								if(!mUserMap.get(user.getKey()).pic_version.equals(user.pic_version)){
									user.getIconFile().delete();
									mUserMap.get(user.getKey()).pic_version = user.pic_version;
									mUserMap.get(user.getKey()).write(null);
									ResourceManager.getInstance().clearCache(user.ACCOUNT);
								}
							}
						}
					}
					
					addUser(user,true,null);

					mContext.getSharedPreferences(PREF_USER, Context.MODE_PRIVATE).edit().
					putString(PREF_USER_NICKNAME, obj.getString("nickname")).
					putString(PREF_USER_PHOTOPUBLIC, obj.getString("isPublicPhoto")).
					putString(PREF_USER_SYNCFB, obj.getString("syncFB")).
					putString(PREF_USER_SYNCPK, obj.getString("syncPK")).
					putString(PREF_USER_SYNCTW, obj.getString("syncTW")).
					putString(PREF_USER_COUNTSHARE, obj.getString("countShare")).
					putString(PREF_USER_COUNTBUY, obj.getString("countBuy")).
					putString(PREF_USER_COUNTTRIAL, obj.getString("countTrial")).
					putString(PREF_USER_COUNTLIKE, obj.getString("countLike")).
					putString(PREF_USER_COUNTFOLLOW, obj.getString("countFollow")).
					putString(PREF_USER_FOLLOWID, obj.getString("followSingerID")).
					putString(PREF_USER_PICVERSION, obj.getString("pic_version")).
					commit();

				} catch (UnsupportedTypeException e) {
					e.printStackTrace();
				} catch (DatabaseUnavailableException e) {
					e.printStackTrace();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		notifyUserDataChange();
	}
	/**
	 * Merges into the cached object when the key is known, so references handed to listeners stay
	 * valid; otherwise optionally writes the new bean and indexes it. Any exception is printed and
	 * swallowed, leaving the caches as they were at that point.
	 */
	public void addUser(final UserDBean user,final boolean isWrite,final IDatabaseCallback callback){
		try{
			if(mUserMap.containsKey(user.getKey())){
				synchronized(mUserMap){
					UserDBean origin = mUserMap.get(user.getKey());
					// A changed picture version means the local icon is out of date: it is deleted
					// and fetched again before the merge.
					if(!origin.pic_version.equals(user.pic_version)){
						origin.getIconFile().delete();
						origin.downloadIcon();
					}
					origin.mergeFrom(user,new UserDBean(mContext));
					origin.write(callback);
				}
			}
			else{
				if(isWrite){
					user.write(callback);
				}
				synchronized(mUserList){
					synchronized(mUserMap){
						mUserList.add(user);
						mUserMap.put(user.getKey(), user);
					}
				}
			}
				
		}catch(Exception e){
			e.printStackTrace();
		}
		
		
	}
	
	/**************************RBT begin******************************/
	
	public void registerMyRBTListener(final IDataCallback callback) {
		// Delivers "my" tones that are not inside a box (empty Box_ID), read from the map, so
		// their order is the map's order; notifyMyRBTChange later lists them in mRBTList order
		// instead.
		mThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				List<RBTDBean> list = new ArrayList<RBTDBean>();
				synchronized (mRBTList) {
					synchronized (mRBTMap) {
						Iterator<Map.Entry<String, RBTDBean>> iterator = mRBTMap
								.entrySet().iterator();
						while (iterator.hasNext()) {
							Map.Entry<String, RBTDBean> item = iterator.next();
							RBTDBean rbt = item.getValue();
							if (rbt.RBTTYPE.equals(RBT_TYPE_MYRBT)
									&& rbt.Box_ID.equals("")) {
								list.add(rbt);
							}
						}
						if (callback != null) {
							callback.onComplete(list);
							synchronized (mMyRBTCallbacks) {
								mMyRBTCallbacks.add(callback);
							}
						}
					}
				}
			}
		});

	}

	public void registerNewRBTListener(final IDataCallback callback) {
		// Same as registerMyRBTListener but for unused new tones, filtered on RBT_TYPE_NEWRBT with
		// an empty Box_ID.
		mThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				List<RBTDBean> list = new ArrayList<RBTDBean>();
				synchronized (mRBTList) {
					synchronized (mRBTMap) {
						Iterator<Map.Entry<String, RBTDBean>> iterator = mRBTMap
								.entrySet().iterator();
						while (iterator.hasNext()) {
							Map.Entry<String, RBTDBean> item = iterator.next();
							RBTDBean rbt = item.getValue();
							if (rbt.RBTTYPE.equals(RBT_TYPE_NEWRBT)
									&& rbt.Box_ID.equals("")) {
								list.add(rbt);
							}
						}
						if (callback != null) {
							callback.onComplete(list);
							synchronized (mNewRBTCallbacks) {
								mNewRBTCallbacks.add(callback);
							}
						}
					}
				}
			}
		});
	}

	public void unregisterNewRBTListener(final IDataCallback callback) {
		// Removal runs later on the pool; a null callback is ignored.
		mThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					synchronized (mNewRBTCallbacks) {
						mNewRBTCallbacks.remove(callback);
					}
				}
			}
		});
	}

	public void unregisterMyRBTListener(final IDataCallback callback) {
		mThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					synchronized (mMyRBTCallbacks) {
						mMyRBTCallbacks.remove(callback);
					}
				}
			}
		});
	}

	/**
	 * Rebuilds the filtered list once per listener from mRBTList under its lock, so each listener
	 * gets its own list of top-level new tones.
	 */
	private void notifyNewRBTChange() {
		synchronized (mNewRBTCallbacks) {
			Iterator<IDataCallback> iterator = mNewRBTCallbacks.iterator();
			while (iterator.hasNext()) {
				IDataCallback callback = iterator.next();
				List<RBTDBean> list = new ArrayList<RBTDBean>();
				synchronized (mRBTList) {
					for (int i = 0; i < mRBTList.size(); i++) {
						if (mRBTList.get(i).RBTTYPE.equals(RBT_TYPE_NEWRBT)
								&& mRBTList.get(i).Box_ID.equals("")) {
							list.add(mRBTList.get(i));
						}
					}
					if (callback != null) {
						callback.onChanged(list);
					}
				}
				
			}
		}
	}

	/**
	 * Same as notifyNewRBTChange but for top-level tones of RBT_TYPE_MYRBT.
	 */
	private void notifyMyRBTChange() {
		Log.e("notify", "notifyMyRBTChange");
		synchronized (mMyRBTCallbacks) {
			Iterator<IDataCallback> iterator = mMyRBTCallbacks.iterator();
			while (iterator.hasNext()) {
				IDataCallback callback = iterator.next();
				List<RBTDBean> list = new ArrayList<RBTDBean>();
				synchronized (mRBTList) {
					for (int i = 0; i < mRBTList.size(); i++) {
						if (mRBTList.get(i).RBTTYPE.equals(RBT_TYPE_MYRBT)
								&& mRBTList.get(i).Box_ID.equals("")) {
							list.add(mRBTList.get(i));
						}
					}
					if (callback != null) {
						callback.onChanged(list);
					}
				}
					
			}
		}
	}
	
	public void getRBTList(final int RBTType,final IDataCallback callback)
	{
		// One-shot query with no registration. Example: RBTType TYPE_MYRBT returns top-level
		// "Rbts" tones; any value other than the two selectors yields an empty list.
		mThreadPool.execute(new Runnable()
		{
			@Override
			public void run() {
				synchronized (mRBTMap) {
					List<RBTDBean> mRBT =new ArrayList<RBTDBean>();
					Iterator<Map.Entry<String, RBTDBean>> iterator = mRBTMap
							.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry<String, RBTDBean> item = iterator.next();
						RBTDBean rbt = item.getValue();

						switch (RBTType) {
						case TYPE_NEWRBT:
							if (rbt.RBTTYPE.equals(RBT_TYPE_NEWRBT) && rbt.Box_ID.equals("")) {
								mRBT.add(rbt);
							}
							break;
						case TYPE_MYRBT:
							if (rbt.RBTTYPE.equals(RBT_TYPE_MYRBT) && rbt.Box_ID.equals("")) {
								mRBT.add(rbt);
							}
							break;
						default:
							break;
						}
					}
					if(callback != null)
						callback.onComplete(mRBT);
				}
				
			}
		});
	}
	
    public void deleteRBT(final int RBTType, final List<RBTDBean> RBT ,final IDataCallback callback) {
        // For each given tone still cached: deletes its row, removes it from map and list and, for
        // a box, also removes the tones whose Box_ID equals the box ID. The callback then receives
        // the remaining top-level tones of RBTType. Registered RBT listeners are not notified
        // here.
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
            	
                synchronized (mRBTList) {
                    synchronized (mRBTMap) {
                        for(int k = 0 ; k<RBT.size() ; k++)
                        {
	                        if (mRBTMap.containsKey(RBT.get(k).getKey())) {
	                            RBT.get(k).delete(null);
	                            mRBTMap.remove(RBT.get(k).getKey());
	                            mRBTList.remove(RBT.get(k));
	                            if(RBT.get(k).IS_BOX.equals("1"))
	                            {
	                            	// also delete every ring-back tone that belongs to this box
	                            	for(int i = 0 ;  i < mRBTList.size() ; i++)
	                            	{
	                            		if(mRBTList.get(i).Box_ID.equals(RBT.get(k).ID))
	                            		{
	                            			 mRBTList.get(i).delete(null);
	    	                            	 mRBTMap.remove(mRBTList.get(i).getKey());
	    	                            	 mRBTList.remove(mRBTList.get(i));
	    	                            	 // Removal shifts later entries left, so the index
	    	                            	 // steps back to revisit the same slot. Example: in
	    	                            	 // [a, b, c] with b matching at 1, c moves to 1 and is
	    	                            	 // checked next.
	    	                            	 i--;
	                            		}
	                            	}
	                            }
	                        }
                        }
                        if (callback != null) {
                            List<RBTDBean> list = new ArrayList<RBTDBean>();
                            switch (RBTType) {
                                case TYPE_NEWRBT:
                                for (RBTDBean rbt : mRBTList) {
                                    if (rbt.RBTTYPE.equals(RBT_TYPE_NEWRBT) && rbt.Box_ID.equals("")) {
                                        list.add(rbt);
                                    }
                                }
                                break;
                                case TYPE_MYRBT:
                                for (RBTDBean rbt : mRBTList) {
                                    if (rbt.RBTTYPE.equals(RBT_TYPE_MYRBT)&& rbt.Box_ID.equals("")) {
                                        list.add(rbt);
                                    }
                                }
                                break;
                                default :
                                    break;
                            }
                            callback.onComplete(list);
                        }
                    }
                }
            }
        });

    }

	public void setEditList(List<RBTDBean> list)
	{
		// Stores the caller's list itself, not a copy, so later changes by the caller show up
		// through getEditList.
		mEditList = list;
	}
	
	public List<RBTDBean> getEditList()
	{
		return mEditList;
	}
	public void settingRBT(final List<RBTDBean> rbt,final IDataCallback callback){
		// Moves the given cached tones to "my" tones: sets the type and modify time and writes
		// each one; for a box, the tones whose Box_ID equals the box key are moved too. The
		// callback gets the remaining top-level new tones, then the list is re-sorted and both
		// listener groups are notified.
		mThreadPool.execute(new Runnable(){
			@Override
			public void run() {
				synchronized(mRBTList)
				{
                    synchronized(mRBTMap)
                    {
                        for(int i = 0 ; i< rbt.size() ; i++)
                        {
                            if(mRBTMap.containsKey(rbt.get(i).getKey()))
                            {
                                rbt.get(i).RBTTYPE = RBT_TYPE_MYRBT;
                                rbt.get(i).modifyTime = Long.toString(System.currentTimeMillis());
                                rbt.get(i).write(null);
                                if(rbt.get(i).IS_BOX.equals("1"))
                                {
                                    for(int j = 0; j<mRBTList.size() ; j++ )
                                    {
                                        if(mRBTList.get(j).Box_ID.equals(rbt.get(i).getKey()))
                                        {
                                            mRBTList.get(j).RBTTYPE = RBT_TYPE_MYRBT;
                                            rbt.get(i).modifyTime = Long.toString(System.currentTimeMillis());
                                            mRBTList.get(j).write(null);
                                        }
                                    }
                                }

                            }
                        }
                    }

                    if(callback!=null){
                        List<RBTDBean> list = new ArrayList<RBTDBean>();

                        for (int i = 0 ; i < mRBTList.size() ; i++){
                        	if (mRBTList.get(i).RBTTYPE.equals(RBT_TYPE_NEWRBT)&& mRBTList.get(i).Box_ID.equals(""))
                        		list.add(mRBTList.get(i));
                        }
                        callback.onComplete(list);
                    }
                    // Sorting happens after the callback ran, so the callback saw the list in its
                    // previous order while the listeners notified below see the
                    // settingtime-descending order.
                    if(mRBTList != null){
        				try {
        					Collections.sort(mRBTList, new RBTComparator(RBTComparator.ORDER_SETTINGTIME_DESC));
        				} catch (Exception e) {
        					e.printStackTrace();
        				}
        			}
				}
                notifyMyRBTChange();
                notifyNewRBTChange();
			}
		});
	}
	
	public void getRBTBoxList(final int RBTType,final String RBTID,final IDataGetCallback callback)
	{
		mThreadPool.execute(new Runnable()
		{
			@Override
			public void run() {
				synchronized (mRBTList) {
					List<RBTDBean> mRBTBox =new ArrayList<RBTDBean>();
					Iterator<RBTDBean> iterator = mRBTList.iterator();
					while (iterator.hasNext()) {
						RBTDBean rbt = iterator.next();
						switch (RBTType) {
						case TYPE_NEWRBT:
							if (rbt.RBTTYPE.equals(RBT_TYPE_NEWRBT) && rbt.Box_ID.equals(RBTID)) {
								mRBTBox.add(rbt);
							}
							break;
						case TYPE_MYRBT:
							if (rbt.RBTTYPE.equals(RBT_TYPE_MYRBT) && rbt.Box_ID.equals(RBTID)) {
								mRBTBox.add(rbt);
							}
							break;
						default:
							break;
						}
					}
					if(callback != null)
						callback.getData(mRBTBox);
				}
			}
		});
	}
	
	public void storeRentRBT(final JSONObject jsonobject)
	{
		// Saves the RENT field of the first Rbt element as a string preference; a missing Rbt key
		// leaves the stored value unchanged.
		if (!jsonobject.isNull("Rbt")) {
			try {
				JSONArray jsonArray = jsonobject.getJSONArray("Rbt");
				JSONObject obj = jsonArray.getJSONObject(0);

				mContext.getSharedPreferences(PREF_RBT,Context.MODE_PRIVATE).edit()
				.putString(PREF_RBT_ISRENT, obj.getString(RBT_ISRENT)).commit();
	
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}	
	}
	
	public void addRBT(final JSONObject jsonobject){
		// Full sync of both tone types with the server payload. For each type, a missing array
		// deletes every local tone of that type and stores count 0; otherwise each tone (and box
		// member) is merged, local tones of that type absent from the payload are deleted, and the
		// top-level count is stored. Example: local new tones {1,2}, payload {2,3}: 2 merged, 3
		// added, 1 deleted, count 2.
		synchronized (mRBTList) {
			synchronized (mRBTMap) {
				synchronized (mRBTTempMap) {
					int count = 0;
					if (jsonobject.isNull(RBT_TYPE_NEWRBT)) {
						for (int i = 0; i < mRBTList.size(); i++) {
							if (mRBTList.get(i).RBTTYPE.equals(RBT_TYPE_NEWRBT)) {
								mRBTMap.remove(mRBTList.get(i).getKey());
								mRBTList.get(i).delete(null);
								mRBTList.remove(i);
								// Step back after removing so the element that slid into this
								// index is checked too.
								i--;
							}
						}
						mContext.getSharedPreferences(PREF_RBT,
								Context.MODE_PRIVATE).edit()
								.putInt(PREF_RBT_NEWRBTCOUNT, 0).commit();
					} else {
						try {
							// Cleared per type so the absence check below only sees keys from this
							// type's array.
							mRBTTempMap.clear();
							JSONArray jsonArray = jsonobject
									.getJSONArray(RBT_TYPE_NEWRBT);
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject obj = jsonArray.getJSONObject(i);
								try {
									RBTDBean rbt = new RBTDBean(mContext);
									rbt.setRBT(obj);
									rbt.ACCOUNT = mAccount;
									rbt.RBTTYPE = RBT_TYPE_NEWRBT;
									rbt.modifyTime = Long.toString(System.currentTimeMillis());
									// Members of a box get the box's ID as Box_ID, which keeps
									// them out of the top-level lists and lets getRBTBoxList find
									// them.
									if (rbt.IS_BOX.equals("1")) {
										JSONArray jsonArray_RBT = obj
												.getJSONArray(RBT_BOX_BRT);
										for (int j = 0; j < jsonArray_RBT
												.length(); j++) {
											JSONObject obj_RBT = jsonArray_RBT
													.getJSONObject(j);
											RBTDBean rbt_new = new RBTDBean(
													mContext);
											rbt_new.setRBT(obj_RBT);
											rbt_new.ACCOUNT = mAccount;
											rbt_new.Box_ID = rbt.ID;
											rbt_new.RBTTYPE = RBT_TYPE_NEWRBT;
											mRBTTempMap.put(rbt_new.getKey(),
													rbt_new);
											addRBTs(rbt_new, true, null);
										}
									}
									mRBTTempMap.put(rbt.getKey(), rbt);
									addRBTs(rbt, true, null);
								} catch (UnsupportedTypeException e) {
									e.printStackTrace();
								} catch (DatabaseUnavailableException e) {
									e.printStackTrace();
								}
							}
							// Stale tones are collected and removed after the scan so the scan's
							// indices are not shifted while it runs.
							List<RBTDBean> delList = new ArrayList<RBTDBean>();
							for (int i = 0; i < mRBTList.size(); i++) {
								if (!mRBTTempMap.containsKey(mRBTList.get(i)
										.getKey())
										&& mRBTList.get(i).RBTTYPE
												.equals(RBT_TYPE_NEWRBT)) {
									mRBTMap.remove(mRBTList.get(i).ID);
									delList.add(mRBTList.get(i));
									mRBTList.get(i).delete(null);
								}
							}
							for (int i = 0; i < delList.size(); i++) {
								mRBTList.remove(delList.get(i));
							}
							delList.clear();
							count = 0;
							// Counts only top-level tones, so a box with three members counts
							// once.
							for (int i = 0; i < mRBTList.size(); i++) {
								if (mRBTList.get(i).RBTTYPE
										.equals(RBT_TYPE_NEWRBT) && mRBTList.get(i).Box_ID.equals("")) {
									count++;
								}
							}
							mContext.getSharedPreferences(PREF_RBT,
									Context.MODE_PRIVATE).edit()
									.putInt(PREF_RBT_NEWRBTCOUNT, count)
									.commit();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					if (jsonobject.isNull(RBT_TYPE_MYRBT)) {
						for (int i = 0; i < mRBTList.size(); i++) {
							if (mRBTList.get(i).RBTTYPE.equals(RBT_TYPE_MYRBT)) {
								mRBTMap.remove(mRBTList.get(i).getKey());
								mRBTList.get(i).delete(null);
								mRBTList.remove(i);
								i--;
							}
						}

						mContext.getSharedPreferences(PREF_RBT,
								Context.MODE_PRIVATE).edit()
								.putInt(PREF_RBT_MYRBTCOUNT, 0).commit();

					} else {
						try {
							// The same scratch map is reused for the second type; the new-tone
							// keys from above are discarded first.
							mRBTTempMap.clear();
							JSONArray jsonArray = jsonobject
									.getJSONArray(RBT_TYPE_MYRBT);
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject obj = jsonArray.getJSONObject(i);
								try {
									RBTDBean rbt = new RBTDBean(mContext);
									rbt.setRBT(obj);
									rbt.ACCOUNT = mAccount;
									rbt.RBTTYPE = RBT_TYPE_MYRBT;
									rbt.modifyTime = Long.toString(System.currentTimeMillis());
									if (rbt.IS_BOX.equals("1")) {
										if (rbt.IS_BOX.equals("1")) {
											JSONArray jsonArray_RBT = obj
													.getJSONArray(RBT_BOX_BRT);
											for (int j = 0; j < jsonArray_RBT
													.length(); j++) {
												JSONObject obj_RBT = jsonArray_RBT
														.getJSONObject(j);
												RBTDBean rbt_new = new RBTDBean(
														mContext);
												rbt_new.setRBT(obj_RBT);
												rbt_new.ACCOUNT = mAccount;
												rbt_new.Box_ID = rbt.ID;
												rbt_new.RBTTYPE = RBT_TYPE_MYRBT;
												mRBTTempMap
														.put(rbt_new.getKey(),
																rbt_new);
												addRBTs(rbt_new, true, null);
											}
										}
									}
									mRBTTempMap.put(rbt.getKey(), rbt);
									addRBTs(rbt, true, null);
								} catch (UnsupportedTypeException e) {
									e.printStackTrace();
								} catch (DatabaseUnavailableException e) {
									e.printStackTrace();
								}
							}
							List<RBTDBean> delList = new ArrayList<RBTDBean>();
							for (int i = 0; i < mRBTList.size(); i++) {
								if (!mRBTTempMap.containsKey(mRBTList.get(i)
										.getKey())
										&& mRBTList.get(i).RBTTYPE
												.equals(RBT_TYPE_MYRBT)) {
									mRBTMap.remove(mRBTList.get(i).ID);
									delList.add(mRBTList.get(i));
									mRBTList.get(i).delete(null);
								}
							}
							for (int i = 0; i < delList.size(); i++) {
								mRBTList.remove(delList.get(i));
							}
							delList.clear();
							count = 0;
							for (int i = 0; i < mRBTList.size(); i++) {
								if (mRBTList.get(i).RBTTYPE
										.equals(RBT_TYPE_MYRBT) && mRBTList.get(i).Box_ID.equals("")) {
									count++;
								}
							}
							mContext.getSharedPreferences(PREF_RBT,
									Context.MODE_PRIVATE).edit()
									.putInt(PREF_RBT_MYRBTCOUNT, count)
									.commit();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					notifyNewRBTChange();
					notifyMyRBTChange();
				}
			}
		}
	}
	
	/**
	 * Merges into the cached tone when the key exists so the object in list and map stays the
	 * same; otherwise writes (if asked) and indexes the new one. Callers already hold the same
	 * locks, which Java monitors allow to be taken again. Exceptions are printed and swallowed.
	 */
	private void addRBTs(final RBTDBean rbt,final boolean isWrite,final IDatabaseCallback callback){
		try {
			synchronized (mRBTList) {
				synchronized (mRBTMap) {
					if (mRBTMap.containsKey(rbt.getKey())) {
						synchronized (mRBTMap) {
							RBTDBean origin = mRBTMap.get(rbt.getKey());
							origin.mergeFrom(rbt, new RBTDBean(mContext));
							origin.write(callback);
						}
					} else {
						if (isWrite) {
							rbt.write(callback);
						}
						mRBTList.add(rbt);
						mRBTMap.put(rbt.getKey(), rbt);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**************************RBT end******************************/
	
	
	/**************************UserStatus begin******************************/
	

	public void registerUserStatusListener(final IDataCallback callback) {
		// Delivers the statuses posted by the current account: the username equals the account, or
		// "0" plus the username does. Example: username "123" matches account "0123".
		mThreadPool.execute(new Runnable(){
			@Override
			public void run() {
				List<UserStatusDBean> list = new ArrayList<UserStatusDBean>();
				synchronized (mUserStatusList) {
					synchronized (mUserStatusMap) {
						for(int i = 0; i < mUserStatusList.size() ; i++){
							if(mUserStatusList.get(i).username.equals(mAccount)||
									("0"+mUserStatusList.get(i).username).equals(mAccount)){
								list.add(mUserStatusList.get(i));
							}
						}
						if(callback != null){
							callback.onComplete(list);
							synchronized(mUserStatusCallbacks){
								mUserStatusCallbacks.add(callback);
							}
						}
					}
				}
			}
		});
	}
	
	public void registerUserShareListener(final IDataCallback callback) {
		// Delivers every status whose shareTarget is "song" or "album", whoever posted it.
		mThreadPool.execute(new Runnable(){
			@Override
			public void run() {
				List<UserStatusDBean> list = new ArrayList<UserStatusDBean>();
				synchronized (mUserStatusList) {
					synchronized (mUserStatusMap) {
						for (int i = 0; i < mUserStatusList.size(); i++) {
							if (mUserStatusList.get(i).shareTarget.equals("song")
									|| mUserStatusList.get(i).shareTarget
											.equals("album")) {
								list.add(mUserStatusList.get(i));
							}
						}
						if(callback != null){
							callback.onComplete(list);
							synchronized(mUserShareCallbacks){
								mUserShareCallbacks.add(callback);
							}
						}
					}
				}
			}
		});
	}
	
    /**
     * Removes from memory every status that is not a song or album share and tells status
     * listeners; database rows stay and share listeners are not told.
     */
    public void clearMyStatus(){
        synchronized(mUserStatusList){
            synchronized(mUserStatusMap){
                List<UserStatusDBean> list = new ArrayList<UserStatusDBean>();
                for(int i = 0 ;i < mUserStatusList.size() ; i++){
                    if(!mUserStatusList.get(i).shareTarget.equals("song")&&
                            !mUserStatusList.get(i).shareTarget.equals("album")){
                        list.add(mUserStatusList.get(i));
                        mUserStatusMap.remove(mUserStatusList.get(i).getKey());
                    }
                }
                mUserStatusList.removeAll(list);
                notifyUserStatusChanged();
            }
        }
    }
	
	public void unregisterUserStatusListener(final IDataCallback callback) {
		mThreadPool.execute(new Runnable(){
			@Override
			public void run() {		
				if(callback != null){
					synchronized(mUserStatusCallbacks){
						mUserStatusCallbacks.remove(callback);
					}
				}
			}
		});	
	}
	
	public void unregisterUserShareListener(final IDataCallback callback) {
		mThreadPool.execute(new Runnable(){
			@Override
			public void run() {		
				if(callback != null){
					synchronized(mUserShareCallbacks){
						mUserShareCallbacks.remove(callback);
					}
				}
			}
		});	
	}
	
	
	/**
	 * Builds each listener's list of the current account's statuses with the same username rule as
	 * registerUserStatusListener.
	 */
	private void notifyUserStatusChanged() {
		Log.e("notify", "notifyUserStatusChanged");
		synchronized (mUserStatusCallbacks) {
			Iterator<IDataCallback> iterator = mUserStatusCallbacks.iterator();
			while (iterator.hasNext()) {
				IDataCallback callback = iterator.next();
				List<UserStatusDBean> list = new ArrayList<UserStatusDBean>();
				for (int i = 0; i < mUserStatusList.size(); i++) {
					if (mUserStatusList.get(i).username.equals(mAccount)
							|| ("0" + mUserStatusList.get(i).username)
									.equals(mAccount)) {
						list.add(mUserStatusList.get(i));
					}
				}
				if (callback != null) {
					callback.onChanged(list);
				}
			}
		}
	}
	
	/**
	 * Builds each share listener's list of song and album shares while holding the status list
	 * lock.
	 */
	private void notifyUserShareChanged(){
		Log.e("notify", "notifyUserShareChanged");
		synchronized (mUserShareCallbacks) {
			synchronized (mUserStatusList) {
				Iterator<IDataCallback> iterator = mUserShareCallbacks
						.iterator();
				while (iterator.hasNext()) {
					IDataCallback callback = iterator.next();
					List<UserStatusDBean> list = new ArrayList<UserStatusDBean>();
					for (int i = 0; i < mUserStatusList.size(); i++) {
						if (mUserStatusList.get(i).shareTarget.equals("song")
								|| mUserStatusList.get(i).shareTarget
										.equals("album")) {
							list.add(mUserStatusList.get(i));
						}
					}
					if (callback != null) {
						callback.onChanged(list);
					}
				}
			}
		}
	}

	/**
	 * Tells both listener groups, because a newly inserted status may belong to the account and
	 * also be a song or album share.
	 */
	public void notifyAfterInsertMyStatus() {
		Log.e("notify", "notifyAfterInsertMyStatus");
		synchronized (mUserStatusCallbacks) {
			synchronized (mUserShareCallbacks) {
				synchronized (mUserStatusList) {
					Iterator<IDataCallback> iterator = mUserStatusCallbacks
							.iterator();
					while (iterator.hasNext()) {
						IDataCallback callback = iterator.next();
						List<UserStatusDBean> list = new ArrayList<UserStatusDBean>();
						for (int i = 0; i < mUserStatusList.size(); i++) {
							if (mUserStatusList.get(i).username.equals(mAccount)
									|| ("0" + mUserStatusList.get(i).username)
											.equals(mAccount)) {
								list.add(mUserStatusList.get(i));
							}
						}
						if (callback != null) {
							callback.onChanged(list);
						}
					}
					
					iterator = mUserShareCallbacks.iterator();
					while (iterator.hasNext()) {
						IDataCallback callback = iterator.next();
						List<UserStatusDBean> list = new ArrayList<UserStatusDBean>();
						for (int i = 0; i < mUserStatusList.size(); i++) {
							if (mUserStatusList.get(i).shareTarget.equals("song")
									|| mUserStatusList.get(i).shareTarget
											.equals("album")) {
								list.add(mUserStatusList.get(i));
							}
						}
						if (callback != null) {
							callback.onChanged(list);
						}
					}
					
				}
			}
		}
	}
	
	/**
	 * Puts the status first without sorting, so it shows at the top immediately; it is not written
	 * to the database here.
	 */
	public void insertStatus(final UserStatusDBean status){
		synchronized (mUserStatusList) {
			synchronized (mUserStatusMap) {
				mUserStatusList.add(0, status);
				mUserStatusMap.put(status.getKey(), status);
				notifyAfterInsertMyStatus();
			}
		}
	}
	
	/**
	 * Reads the account's statuses from the database, not the cache, and returns the largest
	 * shareTime as text; unparsable times are skipped. Example: "100", "x", "250" gives "250"; no
	 * rows gives "0".
	 */
	public String getUserStatusLastModifySync(){
		List<UserStatusDBean> mUser = UserStatusDBean.dumpFromDbByAccount(mContext, getAccount());
		long lastmodify = 0;
		for(UserStatusDBean status : mUser ){
			try{	
				long _lastmodify = Long.valueOf(status.shareTime);
				if( _lastmodify > lastmodify){
					lastmodify = _lastmodify;
				}			
			}catch(Exception e){};
		}
		return String.valueOf(lastmodify);
	}
	
	public void getUserStatusLastModifyAsync(final IDataGetCallback callback){
		// Same computation as getUserStatusLastModifySync, delivered to the callback on a pool
		// thread.
		mThreadPool.execute(new Runnable(){
			@Override
			public void run() {
				List<UserStatusDBean> mUser = UserStatusDBean.dumpFromDbByAccount(mContext, getAccount());
				long lastmodify = 0;
				for(UserStatusDBean status : mUser ){
					try{	
						long _lastmodify = Long.valueOf(status.shareTime);
						if( _lastmodify > lastmodify){
							lastmodify = _lastmodify;
						}			
					}catch(Exception e){};
				}
				if(callback != null){
					callback.getData(String.valueOf(lastmodify));
				}
			}
		});
	}
	
	public void addStatuses(JSONObject jsonObject,final int statusType){

		try{
			synchronized(mUserStatusList){
				synchronized(mUserStatusMap){
					if(!jsonObject.isNull("Sns")){
						JSONArray jsonArray = jsonObject.getJSONArray("Sns");
						for(int i = 0 ; i < jsonArray.length() ; i++){
							try {
								JSONObject obj = jsonArray.getJSONObject(i);
								try{
							 		UserStatusDBean status = new UserStatusDBean(mContext);
							 		status.setShare(obj);
							 		status.ACCOUNT = mAccount;
							 		if(statusType == STATUS_MY_STATUS){
							 			status.statusType = STATUS_TYPE_MY_STATUS;
							 		}
							 		else if(statusType == STATUS_USER_STATUS){
							 			status.statusType = STATUS_TYPE_USER_SHARE;
							 		}
							 		addStatus(status,true,null);
							 		if(status.isPublicPic.equals("1") && status.isIconExists()){
							 			status.getIconFile().delete();
							 			ResourceManager.getInstance().clearCache(status.username);
							 		}
							 		
								}catch (UnsupportedTypeException e) {
									e.printStackTrace();
								} catch (DatabaseUnavailableException e) {
									e.printStackTrace();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						if(mUserStatusList != null){
							try {
								Collections.sort(mUserStatusList, new UserStatusComparator(UserStatusComparator.ORDER_SHARETIME_DESC));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					else {
						for(UserStatusDBean status : mUserStatusList){
							if(status.isPublicPic.equals("1") && status.isIconExists()){
								status.getIconFile().delete();
							}
						}
					}
				}
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
		
		switch(statusType){
			case DataManager.STATUS_MY_STATUS:
		 		notifyUserStatusChanged();
		 		break;
			case DataManager.STATUS_USER_STATUS:
		 		notifyUserShareChanged();
				break;
		}
	}
	/**
	 * Merges into the cached status with the same key or, for a new one, optionally writes it and
	 * appends it; callers hold both status locks. Exceptions are printed and swallowed.
	 */
	private void addStatus(final UserStatusDBean status,final boolean isWrite,final IDatabaseCallback callback){
		try{
			if(mUserStatusMap.containsKey(status.getKey())){
				UserStatusDBean origin = mUserStatusMap.get(status.getKey());
				origin.mergeFrom(status,new UserStatusDBean(mContext));
				origin.write(callback);
			}
			else{
				if(isWrite){
					status.write(callback);
				}
				mUserStatusList.add(status);
				mUserStatusMap.put(status.getKey(), status);
			}
				
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**************************UserStatus end******************************/
	
	
	/*************************SingerStatus begin*****************************/
	
	public void registerSingerStatusListener(final IDataCallback callback){
		// Delivers a copy of every cached singer status, then keeps the callback.
		mThreadPool.execute(new Runnable(){
			@Override
			public void run() {
				List<SingerStatusDBean> list = new ArrayList<SingerStatusDBean>();
				synchronized (mSingerStatusList) {
					synchronized (mSingerStatusMap) {
						list.addAll(mSingerStatusList);
						if(callback != null){
							callback.onComplete(list);
							synchronized(mSingerStatusCallbacks){
								mSingerStatusCallbacks.add(callback);
							}
						}
					}
				}
			}
		});
	}
	
	public void unregisterSingerStatusListener(final IDataCallback callback) {
		mThreadPool.execute(new Runnable(){
			@Override
			public void run() {		
				if(callback != null){
					synchronized(mSingerStatusCallbacks){
						mSingerStatusCallbacks.remove(callback);
					}
				}
			}
		});	
	}
	
	/**
	 * Empties the singer status cache in memory only and notifies listeners with empty lists.
	 */
	public void clearSingerStatus(){
		synchronized (mSingerStatusList) {
			synchronized (mSingerStatusMap) {
				if(mSingerStatusList != null){
					mSingerStatusList.clear();
				}
				if(mSingerStatusMap != null){
					mSingerStatusMap.clear();
				}
				notifySingerStatusChanged();
			}
		}
	}
	
	/**
	 * Each listener gets its own full copy of the singer statuses, built under the list lock.
	 */
	private void notifySingerStatusChanged(){
		Log.e("notify", "notifySingerStatusChanged");
		synchronized (mSingerStatusCallbacks) {
			synchronized (mSingerStatusList) {
				Iterator<IDataCallback> iterator = mSingerStatusCallbacks
						.iterator();
				while (iterator.hasNext()) {
					IDataCallback callback = iterator.next();
					List<SingerStatusDBean> list = new ArrayList<SingerStatusDBean>();
					list.addAll(mSingerStatusList);
					if (callback != null) {
						callback.onChanged(list);
					}
				}
			}
		}
	}
	
	public void deleteSingerStatus(final String singerID){
		// Removes every cached status of the singer from map, database and list, then notifies.
		// Matches are collected and removed with removeAll after the scan so the scan's indices do
		// not shift.
		mThreadPool.execute(new Runnable(){
			@Override
			public void run() {
				synchronized (mSingerStatusList) {
					synchronized (mSingerStatusMap) {
						List<SingerStatusDBean> status = new ArrayList<SingerStatusDBean>();
						for (int i = 0; i < mSingerStatusList.size(); i++) {
							if (mSingerStatusList.get(i).singerId.equals(singerID)) {
								if (mSingerStatusMap
										.containsKey(mSingerStatusList.get(i)
												.getKey())) {
									mSingerStatusMap.remove(mSingerStatusList
											.get(i).getKey());
								}
								mSingerStatusList.get(i).delete(null);
								status.add(mSingerStatusList.get(i));
							}
						}
						mSingerStatusList.removeAll(status);
						notifySingerStatusChanged();
					}
				}
			}
		});
	}
	
	/**
	 * Merges the SNSSINGER statuses, drops any status whose singerId is not one of the ids in
	 * followID, and sorts newest publish time first. Parsing stops at the first failing element,
	 * but the pruning still runs. Listeners are notified even when the key is missing.
	 */
	public void addSingerStatuses(final JSONObject jsonObject,final String followID){
		synchronized(mSingerStatusList){
			synchronized(mSingerStatusMap){
				if(!jsonObject.isNull("SNSSINGER")){
					try{
						JSONArray jsonArray = jsonObject.getJSONArray("SNSSINGER");
						for(int i = 0 ; i < jsonArray.length() ; i++){
							JSONObject obj = jsonArray.getJSONObject(i);
							SingerStatusDBean status = new SingerStatusDBean(mContext);
							status.setSingerStatus(obj);
							status.ACCOUNT = mAccount;
							addSingerStatus(status, true, null);
						}
					}catch (JSONException e) {
						e.printStackTrace();
					} catch (UnsupportedTypeException e) {
						e.printStackTrace();
					} catch (DatabaseUnavailableException e) {
						e.printStackTrace();
					}
					List<SingerStatusDBean> list = new ArrayList<SingerStatusDBean>();
					for(int i = 0 ; i < mSingerStatusList.size(); i++){
						// Both sides are wrapped in commas so only whole ids match. Example:
						// followID "5,12" becomes ",5,12,", which contains ",12," but not ",1,",
						// so a status of singer 1 is deleted.
						if(!(","+followID+",").contains(","+mSingerStatusList.get(i).singerId+",")){
							mSingerStatusList.get(i).delete(null);
							list.add(mSingerStatusList.get(i));
						}
					}
					mSingerStatusList.removeAll(list);
					if(mSingerStatusList != null){
						try {
							Collections.sort(mSingerStatusList, new SingerStatusComparator(SingerStatusComparator.ORDER_PUBLISHTIME_DESC));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				notifySingerStatusChanged();
			}
		}
	}
	/**
	 * Merge-or-append helper for singer statuses; callers hold both singer status locks.
	 * Exceptions are printed and swallowed.
	 */
	private void addSingerStatus(final SingerStatusDBean status,final boolean isWrite,final IDatabaseCallback callback){
		try{
			if(mSingerStatusMap.containsKey(status.getKey())){
				SingerStatusDBean origin = mSingerStatusMap.get(status.getKey());
				origin.mergeFrom(status,new SingerStatusDBean(mContext));
				origin.write(callback);
			}
			else{
				if(isWrite){
					status.write(callback);
				}
				mSingerStatusList.add(status);
				mSingerStatusMap.put(status.getKey(), status);
			}
				
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads from the database. When lastmodify is null it returns the largest publicTime as text;
	 * for any non-null argument it returns "0" without scanning. Example: publicTimes "40" and
	 * "90" with a null argument give "90".
	 */
	public String getSingerStatusLastModifySync(String lastmodify){
		List<SingerStatusDBean> mSinger = SingerStatusDBean.dumpFromDbByAccount(mContext, getAccount());
		long mLastmodify = 0;
		if(lastmodify == null){
			for(SingerStatusDBean status : mSinger ){
				try{	
					long _lastmodify = Long.valueOf(status.publicTime);
					if( _lastmodify > mLastmodify){
						mLastmodify = _lastmodify;
					}			
				}catch(Exception e){};
			}
		}
		return String.valueOf(mLastmodify);
	}
	
	public void getSingerStatusLastModifyAsync(final String lastmodify,final IDataGetCallback callback){
		// Same computation as getSingerStatusLastModifySync, delivered to the callback on a pool
		// thread.
		mThreadPool.execute(new Runnable(){
			@Override
			public void run() {
				List<SingerStatusDBean> mSinger = SingerStatusDBean.dumpFromDbByAccount(mContext, getAccount());
				long mLastmodify = 0;
				if(lastmodify == null){
					for(SingerStatusDBean status : mSinger ){
						try{	
							long _lastmodify = Long.valueOf(status.publicTime);
							if( _lastmodify > mLastmodify){
								mLastmodify = _lastmodify;
							}			
						}catch(Exception e){};
					}
				}
				if(callback != null){
					callback.getData(String.valueOf(mLastmodify));
				}
			}
		});
	}
	
	/**************************SingerStatus end********************************/
	

	/**************************Song begin******************************/

	public void registerSongListener(final IDataCallback callback) {
		// The snapshot is copied under the song lock but onComplete runs after the lock is
		// released.
		mThreadPool.execute(new Runnable(){
			@Override
			public void run() {
				List<SongDBean> list = new ArrayList<SongDBean>();
				synchronized (mSongList) {
					list.addAll(mSongList);
				}
				if (callback != null) {
					callback.onComplete(list);
					synchronized (mSongCallbacks) {
						mSongCallbacks.add(callback);
					}
				}
			}
		});
	}
	
	public void unregisterSongListener(final IDataCallback callback) {
		mThreadPool.execute(new Runnable(){
			@Override
			public void run() {		
				if(callback != null){
					synchronized(mSongCallbacks){
						mSongCallbacks.remove(callback);
					}
				}
			}
		});	
	}

	/**
	 * Merges into the cached song with the same key so existing references stay valid; a new song
	 * is optionally written, then appended and indexed. Callers hold the song locks.
	 */
	private void addSong(final SongDBean song,final boolean isWrite,final IDatabaseCallback callback){
		try{
			if(mSongMap.containsKey(song.getKey())){
				SongDBean origin = mSongMap.get(song.getKey());
				origin.mergeFrom(song,new SongDBean(mContext));
				origin.write(callback);
			}
			else{
				if(isWrite){
					song.write(callback);
				}
				mSongList.add(song);
				mSongMap.put(song.getKey(), song);
			}	
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void addSongs(JSONObject jsonObject,final IDatabaseCallback callback){
		// Main path for purchased songs from the server. Each SONGS element becomes an owned song,
		// is merged and, when FREE_GIFT is "1", downloaded. Unknown singers and albums get
		// placeholder beans loaded from the database asynchronously. Afterwards songs and albums
		// are sorted newest first and song, album, singer and smart list listeners are notified. A
		// missing SONGS key throws before anything is added.
		boolean showDialog = false;
		try {
			synchronized (mSongList) {
				synchronized (mSongMap) {
					synchronized (mAlbumList) {
						synchronized (mAlbumMap) {
							synchronized (mSingerList) {
								synchronized (mSingerMap) {
									JSONArray jsonArray = jsonObject
											.getJSONArray("SONGS");
									if (jsonArray.length() > MAX_LOADING_SONG_COUNT){
										EventManager.getInstance().execute(GlobalEvent.getInstance(GlobalEvent.TYPE.SHOWDIALOG));
										showDialog = true;
									}
									for (int i = 0; i < jsonArray.length(); i++) {
										JSONObject obj = jsonArray
												.getJSONObject(i);
										final SongDBean song = new SongDBean(
												mContext);
										song.set(obj);
										song.ACCOUNT = mAccount;
										song.setMyOwner(true);
										addSong(song, true, callback);
										if (song.FREE_GIFT.equals("1")) {
											song.download();
										}
										if (!mSingerMap
												.containsKey(song.SINGER_ID)) {
											try {
												final SingerDBean singer = new SingerDBean(
														mContext);
												// The placeholder goes into list and map before
												// initBySingerId, so later songs by the same singer
												// skip this branch even though the read has not
												// finished.
												mSingerList.add(singer);
												mSingerMap.put(song.SINGER_ID,
														singer);
												singer.initBySingerId(
														song.SINGER_ID,
														new IDatabaseCallback() {

															@Override
															public void onWrite(
																	long rowId,
																	int effectedRows) {
															}

															@Override
															public void onRead(
																	boolean success) {
																try {
																	// If the id still equals a new bean's default after
																	// the read, the singer's id and name are taken from
																	// the song and written; otherwise the loaded singer
																	// is merged without a write.
																	if (!singer.SINGER_ID
																			.equals(new SingerDBean(
																					mContext).SINGER_ID)) {
																		addSinger(
																				singer,
																				false,
																				null);
																	} else {
																		singer.SINGER_ID = song.SINGER_ID;
																		singer.SINGER_NAME = song.SINGER_NAME;
																		addSinger(
																				singer,
																				true,
																				null);
																	}
																} catch (Exception e) {
																	e.printStackTrace();
																}
															}

															@Override
															public void onDelete(
																	int effectedRows) {
															}

														});
											} catch (Exception e1) {
												e1.printStackTrace();
											}
										}
										if (!mAlbumMap.containsKey(song.ALBUM_ID)) {
											final AlbumDBean album = new AlbumDBean(
													mContext);
											// Placeholder album indexed under the song's ALBUM_ID
											// before the read; on a failed read its fields are
											// filled from the song and written under account
											// "trial", but addAlbum stores it only when the album
											// has an intro or a language id.
											mAlbumMap.put(song.ALBUM_ID, album);
											mAlbumList.add(album);
											album.initByAlbumId(
													song.ALBUM_ID,
													new IDatabaseCallback() {

														@Override
														public void onWrite(
																long rowId,
																int effectedRows) {
														}

														@Override
														public void onRead(
																boolean success) {
															if (success) {
																addAlbum(album,
																		false,
																		null);
															} else {
																album.ALBUM_ID = song.ALBUM_ID;
																album.SINGER_ID = song.SINGER_ID;
																album.ALBUM_COVER = song.ALBUM_COVER;
																album.ALBUM_COVER2 = song.ALBUM_COVER2;
																album.ALBUM_NAME = song.ALBUM_NAME;
																album.LASTMODIFY = song.LASTMODIFY;
																album.SINGER_NAME = song.SINGER_NAME;
																album.ACCOUNT = "trial";
																addAlbum(album,
																		true,
																		null);
															}
														}

														@Override
														public void onDelete(
																int effectedRows) {
														}

													});
										}
										// Only the last iteration closes the dialog opened above;
										// an early parse failure is handled in the catch below.
										if(showDialog && i == jsonArray.length() - 1){
											EventManager.getInstance().execute(GlobalEvent.getInstance(GlobalEvent.TYPE.DISMISSDIALOG));
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A bad element ends the loop before the last song, so the dialog is closed here.
			if(showDialog){
				EventManager.getInstance().execute(GlobalEvent.getInstance(GlobalEvent.TYPE.DISMISSDIALOG));
			}
		} catch (UnsupportedTypeException e) {

		} catch (DatabaseUnavailableException e) {

		}

		// Sorting runs after all locks were released and re-taken only for the list, so listeners
		// below see songs newest-modified first.
		synchronized (mSongList) {
			if (mSongList != null) {
				try {
					Collections.sort(mSongList, new SongComparator(
							SongComparator.ORDER_LASTMODIFIED_DESC));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		notifySongChanged();	
		
		synchronized (mAlbumList) {
			if (mAlbumList != null) {
				try {
					Collections.sort(mAlbumList, new AlbumComparator(
							AlbumComparator.ORDER_LASTMODIFIED_DESC));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		notifyAlbumChanged();
		notifySingerChanged();
		notifySmartSonglistChanged();
	}
	
	/**
	 * Each listener gets its own copy of the song list.
	 */
	private void notifySongChanged(){
		Log.e("notify", "notifySongChanged");
		synchronized (mSongCallbacks) {
			Iterator<IDataCallback> iterator = mSongCallbacks.iterator();
			while (iterator.hasNext()) {
				IDataCallback callback = iterator.next();
				List<SongDBean> list = new ArrayList<SongDBean>();
				list.addAll(mSongList);
				if (callback != null) {
					callback.onChanged(list);
				}
			}
		}
	}
	
	public void getSongsFromJSONString(final String jsonString,final IDataGetCallback callback){
    	// Parses a JSON array of songs into new beans tagged with the current account, without
    	// caching or writing them. A failing element stops parsing, and the callback receives the
    	// songs parsed before it, on a pool thread.
    	if(callback != null){
    		final List<SongDBean> songs = new ArrayList<SongDBean>();
			mThreadPool.execute(new Runnable(){
				@Override
				public void run() {
					try{
						JSONArray array = new JSONArray(jsonString);
						for(int j = 0 ; j < array.length() ; j++){
							SongDBean song = new SongDBean(mContext);
							song.initByJsonObject(array.getJSONObject(j));
							song.ACCOUNT = mAccount;
							songs.add(song);
						}
					}catch(Exception e){};
					callback.getData(songs);
				}
			});
    	}
	}
	
	/**
	 * Synchronous form of getSongsFromJSONString; a failing element ends parsing and the songs
	 * before it are returned, an empty list when the text is not an array.
	 */
	public List<SongDBean> getSongsFromJSONStringSync(final String jsonString){
		
		List<SongDBean> songs = new ArrayList<SongDBean>();
		try{
			JSONArray array = new JSONArray(jsonString);
			for(int j = 0 ; j < array.length() ; j++){
				SongDBean song = new SongDBean(mContext);
				song.initByJsonObject(array.getJSONObject(j));
				song.ACCOUNT = mAccount;
				songs.add(song);
			}
		}catch(Exception e){};
		return songs;
	}
	
	public void getSongsByAlbumId(final String albumId,final IDataGetCallback callback){
		// Callback runs on the pool while the song lock is held and receives the cached songs with
		// that ALBUM_ID, in list order.
		if(callback != null){
			mThreadPool.execute(new Runnable(){
				
				@Override
				public void run() {
					synchronized (mSongList){
						List<SongDBean> list = new ArrayList<SongDBean>();
						for(SongDBean song : mSongList){
							if(song.ALBUM_ID.equals(albumId)){
								list.add(song);
							}
						}
						callback.getData(list);
					}
				}
				
			});
		}
	}
	
	/**
	 * Same filter as getSongsByAlbumId, returned directly to the calling thread.
	 */
	public List<SongDBean> getSongsByAlbumIdSync(final String albumId){
		synchronized (mSongList){
			List<SongDBean> list = new ArrayList<SongDBean>();
			for(SongDBean song : mSongList){
				if(song.ALBUM_ID.equals(albumId)){
					list.add(song);
				}
			}
			return list;
		}
	}
	
	public void getSong(final String songId,final IDataGetCallback callback){
		// The callback receives null when the id is not cached.
		if(callback != null){
			mThreadPool.execute(new Runnable(){
				
				@Override
				public void run() {
					synchronized (mSongMap) {
						callback.getData(mSongMap.get(songId));
					}
				}
				
			});
		}
	}
	
	public SongDBean getSongSync(final String songId){
		synchronized (mSongMap) {
			return mSongMap.containsKey(songId) ? mSongMap.get(songId) : null;
		}
	}
	
	public void getSongsByLang(final LangDBean lang,final IDataGetCallback callback) {
		   // Filters cached songs by LANG_ID; the Type and Style variants below work the same way
		   // on TYPE_ID and STYLE_ID.
		   if(callback != null){
			      mThreadPool.execute(new Runnable(){
				      @Override
				      public void run() {
				    	  synchronized (mSongList){
				    		  List<SongDBean> songs = new ArrayList<SongDBean>(); 
							for( SongDBean song : mSongList){
								if(song.LANG_ID.equals(lang.LANG_ID)){
									songs.add(song);
								}
							}
							callback.getData(songs);
				    	  }
				      }
			      });
		   }
	}
	
	public List<SongDBean> getSongsByLangSync(final LangDBean lang) {
		synchronized (mSongList) {
			List<SongDBean> songs = new ArrayList<SongDBean>();
			for (SongDBean song : mSongList) {
				if (song.LANG_ID.equals(lang.LANG_ID)) {
					songs.add(song);
				}
			}
			return songs;
		}
	}
	
	public void getSongsByType(final TypeDBean type,final IDataGetCallback callback) {
		   if(callback != null){
			      mThreadPool.execute(new Runnable(){
				      @Override
				      public void run() {
				    	  synchronized (mSongList){
				    		  List<SongDBean> songs = new ArrayList<SongDBean>(); 
							for( SongDBean song : mSongList){
								if(song.TYPE_ID.equals(type.TYPE_ID)){
									songs.add(song);
								}
							}
							callback.getData(songs);
				    	  }
				      }
			      });
		   }
	}
	
	public List<SongDBean> getSongsByTypeSync(final TypeDBean type) {
		synchronized (mSongList) {
			List<SongDBean> songs = new ArrayList<SongDBean>();
			for (SongDBean song : mSongList) {
				if (song.TYPE_ID.equals(type.TYPE_ID)) {
					songs.add(song);
				}
			}
			return songs;
		}
	}
	
	public void getSongsByStyle(final StyleDBean style,final IDataGetCallback callback) {
		   if(callback != null){
			      mThreadPool.execute(new Runnable(){
				      @Override
				      public void run() {
				    	  synchronized (mSongList){
				    		  List<SongDBean> songs = new ArrayList<SongDBean>(); 
							for( SongDBean song : mSongList){
								if(song.STYLE_ID.equals(style.STYLE_ID)){
									songs.add(song);
								}
							}
							callback.getData(songs);
				    	  }
				      }
			      });
		   }
	}
	
	public List<SongDBean> getSongsByStyleSync(final StyleDBean style) {
		synchronized (mSongList) {
			List<SongDBean> songs = new ArrayList<SongDBean>();
			for (SongDBean song : mSongList) {
				if (song.STYLE_ID.equals(style.STYLE_ID)) {
					songs.add(song);
				}
			}
			return songs;
		}
	}
	
	/**
	 * Scans the account's songs in the database, counting only owned ones, and returns the largest
	 * SONG_LASTMODIFY as text, or "0" when none parse.
	 */
	public String getSongLastModifySync(){
		List<SongDBean> mSong = SongDBean.dumpFromDbByAccount(mContext, getAccount());
		long lastmodify = 0;
		for(SongDBean song : mSong ){
			if(song.isMyOwner()){
				try{	
					long _lastmodify = Long.valueOf(song.SONG_LASTMODIFY);
					if( _lastmodify > lastmodify){
						lastmodify = _lastmodify;
					}
				}catch(Exception e){
					e.printStackTrace();
				};
			}
		}
		return String.valueOf(lastmodify);
	}
	
	public void getSongLastModifyAsync(final IDataGetCallback callback){
		// Same computation as getSongLastModifySync, delivered to the callback on a pool thread.
		mThreadPool.execute(new Runnable(){
			@Override
			public void run() {
				List<SongDBean> mSong = SongDBean.dumpFromDbByAccount(mContext, getAccount());
				long lastmodify = 0;
				for(SongDBean song : mSong ){
					if(song.isMyOwner()){
						try{	
							long _lastmodify = Long.valueOf(song.SONG_LASTMODIFY);
							if( _lastmodify > lastmodify){
								lastmodify = _lastmodify;
							}
						}catch(Exception e){
							e.printStackTrace();
						};
					}
				}
				if(callback != null){
					callback.getData(String.valueOf(lastmodify));
				}
			}
		});
	}
	
    public void getSongsBySinger(final SingerDBean singer,final IDataGetCallback callback) {
		   // Filters cached songs by the singer's SINGER_ID and hands the list over while the song
		   // lock is held.
		   if(callback != null){
		      mThreadPool.execute(new Runnable(){
			      @Override
			      public void run() {
			    	  synchronized (mSongList){
			    		  List<SongDBean> songs = new ArrayList<SongDBean>(); 
						for( SongDBean song : mSongList){
							if(song.SINGER_ID.equals(singer.SINGER_ID)){
								songs.add(song);
							}
						}
						callback.getData(songs);
			    	  }
			      }
		      });
		   }
	   }
    
	/**************************Song end********************************/
	
	/**************************Rc begin*********************************/
    
    public void registerRcListener(final IDataCallback callback) {
    	// Runs on its own new thread, not the pool, and copies mRcList without taking its lock
    	// before delivering and keeping the callback.
    	new Thread(new Runnable(){
			@Override
			public void run() {
				List<RcDBean> list = new ArrayList<RcDBean>();
				list.addAll(mRcList);
				if (callback != null) {
					callback.onComplete(list);
					synchronized (mRcCallbacks) {
						mRcCallbacks.add(callback);
					}
				}
			}
		}).start(); 
	}
    
	public void unregisterRcListener(final IDataCallback callback) {
		mThreadPool.execute(new Runnable(){
			@Override
			public void run() {		
				if(callback != null){
					synchronized(mRcCallbacks){
						mRcCallbacks.remove(callback);
					}
				}
			}
		});	
	}
    
	/**
	 * Each listener gets its own copy of the channel list.
	 */
	private void notifyRcChanged(){
		Log.e("notify", "notifyRcChanged");
		synchronized (mRcCallbacks) {
			Iterator<IDataCallback> iterator = mRcCallbacks.iterator();
			while (iterator.hasNext()) {
				IDataCallback callback = iterator.next();
				List<RcDBean> list = new ArrayList<RcDBean>();
				list.addAll(mRcList);
				if (callback != null) {
					callback.onChanged(list);
				}
			}
		}
	}
	
	public void registerRcSongListener(final IDataCallback callback) {
		// Only registers; nothing is delivered at once, so the listener hears about a channel only
		// after its songs are next fetched.
		new Thread(new Runnable(){
			@Override
			public void run() {
				if (callback != null) {
				    synchronized(mRcSongCallbacks){
				    	mRcSongCallbacks.add(callback);
				    }
				}
			}
		}).start();
	}
    
	public void unregisterRcSongListener(final IDataCallback callback) {
		mThreadPool.execute(new Runnable(){
			@Override
			public void run() {		
				if(callback != null){
					synchronized(mRcSongCallbacks){
						mRcSongCallbacks.remove(callback);
					}
				}
			}
		});	
	}
	
	/**
	 * Listeners receive a one-element list holding the channel whose songs changed.
	 */
	private void notifyRcSongChanged(RcDBean rc){
		Log.e("notify", "notifyRcSongChanged");
		synchronized (mRcSongCallbacks) {
			Iterator<IDataCallback> iterator = mRcSongCallbacks.iterator();
			while (iterator.hasNext()) {
				IDataCallback callback = iterator.next();
				List<RcDBean> list = new ArrayList<RcDBean>();
				list.add(rc);
				if (callback != null) {
					callback.onChanged(list);
				}
			}
		}
	}
	
	public void updateRc(final RcDBean rc) {
		// Merges the given channel into the cached one on a pool thread. When the key is not
		// cached, the lookup yields null, the resulting exception is printed and nothing changes.
		mThreadPool.execute(new Runnable() {

			@Override
			public void run() {
				synchronized (mRcList) {
					synchronized (mRcMap) {
						modifyRcSync(rc, null);
					}
				}
			}
		});
	}
    
	/**
	 * Merges into the cached channel and writes it; callers hold the channel locks.
	 */
	private void modifyRcSync(RcDBean rc,final IDatabaseCallback callback){
		try{
			RcDBean origin = mRcMap.get(rc.getKey());
			origin.mergeFrom(rc,new RcDBean(mContext));
			origin.write(callback);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Drops the channel from memory only; its database rows stay and the callback is not called.
	 */
	public void removeRcSync(final RcDBean rc,final IDatabaseCallback callback){
		mRcList.remove(rc);
		mRcMap.remove(rc.getKey());
	}
    
	/**
	 * Merges a known channel (replacing its stored rows and keeping the incoming songs) or appends
	 * a new one. Then, for channels other than the favorite and only when isWrite is true, the
	 * channel's songs are fetched from the feed, written and attached to the cached object, and rc
	 * song listeners are told.
	 */
	public void addRcSync(RcDBean rc,final boolean isWrite,final IDatabaseCallback callback){
		RcDBean target = null;
		if(mRcMap.containsKey(rc.getKey())){
			try{
				RcDBean origin = mRcMap.get(rc.getKey());
				origin.mergeFrom(rc,new RcDBean(mContext));
				// The stored rows for this channel id are deleted before the merged object is
				// written back with the songs carried by the incoming channel.
				RcDBean.deleteFromDb(mContext, rc.RC_ID);
				origin.setRcSongs(rc.getRcSongs());
				rc = origin;
				origin.write(callback);
				target = origin;
			}catch(Exception e){
				e.printStackTrace();
			}
			
		}
		else{
			mRcList.add(rc);
			mRcMap.put(rc.getKey(),rc);
			if(isWrite){
				rc.write(callback);
			}
			target = rc;
		}
		rc.RC_ID.equals("-1");
		// Songs fetched below are attached to this cached instance, so everything holding the
		// channel sees them.
		final RcDBean finalTarget = target;
		// radio channels other than the favorite one load their songs from the feed
		if(!rc.RC_ID.equals(RcDBean.obtainMyFavorite(mContext).RC_ID) && isWrite){
			rc.queryDetailFromFeed(new IEventCallback() {	
				@Override
				public void result(Event event, Object result) {
					ConnectionBean bean = (ConnectionBean)result;
			        if(bean.getBody() != null)
			        {
			        		try{
			        			JSONObject jsonObject = new JSONObject(bean.getBody());
				        		List<RcSongDBean> songs = new ArrayList<RcSongDBean>();
				            	try{
				            		// RC_SONGS arrives as a string that itself contains a JSON
				            		// array, so it is parsed a second time; a failure here leaves
				            		// the song list empty or partial.
				            		JSONArray jsonArray = new JSONArray(jsonObject.getJSONObject("RADIOS").getString("RC_SONGS"));
				            		for(int j = 0 ; j < jsonArray.length(); j++){
				            			try {
				            				RcSongDBean song = new RcSongDBean(getContext());
											song.initByJsonObject(jsonArray.getJSONObject(j));
											song.RC_ID = finalTarget.RC_ID;
											song.write(null);
											songs.add(song);
			    				    	} catch (UnsupportedTypeException e) {
											e.printStackTrace();
										} catch (DatabaseUnavailableException e) {
											e.printStackTrace();
										}
				            		}
				            	}catch(JSONException e){};
				            	finalTarget.setRcSongs(songs);
			        			modifyRcSync(finalTarget,callback);
			        		}catch(JSONException e){};
			        		notifyRcSongChanged(finalTarget);
			        }
				}
				
				@Override
				public void progress(Event event, int progress, String tmpPath) {
				}
			});
		}
	}
	
	public void isMyFavoriteAndIsBought(final RcSongDBean song,final IDataGetCallback callback){
		// Combines two flags into one int. Example: a song in the favorite channel that is also
		// owned gives 2 | 1 = 3; owned only gives 1; neither gives 0. The callback is not called
		// when it is null.
		mThreadPool.execute(new Runnable(){
			@Override
			public void run() {
				if(callback != null){
					// bit 1: song is in the favorite channel, bit 0: song is bought
					int result = 0;
					synchronized(mRcMap){
						synchronized(mSongMap){
							RcDBean rc = mRcMap.get(RcDBean.obtainMyFavorite(mContext).getKey());
							if(rc != null){
								List<RcSongDBean> list = rc.getRcSongs();
								for(RcSongDBean _song : list){
									if(_song.equals(song)){
										result |= 1<<1;
										break;
									}
								}	
							}
							if(mSongMap.get(song.getKey()) != null){
								boolean bought = mSongMap.get(song.getKey()).isMyOwner();
								if(bought){
									result |= 1<<0;
								}
							}
						}
					}
					callback.getData(result);
				}
			}
		});
	}
	
	/**
	 * Reads a channel's songs from the database; rows with a blank RC_ID are deleted and skipped.
	 * For channel id "-1" the list is sorted by favorite time, newest first. The cursor is closed
	 * in the finally block even when a row fails.
	 */
	private List<RcSongDBean> getRcSongsSync(final String rcId){
		List<RcSongDBean> list = new ArrayList<RcSongDBean>();
		Cursor c = null;
		try {
			c = RcSongDBean.dumpFromDb(mContext,rcId);
			if(c != null && c.getCount() > 0){
		    	c.moveToFirst();
		    	for(int i = 0 ; i < c.getCount() ; i++,c.moveToNext()){
		    		try{
		    			RcSongDBean song = new RcSongDBean(mContext);
		    			song.syncRead(c,false);
		    			if(song.RC_ID.trim().equals("")){
		    				song.delete(null);
		    				continue;
		    			}
		    			list.add(song);
		    		}catch(Exception e){
		    			e.printStackTrace();
		    		}
		    	}
	        }
			if(rcId.equals("-1")){
				try{
					Collections.sort(list, new FavoritComparator(
							FavoritComparator.ORDER_FAVORIT_TIME_DESC));
				}catch(Exception e){
					e.printStackTrace();
				}
			}
        }
        finally {
            if (c != null && !c.isClosed()) {
                try {
                    c.close();
                }
                catch (Exception ex) {
                }
            }
        }
		return list;
	}
	
	public void getMyFavoriteRc(final IDataGetCallback callback){
		// The callback receives the cached favorite channel, or null when it is not cached yet.
		mThreadPool.execute(new Runnable(){
			@Override
			public void run() {
				RcDBean rc;
				synchronized(mRcMap){
					rc = mRcMap.get(RcDBean.obtainMyFavorite(mContext).getKey());
				}
				if(callback != null){
					callback.getData(rc);
				}
			}
		});
	}
	
	public RcDBean getMyFavoriteRcSync(){
		synchronized(mRcMap){
			return mRcMap.get(RcDBean.obtainMyFavorite(mContext).getKey());
		}
	}
	/**
	 * Makes sure the favorite channel exists, adds channels new in RADIOS, re-adds channels whose
	 * LASTMODIFY changed, removes cached channels missing from the payload (never the favorite),
	 * sorts by priority and notifies. Example: cached {A at 1, B}, payload {A at 2, C}: C added, A
	 * re-added with fresh songs, B removed. Parse errors end the sync silently but listeners are
	 * still notified.
	 */
	public void addRcs(final JSONObject jsonObject) {
		synchronized(mRcList){
			synchronized(mRcMap){
				RcDBean favorite = mRcMap.get(RcDBean.obtainMyFavorite(mContext).getKey());
				if(favorite == null){
					favorite = RcDBean.obtainMyFavorite(mContext);
					favorite.ACCOUNT = HamiMusic.getAccount(mContext);
					favorite.write(null);
					addRcSync(favorite, false, null);
				}
				try {
					Map<String,RcDBean> newMap = new HashMap<String,RcDBean>();
					JSONArray jsonArray = jsonObject.getJSONArray("RADIOS");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject obj = jsonArray.getJSONObject(i);
						RcDBean rc = new RcDBean(mContext);
						rc.set(obj);
						newMap.put(rc.getKey(), rc);
						if(!mRcMap.containsKey(rc.getKey())){
							addRcSync(rc, true, null);
						}
					}
					// The values are copied into an array because removeRcSync changes the map
					// while this loop runs.
					Object[] entries = mRcMap.values().toArray();
					if(entries != null){
						for(int i = 0 ; i < entries.length ; i++){
							RcDBean oldRc = (RcDBean)entries[i];
							if(oldRc.RC_ID.equals(RcDBean.obtainMyFavorite(mContext).RC_ID)){
								continue;
							}
							if(newMap.containsKey(oldRc.getKey())){
								if(!oldRc.LASTMODIFY.equals(newMap.get(oldRc.getKey()).LASTMODIFY)){
									addRcSync(newMap.get(oldRc.getKey()),true,null);
								}
							}
							else{
								removeRcSync(oldRc,null);
							}
						}
					}
					if(mRcList != null){
						try {
							Collections.sort(mRcList, new RcComparator(
									RcComparator.ORDER_PRIORITY_DESC));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (JSONException e) {
				} catch (UnsupportedTypeException e) {
				} catch (DatabaseUnavailableException e) {
				}
			}
		}
		
		notifyRcChanged();
		
	}
	
	/**
	 * Compares LASTMODIFY numerically but returns the winning text as stored. Example: "9" and
	 * "10" give "10"; no channels give "0". A non-numeric value throws NumberFormatException to
	 * the caller.
	 */
	public String getRcLastModifySync(){
		synchronized(mRcList){
			String lastModify = "0";
			for(RcDBean rc : mRcList ){
				if(Long.parseLong(rc.LASTMODIFY) > Long.parseLong(lastModify)){
					lastModify = rc.LASTMODIFY;
				}
			}
			return lastModify;
		}
	}
	
	public void getRc(final String rcId,final IDataGetCallback callback){
		// The callback receives null for an unknown id.
		if(callback != null){
			mThreadPool.execute(new Runnable(){
				@Override
				public void run() {
					synchronized(mRcMap){
						callback.getData(mRcMap.get(rcId));
					}
				}
			});
		}
	}
	
	public RcDBean getRcSync(final String rcId){
		synchronized(mRcMap){
			return mRcMap.get(rcId);
		}
	}
	
	/**************************Rc end******************************/
	
	/**************************Album begin******************************/
    
	public void registerAlbumListener(final IDataCallback callback) {
		// Delivers a copy of the album list under its lock, then keeps the callback.
		mThreadPool.execute(new Runnable(){
			@Override
			public void run() {
				synchronized (mAlbumList) {
					List<AlbumDBean> list = new ArrayList<AlbumDBean>();
					list.addAll(mAlbumList);
					if (callback != null) {
						callback.onComplete(list);
						synchronized (mAlbumCallbacks) {
							mAlbumCallbacks.add(callback);
						}
					}
				}
			}
		});
	}
	
	public void unregisterAlbumListener(final IDataCallback callback) {
		mThreadPool.execute(new Runnable(){
			@Override
			public void run() {		
				if(callback != null){
					synchronized(mAlbumCallbacks){
						mAlbumCallbacks.remove(callback);
					}
				}
			}
		});	
	}
	
	/**
	 * Each listener gets its own copy of the album list.
	 */
	private void notifyAlbumChanged(){
		Log.e("notify", "notifyAlbumChanged");
		synchronized (mAlbumCallbacks) {
			Iterator<IDataCallback> iterator = mAlbumCallbacks.iterator();
			while (iterator.hasNext()) {
				IDataCallback callback = iterator.next();
				List<AlbumDBean> list = new ArrayList<AlbumDBean>();
				list.addAll(mAlbumList);
				if (callback != null) {
					callback.onChanged(list);
				}
			}
		}
	}
	
	/**
	 * Albums with both an empty intro and an empty language id are not stored at all.
	 */
	private void addAlbum(final AlbumDBean album,final boolean isWrite,final IDatabaseCallback callback){
		try{
			if(!album.ALBUM_INTRO.equals("") || !album.LANG_ID.equals("")){
				addAlbumSync(album,isWrite,callback);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
						
	/**
	 * Merges into the cached album with the same ALBUM_ID and also copies the incoming ownership
	 * flag; otherwise appends, indexes and optionally writes.
	 */
	private void addAlbumSync(final AlbumDBean album,final boolean isWrite,final IDatabaseCallback callback){
		if(mAlbumMap.containsKey(album.ALBUM_ID)){
			try{
				AlbumDBean origin = mAlbumMap.get(album.ALBUM_ID);
				origin.mergeFrom(album,new AlbumDBean(mContext));
				origin.setMyOwner(album.isMyOwner());
				origin.write(callback);
			}catch(Exception e){
				e.printStackTrace();
			}	
		}
		else{
			mAlbumList.add(album);
			mAlbumMap.put(album.ALBUM_ID, album);
			if(isWrite){
				album.write(callback);
			}
		}
	}
	
	public void addAlbums(JSONObject jsonObject,final IDatabaseCallback callback){
		// For each ALBUMS element: marks it owned, stores it, downloads a missing booklet, adds a
		// placeholder singer as addSongs does, then parses the album's SONGS text into owned songs
		// that take the album's names, covers, date and gift flag. A song failure skips the rest
		// of that album only. Albums and songs are then sorted and listeners told.
		try{
			synchronized(mSongList){
				synchronized(mSongMap){
					synchronized(mAlbumList){
				        synchronized(mAlbumMap){
				            synchronized(mSingerList){
				    			synchronized(mSingerMap){
				    				JSONArray jsonArray = jsonObject.getJSONArray("ALBUMS");
				    				for(int i = 0 ; i < jsonArray.length() ; i++ ){
			                            JSONObject obj = jsonArray.getJSONObject(i);
			                            final AlbumDBean album = new AlbumDBean(mContext);
			                            album.set(obj);
			                            album.ACCOUNT = mAccount;
			                            album.setMyOwner(true);
			                            addAlbum(album,true,callback);
			                            if(album.hasBooklet() && 
			                                    !album.isBookletExists()){
			                                album.downloadBooklet(null);
			                            }
			                            if(!mSingerMap.containsKey(album.SINGER_ID)){
			                                try{
			                                    final SingerDBean singer = new SingerDBean(mContext);
			                                    mSingerList.add(singer);
			                                    mSingerMap.put(album.SINGER_ID, singer);
			                                    singer.initBySingerId(album.SINGER_ID, new IDatabaseCallback() {
			                                        
			                                        @Override
			                                        public void onWrite(long rowId, int effectedRows) {
			                                        }
			                                        
			                                        @Override
			                                        public void onRead(boolean success) {
			                                            try{
			                                                if(!singer.SINGER_ID.equals(new SingerDBean(mContext).SINGER_ID)){
			                                                	addSinger(singer,false,null);
			                                                }
			                                                else{
			                                                    singer.SINGER_ID = album.SINGER_ID;
			                                                    singer.SINGER_NAME = album.SINGER_NAME;
			                                                    addSinger(singer,true,null);
			                                                }
			                                            }catch(Exception e){
			                                                e.printStackTrace();
			                                            }
			                                        }
			                                        
			                                        @Override
			                                        public void onDelete(int effectedRows) {
			                                        }
			                                    });
			                                }catch(Exception e){
			                                    e.printStackTrace();
			                                }
			                            }
			                            
			                            try{
			                                JSONArray array = new JSONArray(album.SONGS);
			                                for(int j = 0 ; j < array.length() ; j++){
			                                    SongDBean song = new SongDBean(mContext);
			                                    song.initByJsonObject(array.getJSONObject(j));
			                                    song.ALBUM_NAME = album.ALBUM_NAME;
			                                    song.SINGER_NAME = album.SINGER_NAME;
			                                    song.ALBUM_COVER = album.ALBUM_COVER;
			                                    song.ALBUM_COVER2 = album.ALBUM_COVER2;
			                                    song.LASTMODIFY = album.LASTMODIFY;
			                                    song.FREE_GIFT = album.FREE_GIFT;
			                                    song.setMyOwner(true);
			                                    song.ACCOUNT = mAccount;
			                                    addSong(song,true,null);
			                                    
			                                    if(song.FREE_GIFT.equals("1")){
			                                        song.download();
			                                    }
			                                }
			                            }catch(Exception e){
			                                e.printStackTrace();
			                            }
			                        }
				                }
				            }
						}
					}		
				}
			}
		}catch(JSONException e){}
		  catch (UnsupportedTypeException e) {}
	      catch (DatabaseUnavailableException e) {}
		
		// Sorting runs after the big lock block, so albums and songs reach listeners
		// newest-modified first.
		if(mAlbumList != null){
		    synchronized(mAlbumList){
		        try {
					Collections.sort(mAlbumList, new AlbumComparator(
							AlbumComparator.ORDER_LASTMODIFIED_DESC));
				} catch (Exception e) {
					e.printStackTrace();
				}
		    }
		}
		notifyAlbumChanged();
		
		if(mSongList != null){
		    synchronized(mSongList){
		        try {
					Collections.sort(mSongList, new SongComparator(
							SongComparator.ORDER_LASTMODIFIED_DESC));
				} catch (Exception e) {
					e.printStackTrace();
				}
		    }
		}
		notifySongChanged();
		notifySingerChanged();
		notifySmartSonglistChanged();
	}
	
	public void getAlbum(final String albumId,final IDataGetCallback callback){
		// The callback receives null for an unknown album id.
		if(callback != null){
			mThreadPool.execute(new Runnable(){
				@Override
				public void run() {
					synchronized (mAlbumMap) {
						callback.getData(mAlbumMap.get(albumId));
					}
				}
			});
		}
	}

	public AlbumDBean getAlbumSync(final String albumId){
		synchronized (mAlbumMap) {
			return mAlbumMap.get(albumId);
		}
	}

	/**
	 * Scans the account's albums in the database, counting owned ones, and returns the largest
	 * ALBUM_LASTMODIFY as text or "0".
	 */
	public String getAlbumLastModifySync(){
		List<AlbumDBean> albumList = AlbumDBean.dumpFromDbByAccount(mContext, getAccount());
		long lastmodify = 0;
		for(int i = 0 ; i < albumList.size() ; i++){
			try{
				AlbumDBean album = albumList.get(i);
				if(album.isMyOwner()){
					long _lastmodify = Long.valueOf(album.ALBUM_LASTMODIFY);
					if( _lastmodify > lastmodify){
						lastmodify = _lastmodify;
					}
				}
			}catch(Exception e){};
		}
		return String.valueOf(lastmodify);
	}
	
	public void getAlbumLastModifyAsync(final IDataGetCallback callback){
		// Same computation as getAlbumLastModifySync, delivered to the callback on a pool thread.
		mThreadPool.execute(new Runnable(){
			@Override
			public void run() {
				List<AlbumDBean> albumList = AlbumDBean.dumpFromDbByAccount(mContext, getAccount());
				long lastmodify = 0;
				for(int i = 0 ; i < albumList.size() ; i++){
					try{
						AlbumDBean album = albumList.get(i);
						if(album.isMyOwner()){
							long _lastmodify = Long.valueOf(album.ALBUM_LASTMODIFY);
							if( _lastmodify > lastmodify){
								lastmodify = _lastmodify;
							}
						}
					}catch(Exception e){};
				}
				if(callback != null){
					callback.getData(String.valueOf(lastmodify));
				}
			}
		});
	}
	
	/**************************Album end********************************/
	
	/**************************Singer begin******************************/
	
	private void  addSinger(final SingerDBean singer,final boolean isWrite,final IDatabaseCallback callback){
		// A singer with no supplier and no artist type is first completed from the feed: each
		// SINGERS element is copied in, so the last one wins, then the singer is stored. If the
		// feed body is null the singer is not stored. Other singers are stored directly.
		try{
			   if(singer.SUPPLIER_ID.equals("") && singer.ARTISTTYPE_ID.equals("")){
			       singer.queryDetailFromFeed(new IEventCallback() {

                        @Override
                        public void result(Event event, Object result) {
                            ConnectionBean bean = (ConnectionBean)result;
                            if(bean.getBody() != null)
                            {
                                try{
                                    JSONArray jsonArray = new JSONObject(bean.getBody()).getJSONArray("SINGERS");
                                    for(int i = 0 ; i < jsonArray.length(); i++){
                                    final JSONObject obj = jsonArray.getJSONObject(i);
                                    singer.set(obj);
                                    }
                                }catch(JSONException e){};
                                addSingerSync(singer,isWrite,callback);
                            }
                            
                        }

                        @Override
                        public void progress(Event event, int progress, String tmpPath) {
                        }
			       });
			   }else{
			       addSingerSync(singer,isWrite,callback);
			   }
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Merges into the cached singer with the same SINGER_ID; otherwise appends it, indexes it and
	 * optionally writes it.
	 */
	private void addSingerSync(final SingerDBean singer,
	                           final boolean isWrite,
	                           final IDatabaseCallback callback){
        try{
            if(mSingerMap.containsKey(singer.SINGER_ID)){
                SingerDBean origin = mSingerMap.get(singer.SINGER_ID);
                origin.mergeFrom(singer,new SingerDBean(mContext));
                origin.write(callback);
            }
            else{
                mSingerList.add(singer);
                mSingerMap.put(singer.getKey(), singer);
                if(isWrite){
                    singer.write(callback);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }	    
	}
	
	public void registerSingerListener(final IDataCallback callback){
		// Copies mSingerList without taking its lock, delivers the copy and keeps the callback.
		mThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				   List<SingerDBean> list = new ArrayList<SingerDBean>();
				   list.addAll(mSingerList);
				   if(callback != null){
					   callback.onComplete(list);
					   synchronized (mSingerCallbacks){
						   mSingerCallbacks.add(callback);
					   }
				   }
			}
	       });
	}
	
	public void unregisterSingerListener(final IDataCallback callback){
		mThreadPool.execute(new Runnable(){
			@Override
			public void run() {		
				if(callback != null){
					synchronized(mSingerCallbacks){
						mSingerCallbacks.remove(callback);
					}
				}
			}
		});
	}
	
	public void getSinger(final IDataGetCallback callback){
		// Passes the live singer list, not a copy, while holding its lock; the callback should not
		// keep it.
		if(callback != null){
			mThreadPool.execute(new Runnable(){
				@Override
				public void run(){
					synchronized (mSingerList) {
						callback.getData(mSingerList);
					}
				}
			});
		}
	}

	public void getSinger(final String singerId,final IDataGetCallback callback){
		// The callback receives null for an unknown singer id.
		if(callback != null){
			mThreadPool.execute(new Runnable(){
				@Override
				public void run(){
					synchronized (mSingerMap) {
						callback.getData(mSingerMap.get(singerId));
					}
				}
			});
		}
	}
	
	public SingerDBean getSingerSync(final String singerId) {
		synchronized (mSingerMap) {
			return mSingerMap.get(singerId);
		}
	}
	
	public void filterSingersBySong(final List<SingerDBean> singers,final IDataGetCallback callback){
		// Keeps the given singers that have at least one cached song; the inner break stops at the
		// first match so a singer is added once per time it appears in the input.
		if(callback != null){
			mThreadPool.execute(new Runnable(){
				@Override
				public void run(){
					synchronized (mSongList) {
						List<SingerDBean> list = new ArrayList<SingerDBean>();
						for (SingerDBean singer : singers) {
							for (SongDBean song : mSongList) {
								if (song.SINGER_ID.equals(singer.SINGER_ID)) {
									list.add(singer);
									break;
								}
							}
						}
						callback.getData(list);
					}
				}
			});
		}
		
	}

	/**
	 * Each listener gets its own copy of the singer list.
	 */
	private void notifySingerChanged(){
		Log.e("notify", "notifySingerChanged");
		synchronized (mSingerCallbacks) {
			Iterator<IDataCallback> iterator = mSingerCallbacks.iterator();
			while (iterator.hasNext()) {
				IDataCallback callback = iterator.next();
				List<SingerDBean> list = new ArrayList<SingerDBean>();
				list.addAll(mSingerList);
				if (callback != null) {
					callback.onChanged(list);
				}
			}
		}
	}
	
	/**************************Singer end******************************/
	
	/**************************Lang begin******************************/
	
	public void registerLangListener(final IDataCallback callback){	
		// Copies mLangList without taking its lock, delivers the copy and keeps the callback.
		mThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				   List<LangDBean> list = new ArrayList<LangDBean>();
				   list.addAll(mLangList);
				   if(callback != null){
					   callback.onComplete(list);
					   synchronized (mLangCallbacks){
						   mLangCallbacks.add(callback);
					   }
				   }
			}
			
		});
		
	}
	
	public void unregisterLangListener(final IDataCallback callback){
		mThreadPool.execute(new Runnable(){
			@Override
			public void run() {		
				if(callback != null){
					synchronized(mLangCallbacks){
						mLangCallbacks.remove(callback);
					}
				}
			}
		});
	}
	
	public void getLang(final String langId,final IDataGetCallback callback){
		// The callback receives null for an unknown language id.
		if(callback != null){
			mThreadPool.execute(new Runnable(){
				@Override
				public void run(){
					synchronized (mLangMap) {
						LangDBean lang = mLangMap.get(langId);
						callback.getData(lang);
					}
				}
			});
		}
	}
	
	/**
	 * Merges languages by LANG_ID: known ones are merged and written with the caller's callback,
	 * new ones indexed and written with none. Any exception ends the loop and skips the
	 * notification.
	 */
	public void addLangs(JSONObject jsonObject,IDatabaseCallback callback){
		try {
			synchronized (mLangList){	
				synchronized(mLangMap){
					JSONArray jsonArray = jsonObject.getJSONArray("LANGS");
					for (int i = 0; i < jsonArray.length(); i++) {
						LangDBean lang = new LangDBean(mContext);
						lang.setLang(jsonArray.getJSONObject(i));
						if(mLangMap.containsKey(lang.LANG_ID)){
							LangDBean origin = mLangMap.get(lang.LANG_ID);
							origin.mergeFrom(lang,new LangDBean(mContext));
							origin.write(callback);
						}
						else{
							mLangMap.put(lang.getKey(), lang);
							mLangList.add(lang);
							lang.write(null);
						}
					}
					notifyLangChanged();
				}
			}
		} catch (JSONException e) {

		} catch (UnsupportedTypeException e) {

		} catch (DatabaseUnavailableException e) {

		}
	}
	
    /**
     * Each listener gets its own copy of the language list.
     */
    private void notifyLangChanged(){
    	Log.e("notify", "notifyLangChanged");
		synchronized (mLangCallbacks) {
			Iterator<IDataCallback> iterator = mLangCallbacks.iterator();
			while (iterator.hasNext()) {
				IDataCallback callback = iterator.next();
				List<LangDBean> list = new ArrayList<LangDBean>();
				list.addAll(mLangList);
				if (callback != null) {
					callback.onChanged(list);
				}
			}
		}
	}
    
    /**************************Lang end******************************/
	
	/**************************Type begin******************************/
    
	public void registerTypeListener(final IDataCallback callback){
		// Type listeners follow the same pattern as language listeners.
		mThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				   List<TypeDBean> list = new ArrayList<TypeDBean>();
				   list.addAll(mTypeList);
				   if(callback != null){
					   callback.onComplete(list);
					   synchronized (mTypeCallbacks){
						   mTypeCallbacks.add(callback);
					   }
				   }
			}
			
		});
	}
	
	public void unregisterTypeListener(final IDataCallback callback){
		if(callback != null){
			mThreadPool.execute(new Runnable(){
				@Override
				public void run() {		
					synchronized(mTypeCallbacks){
						mTypeCallbacks.remove(callback);
					}
					
				}
			});
		}
	}
	
	public void getType(final String typeId,final IDataGetCallback callback){
		if(callback != null){
			mThreadPool.execute(new Runnable(){
				@Override
				public void run(){
					synchronized (mTypeMap) {
						TypeDBean type = mTypeMap.get(typeId);
						callback.getData(type);
					}
				}
			});
		}
	}
	
	/**
	 * Same merge as addLangs, keyed by TYPE_ID, reading the TYPES array.
	 */
	public void addTypes(JSONObject jsonObject,final IDatabaseCallback callback){
		try {
			synchronized (mTypeList){	
				synchronized(mTypeMap){
					JSONArray jsonArray = jsonObject.getJSONArray("TYPES");
					for (int i = 0; i < jsonArray.length(); i++) {
						TypeDBean type = new TypeDBean(mContext);
						type.setType(jsonArray.getJSONObject(i));
						if(mTypeMap.containsKey(type.TYPE_ID)){
							TypeDBean origin = mTypeMap.get(type.TYPE_ID);
							origin.mergeFrom(type,new TypeDBean(mContext));
							origin.write(callback);
						}
						else{
							mTypeMap.put(type.getKey(), type);
							mTypeList.add(type);
							type.write(null);
						}
					}
					notifyTypeChanged();
				}
			}
		} catch (JSONException e) {

		} catch (UnsupportedTypeException e) {

		} catch (DatabaseUnavailableException e) {

		}
	}

    private void notifyTypeChanged(){
    	Log.e("notify", "notifyTypeChanged");
		synchronized (mTypeCallbacks) {
			Iterator<IDataCallback> iterator = mTypeCallbacks.iterator();
			while (iterator.hasNext()) {
				IDataCallback callback = iterator.next();
				List<TypeDBean> list = new ArrayList<TypeDBean>();
				list.addAll(mTypeList);
				if (callback != null) {
					callback.onChanged(list);
				}
			}
		}
	}
    
    /**************************Type end******************************/
	
	/**************************Style begin******************************/
    
	public void registerStyleListener(final IDataCallback callback){
		// Style listeners follow the same pattern as language listeners.
		mThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				   List<StyleDBean> list = new ArrayList<StyleDBean>();
				   list.addAll(mStyleList);
				   if(callback != null){
					   callback.onComplete(list);
					   synchronized (mStyleCallbacks){
						   mStyleCallbacks.add(callback);
					   }
				   }
			}
		});
	}
	
	public void unregisterStyleListener(final IDataCallback callback){
		if(callback != null){
			mThreadPool.execute(new Runnable(){
				@Override
				public void run() {		
					synchronized(mStyleCallbacks){
						mStyleCallbacks.remove(callback);
					}
				}
			});
		}
	}
	
	public void getStyle(final String styleId,final IDataGetCallback callback){
		if(callback != null){
			mThreadPool.execute(new Runnable(){
				@Override
				public void run(){
					synchronized (mStyleMap) {
						StyleDBean style = mStyleMap.get(styleId);
						callback.getData(style);
					}
				}
			});
		}
	}
	
	/**
	 * Same merge as addLangs, keyed by STYLE_ID, reading the STYLES array.
	 */
	public void addStyles(JSONObject jsonObject,IDatabaseCallback callback){	
		try {
			synchronized (mStyleList){	
				synchronized(mStyleMap){
					JSONArray jsonArray = jsonObject.getJSONArray("STYLES");
					for (int i = 0; i < jsonArray.length(); i++) {
						StyleDBean style = new StyleDBean(mContext);
						style.setStyle(jsonArray.getJSONObject(i));
						if(mStyleMap.containsKey(style.STYLE_ID)){
							StyleDBean origin = mStyleMap.get(style.STYLE_ID);
							origin.mergeFrom(style,new StyleDBean(mContext));
							origin.write(callback);
						}
						else{
							mStyleMap.put(style.getKey(), style);
							mStyleList.add(style);
							style.write(null);
						}
					}
					notifyStyleChanged();
				}
			}
		} catch (JSONException e) {

		} catch (UnsupportedTypeException e) {

		} catch (DatabaseUnavailableException e) {

		}
	}
    
    private void notifyStyleChanged(){
    	Log.e("notify", "notifyStyleChanged");
		synchronized (mStyleCallbacks) {
			Iterator<IDataCallback> iterator = mStyleCallbacks.iterator();
			while (iterator.hasNext()) {
				IDataCallback callback = iterator.next();
				List<StyleDBean> list = new ArrayList<StyleDBean>();
				list.addAll(mStyleList);
				if (callback != null) {
					callback.onChanged(list);
				}
			}
		}
	}
    
    /**************************Style end******************************/
    
	/**************************DigitalAlbum begin******************************/
    
	public void getDigitalAlbum(final IDataGetCallback callback){
		// Returns owned albums that have a booklet, in album list order, while holding both album
		// locks.
		if(callback != null){
			mThreadPool.execute(new Runnable(){
				@Override
				public void run() {
					synchronized (mAlbumList) {
						synchronized (mAlbumMap) {
							List<AlbumDBean> list = new ArrayList<AlbumDBean>();
							for (int i = 0; i < mAlbumList.size(); i++) {
								AlbumDBean album = mAlbumList.get(i);
								if (album.isMyOwner() && album.hasBooklet()) {
									list.add(album);
								}
							}
							callback.getData(list);
						}
					}
				}
			});
		}
	}
    
    /**************************DigitalAlbum end******************************/
	
	/**************************Sdcard begin******************************/
    
	public void registerSdcardSongListener(final IDataCallback callback) {
		// Delivers the tree root as a one-element list rather than the flat song list.
		mThreadPool.execute(new Runnable(){
			@Override
			public void run() {
				if(callback != null){
					List<NodeBean> list = new ArrayList<NodeBean>();
					list.add(mRootNode);
					callback.onComplete(list);
					synchronized(mSdcardSongCallbacks){
						mSdcardSongCallbacks.add(callback);
					}
				}
			}
		});
	}
	
	public void unregisterSdcardSongListener(final IDataCallback callback){
		if(callback != null){
			mThreadPool.execute(new Runnable(){
				@Override
				public void run() {		
					synchronized(mSdcardSongCallbacks){
						mSdcardSongCallbacks.remove(callback);
					}
				}
			});
		}
	}
	
	/**
	 * Inserts the song into the folder tree, then indexes it by FULLPATH if that path is new,
	 * optionally writes it and optionally notifies. A null song is ignored.
	 */
	public void addSdcardSongSync(SdcardSongDBean sdcardSong,boolean isWriteDb,boolean isNotifyChanged){
		synchronized(mSdcardSongList){
			synchronized(mSdcardSongMap){
				if(sdcardSong != null){
					addLeaf(sdcardSong);
					if(!mSdcardSongMap.containsKey(sdcardSong.FULLPATH)){
						mSdcardSongList.add(sdcardSong);
						mSdcardSongMap.put(sdcardSong.FULLPATH, sdcardSong);
					}
					if(isWriteDb){
						sdcardSong.write(null);
					}
					if(isNotifyChanged){
						notifySdcardSongChanged();
					}
				}
			}
		}
	}
	
	/**
	 * Pool version of addSdcardSongSync. The callback's onRead(true) fires before the write, and
	 * the same callback is then passed to write.
	 */
	public void addSdcardSong(final SdcardSongDBean sdcardSong,final boolean isWriteDb,final boolean isNotifyChanged,final IDatabaseCallback callback){
		mThreadPool.execute(new Runnable(){
			@Override
			public void run() {
				if(sdcardSong != null){
					addLeaf(sdcardSong);
					synchronized(mSdcardSongList){
						synchronized(mSdcardSongMap){
							if(!mSdcardSongMap.containsKey(sdcardSong.FULLPATH)){
								mSdcardSongList.add(sdcardSong);
								mSdcardSongMap.put(sdcardSong.FULLPATH, sdcardSong);
							}
						}
					}
					if(callback != null){
						callback.onRead(true);
					}
					if(isWriteDb){
						sdcardSong.write(callback);
					}
					if(isNotifyChanged){
						notifySdcardSongChanged();
					}
				}
			}
		});
	}
	
	// inserts the song into the folder tree, creating missing directory nodes on the way
	private void addLeaf(final SdcardSongDBean sdcardSong){
		// Collects the file's ancestors nearest first, then walks them from the second-to-last
		// down, so the filesystem root is skipped. Example: "/mnt/sdcard/a.mp3" gives
		// [/mnt/sdcard, /mnt, /]; /mnt becomes a child of the root, /mnt/sdcard its child, and the
		// song a leaf below it. Directories add nothing.
		synchronized(mRootNode){
			File sdcardFile = new File(sdcardSong.FULLPATH);
			List<File> files = new ArrayList<File>();
			if(!sdcardFile.isDirectory()){
				while(sdcardFile.getParentFile() != null){
					sdcardFile = sdcardFile.getParentFile();
					files.add(sdcardFile);
				}
				NodeBean currNode = mRootNode;
				for(int i = files.size() - 2 ; i >= 0 ; i--){
					int index = -1;
					File file = files.get(i);
					for(int j = 0 ; j < currNode.children.size() ; j++){
						NodeBean node = currNode.children.get(j);
						// Matching relies on NodeBean.equals accepting a File; when no child
						// matches, a new directory node is created.
						if(node.equals(file)){
							index = j;
							break;
						}
					}
					if(index >= 0){
						currNode = currNode.children.get(index);
					}
					else{
						NodeBean node = new NodeBean();
						node.parent = file;
						currNode.children.add(node);
						currNode = node;
					}
				}
				NodeBean myself = new NodeBean();
				myself.parent = sdcardSong;
				currNode.children.add(myself);
			}
		}
	}
	
	public void clearSdcardSong(){
		// On the pool: replaces the tree with an empty root, clears list and map, clears the
		// SD-card table and notifies listeners.
		mThreadPool.execute(new Runnable(){
			@Override
			public void run() {
				synchronized(mRootNode){
					synchronized(mSdcardSongList){
						synchronized(mSdcardSongMap){
							mRootNode = new NodeBean();
							mSdcardSongList.clear();
							mSdcardSongMap.clear();
							SdcardSongDBean.clearDb(mContext);
							notifySdcardSongChanged();
						}
					}
				}
			}
		});
	}
	
	public void getSdcardSong(final String fullpath,final IDataGetCallback callback){
		// Scans the list by path, not the map; the callback is called only when a song matches.
		if(callback != null && fullpath != null){
			mThreadPool.execute(new Runnable(){
				@Override
				public void run() {
					synchronized(mSdcardSongList){
						synchronized(mSdcardSongMap){
							synchronized(mSdcardSongCallbacks){
								for(SdcardSongDBean sdcard : mSdcardSongList){
									if(sdcard.FULLPATH.equals(fullpath)){
										callback.getData(sdcard);
										break;
									}
								}
							}
							
						}
					}
					
				}
			});
		}
	}
	
	/**
	 * Same linear scan as getSdcardSong; returns null when no song has that path.
	 */
	public SdcardSongDBean getSdcardSongSync(final String fullpath){
		synchronized(mSdcardSongList){
			synchronized(mSdcardSongMap){
				synchronized(mSdcardSongCallbacks){
					for(SdcardSongDBean sdcard : mSdcardSongList){
						if(sdcard.FULLPATH.equals(fullpath)){
							return sdcard;
						}
					}
					return null;
				}	
			}
		}
	}
	
	public void getSdcardSongList(final IDataGetCallback callback){
		// Reads every SD-card song from the database, not from the cache.
		if(callback != null){
			mThreadPool.execute(new Runnable(){
				@Override
				public void run() {
					synchronized(mSdcardSongCallbacks){
						callback.getData(SdcardSongDBean.dumpFromDb(mContext));
					}
				}
			});
		}
	}
	
	/**
	 * Each listener receives a new one-element list holding the current root.
	 */
	public void notifySdcardSongChanged(){
		Log.e("notify", "notifySdcardSongChanged");
		synchronized(mSdcardSongCallbacks){
			for(IDataCallback callback : mSdcardSongCallbacks){
				List<NodeBean> list = new ArrayList<NodeBean>();
				list.add(mRootNode);
				if(callback != null){
					callback.onChanged(list);
				}
			}
		}
	}
	
	/**************************Sdcard end******************************/
	
	/**************************MySonglist begin******************************/
	
	public void registerMySonglistListener(final IDataCallback callback) {
		// Copies mMySonglistList without taking its lock, delivers the copy and keeps the
		// callback.
		mThreadPool.execute(new Runnable(){
			@Override
			public void run() {
				List<SonglistDBean> list = new ArrayList<SonglistDBean>();
				list.addAll(mMySonglistList);
				if(callback != null){
					callback.onComplete(list);
					synchronized(mMySonglistCallbacks){
						mMySonglistCallbacks.add(callback);
					}
				}
			}
		});
	}
	
	
	public void unregisterMySonglistListener(final IDataCallback callback){
		if(callback != null){
			mThreadPool.execute(new Runnable(){
				@Override
				public void run() {		
					synchronized(mMySonglistCallbacks){
						mMySonglistCallbacks.remove(callback);
					}
				}
			});
		}
	}
	
	public void addMySonglist(final SonglistDBean songlist){
		// A new list is added and written; a known key only gets its LIST replaced and written.
		// Listeners are told from onWrite, so only after the database reports the write.
		mThreadPool.execute(new Runnable(){
			@Override
			public void run() {
				synchronized(mMySonglistList){
					synchronized(mMySonglistMap){
						if(!mMySonglistMap.containsKey(songlist.getKey())){
							mMySonglistList.add(songlist);
							mMySonglistMap.put(songlist.getKey(), songlist);
							songlist.write(new IDatabaseCallback() {
								
								@Override
								public void onWrite(long rowId, int effectedRows) {
									notifyMySonglistChanged();
								}
								
								@Override
								public void onRead(boolean success) {
								}
								
								@Override
								public void onDelete(int effectedRows) {
								}
							});
						}
						else{
							SonglistDBean list = mMySonglistMap.get(songlist.getKey());
							list.LIST = songlist.LIST;
							list.write(new IDatabaseCallback() {
								
								@Override
								public void onWrite(long rowId, int effectedRows) {
									notifyMySonglistChanged();
								}
								
								@Override
								public void onRead(boolean success) {
								}
								
								@Override
								public void onDelete(int effectedRows) {
								}
							});
						}
					}
				}
			}
		});
	}
	
	public void getMySonglist(final IDataGetCallback callback){
		// The callback receives a copy of the user's song lists on a pool thread.
		if(callback != null){
			mThreadPool.execute(new Runnable(){
				@Override
				public void run() {	
					synchronized(mMySonglistList){
						synchronized(mMySonglistMap){
							List<SonglistDBean> list = new ArrayList<SonglistDBean>();
							list.addAll(mMySonglistList);					
							callback.getData(list);
						}
					}	
				}
			});
		}
	}

	public void deleteMySonglist(final SonglistDBean songlist,final IDatabaseCallback callback){
		// Removes the first cached list whose NAME equals the given one and deletes the given
		// object's row; listeners are notified even when nothing matched.
		mThreadPool.execute(new Runnable(){
			@Override
			public void run() {		
				synchronized(mMySonglistList){
					synchronized(mMySonglistMap){
						for(int i = 0 ; i< mMySonglistList.size() ; i++){
							SonglistDBean _songlist = mMySonglistList.get(i);
							if(songlist.NAME.equals(_songlist.NAME)){
								mMySonglistList.remove(i);
								mMySonglistMap.remove(_songlist.NAME);
								songlist.delete(callback);
								break;
							}
						}
						notifyMySonglistChanged();
					}
				}
				
			}
		});
	}
	
	public void deleteMySonglistSong(final String songlistName,final int songPosition){
		// LIST holds "|"-separated entries; the entry at songPosition is dropped and the rest
		// rejoined. Example: "a|b|c" with position 1 becomes "a|c". A position out of range throws
		// inside the pool task, so nothing is written or notified.
		mThreadPool.execute(new Runnable(){
			@Override
			public void run() {
				synchronized(mMySonglistList){
					synchronized(mMySonglistMap){
						for (int i = 0; i < mMySonglistList.size(); i++) {
							SonglistDBean _songlist = mMySonglistList.get(i);
							if (songlistName.equals(_songlist.NAME)) {
								SonglistDBean songlist = mMySonglistList.get(i);
								String[] mediaArr = songlist.LIST.split("\\|");
								List<String> list = new ArrayList<String>();
								for (String idOrPath : mediaArr) {
									list.add(idOrPath);
								}
								list.remove(songPosition);
								StringBuilder sb = new StringBuilder();
								for (String mediaId : list) {
									if (sb.length() > 0) {
										sb.append("|");
									}
									sb.append(mediaId);
								}
								_songlist.LIST = sb.toString();
								_songlist.write(null);
								break;
							}
						}
						notifyMySonglistChanged();
					}
				}
			}
		});
	}
	
	/**
	 * Each listener gets its own copy of the user's song lists.
	 */
	private void notifyMySonglistChanged(){
		Log.e("notify", "notifyMySonglistChanged");
		synchronized(mMySonglistCallbacks){
			for(IDataCallback callback : mMySonglistCallbacks){
				List<SonglistDBean> list = new ArrayList<SonglistDBean>();
				list.addAll(mMySonglistList);
				if(callback != null){
					callback.onChanged(list);
				}
			}
		}
	
	}
    /**************************MySonglist end******************************/
	
	/**************************SmartSonglist begin******************************/
    
	public void registerSmartSonglistListener(final IDataCallback callback){
		// onComplete receives the live smart list, not a copy.
		mThreadPool.execute(new Runnable(){
			@Override
			public void run() {
				synchronized(mSmartSonglistList){
					if(callback != null){
						callback.onComplete(mSmartSonglistList);
						synchronized(mSmartSonglistCallbacks){
							mSmartSonglistCallbacks.add(callback);
						}
					}
				}
			}
		});
	}
	
	public void unregisterSmartSonglistListener(final IDataCallback callback){
		if(callback != null){
			mThreadPool.execute(new Runnable(){
				@Override
				public void run() {		
					synchronized(mSmartSonglistCallbacks){
						mSmartSonglistCallbacks.remove(callback);
					}
				}
			});
		}
	}
	
	public void addSmartEvent(final SonglistEventDBean songlistEvent,final boolean notify,final IDatabaseCallback callback){
		// Records the event in the database; once written, reloads up to MAX_SMART_PLAYLIST latest
		// entries for that event name and rebuilds the smart list's LIST, adding the list if its
		// key is new. Listeners are told only when notify is true. A null event does nothing.
		mThreadPool.execute(new Runnable(){
			@Override
			public void run() {
				synchronized(mSmartSonglistList){
					synchronized(mSmartSonglistMap){
						if(songlistEvent != null){
							SonglistEventDBean.add(mContext, songlistEvent,  new IDatabaseCallback() {
								
								@Override
								public void onWrite(long rowId, int effectedRows) {
									try{
										List<SonglistEventDBean> songlistEventList = SonglistEventDBean.query(mContext,songlistEvent.EVENT,MAX_SMART_PLAYLIST);
										StringBuffer sb = new StringBuffer();
										for(SonglistEventDBean event : songlistEventList){
											if(sb.length()>0){
												sb.append("|");
											}
											// Each entry is the song, a "*", then its type class,
											// joined with "|". Example: songs s1 and s2 of type X
											// give "s1*X|s2*X".
											sb.append(event.SONG).append("*").append(event.TYPECLASS);
										}
										SonglistDBean songlist = new SonglistDBean(mContext);
										songlist.ACCOUNT = songlistEvent.ACCOUNT;
										songlist.NAME = songlistEvent.EVENT;
										songlist.LIST = sb.toString();
										if(!mSmartSonglistMap.containsKey(songlist.getKey())){
											mSmartSonglistList.add(songlist);
											mSmartSonglistMap.put(songlist.getKey(), songlist);
										}
										else{
											mSmartSonglistMap.get(songlist.getKey()).LIST = songlist.LIST;
										}
										
									}catch(Exception e){
										e.printStackTrace();
									}
									if(notify){
									    notifySmartSonglistChanged();
									}
								}
								
								@Override
								public void onRead(boolean success) {
								}
								
								@Override
								public void onDelete(int effectedRows) {
								}
							});
						}
					}
				}
			}
		});
	}
    
	/**
	 * Each listener gets its own copy of the smart lists.
	 */
	private void notifySmartSonglistChanged(){
		Log.e("notify", "notifySmartSonglistChanged");
		synchronized(mSmartSonglistCallbacks){
			for(IDataCallback callback : mSmartSonglistCallbacks){
				List<SonglistDBean> list = new ArrayList<SonglistDBean>();
				list.addAll(mSmartSonglistList);
				if(callback != null){
					callback.onChanged(list);
				}
			}
		}
	}
	
    /**************************SmartSonglist end******************************/
	
	/**************************CurrentSonglist begin******************************/
    
	public void registerCurrentSonglistListener(final IDataCallback callback){
		// Delivers the player's "song" media list itself, not a copy.
		mThreadPool.execute(new Runnable(){
			@Override
			public void run() {
				List<MediaBaseDBean> list = MediaController.getInstance().getInstanceParameters("song").mMediaList;
				if(callback != null){
					callback.onComplete(list);
					synchronized(mCurrentSonglistCallbacks){
						mCurrentSonglistCallbacks.add(callback);
					}	
				}
			}
		});
	}
	
	public void unregisterCurrentSonglistListener(final IDataCallback callback){
		mThreadPool.execute(new Runnable(){
			@Override
			public void run() {		
				if(callback != null){
					synchronized(mCurrentSonglistCallbacks){
						mCurrentSonglistCallbacks.remove(callback);
					}	
				}
			}
		});
	}
    	
	/**
	 * Every listener receives the same player list object.
	 */
	public void notifyCurrentSonglistChanged(){
		Log.e("notify", "notifyCurrentSonglistChanged");
		synchronized(mCurrentSonglistCallbacks){
			Iterator<IDataCallback> iterator = mCurrentSonglistCallbacks.iterator();
			while(iterator.hasNext()){
				IDataCallback callback = iterator.next();
				List<MediaBaseDBean> list = MediaController.getInstance().getInstanceParameters("song").mMediaList;
				if(callback != null){
					callback.onChanged(list);
				}
			}
		}
	}
    
	/**************************CurrentSonglist end******************************/
	
	/**************************MediaPlayerList begin************************/
	
	public void getMediaPlayerList(final String mediaList, final IDataGetCallback callback) {
		// Splits the list on "|" and resolves each entry by its type part: SongDBean entries come
		// from the song cache, SdcardSongDBean entries from the SD-card cache or a new bean read
		// from the file's metadata. Unknown types and uncached songs are skipped, and order is
		// kept. Example: "a*SongDBean|b*X" yields only song a, if cached.
		if (mediaList != null && callback != null) {
			mThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					List<MediaBaseDBean> list = new ArrayList<MediaBaseDBean>();
					synchronized (mSongList) {
						synchronized (mSongMap) {
							synchronized (mSdcardSongList) {
								synchronized (mSdcardSongMap) {
									String[] idOrPathArr = mediaList.toString()
											.split("\\|");
									for (String id : idOrPathArr) {
										String idOrPath = Util
												.parseSonglistId(id);
										String type = Util
												.parseSonglistType(id);
										if (type.equals(SongDBean.class
												.getSimpleName())) {

											if (mSongMap.containsKey(idOrPath)) {
												list.add(mSongMap.get(idOrPath));
											}
										} else if (type
												.equals(SdcardSongDBean.class
														.getSimpleName())) {

											if (mSdcardSongMap
													.containsKey(idOrPath)) {
												list.add(mSdcardSongMap
														.get(idOrPath));
											} else {
												try {
													SdcardSongDBean song = new SdcardSongDBean(
															mContext);
													song.FULLPATH = idOrPath;
													song.initAudioFileMetadata();
													list.add(song);
												} catch (UnsupportedTypeException e) {
													e.printStackTrace();
												} catch (DatabaseUnavailableException e) {
													e.printStackTrace();
												}
											}
										}
									}
								}
							}
						}
					}
					callback.getData(list);
				}
			});
		}
	}
	
	/**
	 * Same resolution without locks, and SD-card paths not in the cache are skipped instead of
	 * being read from the file.
	 */
	public List<MediaBaseDBean> getMediaPlayerListSync(final String mediaList) {
		List<MediaBaseDBean> list = new ArrayList<MediaBaseDBean>();
		String[] idOrPathArr = mediaList.toString().split("\\|");
		for (String id : idOrPathArr) {
			String idOrPath = Util.parseSonglistId(id);
			String type = Util.parseSonglistType(id);
			if (type.equals(SongDBean.class.getSimpleName())) {
				if (mSongMap.containsKey(idOrPath)) {
					list.add(mSongMap.get(idOrPath));
				}
			} else if (type.equals(SdcardSongDBean.class.getSimpleName())) {
				if (mSdcardSongMap.containsKey(idOrPath)) {
					list.add(mSdcardSongMap.get(idOrPath));
				}
			}
		}
		return list;
	}
	
	/**************************MediaPlayerList end************************/
	
	private void init(final boolean restore,final IInitialCallback callback){
		// Flags and counter are reset before any loader starts; the loaders then run concurrently
		// on the pool, so the order of initialFinish calls is not fixed.
		isInitAlbumAndSong = false;
		isInitSdcardSong = false;
		initCount.set(0);
		initAlbumAndSongFromDB(restore,callback);
		initSingerFromDB(callback);
		iniRBTFromDB(callback);
		iniUserDataFromDB(callback);
		iniUserStatusFromDB(callback);
		initTypeFromDB(callback);
		initLangFromDB(callback);
		initStyleFromDB(callback);
		initSdcardSongFromDB(restore,callback);
		initMySonglistFromDB(callback);
		initSmartSonglistFromDB(callback);
		initRcFromDB(callback);
		initSingerStatusFromDB(callback);
	}

	private void initAlbumAndSongFromDB(final boolean restore,final IInitialCallback callback) {
		// A "start" preference is written at the beginning and removed at the end, so it remains
		// set if the task never reached the end. Albums from the database are marked owned; songs
		// of other accounts are added when their key is new; missing albums get placeholders
		// loaded asynchronously.
		mThreadPool.execute(new Runnable(){
			@Override
			public void run() {
				mContext.getSharedPreferences("initMediaFromDB", Context.MODE_PRIVATE).edit().putString("initMediaFromDB", "start").commit();
				List<AlbumDBean> mAlbum = AlbumDBean.dumpFromDbByAccount(mContext, getAccount());
				List<SongDBean> mSong = SongDBean.dumpFromDbByAccount(mContext, getAccount());
				synchronized (mAlbumList) {
					synchronized (mAlbumMap) {
						synchronized (mSongList) {
							synchronized (mSongMap) {
								mAlbumList.clear();
								mAlbumMap.clear();
								mSongList.clear();
								mSongMap.clear();
								// The cache now uses the list object returned by the dump rather
								// than the one it cleared.
								mAlbumList = mAlbum;
								if (mAlbumList != null) {
									for (AlbumDBean album : mAlbumList) {
										if (album != null) {
											album.setMyOwner(true);
											mAlbumMap.put(album.ALBUM_ID, album);
										}
									}
								}
								mSongList = mSong;
								if (mSongList != null) {
									for (SongDBean song : mSongList) {
										if (song != null) {
											mSongMap.put(song.SONG_ID, song);
										}
									}
								}
								// Songs stored under other accounts are added only when their key
								// is not already taken by the current account's songs.
								List<SongDBean> exceptSongList = SongDBean.dumpFromDbByExceptAccount(mContext, getAccount());
								if(exceptSongList != null){
									for(SongDBean song : exceptSongList){
										if(song != null && !mSongMap.containsKey(song.getKey())){
										    mSongMap.put(song.getKey(),song);
										    mSongList.add(song);
										}
									}
								}
								if (mSongList != null) {
									try {
										Collections.sort(mSongList, new SongComparator(
												SongComparator.ORDER_LASTMODIFIED_DESC));
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								notifySongChanged();
								for(int i = 0 ;i < mSongList.size() ; i++){
									final SongDBean song = mSongList.get(i);
									if (!mAlbumMap.containsKey(song.ALBUM_ID)) {
										try {
											final AlbumDBean album = new AlbumDBean(mContext);
											mAlbumList.add(album);
											mAlbumMap.put(song.ALBUM_ID, album);
											album.initByAlbumId(song.ALBUM_ID,
													new IDatabaseCallback() {
														@Override
														public void onWrite(long rowId, int effectedRows) {
														}
														
														@Override
														public void onRead(boolean success) {
															if (success) {
																addAlbum(album, false, null);
															} else {
																album.ALBUM_ID = song.ALBUM_ID;
																album.SINGER_ID = song.SINGER_ID;
																album.ALBUM_COVER = song.ALBUM_COVER;
																album.ALBUM_COVER2 = song.ALBUM_COVER2;
																album.ALBUM_NAME = song.ALBUM_NAME;
																album.LASTMODIFY = song.LASTMODIFY;
																album.SINGER_NAME = song.SINGER_NAME;
																album.ACCOUNT = "trial";
																addAlbum(album, true, null);
															}
														}
														
														@Override
														public void onDelete(int effectedRows) {
														}
													});
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}
								if(mAlbumList != null){
								    try {
								        Collections.sort(mAlbumList,new AlbumComparator(AlbumComparator.ORDER_LASTMODIFIED_DESC));
								    }catch(Exception e){
								        e.printStackTrace();
								    }
								}
								notifyAlbumChanged();
							}
						}
					}
				}
				// Playback is restored by whichever of this loader and the SD-card loader finishes
				// second, and only when restore is true.
				isInitAlbumAndSong = true;
				if(isInitSdcardSong && restore){
					MediaController.getInstance().getInstanceParameters("song").restore(mContext);
				}
				mContext.getSharedPreferences("initMediaFromDB", Context.MODE_PRIVATE).edit().remove("initMediaFromDB").commit();
				if(callback != null){
					callback.initialFinish(initCount.incrementAndGet());
				}
			}
		});
	}

	private void initRcFromDB(final IInitialCallback callback) {
		// Reloads only when the channel cache is empty or holds just the favorite; otherwise it
		// only reports completion. Rows with an empty id are deleted; a favorite row is kept only
		// when its account matches, directly or with a leading "0". Without a matching favorite a
		// new one is written. Channels are added with isWrite false, so no feed fetch happens.
		mThreadPool.execute(new Runnable(){
			@Override
			public void run() {
				if((mRcList.isEmpty()) || (mRcList.size() == 1 && mRcList.get(0).RC_ID.equals(RcDBean.obtainMyFavorite(mContext).RC_ID))){
					synchronized(mRcList){
						synchronized(mRcMap){
							mRcList.clear();
							mRcMap.clear();
						}
					}
					List<RcDBean> rcs = new ArrayList<RcDBean>();
					boolean myFavoriteFound = false;
					Cursor c = null;
					try {
						c = RcDBean.dumpFromDb(mContext);
						if(c != null && c.getCount() > 0){
					    	c.moveToFirst();
					    	for(int i = 0 ; i < c.getCount() ; i++,c.moveToNext()){
					    		try{
					    			RcDBean rc = new RcDBean(mContext);
					    			rc.syncRead(c,false);
					    			if(rc.RC_ID.equals("")){
					    				rc.delete(null);
					    				continue;
					    			}
					    			if(rc.RC_ID.equals(RcDBean.obtainMyFavorite(mContext).RC_ID)){
					    				if(rc.ACCOUNT.equals(HamiMusic.getAccount(mContext)) || 
					    						("0" + rc.ACCOUNT).equals(HamiMusic.getAccount(mContext))){
					    					myFavoriteFound = true;
					    				}
					    				else
					    					continue;
					    			}
					    			// Each channel's songs are read straight from the database
					    			// here, before it is added.
					    			rc.setRcSongs(getRcSongsSync(rc.RC_ID));
					    			rcs.add(rc);
					    		} catch (UnsupportedTypeException e) {
									e.printStackTrace();
								} catch (DatabaseUnavailableException e) {
									e.printStackTrace();
								}
					    	}
				        }
				        }
				        finally {
				            if (c != null && !c.isClosed()) {
				                try {
				                    c.close();
				                }
				                catch (Exception ex) {
				                }
				            }
				        }
				        if(!myFavoriteFound){
			    			RcDBean rc = RcDBean.obtainMyFavorite(mContext);
			    			rc.ACCOUNT = HamiMusic.getAccount(mContext);
			    			rc.write(null);
			    			rcs.add(rc);
				        }
						for(int i = 0 ; i < rcs.size() ; i++){
							addRcSync(rcs.get(i), false, null);
						}
						if(mRcList != null){
							synchronized(mRcList){
								try {
									Collections.sort(mRcList, new RcComparator(
											RcComparator.ORDER_PRIORITY_DESC));
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
						notifyRcChanged();
						if(callback != null){
							callback.initialFinish(initCount.incrementAndGet());
						}
				}
				else{
					if(callback != null){
						callback.initialFinish(initCount.incrementAndGet());
					}
				}
			}
		});
	}

	private void iniUserDataFromDB(final IInitialCallback callback) {
		// Replaces the user cache with the account's database rows, indexes them by key, notifies,
		// clears the progress preferences and reports.
		mThreadPool.execute(new Runnable(){
			@Override
			public void run() {
				List<UserDBean> userFromDB = UserDBean.dumpFromDbByAccount(mContext, getAccount());
				synchronized(mUserList){
			    	synchronized(mUserMap){
			    		mContext.getSharedPreferences("initUserDataFromDB", Context.MODE_PRIVATE).edit().putString("initUserDataFromDB", "start").commit();
						mUserMap.clear();
			    		mUserList.clear();
			    		mUserList = userFromDB;
			    		if(mUserList != null){
				    		for( UserDBean user : mUserList){
				    			if(user != null){
				    				mUserMap.put(user.getKey(),user);
				    			}
				    		}
			    		}
			    		notifyUserDataChange();
			    		mContext.getSharedPreferences("initUserDataFromDB", Context.MODE_PRIVATE).edit().remove("initUserDataFromDB").commit();
			    		mContext.getSharedPreferences("INI_FLAG", Context.MODE_PRIVATE).edit().remove("INI_FLAG_USER").commit();
	    				if(callback != null){
							callback.initialFinish(initCount.incrementAndGet());
	    				}
			    	}
				}
			}
		});
	}

	private void iniRBTFromDB(final IInitialCallback callback){
		// Replaces the tone cache with the account's rows, indexes them by key, notifies both tone
		// listener groups and reports.
		mThreadPool.execute(new Runnable(){
			@Override
			public void run() {
				List<RBTDBean> RBTFromDB = RBTDBean.dumpFromDbByAccount(mContext, getAccount());
				synchronized(mRBTList){
			    	synchronized(mRBTMap){
						mContext.getSharedPreferences("initRBTFromDB", Context.MODE_PRIVATE).edit().putString("initRBTFromDB", "start").commit();
						mContext.getSharedPreferences("INI_FLAG", Context.MODE_PRIVATE).edit().putString("INI_FLAG_RBT", "start").commit();
						mRBTMap.clear();
			    		mRBTList.clear();
			    		mRBTList = RBTFromDB;
			    		if(mRBTList != null){
				    		for( RBTDBean rbt : mRBTList){
				    			if(rbt != null){
				    				mRBTMap.put(rbt.getKey(),rbt);
				    			}
				    		}
			    		}
			    		notifyNewRBTChange();
			    		notifyMyRBTChange();
			    		mContext.getSharedPreferences("initRBTFromDB",Context.MODE_PRIVATE).edit().remove("initRBTFromDB").commit();
			    		if(callback != null){
							callback.initialFinish(initCount.incrementAndGet());
			    		}
			    	}
				}
			}
		});
	}
	
	private void iniUserStatusFromDB(final IInitialCallback callback) {
		// Replaces the status cache with the account's rows, notifies share listeners then status
		// listeners, removes its progress preferences and reports.
		mThreadPool.execute(new Runnable(){
			@Override
			public void run() {
				mContext.getSharedPreferences("initUserstatusFromDB", Context.MODE_PRIVATE).
				edit().putString("initUserstatusFromDB","start").commit();
				mContext.getSharedPreferences("initUserShareFromDB", Context.MODE_PRIVATE).
				edit().putString("initUserShareFromDB","start").commit();
				List<UserStatusDBean> userStatusFromDB = UserStatusDBean.dumpFromDbByAccount(mContext, getAccount());
				synchronized(mUserStatusList){
			    	synchronized(mUserStatusMap){
			    		mUserStatusMap.clear();
			    		mUserStatusList.clear();
			    		mUserStatusList = userStatusFromDB;
			    		if(mUserStatusList != null){
				    		for( UserStatusDBean status : mUserStatusList){
				    			if(status != null){
				    				mUserStatusMap.put(status.getKey(),status);
				    			}
				    		}
			    		}
			    	}
				}
				notifyUserShareChanged();
				notifyUserStatusChanged();
				mContext.getSharedPreferences("initUserstatusFromDB", Context.MODE_PRIVATE).
				edit().remove("initUserstatusFromDB").commit();
				mContext.getSharedPreferences("initUserShareFromDB", Context.MODE_PRIVATE).
				edit().remove("initUserShareFromDB").commit();
				mContext.getSharedPreferences("INI_FLAG", Context.MODE_PRIVATE).edit().
				remove("INI_FLAG_USERSHARE").remove("INI_FLAG_USERSTATUS").commit();
				if(callback != null){
					callback.initialFinish(initCount.incrementAndGet());
				}
			}
		});
	}
	
	private void initSingerStatusFromDB(final IInitialCallback callback){
		// Replaces the singer status cache with the account's rows, notifies listeners and
		// reports.
		mThreadPool.execute(new Runnable(){
			@Override
			public void run() {
				mContext.getSharedPreferences("initSingerStatusFromDB", Context.MODE_PRIVATE).
				edit().putString("initSingerStatusFromDB","start").commit();
				mContext.getSharedPreferences("INI_FLAG", Context.MODE_PRIVATE).edit()
				.putString("INI_FLAG_SINGERSTATUS", "start").commit();
				List<SingerStatusDBean> singerStatusFromDB = SingerStatusDBean.dumpFromDbByAccount(mContext, getAccount());
				synchronized(mSingerStatusList){
			    	synchronized(mSingerStatusMap){
			    		mSingerStatusMap.clear();
			    		mSingerStatusList.clear();
			    		mSingerStatusList = singerStatusFromDB;
			    		if(mSingerStatusList != null){
				    		for( SingerStatusDBean status : mSingerStatusList){
				    			if(status != null){
				    				mSingerStatusMap.put(status.getKey(),status);
				    			}
				    		}
			    		}
			    	}
				}
				notifySingerStatusChanged();
				mContext.getSharedPreferences("initSingerStatusFromDB", Context.MODE_PRIVATE).
				edit().remove("initSingerStatusFromDB").commit();
				if(callback != null){
					callback.initialFinish(initCount.incrementAndGet());
				}
			}
		});
	}
	
	private void initSingerFromDB(final IInitialCallback callback) {
		// Loads every stored singer, not only the account's, and indexes them by SINGER_ID.
		mThreadPool.execute(new Runnable(){
			@Override
			public void run() {
				List<SingerDBean> singerFromDB = SingerDBean.dumpFromDb(mContext);
				synchronized (mSingerList) {
					synchronized (mSingerMap) {
						mSingerList.clear();
						mSingerMap.clear();
						mSingerList = singerFromDB;
						for (SingerDBean singer : mSingerList) {
							mSingerMap.put(singer.SINGER_ID, singer);
						}
						notifySingerChanged();
					}
				}
				if (callback != null) {
					callback.initialFinish(initCount.incrementAndGet());
				}
			}
		});
	}
	private void initLangFromDB(final IInitialCallback callback){
		// Adds stored languages not cached yet, then registers a listener for the language list
		// event and runs it; completion is reported from that listener's result, so this loader
		// finishes only when the event returns a result.
		mThreadPool.execute(new Runnable(){
			@Override
			public void run() {
				synchronized (mLangList) {
					synchronized (mLangMap) {
						List<LangDBean> langs = LangDBean.dumpFromDb(mContext);
						for (LangDBean lang : langs) {
							if (!mLangMap.containsKey(lang.LANG_ID)) {
								mLangList.add(lang);
								mLangMap.put(lang.LANG_ID, lang);
							}
						}
					}
				}
				EventManager.getInstance().registerListener(LangListEvent.getInstance().getSignature(), new IEventCallback() {

					@Override
					public void result(Event event, Object result) {
						if(callback != null){
							callback.initialFinish(initCount.incrementAndGet());
						}
					}

					@Override
					public void progress(Event event, int progress,
							String tmpPath) {
						
					}
					
				});
				EventManager.getInstance().execute(LangListEvent.getInstance());
			}
		});
	}
	
	private void initTypeFromDB(final IInitialCallback callback){
		// Same as initLangFromDB for types and the type list event.
		mThreadPool.execute(new Runnable(){
			@Override
			public void run() {
				synchronized (mTypeList) {
					synchronized (mTypeMap) {
						List<TypeDBean> types = TypeDBean.dumpFromDb(mContext);
						for (TypeDBean type : types) {
							if (!mTypeMap.containsKey(type.TYPE_ID)) {
								mTypeList.add(type);
								mTypeMap.put(type.TYPE_ID, type);
							}
						}
					}
				}
				EventManager.getInstance().registerListener(TypeListEvent.getInstance().getSignature(), new IEventCallback(){
                    @Override
                    public void result(Event event, Object result) {
                        if(callback != null){
                            callback.initialFinish(initCount.incrementAndGet());
                        }
                    }

                    @Override
                    public void progress(Event event, int progress, String tmpPath) {
                        
                    }
                });
				EventManager.getInstance().execute(TypeListEvent.getInstance());
			}
		});
	}
	
	private void initStyleFromDB(final IInitialCallback callback){
		// Same as initLangFromDB for styles and the style list event.
		mThreadPool.execute(new Runnable(){
			@Override
			public void run() {
				synchronized (mStyleList) {
					synchronized (mStyleMap) {
						List<StyleDBean> styles = StyleDBean.dumpFromDb(mContext);
						for (StyleDBean style : styles) {
							if (!mStyleMap.containsKey(style.STYLE_ID)) {
								mStyleList.add(style);
								mStyleMap.put(style.STYLE_ID, style);
							}
						}
					}
				}
				EventManager.getInstance().registerListener(StyleListEvent.getInstance().getSignature(), new IEventCallback(){

					@Override
					public void result(Event event, Object result) {
						if(callback != null){
							callback.initialFinish(initCount.incrementAndGet());
						}
					}

					@Override
					public void progress(Event event, int progress, String tmpPath) {
						
					}
					
				});
				EventManager.getInstance().execute(StyleListEvent.getInstance());
			}
		});
	}
	
	private void initSdcardSongFromDB(final boolean restore,final IInitialCallback callback){
		// Rebuilds the folder tree from the stored SD-card songs without writing or notifying per
		// song, then makes the stored list the cache and indexes it by FULLPATH before one
		// notification.
		mThreadPool.execute(new Runnable(){
			@Override
			public void run() {
				synchronized(mSdcardSongList){
					synchronized(mSdcardSongMap){
						mContext.getSharedPreferences("INI_FLAG", Context.MODE_PRIVATE).edit().putString("INI_FLAG_SDCARD", "start").commit();
						mRootNode = new NodeBean();
						mRootNode.children = new ArrayList<NodeBean>();
						List<SdcardSongDBean> sdcardSongList = SdcardSongDBean.dumpFromDb(mContext);
						for(SdcardSongDBean sdcardSong : sdcardSongList){
							addSdcardSongSync(sdcardSong, false, false);
						}
						mSdcardSongList = sdcardSongList;
						for( SdcardSongDBean sdcardSong : mSdcardSongList){
							mSdcardSongMap.put(sdcardSong.FULLPATH, sdcardSong);
						}
						notifySdcardSongChanged();
					}
				}
				isInitSdcardSong = true;
				if(isInitAlbumAndSong && restore){
					MediaController.getInstance().getInstanceParameters("song").restore(mContext);
				}
				if(callback != null){
					callback.initialFinish(initCount.incrementAndGet());
				}
			}
		});
	}
	
	private void initMySonglistFromDB(final IInitialCallback callback){
		// Loads the song lists stored for HamiMusic.getAccount, not mAccount, and indexes them by
		// key.
		mThreadPool.execute(new Runnable(){
			@Override
			public void run() {
				List<SonglistDBean> MySonglistFromDB = SonglistDBean.dumpFromDbByAccount(mContext, HamiMusic.getAccount(mContext));
				synchronized(mMySonglistList){
					synchronized(mMySonglistMap){
						mMySonglistList.clear();
						mMySonglistMap.clear();
						mMySonglistList = MySonglistFromDB;
						for(SonglistDBean songlist : mMySonglistList){
							mMySonglistMap.put(songlist.getKey(), songlist);
						}
						notifyMySonglistChanged();
					}
				}
				if(callback != null){
					callback.initialFinish(initCount.incrementAndGet());
				}
			}
		});
	}
	
	private void initSmartSonglistFromDB(final IInitialCallback callback){
		// Builds one smart list per fixed event name from up to MAX_SMART_PLAYLIST recorded
		// events, appending entries with "|" when several events share a key. An event with no
		// rows still gets an empty list for the account; a null result adds nothing. Errors stop
		// the build, but listeners are told and completion reported.
		mThreadPool.execute(new Runnable(){
			@Override
			public void run() {
				synchronized (mSmartSonglistList) {
					synchronized (mSmartSonglistMap) {
						mSmartSonglistList.clear();
						mSmartSonglistMap.clear();
						String[] events = { "\u6700\u8fd1\u8cfc\u8cb7", "\u6700\u8fd1\u4e0b\u8f09", "\u6700\u8fd1\u64ad\u653e", "\u6700\u5e38\u64ad\u653e" };
						try {
							for (String event : events) {
								List<SonglistEventDBean> songlistEventList = SonglistEventDBean.query(mContext, event, MAX_SMART_PLAYLIST);
								if (songlistEventList != null) {
									if (songlistEventList.size() != 0) {
										for (SonglistEventDBean songlistEvent : songlistEventList) {
											SonglistDBean songlist = new SonglistDBean(mContext);
											songlist.ACCOUNT = songlistEvent.ACCOUNT;
											songlist.NAME = songlistEvent.EVENT;
											if (!mSmartSonglistMap.containsKey(songlist.getKey())) {
												songlist.LIST = songlistEvent.SONG + "*" + songlistEvent.TYPECLASS;
												mSmartSonglistList.add(songlist);
												mSmartSonglistMap.put(songlist.getKey(), songlist);
											} else {
												if (mSmartSonglistMap.get(songlist.getKey()).LIST.length() > 0) {
													mSmartSonglistMap.get(songlist.getKey()).LIST += "|";
												}
												mSmartSonglistMap.get(songlist.getKey()).LIST += (songlistEvent.SONG + "*" + songlistEvent.TYPECLASS);
											}
										}
									} else {
										SonglistDBean songlist = new SonglistDBean(mContext);
										songlist.ACCOUNT = HamiMusic.getAccount(mContext);
										songlist.NAME = event;
										mSmartSonglistList.add(songlist);
										mSmartSonglistMap.put(songlist.getKey(), songlist);
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						notifySmartSonglistChanged();
					}
				}
				if (callback != null) {
					callback.initialFinish(initCount.incrementAndGet());
				}
			}
		});
	}
}
