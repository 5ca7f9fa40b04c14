/*
 * Shows lyrics in the LRC text format in a scrolling list and highlights the line that matches the
 * current playback time. setLyrics reads the stream into mLineList with a blank line added at each
 * end. It then builds LyricsRow objects in mLrcList and a map from each time stamp, in
 * milliseconds, to the index of its row. A listener registered in init receives GENERAL_PROGRESS
 * events carrying a time in milliseconds and finds the matching row in the sorted keys. It flags
 * that row, then refreshes the list and scrolls the row to the middle through post and mHandler.
 * mLrcList is also the adapter's backing list, so anything that changes one changes the other.
 */
package com.weldevan.hamimusic.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.weldevan.hamimusic.R;
import com.weldevan.hamimusic.event.GlobalEvent;
import com.weldevan.hamimusic.event.base.Event;
import com.weldevan.hamimusic.event.iface.IEventCallback;
import com.weldevan.hamimusic.manager.EventManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A LinearLayout that holds one ListView of lyric rows and keeps the parsed timing data used to
 * pick the highlighted row.
 */
public class LyricsView extends LinearLayout {

    /**
     * The rows on screen, in file order; the adapter is built over this same list object.
     */
    private List<LyricsRow> mLrcList;
    /**
     * The raw lines read from the stream, including the blank line added at the start and the end.
     */
    private List<String> mLineList;
    /**
     * Maps a stamp time in milliseconds, with mOffset included, to a row index in mLrcList;
     * several stamps can map to the same row.
     */
    private Map<Integer, Integer> mLrcMap;
    /**
     * The keys of mLrcMap sorted in ascending order, so the progress callback can find the
     * interval that contains a given time.
     */
    private Object[] mKeyArr;
    /**
     * Milliseconds added to every stamp parsed after an offset tag line; it is reset to 0 for each
     * new file.
     */
    private int mOffset;
    private ListView mListView;
    private MyAdapter mAdapter;
    private int mTitleSize, mDefaultSize, mSpaceSize;
    private int mMarginTop, mMarginBottom;
    private float mDensity;

    private static final String ENCODING = "UTF-8";
    public static final int DEFAULT_SIZE = 14;
    public static final int TITLE_SIZE = 20;
    public static final int SPACE_SIZE = 15;

    /**
     * Recognised non-time tag names; apart from OFFSET, a line with one of these becomes a row
     * showing the tag's value.
     */
    public static final String TI = "ti";
    public static final String AR = "ar";
    public static final String AL = "al";
    public static final String OFFSET = "offset";

    public static final String WM = "wm";
    public static final String WL = "wl";

    /**
     * The margins are given in dp and stored in pixels, for example marginTop 10 at density 2.0
     * becomes 20 px.
     */
    public LyricsView(Context context, int marginTop, int marginBottom) {
        super(context);
        mDensity = getDensity(context);
        this.mMarginTop = (int) (marginTop * mDensity);
        this.mMarginBottom = (int) (marginBottom * mDensity);
        init();
    }

    /**
     * The constructor used from a layout file, which uses a fixed 10 dp for both margins.
     */
    public LyricsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getDensity(context);
        this.mMarginTop = (int) (10 * mDensity);
        this.mMarginBottom = (int) (10 * mDensity);
        init();
    }

    /**
     * Returns the display's density factor, the number of pixels per dp, which turns dp values
     * into pixels.
     */
    private float getDensity(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(metrics);
        return metrics.density;
    }

    /**
     * Empties the adapter's list, which is mLrcList itself; mLrcMap and mKeyArr are kept, so a
     * later lookup in the progress callback throws, is caught, and highlights nothing.
     */
    public void clear() {
        if (mAdapter != null) {
            final List<LyricsRow> tmpList = mAdapter.getData();
            if (tmpList != null) {
                tmpList.clear();
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Builds the list without dividers, selector colour or scroll bar; the margins become its top
     * and bottom padding.
     */
    public void init() {
        mListView = new ListView(getContext());
        mListView.setDrawingCacheBackgroundColor(0);
        mListView.setDividerHeight(0);
        mListView.setDivider(null);
        mListView.setCacheColorHint(0);
        mListView.setSelector(android.R.color.transparent);
        mListView.setVerticalScrollBarEnabled(false);
        mListView.setPadding(0, mMarginTop, 0, mMarginBottom);

        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);
        addView(mListView, param);

        // The callback receives the playback time; it does nothing until setLyrics has set both
        // mLrcMap and mKeyArr.
        EventManager.getInstance().registerListener(
                GlobalEvent
                        .getInstance(
                                GlobalEvent.TYPE.GENERAL_PROGRESS)
                        .getSignature(),
                new IEventCallback() {

                    @Override
                    public void result(Event event, Object result) {
                        if (mLrcMap == null || mKeyArr == null) {
                            return;
                        }

                        if (event.getObject() instanceof Integer) {
                            int ms = (Integer) event.getObject();
                            // Finds the i where key[i] <= ms < key[i+1], or the last key once ms
                            // passes it; with keys 0, 12340 and 65000, ms 20000 selects 12340. A
                            // time before the first key matches nothing.
                            for (int i = 0; i < mKeyArr.length; i++) {
                                final int position;
                                try {
                                    position = mLrcMap.get(mKeyArr[i]);
                                    if (ms >= Integer.parseInt(mKeyArr[i]
                                            .toString())
                                            && (i + 1 == mKeyArr.length || ms < Integer
                                                    .parseInt(mKeyArr[i + 1]
                                                            .toString()))) {
                                        try {
                                            // If the row is already highlighted it returns at
                                            // once, so repeated progress events for the same line
                                            // cause no refresh or scroll.
                                            if (mAdapter.getItem(position)
                                                    .isFlag()) {
                                                return;
                                            }
                                            // Clears every flag before setting one, so at most one
                                            // row is highlighted.
                                            for (int j = 0; j < mAdapter
                                                    .getCount(); j++) {
                                                mAdapter.getItem(j).setFlag(
                                                        false);
                                            }
                                            mAdapter.getItem(position).setFlag(
                                                    true);
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // post runs the refresh on the view's UI thread,
                                                    // because the adapter and the scroll must not be
                                                    // touched from the thread that delivered the event.
                                                    post(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            mAdapter.notifyDataSetChanged();
                                                            mHandler.sendEmptyMessage(position);
                                                        }
                                                    });
                                                }
                                            }).start();
                                            return;
                                        } catch (Exception e) {
                                            // Any failure while flagging, for example a position
                                            // beyond an emptied list, ends this event quietly.
                                            return;
                                        }
                                    }
                                } catch (Exception e) {
                                    // A failed lookup or parse for one key is printed and the
                                    // search moves on to the next key.
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    @Override
                    public void progress(Event event, int progress,
                            String tmpPath) {
                    }
                });

        // The default sizes are set at init in scaled units, as setTextSize expects. setSize can override them later.
        mDefaultSize = DEFAULT_SIZE;
        mTitleSize = TITLE_SIZE;
        mSpaceSize = LyricsView.SPACE_SIZE;
    }

    /**
     * Takes sizes in the same units as the defaults; they apply to rows bound after the call.
     */
    public void setSize(int defaultSize, int titleSize, int spaceSize) {
        mDefaultSize = defaultSize;
        mTitleSize = titleSize;
        mSpaceSize = spaceSize;
    }

    /**
     * Replaces the displayed lyrics: it parses, builds a new adapter, sorts the stamp keys and
     * scrolls to row 0. Any exception is printed and leaves the view partly updated.
     */
    public void setLyrics(InputStream in) {
        try {
            parseLRCtoList(in);
            genLRCMetadataByList(mLineList);

            mAdapter = new MyAdapter(getContext().getApplicationContext(), R.layout.lyrics_row,
                    getData());
            mListView.setAdapter(mAdapter);
            mKeyArr = mLrcMap.keySet().toArray();
            // The keys are Integer objects, so the sort uses numeric order, which the interval
            // search in the callback depends on.
            Arrays.sort(mKeyArr);
            mHandler.sendEmptyMessage(0);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    private List<LyricsRow> getData() {
        return mLrcList;
    }

    /**
     * Turns each line into at most one row and records its stamps; noseq counts only the rows
     * actually added, so the map values match adapter positions.
     */
    private void genLRCMetadataByList(List<String> lrcList) {
        if (lrcList == null) {
            return;
        }

        mOffset = 0;
        mLrcMap = new HashMap<Integer, Integer>();
        mLrcList = new ArrayList<LyricsRow>();
        LyricsRow row = null;
        String line = null, tag = null;
        int noseq = 0;

        for (int i = 0; i < lrcList.size(); i++) {
            if (lrcList.get(i) == null) {
                continue;
            }

            row = new LyricsRow();
            line = lrcList.get(i).trim();
            tag = getNoneTimeTag(line);
            if (tag != null) {
                // For an offset line the text stays null, so the line adds no row; getNoneTimeTag
                // has already stored its value in mOffset.
                if (!tag.equalsIgnoreCase(OFFSET)) {
                    // The text runs from the first ":" to the first "]", for example "[ti:Song]"
                    // gives "Song".
                    row.setLyricsText(line.substring(line.indexOf(":") + 1,
                            line.indexOf("]")));
                    row.setTag(tag);
                }
            } else {
                // A timed line shows the text after its last "]", so "[00:12.34][01:05.00]Hello"
                // shows "Hello".
                if (checkTimeTag(line)) {
                    row.setLyricsText(line.substring(
                            line.lastIndexOf("]") + 1).trim());
                    String lyricsTime = null;
                    // Each pass takes the first bracketed stamp and cuts the line after it. In the
                    // example above, the stamps 12340 and 65000 both map to the same row, and the
                    // loop stops once "Hello" has no "[" left.
                    while (true) {
                        int start = line.indexOf("[");
                        if (start == -1) {
                            break;
                        }
                        int end = line.indexOf("]");
                        if (end == -1) {
                            break;
                        }
                        lyricsTime = line.substring(start + 1, end);
                        lyricsTime = lyricsTime.replace(":", "")
                                .replace(".", "");
                        if (isValidNumber(lyricsTime)) {
                            mLrcMap.put(genLRCTimeMillis(lyricsTime), noseq);
                        }
                        line = line.substring(end + 1);
                    }
                } else {
                    // Lines with no recognised tag, including the blank padding lines, are shown
                    // as they are; an empty string still adds a row.
                    row.setLyricsText(line);
                }
            }

            // Only rows with text are added and counted, which keeps noseq equal to the row's list
            // position.
            if (row.getLyricsText() != null) {
                mLrcList.add(row);
                noseq++;
            }
        }
    }

    /**
     * Returns the tag name when it is one of the known names, compared without regard to case, and
     * otherwise null.
     */
    private String getNoneTimeTag(String linetext) {
        String lrcClass = null;
        int start = linetext.indexOf("[");
        int end = linetext.indexOf("]");
        int split = linetext.indexOf(":", start);

        if (start == -1 || end == -1 || split == -1) {
            return lrcClass;
        }

        // Everything between "[" and the first ":" after it is the tag, so a time stamp like "[00:12.34]"
        // yields "00", which matches no name and returns null.
        String tag = linetext.substring(start + 1, split);
        if (tag.equalsIgnoreCase(AL)
                || tag.equalsIgnoreCase(AR) || tag.equalsIgnoreCase(TI)
                || tag.equalsIgnoreCase(WL) || tag.equalsIgnoreCase(WM)
                || tag.equalsIgnoreCase(OFFSET)) {
            lrcClass = tag;
            if (lrcClass.equalsIgnoreCase(OFFSET)) {
                // Apart from the reset for each new file, this side effect is the only place mOffset is set.
                mOffset = genOffsetTag(linetext);
            }
        }

        return lrcClass;
    }

    /**
     * Accepts only a first stamp of the form mm:ss.xx: exactly 8 characters, ":" at index 2 and
     * "." at index 5, with 6 digits once the separators are removed.
     */
    private boolean checkTimeTag(String linetext) {
        int start = linetext.indexOf("[");
        int end = linetext.indexOf("]");

        if (start == -1 || end == -1) {
            return false;
        }

        String time = linetext.substring(start + 1, end);
        if (time.length() != 8 || time.indexOf(":") != 2
                || time.indexOf(".") != 5) {
            return false;
        }

        time = time.replace(":", "").replace(".", "");
        return isValidNumber(time);
    }

    /**
     * Reads the number between the first ":" and the first "]", so "[offset:500]" gives 500;
     * unparseable text gives 0. The lower-case "offset:" check means "[OFFSET:500]" also gives 0.
     */
    private int genOffsetTag(String linetext) {
        int offset = 0;
        if (linetext.indexOf(OFFSET + ":") != -1) {
            int start = linetext.indexOf(":");
            if (start != -1) {
                int end = linetext.indexOf("]");
                if (end != -1) {
                    try {
                        offset = Integer.parseInt(linetext.substring(
                                start + 1, end));
                    } catch (Exception e) {
                    }
                }
            }
        }
        return offset;
    }

    /**
     * Expects six digits mmsscc. "001234" gives 0 min + 12 s × 1000 + 34 × 10 = 12340 ms, plus
     * mOffset.
     */
    private int genLRCTimeMillis(String time) {
        int millis = 0;
        millis += mOffset;
        millis += Integer.parseInt(time.substring(0, 2)) * 60 * 1000;
        millis += Integer.parseInt(time.substring(2, 4)) * 1000;
        millis += Integer.parseInt(time.substring(4, 6)) * 10;
        return millis;
    }

    /**
     * True only for a 6-character string that Integer.parseInt accepts.
     */
    private boolean isValidNumber(String n) {
        if (n.length() == 6) {
            try {
                Integer.parseInt(n);
                return true;
            } catch (Exception ne) {
                return false;
            }
        }

        return false;
    }

    /**
     * The blank lines added before and after the content become rows 0 and last, which getView
     * makes tall enough for the first and last lyric to reach the middle. A null stream reads
     * nothing.
     */
    private void parseLRCtoList(InputStream in) {
        if (in != null) {
            BufferedReader br = null;
            String line = null;
            try {
                // The stream is decoded as UTF-8; the reader is closed in finally even after a
                // read error.
                br = new BufferedReader(new InputStreamReader(in, ENCODING));
                mLineList = new ArrayList<String>();
                mLineList.add("");
                while ((line = br.readLine()) != null) {
                    mLineList.add(line);
                }
                mLineList.add("");
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    /**
     * The handler is tied to the looper of the thread that built the view; msg.what carries the
     * row position to scroll to.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            scrollViewByPosition(msg.what);
        };

        private void scrollViewByPosition(int position) {
            // Puts the row's top at half the content height, for example (800 − 20 − 20) / 2 = 380
            // px for an 800 px list with 20 px margins.
            mListView.setSelectionFromTop(position,
                    (mListView.getMeasuredHeight() - mMarginTop - mMarginBottom) / 2);

        }
    };

    public ListView getListView() {
        return mListView;
    }

    /**
     * Takes top and bottom in pixels without density scaling. The list padding set in init is not
     * changed; the new values only feed the centering math. The new adapter reuses the same rows,
     * so flags are kept.
     */
    public void setMargin(int top, int bottom) {
        this.mMarginTop = top;
        this.mMarginBottom = bottom;
        mAdapter = new MyAdapter(getContext().getApplicationContext(), R.layout.lyrics_row, getData());
        mListView.setAdapter(mAdapter);
    }

    public int getMarginTop() {
        return mMarginTop;
    }

    public int getMarginBottom() {
        return mMarginBottom;
    }

    /**
     * One displayed line; tag holds the non-time tag name or null, and flag marks the highlighted
     * row.
     */
    public class LyricsRow {

        private String lyricsText;
        private String tag;
        private boolean flag;

        public LyricsRow() {
        }

        public String getTag() {
            return tag;
        }

        public void setTag(String tag) {
            this.tag = tag;
        }

        public String getLyricsText() {
            return lyricsText;
        }

        public void setLyricsText(String lyrics) {
            this.lyricsText = lyrics;
        }

        public boolean isFlag() {
            return flag;
        }

        public void setFlag(boolean flag) {
            this.flag = flag;
        }

    }

    /**
     * Binds LyricsRow objects to the lyrics_row layout and keeps the same list it passes to
     * ArrayAdapter, so getData returns mLrcList.
     */
    class MyAdapter extends ArrayAdapter<LyricsRow> {

        private int textViewResourceId;
        private List<LyricsRow> data;

        public MyAdapter(Context context, int textViewResourceId,
                List<LyricsRow> objects) {
            super(context, textViewResourceId, objects);
            this.textViewResourceId = textViewResourceId;
            this.data = objects;
        }

        public List<LyricsRow> getData() {
            return data;
        }

        @Override
        public View getView(final int position, View convertView,
                ViewGroup parent) {
            LyricsRow row = data.get(position);
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(textViewResourceId, null);
                holder.lyricsTextView = (TextView) convertView
                        .findViewById(R.id.lyrics_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String lyricsText = row.getLyricsText();
            if (lyricsText != null) {
                holder.lyricsTextView.setText(lyricsText);
                // Text size order: blank rows get mSpaceSize, then a ti row or position 1, the
                // first line after the leading blank, gets mTitleSize, and all others get
                // mDefaultSize.
                if (lyricsText.trim().equals("")) {
                    holder.lyricsTextView.setTextSize(mSpaceSize);
                } else if ((row.getTag() != null && row.getTag().equalsIgnoreCase(
                        TI)) || position == 1) {
                    holder.lyricsTextView.setTextSize(mTitleSize);
                } else {
                    holder.lyricsTextView.setTextSize(mDefaultSize);
                }
            }

            // Views are recycled, so both branches set the colour; otherwise a reused view could
            // keep the highlight colour.
            if (row.isFlag()) {
                holder.lyricsTextView.setTextColor(0xff1463bc);
            } else {
                convertView.setBackgroundColor(Color.TRANSPARENT);
                holder.lyricsTextView.setTextColor(Color.BLACK);
            }

            // The two padding rows get half the content height as minimum height, and every other
            // row resets to 0 so a recycled view does not keep it.
            if (position == 0 || position == mListView.getCount() - 1) {
                convertView.setMinimumHeight((mListView.getMeasuredHeight() - mMarginTop - mMarginBottom) / 2);
            } else {
                convertView.setMinimumHeight(0);
            }

            return convertView;
        }
    }

    /**
     * Caches the row's TextView in the view's tag so getView can skip findViewById on recycled
     * views.
     */
    public final class ViewHolder {
        public TextView lyricsTextView;

    }

}
