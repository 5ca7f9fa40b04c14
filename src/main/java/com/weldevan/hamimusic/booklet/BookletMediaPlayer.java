/*
 * Plays booklet audio by one of two routes: a local file played through a single MediaPlayer, or a
 * library song handed to MediaController as a one-item "booklet" playlist. A lazily created shared
 * instance holds the player, the playing, paused and mute flags, and three media records: current,
 * previous, and the looping background track. The looping track is captured by saveMedia when a
 * looping file is replaced by another file. stop, pause, resume and playLooping all replay or
 * update these records, so their order of calls decides what plays next. release frees the player
 * and drops the instance, so the next getInstance starts with empty records.
 */
package com.weldevan.hamimusic.booklet;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.weldevan.hamimusic.activity.library.AlbumDetail;
import com.weldevan.hamimusic.booklet.generator.EventsGenerator;
import com.weldevan.hamimusic.booklet.vo.EventVo;
import com.weldevan.hamimusic.booklet.vo.ImageButtonVo;
import com.weldevan.hamimusic.booklet.vo.SwitchVo;
import com.weldevan.hamimusic.database.bean.SongDBean;
import com.weldevan.hamimusic.database.bean.base.MediaBaseDBean;
import com.weldevan.hamimusic.iface.IDataGetCallback;
import com.weldevan.hamimusic.manager.DataManager;
import com.weldevan.hamimusic.media.MediaController;
import com.weldevan.hamimusic.media.iface.IMediaCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BookletMediaPlayer {

	/**
	 * Shared instance, built on the first getInstance call and set back to null by release.
	 */
	private static BookletMediaPlayer mBookletPlayer;

	/**
	 * Created on the first file play and afterwards reused by stop, reset, setDataSource and
	 * prepare rather than recreated.
	 */
	private MediaPlayer 	mPlayer;

	/**
	 * Background track that playLooping returns to; saveMedia fills it only when the previous
	 * current media was looping and the new media is a file.
	 */
	private BookletMedia 	mLoopMedia;
	private BookletMedia 	mCurrMedia;
	private BookletMedia	mLastMedia;

	/**
	 * Source type values that play, stop and pause compare against with case-sensitive equals.
	 */
	public static final String SRC_FILE = "file";
	public static final String SRC_PLAYER = "player";

	/**
	 * Kept by this class, not read from MediaPlayer; the player route sets it true before the song
	 * has even been looked up.
	 */
	private boolean isPlaying;
	private boolean isPause;
	private boolean isMute;

	/**
	 * Constructor
	 */
	private BookletMediaPlayer() {
	}

	/**
	 * @return BookletPlayer
	 */
	public static BookletMediaPlayer getInstance() {
		if (mBookletPlayer == null) {
			mBookletPlayer = new BookletMediaPlayer();
		}

		return mBookletPlayer;
	}

	/**
	 * 開始播放
	 * @param context
	 * @param srcType
	 * @param srcValue
	 * @param looping
	 * @param offset
	 * @param onFinish
	 * @throws Exception
	 */
	public void play(final BookletMain context, String srcType, final String srcValue,
			boolean looping, int offset, final String onFinish, final String autoChangeView,
			final String skipInvalidMedia) throws Exception {
		if (srcType == null) {
			return;
		}
		
		// Looping requests are dropped while anything is marked playing, so returning to the
		// background loop never cuts off a foreground sound.
		if (looping && isPlaying()) {
			return;
		}

		// File route: the file path comes from the booklet id plus srcValue.
		if (srcType.equals(SRC_FILE)) {

			try {
				// 指定音樂檔
				Uri uri = Uri.parse("file://" + Utility.getSDCardPath(context.getBookletId(), srcValue));
				System.out.println("@@@@Uri = " + uri.getPath());

				// 建立 MediaPlayer
				if (mPlayer  == null) {
					// A newly created player is already prepared by create; the offset seek is
					// applied only on the reuse branch below.
					mPlayer = MediaPlayer.create(context, uri);
				} else {
					if (mCurrMedia != null) {
						// Asking again for the file already playing (compared ignoring case) is a
						// no-op, so repeated taps do not restart it.
						if (isPlaying() && mCurrMedia.srcValue != null && mCurrMedia.srcValue.equalsIgnoreCase(srcValue)) {
							return;
						}
					}

					// stop then reset puts the player back in its idle state, which setDataSource
					// requires; prepare here is synchronous and seekTo takes milliseconds.
					mPlayer.stop();
					mPlayer.reset();
					mPlayer.setDataSource(context, uri);
					mPlayer.prepare();
					mPlayer.seekTo(offset);
				}

				// 設定音樂串流格式
				mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				// 循環播放
				mPlayer.setLooping(looping);
				// 音量設定
				if (isMute) {
					mPlayer.setVolume((float) 0.0, (float) 0.0);
				} else {
					mPlayer.setVolume((float) 1.0, (float) 1.0);
				}

				// 播放音樂
				mPlayer.start();

				isPause = false;
				setIsPlaying(true);

				// pos is the position read right after start, so it sits near the requested
				// offset; saveMedia shifts the old current record into the previous one.
				saveMedia(new BookletMedia(srcType, srcValue, looping, offset,
						(mPlayer != null)? mPlayer.getCurrentPosition() : 0, onFinish, autoChangeView, skipInvalidMedia));
			} catch (Exception e) {
				e.printStackTrace();

				// A failed load falls back to the saved looping track, which re-enters play with
				// looping set to true.
				if (!isPlaying()) {
					playLooping(context);
				}
			}

		} else if (srcType.equals(SRC_PLAYER)) {
			// Stops even a looping file (ifLooping true) so the library song plays alone.
			stop(context, true);

			// Only a SongDBean result is handled; a null or other result leaves nothing playing in
			// MediaController while isPlaying stays true.
			DataManager.getInstance().getSong(srcValue, new IDataGetCallback() {

				@Override
				public void getData(Object obj) {
					if (obj != null) {
						if (obj instanceof SongDBean) {
							try {
								SongDBean songDBean = (SongDBean) obj;
								List<MediaBaseDBean> _playList = new ArrayList<MediaBaseDBean>();
	
								if (songDBean.isSongExists()) {
	
									_playList.add(songDBean);
	
									// The song is wrapped in a single-item playlist and played
									// from index 0.
									MediaController.getInstance().setPlaylist(
											"booklet", _playList);
									MediaController.getInstance()
											.play("booklet", 0,
													new IMediaCallback() {

														@Override
														public void onStopped() {
															// When MediaController stops the song, playback
															// returns to the background loop.
															try {
																BookletMediaPlayer
																		.getInstance()
																		.playLooping(
																				context);
															} catch (Exception e) {
																e.printStackTrace();
															}
														}

														@Override
														public void onPrepared() {
														}

														@Override
														public void onError() {
														}

														@Override
														public void onCompleted() {
															// On completion, every image button whose click
															// event targets this song is reset: pause buttons
															// are hidden and play buttons shown. Every switch is
															// put back to child 0. The new states are written to
															// the shared visibility map and to
															// context.mSwitchStates.
															try {
																// 判斷是否
																// 是播放元件
																Map<String, Object> _map = context.getMediaComponents();
																
																Iterator<Map.Entry<String, Object>> it = _map.entrySet().iterator();
																while (it.hasNext()) {
																	Map.Entry<String, Object> entry = it.next();
	
																	Object obj = entry.getValue();
																	
																	if (obj != null) {
																		if (obj instanceof ImageButtonVo) {
																			// 取得 imageButton
																			final ImageButtonVo imageButtonVo = (ImageButtonVo) obj;
																			final View view = Utility.getViewByTag(context, imageButtonVo.id);
	
																			if (view != null && view instanceof ImageView) {
																				final ImageView imageView = (ImageView) view;
																				EventVo eventVo = Utility.getMediaEventByEventsId(context, imageButtonVo.onClick);
	
																				if (eventVo != null) {
																					String tagName = eventVo.tagName;
	
																					// The second element of the parsed media source is
																					// compared with srcValue to find buttons bound to
																					// this song.
																					String mediaSrc[] = Utility.getMediaSrc(eventVo.mediaSrc);
	
																					String _mediaSrc = mediaSrc[1];
	
																					if (tagName != null && _mediaSrc != null
																							&& _mediaSrc.equalsIgnoreCase(srcValue)) {
																						if (tagName.equalsIgnoreCase("pauseMedia")) {
	
																							imageView.setVisibility(View.GONE);
																							saveVisibilityState(imageButtonVo, Utility.genVisibility(View.GONE));
																						} else if (tagName.equalsIgnoreCase("playMedia")) {
	
																							imageView.setVisibility(View.VISIBLE);
																							saveVisibilityState(imageButtonVo, Utility.genVisibility(View.VISIBLE));
																						}
																					}
																				}
																			}
																		} else if (obj instanceof SwitchVo) {
																			// 取得 switch
																			final SwitchVo switchVo = (SwitchVo) obj;
																			final View view = Utility.getViewByTag(context, switchVo.id);
	
																			if (view != null && view instanceof ViewFlipper) {
																				final ViewFlipper viewFlipper = (ViewFlipper) view;
	
																				// 設定顯示第幾組元件
																				viewFlipper.setDisplayedChild(0);
	
																				Object tagValue = viewFlipper.getTag();
																				if (tagValue != null) {
																					// 是否為第一次設定，若為是則重新建立
																					if (context.mSwitchStates == null) {
																						context.mSwitchStates = new HashMap<String, Integer>();
																					}
																					context.mSwitchStates.put(tagValue.toString(), viewFlipper.getDisplayedChild());
																				}
																			}
																		}
																	}
																}
	
																// autoChangeView events run only if the page
																// currently shown is the page mapped to that key.
																if (!Utility.isEmpty(autoChangeView)) {
																	String currPageId = Utility.getCurrPageID(context);
																	String triggerPageId = (String) context.getAutoChangeViewPages().get(autoChangeView);
														
																	if (currPageId != null && triggerPageId != null
																			&& currPageId.equalsIgnoreCase(triggerPageId)) {
																		// 執行需執行的事件，並會改變元件狀態
																		new EventsGenerator(context).genEvents(autoChangeView);
																	}
																}
																
																// Waits one second before running onFinish or
																// returning to the loop.
																Thread.sleep(
																		1000);
	
																// 事件中有設定播放音效
																if (!Utility
																		.isEmpty(onFinish)) {
																	new EventsGenerator(
																			context)
																			.genEvents(onFinish);
																} else {
																	// isPlaying must be cleared first, because
																	// playLooping does nothing while it is true.
																	BookletMediaPlayer
																			.getInstance()
																			.setIsPlaying(
																					false);
																	BookletMediaPlayer
																			.getInstance()
																			.playLooping(
																					context);
																}
															} catch (Exception e) {
																e.printStackTrace();
															}
														}
													});
								} else {
									// Song not available: skipInvalidMedia defaults to false when
									// absent or unparsable; when true, the same steps as a
									// completed song run without playing anything.
									boolean _skipInvalidMedia = Utility.getBoolean(skipInvalidMedia, false);
									
									if (_skipInvalidMedia) {
										try {
											if (!Utility.isEmpty(autoChangeView)) {
												String currPageId = Utility.getCurrPageID(context);
												String triggerPageId = (String) context.getAutoChangeViewPages().get(autoChangeView);
									
												if (currPageId != null && triggerPageId != null
														&& currPageId.equalsIgnoreCase(triggerPageId)) {
													// 執行需執行的事件，並會改變元件狀態
													new EventsGenerator(context).genEvents(autoChangeView);
												}
											}
											
											Thread.sleep(
													1000);
	
											// 事件中有設定播放音效
											if (!Utility
													.isEmpty(onFinish)) {
												new EventsGenerator(
														context)
														.genEvents(onFinish);
											} else {
												BookletMediaPlayer
														.getInstance()
														.setIsPlaying(
																false);
												BookletMediaPlayer
														.getInstance()
														.playLooping(
																context);
											}
	
										} catch (Exception e) {
											e.printStackTrace();
										}
									} else {
										// Cleared so that choosing "No" in the dialog can start
										// the loop.
										BookletMediaPlayer.getInstance().setIsPlaying(false);
										// The dialog is built inside runOnUiThread because this
										// callback may not run on the UI thread.
										context.runOnUiThread(new Runnable() {
											
											@Override
											public void run() {
												new AlertDialog.Builder(context)
												.setCancelable(false)
												.setMessage("歌曲尚未完成下載，是否立即下載？")
												.setPositiveButton("是", new DialogInterface.OnClickListener() {
													
													@Override
													public void onClick(DialogInterface dialog, int which) {
														// "Yes" opens the album detail screen for this
														// booklet id and closes the booklet.
														Intent intent = new Intent(context, AlbumDetail.class);
														intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
														Bundle bInformation = new Bundle();
														bInformation.putString("album_id", context.getBookletId());
														intent.putExtras(bInformation);
														context.startActivity(intent);
														context.finish();
													}
												})
												.setNegativeButton("否", new DialogInterface.OnClickListener() {
													
													@Override
													public void onClick(DialogInterface dialog, int which) {
														try {
															// "No" returns to the background loop and still runs
															// onFinish if set.
															BookletMediaPlayer.getInstance().playLooping(context);
	
															// 事件中有設定播放音效
															if (!Utility.isEmpty(onFinish)) {
																new EventsGenerator(context).genEvents(onFinish);
															} 
														} catch (Exception e) {
															e.printStackTrace();
														}
													}
												}).show();
											}
										});
									}
								}
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}
					}
				}
			});

			// Set at once, before the song callback, so playLooping cannot start the loop while
			// the song is being looked up.
			setIsPlaying(true);
			isPause = false;

			// Position is 0 because playback position on this route is kept by MediaController.
			saveMedia(new BookletMedia(srcType, srcValue, looping, offset,
					0, onFinish, autoChangeView, skipInvalidMedia));
		}
	}
	
	/**
	 * 儲存目前元件狀態 是否顯示
	 * @param imageButtonVo
	 * @param state
	 */
	private void saveVisibilityState(final ImageButtonVo imageButtonVo, String state) {
		// Skips the update when the button, its id or the state is empty; the shared map may also
		// be null.
		if (imageButtonVo != null && !Utility.isEmpty(imageButtonVo.id) && !Utility.isEmpty(state)) {
			Map<String, String> currVisibility = BookletMain.getVisibilityListInstance();
			
			if (currVisibility != null) {
				currVisibility.put(imageButtonVo.id, state);
			}
		}
	}

	/**
	 * save media and saved Loop media
	 * @param media
	 */
	private void saveMedia(BookletMedia media) {
		// init current media
		if (mCurrMedia == null) {
			// Shifts current into previous, then copies previous into the loop record if previous
			// was looping and the new media is a file. Example: bg.mp3 looping is current, then
			// click.mp3 plays; previous and loop both become bg.mp3 with its last pos. Only five
			// fields are copied, so onFinish, autoChangeView and skipInvalidMedia stay null in
			// records created here.
			mCurrMedia = new BookletMedia();
		}
		
		if (mLastMedia == null) {
			mLastMedia = new BookletMedia();
		}

		mLastMedia.setLooping(mCurrMedia.isLooping());
		mLastMedia.setSrcValue(mCurrMedia.getSrcValue());
		mLastMedia.setSrcType(mCurrMedia.getSrcType());
		mLastMedia.setOffset(mCurrMedia.getOffset());
		mLastMedia.setPos(mCurrMedia.getPos());

		if (mLastMedia.isLooping && media.srcType.equals(BookletMediaPlayer.SRC_FILE)) {	
			if (mLoopMedia == null) {
				mLoopMedia = new BookletMedia();
			}
			
			mLoopMedia.setLooping(mLastMedia.isLooping());
			mLoopMedia.setSrcValue(mLastMedia.getSrcValue());
			mLoopMedia.setSrcType(mLastMedia.getSrcType());
			mLoopMedia.setOffset(mLastMedia.getOffset());
			mLoopMedia.setPos(mLastMedia.getPos());
		}

		mCurrMedia.setLooping(media.isLooping());
		mCurrMedia.setSrcValue(media.getSrcValue());
		mCurrMedia.setSrcType(media.getSrcType());
		mCurrMedia.setOffset(media.getOffset());
		mCurrMedia.setPos(media.getPos());
	}

	/**
	 * 播放目前紀錄音樂
	 * @param context
	 */
	public void playCurrMedia(BookletMain context) throws Exception {
		if (mCurrMedia != null) {
			// Replays from the original offset, not the last saved position.
			play(context, mCurrMedia.srcType, mCurrMedia.srcValue, mCurrMedia.isLooping, mCurrMedia.offset, mCurrMedia.onFinish, mCurrMedia.autoChangeView, mCurrMedia.skipInvalidMedia);
		}
	}

	/**
	 * 播放循環音樂
	 * @param context
	 */
	public void playLooping(BookletMain context) throws Exception {
		if (mLoopMedia != null && !isPlaying()) {
			// Resumes the loop at its saved pos; autoChangeView and skipInvalidMedia come from the
			// current record. That record is never null here, because saveMedia creates it before
			// any loop record.
			play(context, mLoopMedia.srcType, mLoopMedia.srcValue, true, mLoopMedia.pos, mLoopMedia.onFinish, mCurrMedia.autoChangeView, mCurrMedia.skipInvalidMedia);
		}
	}

	/**
	 * With ifLooping false a looping file keeps playing; the player route always pauses
	 * MediaController. The position is then saved through saveMedia. Passing mCurrMedia to itself
	 * refreshes the loop record's pos when the current media is a looping file. With no current
	 * record, the loop is started instead.
	 */
	public void stop(BookletMain context, boolean ifLooping) throws Exception{
		if (mCurrMedia != null && mCurrMedia.srcType != null) {	
			if (mCurrMedia.srcType.equals(BookletMediaPlayer.SRC_FILE)) {			
				if (mPlayer != null && isPlaying()) {
					if (ifLooping || !mCurrMedia.isLooping) {
						mPlayer.stop();
						setIsPlaying(false);
					}
				}
			} else if (mCurrMedia.srcType.equals(BookletMediaPlayer.SRC_PLAYER)) {
				MediaController.getInstance().pause();
				setIsPlaying(false);
			}
	
			mCurrMedia.setPos(mPlayer != null? mPlayer.getCurrentPosition() : 0);
	
			saveMedia(mCurrMedia);
		} else {
			if (!isPlaying()) {
				playLooping(context);
			}
		}
	}
	
	/**
	 * 停止目前播放音樂
	 */
	public void stop(BookletMain context, String srcType, String srcValue, boolean ifLooping) throws Exception {
		// Acts only when the given type and value match the media currently recorded as playing.
		if (mCurrMedia != null && isPlaying()) {
			if (Utility.isEquals(mCurrMedia.srcType, srcType) && Utility.isEquals(mCurrMedia.srcValue, srcValue)) {
				stop(context, ifLooping);
			}
		}
	}

	/**
	 * 暫停播放
	 * @param context
	 */
	public void pause(Context context, boolean ifLooping) {
		// File route: records pos and sets isPause so resume can continue from there. Player
		// route: only pauses MediaController and leaves both flags unchanged.
		if (mCurrMedia != null && mCurrMedia.srcType != null) {

			if (mCurrMedia.srcType.equals(BookletMediaPlayer.SRC_FILE)) {
				if (mPlayer != null && isPlaying()) {
					if (ifLooping || !mCurrMedia.isLooping) {
						mCurrMedia.pos = mPlayer.getCurrentPosition();
						mPlayer.pause();

						isPause = true;
						setIsPlaying(false);
					}
				}
			} else if (mCurrMedia.srcType.equals(BookletMediaPlayer.SRC_PLAYER)) {

				MediaController.getInstance().pause();
			}
		}
	}

	/*
	 * 繼續播放
	 * @return void
	 */
	public void resume(BookletMain context) throws Exception {
		// Re-enters play at the paused pos; play resets and re-prepares the player rather than
		// calling start on the paused one.
		if (isPause && mCurrMedia != null) {
			play(context, mCurrMedia.srcType, mCurrMedia.srcValue, mCurrMedia.isLooping, mCurrMedia.pos, mCurrMedia.onFinish, mCurrMedia.autoChangeView, mCurrMedia.skipInvalidMedia);
		}
	}

	/**
	 * 背景切換時，保有播放音訊真實狀態 (無法重新解碼播放的狀況)
	 * @return void
	 */
	public void changeMediaState(boolean isMute, boolean looping) {

		// Applies only to a file source with an existing player; mute and looping change without
		// restarting playback.
		if (mPlayer != null && mCurrMedia != null && mCurrMedia.srcType != null
				&& mCurrMedia.srcType.equals(BookletMediaPlayer.SRC_FILE)) {
			mCurrMedia.isLooping = looping;
			this.isMute = isMute;

			if (isMute) {
				mPlayer.setVolume((float) 0.0, (float) 0.0);
			} else {
				mPlayer.setVolume((float) 1.0, (float) 1.0);
			}

			mPlayer.setLooping(looping);
		}
	}

	/**
	 * Drops the shared instance along with the player, so all saved records are lost.
	 */
	public void release() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		mBookletPlayer = null;
	}

	/**
	 * Playback record: offset is the requested start and pos the last known position, both in
	 * milliseconds as passed to seekTo.
	 */
	class BookletMedia {
		private String srcType;
		private String srcValue;
		private boolean isLooping;
		private int offset;
		private int pos;

		private String onFinish;
		
		public String autoChangeView;
		public String skipInvalidMedia;

		public BookletMedia() {

		}

		/**
		 * @param srcType
		 * @param srcValue
		 * @param looping
		 * @param offset
		 * @param pos
		 * @param onFinish
		 */
		public BookletMedia(String srcType, String srcValue, boolean looping,
				int offset, int pos, String onFinish, String autoChangeView, String skipInvalidMedia) {
			this.srcType = srcType;
			this.srcValue = srcValue;
			this.isLooping = looping;
			this.offset = offset;
			this.pos = pos;
			this.onFinish = onFinish;
			this.autoChangeView = autoChangeView;
			this.skipInvalidMedia = skipInvalidMedia;
		}

		/**
		 * @return the isLooping
		 */
		public boolean isLooping() {
			return isLooping;
		}

		/**
		 * @param isLooping the isLooping to set
		 */
		public void setLooping(boolean isLooping) {
			this.isLooping = isLooping;
		}

		/**
		 * @return the srcValue
		 */
		public String getSrcValue() {
			return srcValue;
		}

		/**
		 * @param srcValue the srcValue to set
		 */
		public void setSrcValue(String srcValue) {
			this.srcValue = srcValue;
		}

		/**
		 * @return the pos
		 */
		public int getPos() {
			return pos;
		}

		/**
		 * @param pos the pos to set
		 */
		public void setPos(int pos) {
			this.pos = pos;
		}

		/**
		 * @return the offset
		 */
		public int getOffset() {
			return offset;
		}

		/**
		 * @param offset the offset to set
		 */
		public void setOffset(int offset) {
			this.offset = offset;
		}

		/**
		 * @return the srcType
		 */
		public String getSrcType() {
			return srcType;
		}

		/**
		 * @param srcType the srcType to set
		 */
		public void setSrcType(String srcType) {
			this.srcType = srcType;
		}

		/**
		 * @return the onFinish
		 */
		public String getOnFinish() {
			return onFinish;
		}

		/**
		 * @param onFinish the onFinish to set
		 */
		public void setOnFinish(String onFinish) {
			this.onFinish = onFinish;
		}

	}

	/**
	 * @param isMute the isMute to set
	 */
	public void setMute(boolean isMute) {
		// Only stores the flag; it reaches the volume at the next file play, while
		// changeMediaState applies it at once.
		this.isMute = isMute;
	}
	
	public MediaPlayer getMediaPlayer() {
		return mPlayer;
	}

	/**
	 * @return the isPause
	 */
	public boolean isPause() {
		return isPause;
	}

	/**
	 * @return the isMute
	 */
	public boolean isMute() {
		return isMute;
	}

	/**
	 * @return the isPlaying
	 */
	public boolean isPlaying() {
		return isPlaying;
	}

	/**
	 * @param isPlaying the isPlaying to set
	 */
	public void setIsPlaying(boolean isPlaying) {
		// Changes only the flag, never the player itself.
		this.isPlaying = isPlaying;
	}
}
