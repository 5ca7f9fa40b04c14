/*
 * Turns a named event list from the loaded booklet into timed actions on the activity's handler.
 * genEvents fetches the list through getEventListById and, for each event, posts a matching inner
 * Runnable using that event's delay. The runnables swap pages under a touch-blocking mask, set
 * visibility, run effect or frame animations, drive the shared BookletMediaPlayer, copy files, set
 * wallpaper or ringtone, or show an alert. View changes are posted again to the same handler. The
 * media runnables update buttons, switches and the saved state held on BookletMain in their
 * constructors, so that work happens when genEvents schedules them, not when their delay ends.
 */
package com.weldevan.hamimusic.booklet.generator;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.weldevan.hamimusic.booklet.BookletMain;
import com.weldevan.hamimusic.booklet.BookletMediaPlayer;
import com.weldevan.hamimusic.booklet.Const;
import com.weldevan.hamimusic.booklet.CustomAnimation;
import com.weldevan.hamimusic.booklet.IListener;
import com.weldevan.hamimusic.booklet.MusicController;
import com.weldevan.hamimusic.booklet.Utility;
import com.weldevan.hamimusic.booklet.VideoActivity;
import com.weldevan.hamimusic.booklet.vo.AnimationEffectVo;
import com.weldevan.hamimusic.booklet.vo.AnimationFrameVo;
import com.weldevan.hamimusic.booklet.vo.EventVo;
import com.weldevan.hamimusic.booklet.vo.EventsVo;
import com.weldevan.hamimusic.booklet.vo.ImageButtonVo;
import com.weldevan.hamimusic.booklet.vo.SwitchVo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Every inner runnable reaches the activity through the enclosing instance, so each one needs the
 * EventsGenerator that created it.
 */
public class EventsGenerator
{
	/**
	 * The activity that supplies the handler, the root FrameLayout, booklet data, densities and
	 * the media state fields these runnables read and write.
	 */
	private BookletMain mContext;

	public EventsGenerator(BookletMain context)
	{
		mContext = context;
	}
	
	/**
	 * Schedules the events in list order; nothing runs when the id is empty or the SD card check
	 * fails. Each delay counts from the time of this call, apart from changeView, which counts
	 * from when its wrapper runs.
	 */
	public void genEvents(final String eventsId)
	{
		if(Utility.isEmpty(eventsId)) return;
		if(!Utility.checkSDCard(mContext)) return;

		// Null when the id is empty or the booklet has no such events entry; the null check below
		// then skips all scheduling.
		List<EventVo> eventList = getEventListById(eventsId);
		
		if(eventList != null)
		{
			for(final EventVo vo : eventList)
			{
				if(vo == null) continue;
				
				// Passes 0 as the fallback, so an event with no delay is posted to run as soon as
				// the handler gets to it.
				int delay = Utility.getInt(vo.delay, 0);
				String tagName = vo.tagName;
				if(Utility.isEquals(tagName, "changeView"))
				{ 
					// Clears every pending callback and message on the handler, including
					// runnables queued earlier in this same loop. For a list of [animEffect with
					// delay 500, changeView], the animEffect never runs; events after changeView
					// in the list are still scheduled.
					mContext.mHandler.removeCallbacksAndMessages(null);
						mContext.mHandler.post(new Runnable(){
							public void run(){
						
							// Both timings add vo.delay. With delay 200, addViewDelay 0 and
							// removeViewDelay 300, the new page and mask go in at 200 ms and the
							// old page comes out at 500 ms, measured from when this wrapper runs.
							// Keeping the add earlier than the remove is what lets the old page
							// stay visible until the new one exists.
							mContext.mHandler.postDelayed(new AddViewRunnable(vo), Utility.getInt(vo.addViewDelay, 0)+Utility.getInt(vo.delay, 0));
							mContext.mHandler.postDelayed(new RemoveViewRunnable(), Utility.getInt(vo.removeViewDelay, 0)+Utility.getInt(vo.delay, 0));
						}
					});
				}
				else if(Utility.isEquals(tagName, "setVisibility"))
				{
					mContext.mHandler.postDelayed(new SetVisibilityRunnable(vo), delay);
				}
				else if(Utility.isEquals(tagName, "animEffect"))
				{
					mContext.mHandler.postDelayed(new EffectAnimationRunnable(vo), delay);
				}
				else if(Utility.isEquals(tagName, "animFrame"))
				{
					mContext.mHandler.postDelayed(new FrameAnimationRunnable(vo), delay);
				}
				else if(Utility.isEquals(tagName, "playMedia"))
				{
					mContext.mHandler.postDelayed(new PlayMediaRunnable(vo, eventsId), delay);
				}
				else if(Utility.isEquals(tagName, "stopMedia"))
				{
					mContext.mHandler.postDelayed(new StopMediaRunnable(vo, eventsId), delay);
				}
				else if(Utility.isEquals(tagName, "pauseMedia"))
				{
					mContext.mHandler.postDelayed(new PauseMediaRunnable(vo, eventsId), delay);
				}
				else if(Utility.isEquals(tagName, "changeMediaState"))
				{
					mContext.mHandler.postDelayed(new ChangeMediaStateRunnable(vo), delay);
				}
				else if(Utility.isEquals(tagName, "saveTo"))
				{
					mContext.mHandler.postDelayed(new SaveToRunnable(vo), delay);
				}
				else if(Utility.isEquals(tagName, "applyDesktop"))
				{
					mContext.mHandler.postDelayed(new ApplyDesktopRunnable(vo), delay);
				}
				else if(Utility.isEquals(tagName, "applyRingtone"))
				{
					mContext.mHandler.postDelayed(new ApplyRingtoneRunnable(vo), delay);
				}
				else if(Utility.isEquals(tagName, "alert"))
				{
					mContext.mHandler.postDelayed(new AlertRunnable(vo), delay);
				}
			}
		}
	}
	
	/**
	 * Builds the next page on top of the current one. The root's tag records the touch-swallowing
	 * mask, and RemoveViewRunnable later takes it from there.
	 */
	class AddViewRunnable implements Runnable
	{
		private EventVo vo;
		
		public AddViewRunnable(EventVo vo)
		{
			this.vo = vo;
		}
		
		public void run()
		{
			FrameLayout f = (FrameLayout)mContext.findViewById(Const.ROOT_ID);
			FrameLayout add = null;
			// A null tag means no mask is in place. If one is already there, it is reused and add
			// stays null, so the second bringChildToFront below is skipped.
			if(f.getTag() == null)
			{
				add = new FrameLayout(mContext);
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, 
						ViewGroup.LayoutParams.MATCH_PARENT);
				f.addView(add, params);
				f.setTag(add);
				add.setOnTouchListener(new View.OnTouchListener()
				{
					@Override
					public boolean onTouch(View v, MotionEvent event)
					{
						// Consuming every touch keeps the user from acting on either page while
						// the switch is in progress.
						return true;
					}
				});
				
				// Putting the mask last in the child order also keeps the old page at index 0,
				// which RemoveViewRunnable depends on.
				f.bringChildToFront(add);
			}
			
			PageGenerator mPageGenerator = new PageGenerator(mContext);
			mPageGenerator.genPage(vo.src, false);
			
			// Brings the mask forward again after genPage so that it stays topmost over anything
			// genPage added to the root.
			if(add != null)
			{
				f.bringChildToFront(add);
			}
		}
	}
	
	/**
	 * Drops the oldest root child, which is the previous page, then the mask. Clearing the tag
	 * lets the next AddViewRunnable create a fresh mask.
	 */
	class RemoveViewRunnable implements Runnable
	{
		public void run()
		{
			FrameLayout f = (FrameLayout)mContext.findViewById(Const.ROOT_ID);
			FrameLayout remove = null;
			// Index 0 is the earliest remaining child, because bringChildToFront moved the mask to
			// the end.
			remove = (FrameLayout)f.getChildAt(0);
			remove.clearAnimation();
			remove.removeAllViews();
			f.removeView(remove);
			if(f.getTag() != null)
			{
				FrameLayout mask = (FrameLayout)f.getTag();
				f.removeView(mask);
				f.setTag(null);
			}
		}
	}
	
	/**
	 * Applies a visibility string to the view whose tag equals targetViewId. It also records the
	 * value in BookletMain's shared visibility map, but only when that view exists under the root.
	 */
	class SetVisibilityRunnable implements Runnable
	{
		private EventVo vo;
		
		public SetVisibilityRunnable(EventVo vo)
		{
			this.vo = vo;
		}
		
		public void run()
		{
			if(Utility.isEmpty(vo.targetViewId)) return;
			
			FrameLayout f = (FrameLayout)mContext.findViewById(Const.ROOT_ID);
			// Searches by tag only under the root layout, so a target outside it is treated as
			// missing and nothing is recorded.
			final View view = f.findViewWithTag(vo.targetViewId);
			if(view != null)
			{
				mContext.mHandler.post(new Runnable(){
					public void run(){
					view.setVisibility(Utility.getVisibility(vo.visibility));
				}
				});
				if(vo != null && !Utility.isEmpty(vo.targetViewId)
						&& !Utility.isEmpty(vo.visibility))
				{
					Map<String, String> visibilityList = 
						BookletMain.getVisibilityListInstance();
					if(visibilityList != null)
					{
						visibilityList.put(vo.targetViewId, vo.visibility);
					}
				}
			}
		}
	}
	
	/**
	 * Shows a dialog built from the event's fields, with defaults of title "alert", button "ok"
	 * and not cancelable. The button's listener is empty, so pressing it only dismisses the
	 * dialog.
	 */
	class AlertRunnable implements Runnable
	{
		private EventVo vo;
		
		public AlertRunnable(EventVo vo)
		{
			this.vo = vo;
		}
		
		public void run()
		{
			final AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
			
			alert.setCancelable(Utility.getBoolean(vo.cancelable, false));
			alert.setTitle(Utility.getStr(vo.title, "alert"));
			alert.setMessage(Utility.getStr(vo.message, ""));
			alert.setIcon(Utility.getDrawable(
					mContext, mContext.getBookletId(), vo.iconSrc));
			alert.setPositiveButton(Utility.getStr(vo.btnText, "ok"), 
					new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{}
			});
			
			mContext.mHandler.post(new Runnable(){
				public void run(){
				alert.show();
			}
			});
		}
	}
	
	/**
	 * Copies a booklet file from the SD card path to vo.savePath exactly as given. The media
	 * broadcast is sent only after a successful copy.
	 */
	class SaveToRunnable implements Runnable
	{
		private EventVo vo;
		
		public SaveToRunnable(EventVo vo)
		{
			this.vo = vo;
		}
		
		public void run()
		{
			// Stays false when fileSrc is empty or any step throws, and that shows the failure
			// toast.
			boolean result = false;
			if(!Utility.isEmpty(vo.fileSrc))
			{
				try
				{
					String src = Utility.getSDCardPath(mContext.getBookletId(), vo.fileSrc);
					String dst = vo.savePath;
					result = Utility.copyFile(src, dst);
					if(result)
						Utility.sendMediaBroadcast(mContext);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			// The posted Runnable needs a final copy, because result is reassigned above.
			final boolean finalResult = result;
			mContext.mHandler.post(new Runnable(){
				public void run(){
				// A toast appears unless vo.toast is false; success and failure texts fall back to
				// "Success." and "Failed!".
				if(Utility.getBoolean(vo.toast, true))
				{
					if(finalResult)
					{
						Toast.makeText(mContext, 
								Utility.getStr(vo.toastSuccess, "Success."), 
								Toast.LENGTH_SHORT).show();
					}
					else
					{
						Toast.makeText(mContext, 
								Utility.getStr(vo.toastFail, "Failed!"), 
								Toast.LENGTH_SHORT).show();
					}
				}
			}
			});
		}
	}
	
	/**
	 * Sets the wallpaper from a booklet image, then reports the outcome by toast in the same way
	 * as SaveToRunnable.
	 */
	class ApplyDesktopRunnable implements Runnable
	{
		private EventVo vo;
		
		public ApplyDesktopRunnable(EventVo vo)
		{
			this.vo = vo;
		}
		
		public void run()
		{
			boolean result = false;
			if(!Utility.isEmpty(vo.fileSrc))
			{
				InputStream is = null;
				try
				{
					String src = Utility.getSDCardPath(mContext.getBookletId(), vo.fileSrc);
					File imgFile = new  File(src);
					// A missing path or a directory leaves result false without throwing, so the
					// failure toast shows.
					if(imgFile.exists() && imgFile.isFile())
					{
						is = new FileInputStream(imgFile);
						mContext.setWallpaper(is);
						result = true;
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					// The stream is closed whether setWallpaper succeeded or threw.
					if(is != null)
					{
						try
						{
							is.close();
						}
						catch(IOException e)
						{
							e.printStackTrace();
						}
					}
				}
			}
			
			final boolean finalResult = result;
			mContext.mHandler.post(new Runnable(){
				public void run(){
				if(Utility.getBoolean(vo.toast, true))
				{
					if(finalResult)
					{
						Toast.makeText(mContext, 
								Utility.getStr(vo.toastSuccess, "Success."), 
								Toast.LENGTH_SHORT).show();
					}
					else
					{
						Toast.makeText(mContext, 
								Utility.getStr(vo.toastFail, "Failed!"), 
								Toast.LENGTH_SHORT).show();
					}
				}
			}
			});
		}
	}
	
	/**
	 * Makes a booklet audio file the default ringtone and reports the outcome by toast.
	 */
	class ApplyRingtoneRunnable implements Runnable
	{
		private EventVo vo;
		
		public ApplyRingtoneRunnable(EventVo vo)
		{
			this.vo = vo;
		}
		
		public void run()
		{
			boolean result = false;
			if(!Utility.isEmpty(vo.fileSrc))
			{
				try
				{
					String src = Utility.getSDCardPath(mContext.getBookletId(), vo.fileSrc);
					Uri ringtoneUri = Uri.parse(src);
					RingtoneManager.setActualDefaultRingtoneUri(
							mContext, RingtoneManager.TYPE_RINGTONE, ringtoneUri);
					// Success here means only that the call returned without throwing; the file's
					// existence is never checked.
					result = true;
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			
			final boolean finalResult = result;
			mContext.mHandler.post(new Runnable(){
				public void run(){
				if(Utility.getBoolean(vo.toast, true))
				{
					if(finalResult)
					{
						Toast.makeText(mContext, 
								Utility.getStr(vo.toastSuccess, "Success."), 
								Toast.LENGTH_SHORT).show();
					}
					else
					{
						Toast.makeText(mContext, 
								Utility.getStr(vo.toastFail, "Failed!"), 
								Toast.LENGTH_SHORT).show();
					}
				}
			}
			});
		}
	}
	
	/**
	 * Runs an "anim-effect" definition from the booklet on the view tagged targetViewId. Missing
	 * ids, definitions or views, or a definition with another tag, make it do nothing.
	 */
	class EffectAnimationRunnable implements Runnable
	{
		private EventVo vo;
		
		public EffectAnimationRunnable(EventVo vo)
		{
			this.vo = vo;
		}
		
		public void run()
		{
			if(Utility.isEmpty(vo.animId)) return;
			
			final AnimationEffectVo animVo = mContext.getBooklet().getEffectAnimation(vo.animId);
			if(animVo != null)
			{
				final FrameLayout f = (FrameLayout)mContext.findViewById(Const.ROOT_ID);
				View view = null;
				if(!Utility.isEmpty(vo.targetViewId))
					view = f.findViewWithTag(vo.targetViewId);
				
				if(view != null)
				{
					String animTagName = animVo.tagName;
					if(animTagName != null && animTagName.equalsIgnoreCase("anim-effect"))
					{
						String tagName = Utility.getTagName(mContext, view);
						// When the target's tag name is "view", the animation goes on its parent
						// FrameLayout, and CustomAnimation still receives "view" as the tag name.
						if(Utility.isEquals(tagName, "view"))
							view = (FrameLayout)view.getParent();
						final CustomAnimation anim = new CustomAnimation(
								view, animVo, tagName, 
								mContext.getWidthDensity(), mContext.getHeightDensity());
						final View finalView = view;
						if(anim != null)
						{
							mContext.mHandler.post(new Runnable(){
								public void run(){
								finalView.startAnimation(anim);
								Interpolator i = null;
								// Names are matched case-insensitively; an empty or unknown name
								// leaves the interpolator CustomAnimation already had.
								if(!Utility.isEmpty(animVo.interpolator))
								{
									if(animVo.interpolator.equalsIgnoreCase("Accelerate"))
									{
										i = new AccelerateInterpolator();
									}
									else if(animVo.interpolator.equalsIgnoreCase("Decelerate"))
									{
										i = new DecelerateInterpolator();
									}
									else if(animVo.interpolator.equalsIgnoreCase("AccelerateDecelerate"))
									{
										i = new AccelerateDecelerateInterpolator();
									}
									if(i != null)
									{
										anim.setInterpolator(i);
									}
								}
							}
							});
						}
					}
				}
			}
		}
	}
	
	/**
	 * Builds an AnimationDrawable from an "anim-frame" definition and sets it as the background of
	 * the view tagged targetViewId.
	 */
	class FrameAnimationRunnable implements Runnable
	{
		private EventVo vo;
		
		public FrameAnimationRunnable(EventVo vo)
		{
			this.vo = vo;
		}
		
		public void run()
		{
			if(Utility.isEmpty(vo.animId)) return;
			
			final AnimationFrameVo animVo = mContext.getBooklet().getFrameAnimation(vo.animId);
			if(animVo != null)
			{
				final FrameLayout f = (FrameLayout)mContext.findViewById(Const.ROOT_ID);
				View view = null;
				if(!Utility.isEmpty(vo.targetViewId))
					view = f.findViewWithTag(vo.targetViewId);
				
				if(view != null)
				{
					String animTagName = animVo.tagName;
					if(animTagName != null && animTagName.equalsIgnoreCase("anim-frame"))
					{
						// Sources and durations are paired by index. With srcSet "a.png, b.png,
						// c.png" and durationSet "100,200", the frames are a at 100 ms, b at 200
						// ms and c at 0 ms.
						String[] srcArr = Utility.split(animVo.srcSet, ",");
						String[] durationArr = Utility.split(animVo.durationSet, ",");
						AnimationDrawable ad = null;
						
						if(srcArr != null)
						{
							ad = new AnimationDrawable();
							for(int i = 0; i < srcArr.length; i++)
							{
								int duration = 0;
								if(durationArr != null && durationArr.length > i)
								{
									duration = Utility.getInt(durationArr[i], 0);
								}
								Drawable d = Utility.getDrawable(
										mContext, mContext.getBookletId(), srcArr[i].trim());
								// A source that fails to load is left out, but later frames keep
								// their own index's duration, because i still advances.
								if(d != null)
								{
									ad.addFrame(d, duration);
								}
							}
						}
						
						final View finalView = view;
						final AnimationDrawable finalAd = ad;
						mContext.mHandler.post(new Runnable(){
							public void run(){
							// A null srcSet leaves finalAd null, so nothing is changed on the
							// view.
							if(finalAd == null) return;
							finalView.setBackgroundDrawable(finalAd);
							// oneshot defaults to false, which makes the frames loop until
							// something replaces the background.
							finalAd.setOneShot(Utility.getBoolean(animVo.oneshot, false));
							finalAd.start();
						}
						});
					}
				}
			}
		}
	}
	
	/**
	 * Plays music through the shared player or hands video to VideoActivity. Its constructor first
	 * syncs media buttons and switches to the new playing state.
	 */
	class PlayMediaRunnable implements Runnable
	{
		private EventVo vo;
		
		/**
		 * Runs while genEvents is scheduling, before the delay passes. It records vo as the
		 * current media event, then walks every media component the activity registered.
		 */
		public PlayMediaRunnable(EventVo vo, String eventsId)
		{
			this.vo = vo;
			mContext.mCurrMediaEvent = vo; 
			
			Map<String, Object> mediaComponents = mContext.getMediaComponents();
			Iterator<Map.Entry<String, Object>> iter = mediaComponents.entrySet().iterator();  
			while(iter.hasNext())
			{
				Map.Entry<String, Object> entry = iter.next(); 
				Object obj = entry.getValue();
				if(obj != null)
				{
					if(obj instanceof ImageButtonVo)
					{
						ImageButtonVo btn = (ImageButtonVo)obj;
						View view = Utility.getViewByTag(mContext, btn.id);
						if(view != null && view instanceof ImageView)
						{
							final ImageView image = (ImageView)view;
							EventVo event = Utility.getMediaEventByEventsId(
									mContext, btn.onClick);
							if(event != null)
							{
								String eventTag = event.tagName;
								String eventMediaSrc = event.mediaSrc;
								if(eventTag != null)
								{
									// A button bound to another event list shows if it plays
									// anything, or if it pauses this same mediaSrc; any other
									// pause button is hidden. The button bound to this list swaps,
									// hiding its play form and showing its pause form.
									if(!btn.onClick.equalsIgnoreCase(eventsId))
									{
										if(eventTag.equalsIgnoreCase("playMedia"))
										{
											mContext.mHandler.post(new Runnable(){
												public void run(){
												image.setVisibility(View.VISIBLE);
											}
											});
										}
										else if(eventTag.equalsIgnoreCase("pauseMedia"))
										{
											if(eventMediaSrc != null && eventMediaSrc.equalsIgnoreCase(vo.mediaSrc))
											{
												mContext.mHandler.post(new Runnable(){
													public void run(){
													image.setVisibility(View.VISIBLE);
												}
												});
											}
											else
											{
												mContext.mHandler.post(new Runnable(){
													public void run(){
													image.setVisibility(View.GONE);
												}
												});
											}
										}
									}
									else
									{
										if(eventTag.equalsIgnoreCase("playMedia"))
										{
											mContext.mHandler.post(new Runnable(){
												public void run(){
												image.setVisibility(View.GONE);
											}
											});
										}
										else if(eventTag.equalsIgnoreCase("pauseMedia"))
										{
											mContext.mHandler.post(new Runnable(){
												public void run(){
												image.setVisibility(View.VISIBLE);
											}
											});
										}
									}
								}
							}
						}
						// Looked up again outside the view check, so the state is saved even for
						// buttons not on the current page, as long as the event has a tag and a
						// mediaSrc.
						EventVo event = Utility.getMediaEventByEventsId(
								mContext, btn.onClick);
						if(event != null && event.tagName != null && event.mediaSrc != null)
						{
							String eventTag = event.tagName;
							String eventMediaSrc = event.mediaSrc;
							int visibility = View.VISIBLE;
							// For the saved state, a play button for this media is saved GONE and
							// a pause button VISIBLE. For other media the reverse holds, and any
							// other tag is saved VISIBLE.
							if(eventMediaSrc.equalsIgnoreCase(vo.mediaSrc))
							{
								if(eventTag.equalsIgnoreCase("playMedia"))
								{
									visibility = View.GONE;
								}
								else if(eventTag.equalsIgnoreCase("pauseMedia"))
								{
									visibility = View.VISIBLE;
								}
							}
							else
							{
								if(eventTag.equalsIgnoreCase("playMedia"))
								{
									visibility = View.VISIBLE;
								}
								else if(eventTag.equalsIgnoreCase("pauseMedia"))
								{
									visibility = View.GONE;
								}
							}
							saveVisibilityState(btn.id, visibility);
						}
					}
					else if(obj instanceof SwitchVo)
					{
						SwitchVo swi = (SwitchVo)obj;
						View view = Utility.getViewByTag(mContext, swi.id);
						if(view != null && view instanceof ViewFlipper)
						{
							final ViewFlipper flipper = (ViewFlipper)view;
							// A switch whose onDisable or onEnable is this events id flips to
							// child 1 and is saved as 1; every other switch goes to 0.
							if(swi.onDisable.equalsIgnoreCase(eventsId)
									|| swi.onEnable.equalsIgnoreCase(eventsId))
							{
								mContext.mHandler.post(new Runnable(){
									public void run(){
									flipper.setDisplayedChild(1);
								}
								});
							}
							else
							{
								mContext.mHandler.post(new Runnable(){
									public void run(){
									flipper.setDisplayedChild(0);
								}
								});
							}
						}
						// Created on first use so that switch states can be recorded even before
						// any page has set up the map.
						if(mContext.mSwitchStates == null)
							mContext.mSwitchStates = new HashMap<String, Integer>();
						if(swi.onDisable.equalsIgnoreCase(eventsId) 
								|| swi.onEnable.equalsIgnoreCase(eventsId))
						{
							mContext.mSwitchStates.put(swi.id, 1);
						}
						else
						{
							mContext.mSwitchStates.put(swi.id, 0);
						}
					}
				}
			}
		}
		
		public void run()
		{
			// getMediaSrc returns a two-element array of source type and value. An empty value
			// skips playback completely.
			String[] mediaSrcArr = Utility.getMediaSrc(vo.mediaSrc);
			String mediaSrcType = mediaSrcArr[0];
			String mediaSrcValue = mediaSrcArr[1];
			String mediaType = Utility.getStr(
					vo.mediaType, "music");
			
			if(!Utility.isEmpty(mediaSrcValue))
			{
				Uri uri = Uri.parse("file://"+
						Utility.getSDCardPath(
								mContext.getBookletId(), mediaSrcValue));
				if(uri != null)
				{
					System.out.println("@@@@ Media URI path = "+uri.getPath()+",mediaType = "+mediaType);
					// mediaType defaults to "music"; every other value takes the video path.
					if(mediaType.equalsIgnoreCase("music"))
					{
						try
						{
							BookletMediaPlayer.getInstance().play(mContext, mediaSrcType, mediaSrcValue, 
									Utility.getBoolean(vo.looping, false), 0, vo.onFinish, 
									vo.autoChangeView, vo.skipInvalidMedia);
							if(Utility.getBoolean(vo.showPanel, false))
							{
								// The controller must be stored before showMediaController runs,
								// because that method builds its panel from
								// mContext.mMusicController.
								mContext.mMusicController = MusicController.getInstance();
								showMediaController(vo);
							}
							
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
					else
					{
						// Music that is playing is paused before the video activity starts,
						// passing true, unlike the false used by PauseMediaRunnable.
						if(BookletMediaPlayer.getInstance().isPlaying())
							BookletMediaPlayer.getInstance().pause(mContext, true);
						playVideo(uri);
					}
				}
			}
		}
	}

	/**
	 * Pauses the shared player. Its constructor sets buttons and switches to the paused state.
	 */
	class PauseMediaRunnable implements Runnable
	{
		private EventVo vo;
		
		public PauseMediaRunnable(EventVo vo, String eventsId)
		{
			this.vo = vo;
			mContext.mCurrMediaEvent = vo; 
			
			Map<String, Object> mediaComponents = mContext.getMediaComponents();
			Iterator<Map.Entry<String, Object>> iter = mediaComponents.entrySet().iterator();  
			while(iter.hasNext())
			{
				Map.Entry<String, Object> entry = iter.next(); 
				Object obj = entry.getValue();
				if(obj != null)
				{
					if(obj instanceof ImageButtonVo)
					{
						ImageButtonVo btn = (ImageButtonVo)obj;
						View view = Utility.getViewByTag(mContext, btn.id);
						if(view != null && view instanceof ImageView)
						{
							final ImageView image = (ImageView)view;
							EventVo event = Utility.getMediaEventByEventsId(
									mContext, btn.onClick);
							if(event != null)
							{
								String eventTag = event.tagName;
								if(eventTag != null)
								{
									// Every play button is shown and every pause button hidden,
									// whatever media source each one names.
									if(eventTag.equalsIgnoreCase("playMedia"))
									{
										mContext.mHandler.post(new Runnable(){
											public void run(){
											image.setVisibility(View.VISIBLE);
										}
										});
									}
									else if(eventTag.equalsIgnoreCase("pauseMedia"))
									{
										mContext.mHandler.post(new Runnable(){
											public void run(){
											image.setVisibility(View.GONE);
										}
										});
									}
								}
								// Unlike PlayMediaRunnable, the state is saved only for buttons
								// with a view on the current page: play buttons as VISIBLE and
								// pause buttons as GONE.
								int visibility = View.VISIBLE;
								event = Utility.getMediaEventByEventsId(
										mContext, btn.onClick);
								if(event != null)
								{
									eventTag = event.tagName;
									if(eventTag != null)
									{
										if(eventTag.equalsIgnoreCase("playMedia"))
										{
											visibility = View.VISIBLE;
										}
										else if(eventTag.equalsIgnoreCase("pauseMedia"))
										{
											visibility = View.GONE;
										}
									}
								}
								saveVisibilityState(btn.id, visibility);
							}
						}
					}
					else if(obj instanceof SwitchVo)
					{
						SwitchVo swi = (SwitchVo)obj;
						View view = Utility.getViewByTag(mContext, swi.id);
						if(view != null && view instanceof ViewFlipper)
						{
							final ViewFlipper flipper = (ViewFlipper)view;
							mContext.mHandler.post(new Runnable(){
								public void run(){
								// Every switch returns to child 0 and is saved as 0, so no switch
								// stays enabled after a pause.
								flipper.setDisplayedChild(0);
							}
							});
						}
						if(mContext.mSwitchStates == null)
							mContext.mSwitchStates = new HashMap<String, Integer>();
						mContext.mSwitchStates.put(swi.id, 0);
					}
				}
			}
		}
		
		public void run()
		{
			// The pause uses false as its second argument; playLooping follows, and an exception
			// from it is only printed, so the pause stays in effect.
			BookletMediaPlayer.getInstance().pause(mContext, false);
			try
			{
				BookletMediaPlayer.getInstance().playLooping(mContext);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Stops one media source. Its constructor resets only the buttons bound to that same source,
	 * and it resets all switches.
	 */
	class StopMediaRunnable implements Runnable
	{
		private EventVo vo;
		
		public StopMediaRunnable(EventVo vo, String eventsId)
		{
			this.vo = vo;
			mContext.mCurrMediaEvent = vo; 
			
			Map<String, Object> mediaComponents = mContext.getMediaComponents();
			Iterator<Map.Entry<String, Object>> iter = mediaComponents.entrySet().iterator();  
			while(iter.hasNext())
			{
				Map.Entry<String, Object> entry = iter.next(); 
				Object obj = entry.getValue();
				if(obj != null)
				{
					if(obj instanceof ImageButtonVo)
					{
						ImageButtonVo btn = (ImageButtonVo)obj;
						View view = Utility.getViewByTag(mContext, btn.id);
						if(view != null && view instanceof ImageView)
						{
							final ImageView image = (ImageView)view;
							EventVo event = Utility.getMediaEventByEventsId(
									mContext, btn.onClick);
							if(event != null)
							{
								String eventTag = event.tagName;
								String eventMediaSrc = event.mediaSrc;
								// mCurrMediaEvent was just set to vo, so this compares each
								// button's media, ignoring case, with the source being stopped;
								// buttons for other sources keep their state.
								if(eventTag != null && eventMediaSrc != null
										&& mContext.mCurrMediaEvent.mediaSrc.equalsIgnoreCase(eventMediaSrc))
								{
									if(eventTag.equalsIgnoreCase("playMedia"))
									{
										mContext.mHandler.post(new Runnable(){
											public void run(){
											image.setVisibility(View.VISIBLE);
										}
										});
									}
									else if(eventTag.equalsIgnoreCase("pauseMedia"))
									{
										mContext.mHandler.post(new Runnable(){
											public void run(){
											image.setVisibility(View.GONE);
										}
										});
									}
									int visibility = View.VISIBLE;
									event = Utility.getMediaEventByEventsId(
											mContext, btn.onClick);
									if(event != null)
									{
										String eventTag2 = event.tagName;
										if(eventTag2 != null)
										{
											if(eventTag2.equalsIgnoreCase("playMedia"))
											{
												visibility = View.VISIBLE;
											}
											else if(eventTag2.equalsIgnoreCase("pauseMedia"))
											{
												visibility = View.GONE;
											}
										}
									}
									saveVisibilityState(btn.id, visibility);
								}
							}
						}
					}
					else if(obj instanceof SwitchVo)
					{
						SwitchVo swi = (SwitchVo)obj;
						View view = Utility.getViewByTag(mContext, swi.id);
						if(view != null && view instanceof ViewFlipper)
						{
							final ViewFlipper flipper = (ViewFlipper)view;
							mContext.mHandler.post(new Runnable(){
								public void run(){
								flipper.setDisplayedChild(0);
							}
							});
						}
						if(mContext.mSwitchStates == null)
							mContext.mSwitchStates = new HashMap<String, Integer>();
						mContext.mSwitchStates.put(swi.id, 0);
					}
				}
			}
		}
		
		/**
		 * Stops the source named by vo.mediaSrc, then calls playLooping only when the player
		 * reports nothing playing. An exception at any step is printed and stops the remaining
		 * steps.
		 */
		public void run()
		{
			try
			{
				String[] mediaSrcArr = Utility.getMediaSrc(vo.mediaSrc);
				BookletMediaPlayer.getInstance().stop(
						mContext, mediaSrcArr[0], mediaSrcArr[1], true);
				if(!BookletMediaPlayer.getInstance().isPlaying())
				{
					BookletMediaPlayer.getInstance().playLooping(mContext);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Applies mute and looping flags to the player, but only for a "file" source with an empty
	 * value. A "player" source and any other type do nothing.
	 */
	class ChangeMediaStateRunnable implements Runnable
	{
		private EventVo vo;
		
		public ChangeMediaStateRunnable(EventVo vo)
		{
			this.vo = vo;
		}
		
		public void run()
		{
			String[] mediaSrcArr = Utility.getMediaSrc(vo.mediaSrc);
			String mediaSrcType = mediaSrcArr[0];
			String mediaSrcValue = mediaSrcArr[1];
			if(mediaSrcType.equalsIgnoreCase("file"))
			{
				if(Utility.isEmpty(mediaSrcValue))
				{
					BookletMediaPlayer.getInstance().changeMediaState(
							Utility.getBoolean(vo.isMute, false), 
							Utility.getBoolean(vo.looping, false));
				}
			}
			else if(mediaSrcType.equalsIgnoreCase("player"))
			{
				
			}
		}
	}
	
	/**
	 * Puts a touch-blocking mask and the music controller panel over the root. It wires stop
	 * handling so that the controller's stop callback or the BACK key tears both down.
	 */
	private void showMediaController(EventVo vo)
	{
		if(Utility.getBoolean(vo.showPanel, false))
		{
			final FrameLayout mask = new FrameLayout(mContext);
			mask.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View arg0, MotionEvent arg1)
				{
					return true;
				}
			});
			final FrameLayout f = (FrameLayout)mContext.findViewById(
					Const.ROOT_ID);
			// panelX and panelY are scaled by the activity's width and height densities, with 0
			// used when a value is missing.
			final FrameLayout panel = mContext.mMusicController.getControllerView(
					mContext, BookletMediaPlayer.getInstance(), 
					Utility.getMetricsInt(vo.panelX, mContext.getWidthDensity(), 0), 
					Utility.getMetricsInt(vo.panelY, mContext.getHeightDensity(), 0));
			
			// The mask is added before the panel so that the panel sits above it and stays the
			// only part that takes touches.
			f.addView(mask, Const.PARAMS_FILL_PARENT);
			f.addView(panel, Const.PARAMS_FILL_PARENT);
			
			panel.bringToFront();
			// The panel must hold focus for its key listener to receive BACK.
			panel.setFocusable(true);
			panel.setFocusableInTouchMode(true);
			panel.requestFocus();
			
			mContext.mMusicController.setListener(new IListener(){
				@Override
				public void onMusicStopped()
				{
					try
					{
						// Stopping also clears every pending handler callback, so events scheduled
						// earlier by genEvents, such as a pending page change, are cancelled.
						BookletMediaPlayer.getInstance().stop(mContext, false);
						f.removeView(panel);
						f.removeView(mask);
						mContext.mHandler.removeCallbacksAndMessages(null);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			});
			
			panel.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// BACK runs the same teardown as the stop callback and is consumed; every
					// other key returns false and passes on.
					if (keyCode == KeyEvent.KEYCODE_BACK) { 
						try
						{
							BookletMediaPlayer.getInstance().stop(mContext, false);
							f.removeView(panel);
							f.removeView(mask);
							mContext.mHandler.removeCallbacksAndMessages(null);
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
						return true;
					}  
					return false;
				}
			});
		}
	}
	
	/**
	 * Starts VideoActivity with the media URI as a string and the activity's current orientation.
	 * Request code 111 identifies this launch in the activity's result callback.
	 */
	private void playVideo(final Uri uri)
	{
		if(uri != null)
		{
			Intent intent = new Intent();
			intent.setClass(mContext, VideoActivity.class);
			intent.putExtra("uri", uri.toString());
			intent.putExtra("orientation", mContext.getRequestedOrientation());
			mContext.startActivityForResult(intent, 111);
		}
	}
	
	/**
	 * Returns the booklet's own event_list reference for the id, or null for an empty id or an
	 * unknown entry.
	 */
	private List<EventVo> getEventListById(String id)
	{
		List<EventVo> list = null;
		if(!Utility.isEmpty(id))
		{
			EventsVo events = mContext.getBooklet().getEvents(id);
			if(events != null)
			{
				list = events.event_list;
			}
		}
		return list;
	}
	
	/**
	 * Stores a visibility string under a view id in BookletMain's shared map. An empty id or
	 * value, or a null map, stores nothing.
	 */
	private void saveVisibilityState(String targetViewId, String visibility)
	{ 
		if(!Utility.isEmpty(targetViewId) && !Utility.isEmpty(visibility))
		{
			Map<String, String> visibilityList = 
				BookletMain.getVisibilityListInstance();
			if(visibilityList != null)
			{
				visibilityList.put(targetViewId, visibility);
			}
		}
	}
	
	/**
	 * Converts a View visibility constant to its string form with genVisibility before storing, so
	 * the media runnables share the map with SetVisibilityRunnable.
	 */
	private void saveVisibilityState(String targetViewId, int visibility)
	{
		saveVisibilityState(targetViewId, Utility.genVisibility(visibility));
	}
}
