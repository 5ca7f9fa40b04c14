/*
 * Routes playback for five named playlists onto two shared players: one for local general files
 * and one for streaming. Each playlist is held in an InstanceParameters object, and the class is
 * reached as a singleton. play picks a medium, pauses whatever is playing, makes the named
 * instance current and hands the medium to the player matching its playing type; a failed start
 * retries with the next index. Next and previous indexes follow the repeat mode and random flag
 * over the media that getAvailableMediaMap accepts. A shared callback forwards player events to
 * the current instance and advances on completion, while a phone-state receiver pauses playback
 * during calls and resumes it afterwards.
 */
package com.weldevan.hamimusic.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

import com.weldevan.component.database.exception.DatabaseUnavailableException;
import com.weldevan.component.database.exception.UnsupportedTypeException;
import com.weldevan.hamimusic.database.bean.PlayLogDBean;
import com.weldevan.hamimusic.database.bean.RcSongDBean;
import com.weldevan.hamimusic.database.bean.base.MediaBaseDBean;
import com.weldevan.hamimusic.event.GlobalEvent;
import com.weldevan.hamimusic.exception.InvalidPlaylistException;
import com.weldevan.hamimusic.manager.DataManager;
import com.weldevan.hamimusic.manager.EventManager;
import com.weldevan.hamimusic.media.iface.IMediaCallback;
import com.weldevan.hamimusic.media.player.HamiSongPlayer;
import com.weldevan.hamimusic.media.player.HamiStreamingSongPlayer;
import com.weldevan.hamimusic.view.RadioPlayingView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 音樂播放管理器
 */
public class MediaController {

	/**
	 * Keys of the five playlist instances. Every method taking `which` expects one of these, since
	 * a lookup with any other key returns null.
	 */
	public static final String GENERAL = "song";
	public static final String RADIO = "rcsong";
	public static final String TRIAL = "trial";
	public static final String RBT = "rbt";
	public static final String BOOKLET= "booklet";
	
	/**
	 * Repeat modes read by getNextMediaIndex and getPrevMediaIndex. REPEAT_MODE_ONE returns the
	 * current index again, REPEAT_MODE_ALL wraps at the list ends, and REPEAT_MODE_NONE gives -1
	 * there.
	 */
	public static final int REPEAT_MODE_NONE = 0;
	public static final int REPEAT_MODE_ALL = 1;
	public static final int REPEAT_MODE_ONE = 2;
	
	private Context mContext;
	
	private static MediaController mMediaController;
	/**
	 * Static and shared through getInstance. The constructor clears and refills it, so it holds
	 * exactly the five instances after construction.
	 */
	private static Map<String, InstanceParameters> mInstanceMap = new HashMap<String, InstanceParameters>();
	/**
	 * The instance whose medium owns the players now. Methods compare it by reference with map
	 * entries to tell which playlist is active. It stays null until play, resume, playNext or
	 * playPrev assigns it.
	 */
	private static InstanceParameters mCurrInstanceParameters = null;
	private static InstanceParameters mPrevInstanceParameters = null;
	
	private HamiSongPlayer mSongPlayer;
	private HamiStreamingSongPlayer mStreamingSongPlayer;
	
	private DefaultCallback mCallback = new DefaultCallback();
	/**
	 * Depth of the current chain of retries in play after failed starts.
	 */
	private int mFailedPlayCount = 0;
	
    PhoneStateReceiver mPhoneStateReceiver = new PhoneStateReceiver();
    /**
     * Set by the phone-state receiver. onPause records that a call paused playback, and
     * onPhoneState records that a call state was seen, so idle resumes only playback a call
     * interrupted.
     */
    private boolean onPause = false;
    private boolean onPhoneState = false;
    
    public static final int GENERAL_LOG_TIME = 10;
    public static final int RADIO_LOG_TIME = 5;


    /**
     * Runs once, from getInstance. Each instance is created with its own key.
     */
    private MediaController() {
    	mInstanceMap.clear();
    	mInstanceMap.put(GENERAL, new InstanceParameters(GENERAL));
    	mInstanceMap.put(RADIO, new InstanceParameters(RADIO));
    	mInstanceMap.put(TRIAL, new InstanceParameters(TRIAL));
    	mInstanceMap.put(RBT, new InstanceParameters(RBT));
    	mInstanceMap.put(BOOKLET, new InstanceParameters(BOOKLET));
    }

    public void init(Context appContext) {
    	// The receiver is registered only on the first init. The players are created once and given
    	// the callback on every call.
    	if (mContext == null) {
    		// The application context is kept, so the receiver and players are tied to the process
    		// rather than to the caller's context. init must run before any playback call, because
    		// the players are created here.
    		this.mContext = appContext.getApplicationContext();
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.PHONE_STATE");
    		mContext.registerReceiver(mPhoneStateReceiver, filter);
    	}
    	
    	if (this.mSongPlayer == null) {
    		this.mSongPlayer = new HamiSongPlayer(mContext);
    	}
    	if (this.mStreamingSongPlayer == null) {
    		this.mStreamingSongPlayer = new HamiStreamingSongPlayer(mContext);
    	}
    	this.mSongPlayer.setMediaCallback(this.mCallback);
    	this.mStreamingSongPlayer.setMediaCallback(this.mCallback);
    }
    
    public static MediaController getInstance() {
        if (mMediaController == null) {
        	mMediaController = new MediaController();
        }

        return mMediaController;
    }
    
    /**
     * Returns null for any key outside the five constants. setPlaylist, seekTo and play
     * dereference the result without checking it.
     */
    public InstanceParameters getInstanceParameters(String which) {
    	if (mInstanceMap.containsKey(which)) {
    		return mInstanceMap.get(which);
    	}

    	return null;
    }
    
    public InstanceParameters getCurrInstanceParameters() {
    	return mCurrInstanceParameters;
    }
    
    public void cleanCurrInstanceParameters() {
    	mCurrInstanceParameters = null;
    }

    /**
     * The list is copied, so later changes to the caller's list don't reach the instance, and its
     * elements must be MediaBaseDBean. Index -1 means no medium is selected, so next and previous
     * give -1 until play picks an index. Only the GENERAL list notifies DataManager.
     */
    public void setPlaylist(String which, List<?> mediaList) throws InvalidPlaylistException {
    	getInstanceParameters(which).mMediaList = new ArrayList<MediaBaseDBean>((List<MediaBaseDBean>) mediaList);
    	getInstanceParameters(which).mCurrIndex = -1;
    	
    	if (which.equals(GENERAL)) {
    		DataManager.getInstance().notifyCurrentSonglistChanged();
    	}
    }
    
	/**
	 * True only when the named instance is current and either player reports playing. Any
	 * exception, such as players not yet built by init, gives false.
	 */
	public boolean isPlaying(String which) {
		try {
			if (mCurrInstanceParameters == getInstanceParameters(which))
				return (mStreamingSongPlayer.isPlaying() || mSongPlayer.isPlaying());
			else {
				return false;
			}
		}
		catch (Exception e) {
			return false;
		}	
    }
    
    public boolean isMiniPlayerOpen(String which) {
    	if (mCurrInstanceParameters == getInstanceParameters(which) && mCurrInstanceParameters.mMediaList.size() > 0)
    		return true;
    	else
    		return false;
    }
    
    public void stop() {
    	mStreamingSongPlayer.stop();
    	mSongPlayer.stop();
    }

    /**
     * Both players are paused, whichever is in use. Progress is read from the song player for a
     * general medium and from the streaming player for any other type. With no medium selected,
     * for example index -1 after setPlaylist, the inner try throws and saving is skipped. Stopped
     * events fire for GENERAL, RADIO and TRIAL only.
     */
    public void pause() {
    	try {
    		mStreamingSongPlayer.pause();
            mSongPlayer.pause();
            
            try {
            	MediaBaseDBean song = mCurrInstanceParameters.mMediaList.get(mCurrInstanceParameters.mCurrIndex);
                if (song.getPlayingType().equals(MediaBaseDBean.TYPE.TYPE_GENERAL)) {
                	mCurrInstanceParameters.mCurrProgress = mSongPlayer.getCurrentPosition();
                }
                else {
                	mCurrInstanceParameters.mCurrProgress = mStreamingSongPlayer.getCurrentPosition();
                }
    		}
    		catch (Exception ex) {
    			
    		}
            
            if (mCurrInstanceParameters == getInstanceParameters(GENERAL)) {
            	EventManager.getInstance().execute(GlobalEvent.getInstance(GlobalEvent.TYPE.GENERAL_STOPPED));
            }
            else if (mCurrInstanceParameters == getInstanceParameters(RADIO)) {
            	EventManager.getInstance().execute(GlobalEvent.getInstance(GlobalEvent.TYPE.RADIO_STOPPED)); 
            }
            else if (mCurrInstanceParameters == getInstanceParameters(TRIAL)) {
            	EventManager.getInstance().execute(GlobalEvent.getInstance(GlobalEvent.TYPE.TRIAL_STOPPED));
            }
    	}
    	catch (IndexOutOfBoundsException ex) {
    		
    	}
    	catch (Exception ex) {
    		
    	} 
    }
    
    /**
     * Progress is recorded before seeking, so a later resume restarts there. Streaming media seek
     * the streaming player and every other type seeks the song player. With no medium selected,
     * the list lookup throws.
     */
    public void seekTo(String which, int progress) {
    	InstanceParameters instanceParameters = getInstanceParameters(which);
    	instanceParameters.mCurrProgress = progress;
    	MediaBaseDBean.TYPE type = instanceParameters.mMediaList.get(instanceParameters.mCurrIndex).getPlayingType();
    	
    	if (type == MediaBaseDBean.TYPE.TYPE_STREAMING) {
    		mStreamingSongPlayer.seekTo(progress);
    	}
    	else {
    		mSongPlayer.seekTo(progress);
    	}
    }
    
    /**
     * The instance becomes current even when nothing is played. True means play returned without
     * throwing, not that sound started. For example, with index -1 after setPlaylist, -1 is below
     * the size, so play calls get(-1), the exception is caught and false is returned.
     */
    public boolean resume(String which) {
    	boolean isSuccess = false;
    	InstanceParameters instanceParameters = getInstanceParameters(which);
    	mCurrInstanceParameters = instanceParameters;
    	
    	try {
			if (mCurrInstanceParameters.mCurrIndex < mCurrInstanceParameters.mMediaList.size()) {
				play(which, mCurrInstanceParameters.mCurrIndex, mCurrInstanceParameters.mUserCallback, mCurrInstanceParameters.mCurrProgress);
		    	isSuccess = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	return isSuccess;
    }
    
    /**
     * Starts from position 0, then stores the GENERAL instance through its store method, whichever
     * instance was played. The recursive retries in play also pass through here.
     */
    public void play(String which, int index, IMediaCallback callback) {
    	play(which, index, callback, 0);
    	getInstance().getInstanceParameters(GENERAL).store(mContext);

    }
    
    public void playRandom(String which, IMediaCallback callback) {
        int index = -1;
    	InstanceParameters instanceParameters = getInstanceParameters(which);
        LinkedHashMap<Integer, MediaBaseDBean> mediaMap = getAvailableMediaMap(instanceParameters.mMediaList);
        // floor(random × size) lies in 0 to size-1, and the increment turns it into how many keys
        // to walk. For example, 4 available media and 0.6 give floor(2.4)=2, then 3, so the third
        // key is picked. With no available media the iterator is empty, index stays -1 and nothing
        // plays.
        int randomIndex = (int) Math.floor(Math.random() * mediaMap.size());
        randomIndex++;
        
        Iterator<Integer> it = mediaMap.keySet().iterator();
        for (int i = 0; i < randomIndex && it.hasNext(); i++) {
        	index = it.next();
        }
        
        if (index != -1)
        	play(which, index, callback);
    }
    
    public void play(String which, int index, IMediaCallback callback, long progress) {
    	// Only an upper bound is checked. An index at or past the end does nothing, and a negative
    	// one throws at the list lookup.
    	InstanceParameters newInstanceParameters = getInstanceParameters(which);
    	
        if (index < newInstanceParameters.mMediaList.size()) {
        	boolean isSuccess;
        	
        	newInstanceParameters.mPrevMedium = newInstanceParameters.mCurrMedium;
        	newInstanceParameters.mCurrMedium = newInstanceParameters.mMediaList.get(index);
        	
        	// Pausing before the swap matters, because pause saves the position into
        	// mCurrInstanceParameters, which here is still the outgoing instance.
        	this.pause();
        	
            mPrevInstanceParameters = mCurrInstanceParameters;
            mCurrInstanceParameters = newInstanceParameters;
            
            // A null callback keeps the one stored by an earlier call.
            if (callback != null)
            	mCurrInstanceParameters.mUserCallback = callback;

            mCurrInstanceParameters.mCurrIndex = index;
            isSuccess = true;
            
            MediaBaseDBean song = mCurrInstanceParameters.mMediaList.get(index);

            // The streaming path never clears isSuccess, so only general media can take the retry
            // branch below.
            if (song.getPlayingType() == MediaBaseDBean.TYPE.TYPE_STREAMING) {
        		mStreamingSongPlayer.setSong(song, true, (int) progress);
            }
            else {
                // A type that is neither streaming nor general returns with the instance already
                // current and its index set, but with no player started.
                if (song.getPlayingType() != MediaBaseDBean.TYPE.TYPE_GENERAL) {
                    return;
                }
            	isSuccess = mSongPlayer.setSong(song, (int) progress);
            	
            	// Only GENERAL playback hands the player a GENERAL_PLAYING event.
            	if (which.equals(GENERAL)) {
                	if (isSuccess) {
                    	isSuccess = mSongPlayer.play(GlobalEvent.getInstance(GlobalEvent.TYPE.GENERAL_PLAYING), song);
                    }
                } else {
                	if (isSuccess) {
                		isSuccess = mSongPlayer.play(null, song);
                	}
                }
            }
            

            // On failure the medium swap is undone and the next index from the repeat and random
            // rules is tried. -1 ends the attempt, as does a run of failures as long as the list.
            if (!isSuccess) {
            	newInstanceParameters.mCurrMedium = newInstanceParameters.mPrevMedium;
            	newInstanceParameters.mPrevMedium = null;
            	
            	// The next index is taken relative to the failed one, because mCurrIndex was
            	// already set to it. With REPEAT_MODE_ONE and a 3-item list that never starts, the
            	// same index is retried at counts 0, 1 and 2, so four attempts in all.
            	index = getNextMediaIndex(which);
                if (index != -1 && mFailedPlayCount < newInstanceParameters.mMediaList.size()) {
                    mFailedPlayCount++;
                    play(which, index, callback);
                }
                // The reset runs after the nested attempt returns, so each top-level play starts
                // counting from 0.
                mFailedPlayCount = 0;
            }
        }
    }
    /**
     * Only RcSongDBean media produce a log row, typed RADIO; all other media are ignored. Database
     * errors are printed and swallowed.
     */
    public void createLog(MediaBaseDBean media)
    {
    	try {
			PlayLogDBean log=new PlayLogDBean(this.mContext);
		
		if (media instanceof RcSongDBean) 
		{
			RcSongDBean temp=new RcSongDBean(this.mContext);
			temp=(RcSongDBean)media;
			log.TYPE = RADIO;
			log.ALBUM_ID = temp.ALBUM_ID;
			// The channel id is filled only when RadioPlayingView reports one.
			if (RadioPlayingView.getInstance(this.mContext).getRCID() != null) {
				log.CHANNEL_ID = RadioPlayingView.getInstance(this.mContext).getRCID();
			}
			log.SONG_ID = temp.SONG_ID;
			log.write(null);
		}
		} catch (UnsupportedTypeException e) {
			e.printStackTrace();
		} catch (DatabaseUnavailableException e) {
			e.printStackTrace();
		}
    }
    /**
     * With no next index, the named instance still becomes current and the previous one is
     * remembered, but the players are left as they were.
     */
    public void playNext(String which, IMediaCallback callback) {
    	int index = getNextMediaIndex(which);
        if (index != -1) {
            play(which, index, callback);
        }
        else {
        	mPrevInstanceParameters = mCurrInstanceParameters;
        	mCurrInstanceParameters = getInstanceParameters(which);
        }
    }
    
    public void playPrev(String which, IMediaCallback callback) {
    	int index = getPrevMediaIndex(which);
        if (index != -1) {
            play(which, index, callback);
        }
        else {
        	mPrevInstanceParameters = mCurrInstanceParameters;
        	mCurrInstanceParameters = getInstanceParameters(which);
        }
    }

    /**
     * One object is shared by both players. Each event acts on whichever instance is current when
     * it arrives.
     */
    class DefaultCallback implements IMediaCallback {
        public void onPrepared() {
        	if (mCurrInstanceParameters == getInstanceParameters(GENERAL)) {
        		GlobalEvent.getInstance(GlobalEvent.TYPE.GENERAL_PREPARED);
        		// Duration is saved only for the GENERAL instance, and only when its index points
        		// inside the list.
        		if (mCurrInstanceParameters.mCurrIndex >= 0 && mCurrInstanceParameters.mMediaList.size() > mCurrInstanceParameters.mCurrIndex) {
        			MediaBaseDBean song = mCurrInstanceParameters.mMediaList.get(mCurrInstanceParameters.mCurrIndex);
        	        
        			
        			if (song.getPlayingType() == MediaBaseDBean.TYPE.TYPE_STREAMING) {
        				mCurrInstanceParameters.mDuration = mStreamingSongPlayer.getDuration();
        			}
        			else {
        				mCurrInstanceParameters.mDuration = mSongPlayer.getDuration();
        			}

            		EventManager.getInstance().execute(GlobalEvent.getInstance(GlobalEvent.TYPE.GENERAL_PREPARED));
        		}
            }
        	
        	if (mCurrInstanceParameters.mUserCallback != null) {
        		mCurrInstanceParameters.mUserCallback.onPrepared();
        	}
        }

        /**
         * After notifying listeners, it advances the current instance with its own key and
         * callback. Completions therefore chain through the playlist until the next-index rules
         * return -1.
         */
        public void onCompleted() {
        	if (mCurrInstanceParameters == getInstanceParameters(GENERAL)) {
        		EventManager.getInstance().execute(GlobalEvent.getInstance(GlobalEvent.TYPE.GENERAL_STOPPED));
        	}
        	else if (mCurrInstanceParameters == getInstanceParameters(RADIO)) {
        		EventManager.getInstance().execute(GlobalEvent.getInstance(GlobalEvent.TYPE.RADIO_STOPPED));
        	}
        	
        	if (mCurrInstanceParameters.mUserCallback != null) {
        		mCurrInstanceParameters.mUserCallback.onCompleted();
        	}

        	playNext(mCurrInstanceParameters.mWhich, mCurrInstanceParameters.mUserCallback);
        }

        public void onStopped() {

        }

		/**
		 * Unlike completion, an error does not advance to another medium.
		 */
		@Override
		public void onError() {
			if (mCurrInstanceParameters == getInstanceParameters(GENERAL)) {
				EventManager.getInstance().execute(GlobalEvent.getInstance(GlobalEvent.TYPE.GENERAL_STOPPED));
			}
			else if (mCurrInstanceParameters == getInstanceParameters(RADIO)) {
				EventManager.getInstance().execute(GlobalEvent.getInstance(GlobalEvent.TYPE.RADIO_STOPPED));
			}
			
			if (mCurrInstanceParameters != null && mCurrInstanceParameters.mUserCallback != null) {
				mCurrInstanceParameters.mUserCallback.onError();
			}
		}
    }
    
    /**
     * Repeat-one returns the current index unchecked, even -1. Random mode picks any available
     * medium, possibly the current one, the same way playRandom does. Otherwise it finds the
     * current index among the available keys and returns the key after it.
     */
    private int getNextMediaIndex(String which) {
    	int index = -1;
    	
    	InstanceParameters instanceParameters = getInstanceParameters(which);
    	
    		if (instanceParameters.mRepeatMode == REPEAT_MODE_ONE) {
    			return instanceParameters.mCurrIndex;
    		}
    		else {
    			LinkedHashMap<Integer, MediaBaseDBean> mediaMap = getAvailableMediaMap(instanceParameters.mMediaList);

    			if (instanceParameters.mRandom) {
    				int randomIndex = (int) Math.floor(Math.random() * mediaMap.size());
    		        randomIndex++;
    		        
    		        Iterator<Integer> it = mediaMap.keySet().iterator();
    		        for (int i = 0; i < randomIndex && it.hasNext(); i++) {
    		        	index = it.next();
    		        }
    			}
    			else {
    				int count = 1;
    				int firstIndex = -1;
                    
    				index = -1;
                    
    				Iterator<Integer> it = mediaMap.keySet().iterator();
    				while (it.hasNext()) {
    					int no = it.next();
                            
    					if (count == 1) {
    						firstIndex = no;
    					}
                            
    					// Example with available keys 0, 2 and 5: current 2 returns 5, and current
    					// 5 returns 0 under REPEAT_MODE_ALL and -1 otherwise. A current index not
    					// among the keys, such as -1 or one whose file is missing, leaves -1.
    					if (no == instanceParameters.mCurrIndex) {
    						if (count == mediaMap.size()) {
    							if (instanceParameters.mRepeatMode == REPEAT_MODE_ALL) {
    								index = firstIndex;
    							}
    						}
    						else {
    			                // A key must follow here, because count is below the map size.
    			                index = it.next();
    						}
                            
    						break;
    					}
                            
    			        count++;
    				}
    			}
    		}
    	
    	return index;
    }
    
    /**
     * Mirrors getNextMediaIndex, keeping in prevIndex the last key seen before the current one.
     */
    private int getPrevMediaIndex(String which) {
    	int index = -1;

    	InstanceParameters instanceParameters = getInstanceParameters(which);
    	
    		if (instanceParameters.mRepeatMode == REPEAT_MODE_ONE) {
    			return instanceParameters.mCurrIndex;
    		}
    		else {
    			LinkedHashMap<Integer, MediaBaseDBean> mediaMap = getAvailableMediaMap(instanceParameters.mMediaList);
    			
    			if (instanceParameters.mRandom) {
    				int randomIndex = (int) Math.floor(Math.random() * mediaMap.size());
    		        randomIndex++;
    		        
    		        Iterator<Integer> it = mediaMap.keySet().iterator();
    		        for (int i = 0; i < randomIndex && it.hasNext(); i++) {
    		        	index = it.next();
    		        }
    			}
    			else {
    				int count = 1;
    				int prevIndex = -1;
    				
    				index = -1;
    				
    				Iterator<Integer> it = mediaMap.keySet().iterator();
    				while (it.hasNext()) {
    					int no = it.next();
    	                    
    	                // Example with keys 0, 2 and 5: current 5 returns 2, and current 0 returns
    	                // 5 under REPEAT_MODE_ALL and -1 otherwise.
    	                if (no != instanceParameters.mCurrIndex) {
    	                	prevIndex = no;
    	                }
    	                else {
        					if (count == 1) {
        						if (instanceParameters.mRepeatMode == REPEAT_MODE_ALL) {
        							// wrap around to the last available medium (or stay on this one if it is the only one)
        							prevIndex = no;
        							while (it.hasNext()) {
        								prevIndex = it.next();
                        			}
        							
        							index = prevIndex;
        						}
        					}
        					else {
        						index = prevIndex;
        					}
        					break;
    	                }
                        
                        count++;
    				}
    			}
    		}
    	
        return index;
    }
    
    /**
     * Pauses playback when a call rings or is answered, and resumes it when the line goes idle.
     */
    class PhoneStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context arg0, Intent arg1)
    {

        String which = null;

        // Finds the key that maps to the current instance by reference. which stays null when no
        // instance is current.
        String[] whichs = {GENERAL, RADIO, TRIAL, RBT, BOOKLET};

        for (String tmp : whichs) {
            try {
                if (mCurrInstanceParameters == getInstanceParameters(tmp)) {
                    which = tmp;
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);

        // The call state is read from TelephonyManager; the broadcast's intent is not used.
        switch (tm.getCallState())
        {

         // incoming
         case TelephonyManager.CALL_STATE_RINGING:
         {
        	 // Ringing and off-hook act the same: pause only if playing, and record both the pause
        	 // and that a call was seen.
        	 if (isPlaying(which)) {
         		pause();
         		onPause = true;
         	}
         	onPhoneState = true;
             break;
         }
         // answer
         case TelephonyManager.CALL_STATE_OFFHOOK:
         {
        	 if (isPlaying(which)) {
          		pause();
          		onPause = true;
          	}
          	onPhoneState = true;
             break;
         }
         // quiet
         case TelephonyManager.CALL_STATE_IDLE:
         {
        	 // Resumes only when a call was seen, that call paused playback, and a current key was
        	 // found. onPhoneState is cleared before resuming, but onPause is cleared only when
        	 // resume succeeds.
        	 if (onPhoneState) {
        		 if (onPause) {
        			 if (which != null) {
        				 onPhoneState = false;
        				 if (resume(which)) {
        					 onPause = false;
        				 }
        			 }
        		 }
        	 }
        	 break;
         }
         default:
        	 break;
        }

    }



}

    /**
     * Keys are positions in the list, kept in list order. General media count only if the file
     * exists and, when DRM-protected, a key is present; every other type counts. For example,
     * [general with missing file, streaming, general DRM with key] gives keys {1, 2}. The loop
     * holds the list's monitor.
     */
    private LinkedHashMap<Integer, MediaBaseDBean> getAvailableMediaMap(List<MediaBaseDBean> mediaList) {
    	LinkedHashMap<Integer, MediaBaseDBean> availableMediaMap = new LinkedHashMap<Integer, MediaBaseDBean>();

    	synchronized (mediaList) {
	    	for (int i = 0; i < mediaList.size(); i++) {
	    		MediaBaseDBean medium = mediaList.get(i);
	    		if (medium.getPlayingType() == MediaBaseDBean.TYPE.TYPE_GENERAL) {
	    			if (medium.getSongFile().exists()) {
				    	if (!medium.isDrm() || medium.getDrmKey() != null) {
				    		availableMediaMap.put(i, medium);
				    	}
	    			}
	    		}
	    		else {
	    			availableMediaMap.put(i, medium);
	    		}
	    	}
    	}
    	
    	return availableMediaMap;
    }
}
