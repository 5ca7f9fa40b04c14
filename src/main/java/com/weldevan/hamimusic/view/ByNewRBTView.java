/*
 * Shows new ring-back tones as a list with a check box and a trial-play state for each row, and
 * lets the user add the checked tones to their own set or remove them. Lists arrive through a
 * DataManager listener and the Handler named handler, which swaps in the list and rebuilds the
 * per-row lists listening and select. GenRBTView reads those lists by position when it draws each
 * row. Add and delete fire EventManager events whose callbacks update counts kept in
 * SharedPreferences, then finish through the reset Handler, which refreshes the rows and dismisses
 * a dialog of the host Activity. Trial playback goes through the shared MediaController under the
 * "rbt" playlist, and playCallback returns the playing row to its stopped state.
 */
package com.weldevan.hamimusic.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.weldevan.component.adapter.GenView;
import com.weldevan.component.adapter.GeneralAdapter;
import com.weldevan.hamimusic.HamiMusic;
import com.weldevan.hamimusic.R;
import com.weldevan.hamimusic.activity.setting.RBTSetting;
import com.weldevan.hamimusic.bean.ConnectionBean;
import com.weldevan.hamimusic.database.bean.RBTDBean;
import com.weldevan.hamimusic.database.bean.base.MediaBaseDBean;
import com.weldevan.hamimusic.event.AddRBTEvent;
import com.weldevan.hamimusic.event.GlobalEvent;
import com.weldevan.hamimusic.event.QueryRBTEvent;
import com.weldevan.hamimusic.event.RemoveUnuseRBTEvent;
import com.weldevan.hamimusic.event.base.Event;
import com.weldevan.hamimusic.event.iface.IEventCallback;
import com.weldevan.hamimusic.exception.InvalidPlaylistException;
import com.weldevan.hamimusic.iface.IDataCallback;
import com.weldevan.hamimusic.iface.IDataGetCallback;
import com.weldevan.hamimusic.manager.DataManager;
import com.weldevan.hamimusic.manager.EventManager;
import com.weldevan.hamimusic.media.InstanceParameters;
import com.weldevan.hamimusic.media.MediaController;
import com.weldevan.hamimusic.media.iface.IMediaCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Needs an Activity context, because the dialogs, the showDialog and dismissDialog calls and the
 * footer's window metrics all cast mContext or the context to Activity.
 */
public class ByNewRBTView extends LinearLayout {

	MediaController mMediaController = MediaController.getInstance();
	InstanceParameters mInstanceParameters = mMediaController
			.getInstanceParameters("rbt");

	/**
	 * Number of tones the user already owns, read from preferences. Together with the checked
	 * count it decides whether an add goes straight through (a total of at most 5) or goes to the
	 * edit screen.
	 */
	private int mMyRBTCount;
	/**
	 * Number of new tones kept in preferences. It is lowered by the number of tones added or
	 * removed when that operation succeeds.
	 */
	private int mNewRBTCount;
	/**
	 * Broadcast action the add button sends when the service is not rented yet.
	 */
	public static String RENT = "RENTRBT";
	/**
	 * The preferences file is named after QueryRBTEvent's simple class name, and every read and
	 * write in this view uses that file.
	 */
	private static final String PREF_RBT = QueryRBTEvent.class.getSimpleName();
	private static final String PREF_RBT_MYRBTCOUNT = "myrbt";
	private static final String PREF_RBT_NEWRBTCOUNT = "newrbt";
	private static final String PREF_RBT_RENTPROCESS = "rentprocess";
	/**
	 * An isrent value of "0" turns the add button into the rental trigger. An isrent or
	 * rentprocess value of "1" makes it set the checked tones.
	 */
	private static final String PREF_RBT_ISRENT = "isrent";

	/**
	 * Message code 0 for handler and for reset, where it means a remove finished. reset also takes
	 * 0+1, meaning an add finished. The same 0 is passed to showDialog and deleteRBT.
	 */
	private static final int NOTIFICATION_NEWRBT = 0;
	private ListView mNewRBTList;
	private Button mAdd;
	private Button mDelete;

	/**
	 * Rows shown by mRBTAdapter. Here the list is only replaced, by handler and by the delete
	 * callback, and never edited.
	 */
	private List<RBTDBean> mNewList = new ArrayList<RBTDBean>();
	/**
	 * Tones the user has checked, in the order they were checked. The ID string for both add and
	 * delete is built from this list.
	 */
	private List<RBTDBean> mEditList = new ArrayList<RBTDBean>();
	/**
	 * Contents of a box tone, filled by an asynchronous fetch and shown by boxHandler.
	 */
	private List<RBTDBean> mBoxList = new ArrayList<RBTDBean>();
	/**
	 * Markers stored in listening. The adapter only compares against STOPPED, so any other value
	 * shows the playing child of the flipper.
	 */
	private static String LISTENING = "listening";
	private static String STOPPED = "stoping";
	private String mRentProcess;
	/**
	 * Read once in init. It fixes the add button's mode for the life of the view.
	 */
	private String mRent;
	/**
	 * Holds the row whose trial is playing, or -1 when none is. Callbacks test for -1 before
	 * resetting that row to STOPPED.
	 */
	private int mListeningPos;
	private Context mContext;
	/**
	 * Row tapped most recently. boxHandler uses its NAME for the dialog title.
	 */
	RBTDBean mRBT;

	/**
	 * One entry per row of mNewList: "" when unchecked, "select" when checked. It must stay the
	 * same length as mNewList, because genBody and the check-box listener index it by position.
	 */
	List<String> select = new ArrayList<String>();
	/**
	 * One entry per row, either LISTENING or STOPPED. The same length rule as select applies.
	 */
	List<String> listening = new ArrayList<String>();

	/**
	 * Adapter for the new-tone list. GenRBTView draws both its rows and its footer.
	 */
	GeneralAdapter mRBTAdapter = new GeneralAdapter(getContext(),
			new GenRBTView(), 1);

	GeneralAdapter mRBTBoxAdapter = new GeneralAdapter(getContext(),
			new GenRBTView(), 1);

	/**
	 * Runs after getRBTBoxList delivers the box contents. It opens a dialog that lists them with
	 * ByRBTConfirmView in mode 1.
	 */
	Handler boxHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			mRBTBoxAdapter.setData(mBoxList);
			final ByRBTConfirmView mDialog = new ByRBTConfirmView(getContext(),
					mRBT.NAME + "音樂盒", mBoxList, 1);
			new AlertDialog.Builder(getContext())
					.setView(mDialog)
					.setPositiveButton("返回",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									// Pauses any trial started from inside the box dialog before
									// the dialog closes.
									MediaController.getInstance().pause();
									dialog.dismiss();

								}

							}).setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {
							// Pauses on every key event, not just back. Returning false keeps the
							// default handling, so back still closes the dialog.
							mMediaController.pause();
							return false;
						}
					}).show();
		};
	};

	/**
	 * Field initializers, including both adapters and the two event callbacks, run before this
	 * body, so init can bind and register them.
	 */
	public ByNewRBTView(Context context) {
		super(context);
		mContext = context;
		init();

	}

	/**
	 * Kept in fields so that ExitRBTSettingCallback can unregister the same instances init
	 * registered.
	 */
	StopRBTCallback mStopRBTCallback = new StopRBTCallback();
	ExitRBTSettingCallback mExitRBTSettingCallback = new ExitRBTSettingCallback();

	/**
	 * Rebuilds per-row state to match mNewList and disables both buttons, then rereads counts and
	 * rental progress from preferences. reset calls it after an add or remove finishes. Unlike
	 * handler, it leaves the add button disabled even in rental mode.
	 */
	public void refresh() {

		if (listening != null) {
			listening.clear();
		}

		if (select != null) {
			select.clear();
		}

		for (int j = 0; j < mNewList.size(); j++) {
			listening.add(STOPPED);
			select.add("");
		}

		mEditList.clear();
		mAdd.setEnabled(false);
		mDelete.setEnabled(false);

		mMyRBTCount = getContext().getSharedPreferences(PREF_RBT, Context.MODE_PRIVATE).getInt(
				PREF_RBT_MYRBTCOUNT, 0);
		mNewRBTCount = getContext().getSharedPreferences(PREF_RBT, Context.MODE_PRIVATE).getInt(
				PREF_RBT_NEWRBTCOUNT, 0);
		mRentProcess = getContext().getSharedPreferences(PREF_RBT, 0)
				.getString(PREF_RBT_RENTPROCESS, "0");

		mRBTAdapter.setData(mNewList, true);

		mRBTAdapter.notifyDataSetChanged();

	}

	/**
	 * Builds the layout and wires the listeners once, from the constructor. The add button's mode
	 * is decided here from the isrent preference.
	 */
	public void init() {

		LayoutInflater inflate = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflate.inflate(R.layout.by_new_rbt, this, true);

		mNewRBTList = (ListView) findViewById(R.id.new_rbt_List);
		mAdd = (Button) findViewById(R.id.add_rbt);
		mDelete = (Button) findViewById(R.id.del_rbt);

		mRBTAdapter.setData(mNewList, true);
		mNewRBTList.setAdapter(mRBTAdapter);

		if (listening != null) {
			listening.clear();
		}

		if (select != null) {
			select.clear();
		}

		// At construction mNewList is still empty, so this loop adds nothing. The lists are filled
		// when handler receives data.
		for (int j = 0; j < mNewList.size(); j++) {
			listening.add(STOPPED);
			select.add("");
		}
		mRent = getContext().getSharedPreferences(PREF_RBT, 0).getString(
				PREF_RBT_ISRENT, "0");

		// Both callbacks post the list to handler, so the swap and the view updates run on
		// handler's thread.
		DataManager.getInstance().registerNewRBTListener(
				new IDataCallback() {

					@Override
					public void onComplete(List<?> list) {

						android.os.Message msg = handler
								.obtainMessage(NOTIFICATION_NEWRBT);
						msg.obj = list;
						handler.sendMessage(msg);

					}

					@Override
					public void onChanged(List<?> list) {

						android.os.Message msg = handler
								.obtainMessage(NOTIFICATION_NEWRBT);
						msg.obj = list;
						handler.sendMessage(msg);
					}

				});

		mEditList.clear();
		mAdd.setEnabled(false);
		mDelete.setEnabled(false);

		mMyRBTCount = getContext().getSharedPreferences(PREF_RBT, Context.MODE_PRIVATE).getInt(
				PREF_RBT_MYRBTCOUNT, 0);
		mNewRBTCount = getContext().getSharedPreferences(PREF_RBT, Context.MODE_PRIVATE).getInt(
				PREF_RBT_NEWRBTCOUNT, 0);
		mRentProcess = getContext().getSharedPreferences(PREF_RBT, 0)
				.getString(PREF_RBT_RENTPROCESS, "0");

		EventManager.getInstance().registerListener(
				GlobalEvent.getInstance(GlobalEvent.TYPE.EXIT_RBTSETTING)
						.getSignature(), mExitRBTSettingCallback);
		EventManager.getInstance().registerListener(
				GlobalEvent.getInstance(GlobalEvent.TYPE.STOP_RBT)
						.getSignature(), mStopRBTCallback);

		// Not rented: the add button is enabled even with nothing checked, and it only broadcasts
		// RENT.
		if (mRent.equals("0")) {
			mAdd.setText("開始使用來電答鈴");
			mAdd.setEnabled(true);
			mAdd.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent rentIntent = new Intent();
					rentIntent.setAction(RENT);
					getContext().sendBroadcast(rentIntent);

				}

			});
		} else if (mRentProcess.equals("1") || mRent.equals("1")) {
			// Rented, or rental in progress: the add button sets the checked tones, and the
			// check-box listener enables it.
			mAdd.setText("設定答鈴");
			mAdd.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {

					// Example: 3 owned and 2 checked gives 5, so the add event runs here. 3
					// checked gives 6, so the list goes to DataManager and EDITRBT is broadcast
					// instead.
					if (mEditList.size() + mMyRBTCount <= 5) {

						String mEditString = "";

						// Joins the IDs with commas and no trailing comma, so IDs 11, 12 and 13
						// give "11,12,13".
						for (int i = 0; i < mEditList.size(); i++) {

							if (i != mEditList.size() - 1) {
								mEditString = mEditString
										+ mEditList.get(i).ID + ",";
							} else {
								mEditString = mEditString
										+ mEditList.get(i).ID;
							}
						}

						// addCallback handles the result. The ADDDIALOG shown next is dismissed by
						// reset when it receives what 1.
						AddRBTEvent add = AddRBTEvent.getInstance(mEditString);
						add.account = HamiMusic.getAccount(getContext());
						add.addCallback(new addCallback());
						EventManager.getInstance().execute(add);

						((Activity) mContext).showDialog(RBTSetting.ADDDIALOG);

					} else {

						// Handed over through DataManager because the EDITRBT broadcast carries no
						// data.
						DataManager.getInstance().setEditList(mEditList);

						Intent intent = new Intent();
						intent.setAction("EDITRBT");
						getContext().sendBroadcast(intent);

					}

				}

			});
		}

		mDelete.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				// Stops any trial before the confirm dialog opens, so the row flags and the player
				// agree.
				MediaController.getInstance().pause();

				if (mListeningPos != -1) {
					listening.set(mListeningPos, STOPPED);
					mListeningPos = -1;
				}

				mRBTAdapter.notifyDataSetChanged();

				final ByRBTConfirmView mDialog = new ByRBTConfirmView(
						getContext(), "刪除答鈴", mEditList, 0);
				new AlertDialog.Builder(getContext())
						.setView(mDialog)
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();

									}

								})
						.setPositiveButton("確定刪除",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {

										String mEditString = "";

										for (int i = 0; i < mEditList.size(); i++) {

											if (i != mEditList.size() - 1) {
												mEditString = mEditString
														+ mEditList.get(i).ID
														+ ",";
											} else {
												mEditString = mEditString
														+ mEditList.get(i).ID;
											}
										}

										// removeCallback handles the result and always finishes
										// through reset with what 0.
										RemoveUnuseRBTEvent remove = RemoveUnuseRBTEvent
												.getInstance(mEditString);
										remove.addCallback(new removeCallback());
										EventManager.getInstance().execute(
												remove);

										((Activity) mContext)
												.showDialog(NOTIFICATION_NEWRBT);

										dialog.dismiss();

									}

								}).show();

			}

		});

		mNewRBTList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View itemview,
					int position, long id) {

				// Stored in mRBT so that boxHandler can title its dialog after this row.
				mRBT = mNewList.get(position);

				// No row is playing: start this tone, or else open its box or show the no-trial
				// toast.
				if (!listening.contains(LISTENING)) {

					if (mRBT.TRIAL_URL != null && !mRBT.TRIAL_URL.equals("")) {
						// A one-item playlist under "rbt", so index 0 is always this tone.
						List<MediaBaseDBean> play = new ArrayList<MediaBaseDBean>();
						play.add(mRBT);
						try {
							mMediaController.setPlaylist("rbt", play);
							mMediaController.play("rbt", 0,
									new playCallback());

							listening.set(position, LISTENING);
							mListeningPos = position;
							mRBTAdapter.notifyDataSetChanged();
						} catch (InvalidPlaylistException e) {

							e.printStackTrace();
						}
					} else {
						// No trial URL and IS_BOX "0" means there is nothing to play, so only a
						// toast is shown.
						if (mRBT.IS_BOX.equals("0")) {

							Toast.makeText(getContext(), "此答鈴不提供試聽",
									Toast.LENGTH_SHORT).show();
						} else {

							// Empties the old box list before the fetch. The callback then
							// replaces it with the fetched list.
							if (!mBoxList.isEmpty()) {
								mBoxList.clear();
							}

							// Fetches asynchronously, and the callback hands off to boxHandler,
							// which builds the dialog.
							DataManager.getInstance().getRBTBoxList(
									0,
									mRBT.ID,
									new IDataGetCallback() {

										@Override
										public void getData(Object obj) {
											mBoxList = (List<RBTDBean>) obj;
											boxHandler.sendEmptyMessage(0);
										}
									});
						}
					}
				} else {
					// A row is playing: pause first, then either turn this row off or switch to
					// it.
					mMediaController.pause();
					// Tapping the playing row only stops it, as a toggle.
					if (listening.get(position).equals(LISTENING)) {
						listening.set(position, STOPPED);
						mListeningPos = -1;
						mRBTAdapter.notifyDataSetChanged();
					} else {
						// When switching rows, the old row is marked stopped before the new tone
						// starts or the box or toast path runs.
						listening.set(mListeningPos, STOPPED);
						if (mRBT.TRIAL_URL == null
								|| mRBT.TRIAL_URL.equals("")) {
							if (mRBT.IS_BOX.equals("0")) {

								Toast.makeText(getContext(), "此答鈴不提供試聽",
										Toast.LENGTH_SHORT).show();
							} else {

								if (!mBoxList.isEmpty()) {
									mBoxList.clear();
								}

								DataManager.getInstance().getRBTBoxList(
										0,
										mRBT.ID,
										new IDataGetCallback() {

											@Override
											public void getData(Object obj) {
												mBoxList = (List<RBTDBean>) obj;
												boxHandler.sendEmptyMessage(0);
											}
										});
							}
						} else {

							List<MediaBaseDBean> play = new ArrayList<MediaBaseDBean>();
							play.add(mRBT);
							try {
								mMediaController.setPlaylist("rbt", play);

								mMediaController.play("rbt", 0,
										new playCallback());
								listening.set(position, LISTENING);
								mListeningPos = position;
								mRBTAdapter.notifyDataSetChanged();
							} catch (InvalidPlaylistException e) {

								e.printStackTrace();
							}
						}
						mRBTAdapter.notifyDataSetChanged();
					}
				}
			}
		});
	}

	/**
	 * Unregisters both listeners that init registered, itself included, when the EXIT_RBTSETTING
	 * global event fires.
	 */
	class ExitRBTSettingCallback implements IEventCallback {

		@Override
		public void result(Event event, Object result) {
			EventManager.getInstance().unregisterListener(
					mExitRBTSettingCallback);
			EventManager.getInstance().unregisterListener(mStopRBTCallback);

		}

		@Override
		public void progress(Event event, int progress, String tmpPath) {

		}

	}

	/**
	 * Builds row and footer views for both adapters, reading the outer view's select, listening
	 * and mNewList by position.
	 */
	public class GenRBTView extends GenView {

		private TextView mFooterView;

		/**
		 * Creates the footer once for each GenRBTView and reuses it; only its text, the size of
		 * mNewList, changes. Its height is 40 dp, for example 60 pixels at density 1.5.
		 */
		protected View genFooter(Context context) {

			if (mFooterView == null) {
				DisplayMetrics dm = new DisplayMetrics();
				((Activity) context).getWindowManager().getDefaultDisplay()
						.getMetrics(dm);

				mFooterView = new TextView(context);
				mFooterView.setGravity(Gravity.CENTER);
				mFooterView.setTextColor(context.getResources().getColor(R.color.gray));
				mFooterView.setTextSize(14);
				mFooterView.setBackgroundResource(R.drawable.round_white);
				mFooterView.setHeight((int) (40 * dm.density));

			}
			mFooterView.setText(mNewList.size() + "首新進答鈴");

			return mFooterView;
		}

		private LayoutInflater inflate;

		/**
		 * Reuses a recycled row when its tag is a ViewHolder. Otherwise it inflates
		 * by_rbt_list_body and caches the row's child views in a new holder.
		 */
		public View genBody(Context context, View convertView, Object ob,
				int position) {
			if (inflate == null) {
				inflate = LayoutInflater.from(context);
			}
			ViewHolder holder;

			if ((convertView != null) && (convertView.getTag() instanceof ViewHolder)) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = inflate.inflate(R.layout.by_rbt_list_body, null);
				holder = new ViewHolder();
				holder.listen = (ViewFlipper) convertView
						.findViewById(R.id.new_rbt_list_listen);
				holder.listen_1 = (ImageView) convertView
						.findViewById(R.id.new_rbt_list_listen_1);
				holder.listen_2 = (ImageView) convertView
						.findViewById(R.id.new_rbt_list_playing);
				holder.rbtName = (TextView) convertView
						.findViewById(R.id.new_rbt_list_name);
				holder.boxIcon = (ImageView) convertView
						.findViewById(R.id.new_rbt_box_icon);
				holder.newrbtlayout = (RelativeLayout) convertView
						.findViewById(R.id.new_rbt_list_body);
				holder.select = (CheckBox) convertView
						.findViewById(R.id.new_rbt_list_select);

				convertView.setTag(holder);
			}

			if (ob instanceof RBTDBean) {

				final RBTDBean rbt = (RBTDBean) ob;
				holder.rbtName.setText(Integer.toString(position + 1) + ". "
						+ rbt.NAME);
				// The tags carry this row's position and bean, so the check-box listener reads the
				// current row even when the view has been recycled.
				holder.select.setTag(R.id.tag_rbtpos,
						Integer.toString(position));
				holder.select.setTag(R.id.tag_rbtobj, rbt);
				// Restoring the check state can fire the listener left over from this view's last
				// row. That listener reads the new tags and finds select already matching, so it
				// changes nothing.
				if (select.get(position).equals(""))
					holder.select.setChecked(false);
				else
					holder.select.setChecked(true);

				// Flipper child 0 shows the play icon and child 1 shows the playing icon.
				if (listening.get(position).equals(STOPPED)) {
					holder.listen.setDisplayedChild(0);
				} else {
					holder.listen.setDisplayedChild(1);
				}

				if (rbt.IS_BOX.equals("1")) {
					holder.boxIcon.setVisibility(View.VISIBLE);
				} else {
					holder.boxIcon.setVisibility(View.GONE);
				}

				// The first row uses rounded-top backgrounds and the 1 icon set; other rows use
				// the plain backgrounds and the 2 set. A playing row gets the rbt background.
				if (position == 0) {
					if (listening.get(position).equals(STOPPED)) {
						holder.newrbtlayout
								.setBackgroundResource(R.drawable.round_up_white);
						holder.listen_1
								.setImageResource(R.drawable.b_play_a1);
						holder.listen_2
								.setImageResource(R.drawable.b_play_b1);
						holder.listen.setDisplayedChild(0);
					} else {
						holder.newrbtlayout
								.setBackgroundResource(R.drawable.round_up_rbt);

						holder.listen_1
								.setImageResource(R.drawable.b_play_a1);

						holder.listen_2
								.setImageResource(R.drawable.b_play_b1);

						holder.listen.setDisplayedChild(1);
					}
				} else {
					if (listening.get(position).equals(STOPPED)) {
						holder.newrbtlayout
								.setBackgroundResource(R.drawable.round_white);

						holder.listen_1
								.setImageResource(R.drawable.b_play_a2);
						holder.listen_2
								.setImageResource(R.drawable.b_play_b2);
						holder.listen.setDisplayedChild(0);

					} else {
						holder.newrbtlayout
								.setBackgroundResource(R.drawable.round_rbt);

						holder.listen_1
								.setImageResource(R.drawable.b_play_a2);
						holder.listen_2
								.setImageResource(R.drawable.b_play_b2);
						holder.listen.setDisplayedChild(1);
					}
				}

				// Set after setChecked, so restoring the state above does not trigger this new
				// listener.
				holder.select
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							public void onCheckedChanged(
									CompoundButton buttonView,
									boolean isChecked) {

								int myPos = Integer.parseInt((String) buttonView
										.getTag(R.id.tag_rbtpos));

								// The rental state is read from preferences again on every change.
								String rent = getContext()
										.getSharedPreferences(PREF_RBT, 0)
										.getString(PREF_RBT_ISRENT, "0");

								// Both branches check select, so a repeated event for the same
								// state neither adds a tone twice nor removes one that is absent.
								if (isChecked && select.get(myPos).equals("")) {

									mEditList
											.add((RBTDBean) buttonView
													.getTag(R.id.tag_rbtobj));
									select.set(myPos, "select");

								} else if (!isChecked
										&& select.get(myPos).equals("select")) {

									mEditList
											.remove((RBTDBean) buttonView
													.getTag(R.id.tag_rbtobj));
									select.set(myPos, "");
								}

								// With nothing checked, delete is disabled and add stays enabled
								// only in rental mode, where it starts the rental. Any check
								// enables both buttons.
								if (mEditList.size() == 0) {
									mDelete.setEnabled(false);
									if (rent.equals("0")) {
										mAdd.setEnabled(true);
									} else {
										mAdd.setEnabled(false);
									}
								} else {
									mDelete.setEnabled(true);
									mAdd.setEnabled(true);
								}

								for (int i = 0; i < mEditList.size(); i++) {

								}
							}
						});
			}

			return convertView;
		}

		public class ViewHolder {
			ViewFlipper listen;
			ImageView listen_1;
			ImageView listen_2;
			TextView rbtName;
			CheckBox select;
			RelativeLayout newrbtlayout;
			ImageView boxIcon;
		}
	}

	/**
	 * Callbacks for a trial: completion or error returns the playing row to STOPPED.
	 */
	public class playCallback implements IMediaCallback {

		@Override
		public void onCompleted() {
			// The -1 check makes a late callback do nothing once the user has already stopped the
			// row.
			if (mListeningPos != -1) {
				listening.set(mListeningPos, STOPPED);
				mListeningPos = -1;
				mRBTAdapter.notifyDataSetChanged();
			}

		}

		@Override
		public void onError() {
			if (mListeningPos != -1) {
				listening.set(mListeningPos, STOPPED);
				mListeningPos = -1;
				// The redraw and the toast go through RBTListenError and run on that Handler's
				// thread.
				RBTListenError.sendEmptyMessage(0);
			}

		}

		@Override
		public void onPrepared() {

		}

		@Override
		public void onStopped() {

		}

	}

	/**
	 * Pauses the player when the STOP_RBT global event fires, but only if the "rbt" playlist is
	 * playing. The row flags are left unchanged.
	 */
	class StopRBTCallback implements IEventCallback {

		@Override
		public void result(Event event, Object result) {

			if (mMediaController.isPlaying("rbt")) {
				mMediaController.pause();
			}

		}

		@Override
		public void progress(Event event, int progress, String tmpPath) {

		}
	}

	/**
	 * Shared finish for add and remove. It refreshes per-row state and broadcasts RBTPAGE, then
	 * dismisses the Activity dialog chosen by what: 0 for remove, 1 for add.
	 */
	Handler reset = new Handler() {
		public void handleMessage(android.os.Message msg) {
			refresh();

			Intent intent = new Intent();
			intent.setAction("RBTPAGE");
			getContext().sendBroadcast(intent);

			switch (msg.what) {

			case NOTIFICATION_NEWRBT:
				((Activity) mContext).dismissDialog(RBTSetting.REMOVEDIALOG);
				break;
			case ByNewRBTView.NOTIFICATION_NEWRBT+1:
				((Activity) mContext).dismissDialog(RBTSetting.ADDDIALOG);
				break;
			default:
				break;
			}

		};
	};

	/**
	 * Redraws the rows already reset by playCallback.onError and tells the user the trial failed.
	 */
	Handler RBTListenError = new Handler() {

		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			mRBTAdapter.notifyDataSetChanged();
			Toast.makeText(getContext(), "試聽失敗，請重新試聽。", Toast.LENGTH_SHORT)
					.show();
		};
	};

	/**
	 * On success it updates and persists the counts, stores the added tones through settingRBT,
	 * clears the selection and broadcasts MYRBT. handler then receives the list that settingRBT
	 * returns.
	 */
	public class addCallback implements IEventCallback {

		@Override
		public void result(Event event, Object result) {
			// A result code of 0 means success, and any other code is a refusal.
			if (((ConnectionBean) result).getResultCode() == 0) {
				mRentProcess = getContext().getSharedPreferences(PREF_RBT, 0)
						.getString(PREF_RBT_RENTPROCESS, "0");

				// Only the field is reset here; the stored preference keeps its value.
				if (mRentProcess.equals("1")) {
					mRentProcess = "0";
				}

				// Example: 2 owned, 10 new and 3 added give 5 owned and 7 new.
				mMyRBTCount = mMyRBTCount + mEditList.size();
				mNewRBTCount = mNewRBTCount - mEditList.size();

				getContext().getSharedPreferences(PREF_RBT, Context.MODE_PRIVATE).edit()
						.putInt(PREF_RBT_MYRBTCOUNT, mMyRBTCount)
						.putInt(PREF_RBT_NEWRBTCOUNT, mNewRBTCount).commit();

				// settingRBT runs later on the pool, so it gets its own copy of the list cleared below.
				DataManager.getInstance().settingRBT(new ArrayList<RBTDBean>(mEditList),
						new IDataCallback() {

							@Override
							public void onComplete(List<?> list) {
								handler.sendMessage(handler.obtainMessage(NOTIFICATION_NEWRBT, list));
							}

							@Override
							public void onChanged(List<?> list) {
								handler.sendMessage(handler.obtainMessage(NOTIFICATION_NEWRBT, list));
							}

						});
				mEditList.clear();

				// Sent after the clear, so refresh in reset starts with an empty selection.
				reset.sendEmptyMessage(NOTIFICATION_NEWRBT+1);

				Intent intent = new Intent();
				intent.setAction("MYRBT");
				getContext().sendBroadcast(intent);

			} else {
				// A refused add closes dialog 1 too. This runs on a pool thread, so the message
				// is shown through the reset Handler.
				final String text = mRentProcess.equals("1") ? "來電答鈴申租服務尚在處理中，請稍後再試。"
						: "設定失敗，請重新設定";
				reset.post(new Runnable() {
					public void run() {
						Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
					}
				});
				reset.sendEmptyMessage(NOTIFICATION_NEWRBT+1);
			}

		}

		@Override
		public void progress(Event event, int progress, String tmpPath) {

		}

	}

	/**
	 * On success it lowers and persists the new-tone count, deletes the checked tones through
	 * DataManager and installs the list it returns before resetting. On refusal it only resets.
	 */
	public class removeCallback implements IEventCallback {

		@Override
		public void result(Event event, Object result) {
			int resultCode = ((ConnectionBean) result).getResultCode();

			EventManager.getInstance();

			if (resultCode == 0) {
				// Uses the size of mEditList before any reset clears it. For example, 8 new tones
				// with 2 removed stores 6.
				mNewRBTCount = mNewRBTCount - mEditList.size();

				getContext().getSharedPreferences(PREF_RBT, Context.MODE_PRIVATE).edit()
						.putInt(PREF_RBT_NEWRBTCOUNT, mNewRBTCount).commit();

				DataManager.getInstance().deleteRBT(NOTIFICATION_NEWRBT, mEditList,
						new IDataCallback() {

							@Override
							public void onComplete(List<?> list) {
								// Set from the callback; then refresh in reset rebinds the adapter
								// to this list and rebuilds the per-row lists.
								mNewList = (List<RBTDBean>) list;
								reset.sendEmptyMessage(NOTIFICATION_NEWRBT);
							}

							@Override
							public void onChanged(List<?> list) {
								mNewList = (List<RBTDBean>) list;
								reset.sendEmptyMessage(NOTIFICATION_NEWRBT);
							}

						});
			} else {
				reset.sendEmptyMessage(NOTIFICATION_NEWRBT);
			}

		}

		@Override
		public void progress(Event event, int progress, String tmpPath) {

		}
	}

	/**
	 * Swaps in the new list when the message carries one, then rebuilds one STOPPED and one
	 * unselected entry per row, so that lookups by position succeed, and clears the selection.
	 */
	Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {

			// A message without a list only resets state on the current rows.
			if (msg.obj instanceof List) {
				mNewList = (List<RBTDBean>) msg.obj;
				mRBTAdapter.setData(mNewList, true);
			}

			listening.clear();
			select.clear();
			mEditList.clear();
			mListeningPos = -1;
			mDelete.setEnabled(false);
			// The add button stays enabled with nothing checked only in rental mode, which matches
			// the check-box listener.
			mAdd.setEnabled(mRent.equals("0"));
			for (int j = 0; j < mNewList.size(); j++) {
				listening.add(STOPPED);
				select.add("");

			}
			mRBTAdapter.notifyDataSetChanged();
		};

	};

}
