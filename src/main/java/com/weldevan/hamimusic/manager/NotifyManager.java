/*
 * Shows a one-line status banner with a spinner and a close icon along the bottom of an Activity's
 * window, keeping one instance per Context. On its first call, issue builds the banner and adds it
 * to the window manager; after that it records the text in a duplicate-free list and displays it.
 * dismiss(text) drops one entry and, when the removed entry was the last one, shows the entry
 * before it. dismiss() clears every entry and hides the banner. removeContext detaches the banner
 * and drops the instance from the static map, which otherwise keeps the context referenced.
 */
package com.weldevan.hamimusic.manager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.weldevan.hamimusic.HamiMusic;
import com.weldevan.hamimusic.R;
import com.weldevan.hamimusic.exception.NotActivityContextException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotifyManager {
    /**
     * Each dp size is multiplied by the display density when it is used; at density 2, the 50 dp
     * banner is 100 px tall.
     */
    static final int LAYOUT_HEIGHT_DP = 50; // dp
    static final int PROGRESS_SIZE_DP = 35; // dp
    static final int PROGRESS_MARGINLEFT_DP = 10; // dp
    static final int PROGRESS_MARGINBOTTOM_DP = 6; // dp
    static final int TEXT_MARGIN_DP = 10; // dp
    /**
     * Passed to TextView.setTextSize(float), which already takes scaled pixels, so no density
     * multiply is applied.
     */
    static final int TEXT_SIZE_SP = 16; // sp
    static final int CLOSE_SIZE_DP = 25; // dp
    static final int CLOSE_MARGINRIGHT_DP = 10; // dp
    static final int CLOSE_MARGINBOTTOM_DP = 12; // dp
    /**
     * One instance per context, held until removeContext removes it.
     */
    private static Map<Context, NotifyManager> mNotificationViewMap = new HashMap<Context, NotifyManager>();
    public Context mContext = null;
    public WindowManager mWindowManager = null;
    public RelativeLayout mNotificationLayout = null;
    /**
     * Texts issued and not yet dismissed, in first-issue order with no duplicates; the banner
     * shows the text most recently passed to issue.
     */
    public List<String> mTextList = new ArrayList<String>();

    /**
     * Returns the cached instance for this context, or creates one and caches it.
     */
    public static NotifyManager getInstance(Context context) {
        NotifyManager mNotificationView = mNotificationViewMap.get(context);
        if (mNotificationView == null) {
            mNotificationView = new NotifyManager();
            try {
                mNotificationView.setContext(context);
                mNotificationViewMap.put(context, mNotificationView);
            } catch (NotActivityContextException e) {
                e.printStackTrace();
            }
        }
        return mNotificationView;
    }

    /**
     * The context must be an Activity, because it is cast to reach the window manager that later
     * hosts the banner.
     */
    private void setContext(Context context) throws NotActivityContextException {
        mContext = context;
        // walk up to the topmost parent activity
        Activity parent = ((Activity) context).getParent();
        Activity child = parent;
        while (child != null && child.getParent() != null) {
            child = child.getParent();
        }
        mWindowManager = ((Activity) context).getWindowManager();
    }

    /**
     * 显示提示
     */
    public void issue(String text) {
        try {
            // The banner is built only once per instance; later calls only update its text and
            // visibility.
            if (mNotificationLayout == null) {
                mNotificationLayout = new RelativeLayout(mContext);
                mNotificationLayout.setBackgroundResource(R.drawable.alart_bg);
                TextView textView = new TextView(mContext);
                textView.setTextSize(TEXT_SIZE_SP);
                textView.setGravity(Gravity.CENTER);
                textView.setTextColor(Color.WHITE);
                textView.setTag("textView");
                textView.setSingleLine(true);
                textView.setEllipsize(TruncateAt.MIDDLE);
                // Tapping anywhere on the banner hides it.
                mNotificationLayout.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Hiding by tap leaves mTextList unchanged, so later dismiss calls still
                        // see the earlier texts.
                        try {
                            mNotificationLayout.setVisibility(View.GONE);// 隐藏对话提示框

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                });

                // The spinner sits at the bottom-left, with its size and margins converted from dp
                // to pixels.
                LayoutParams params1 = new LayoutParams((int) (PROGRESS_SIZE_DP * HamiMusic.DISPLAY_METRICS.density),
                        (int) (PROGRESS_SIZE_DP * HamiMusic.DISPLAY_METRICS.density));
                ProgressBar progressBar = new ProgressBar(mContext);
                // Fixed ids let the LEFT_OF and RIGHT_OF rules on the text refer to the spinner
                // and the close icon.
                progressBar.setId(10000);
                params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params1.bottomMargin = (int) (PROGRESS_MARGINBOTTOM_DP * HamiMusic.DISPLAY_METRICS.density);
                params1.leftMargin = (int) (PROGRESS_MARGINLEFT_DP * HamiMusic.DISPLAY_METRICS.density);
                mNotificationLayout.addView(progressBar, params1);

                LayoutParams params2 = new LayoutParams((int) (CLOSE_SIZE_DP * HamiMusic.DISPLAY_METRICS.density),
                        (int) (CLOSE_SIZE_DP * HamiMusic.DISPLAY_METRICS.density));
                ImageView imageView2 = new ImageView(mContext);
                imageView2.setId(20000);
                params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params2.bottomMargin = (int) (CLOSE_MARGINBOTTOM_DP * HamiMusic.DISPLAY_METRICS.density);
                params2.rightMargin = (int) (CLOSE_MARGINRIGHT_DP * HamiMusic.DISPLAY_METRICS.density);
                imageView2.setImageResource(R.drawable.b02_close);
                mNotificationLayout.addView(imageView2, params2);

                // The text fills the space between the spinner and the close icon, with a 10 dp
                // margin on each side.
                LayoutParams params3 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
                params3.addRule(RelativeLayout.LEFT_OF, imageView2.getId());
                params3.addRule(RelativeLayout.RIGHT_OF, progressBar.getId());
                params3.leftMargin = (int) (TEXT_MARGIN_DP * HamiMusic.DISPLAY_METRICS.density);
                params3.rightMargin = (int) (TEXT_MARGIN_DP * HamiMusic.DISPLAY_METRICS.density);
                mNotificationLayout.addView(textView, params3);

                // The banner starts hidden and becomes visible only at the end of issue, once its
                // text is set.
                mNotificationLayout.setVisibility(View.GONE);

                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                // A sub-panel window attached to the Activity's window. Not-touch-modal lets
                // touches outside the banner reach the window behind it, and not-focusable keeps
                // key input in that window.
                params.type = WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL;
                params.format = 1;
                params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                params.gravity = Gravity.BOTTOM;
                // The banner's height in pixels; at density 1.5 this is 75 px, while the width
                // spans the screen.
                params.height = (int) (LAYOUT_HEIGHT_DP * HamiMusic.DISPLAY_METRICS.density);
                params.width = LayoutParams.FILL_PARENT;
                // From here the banner is its own window over the Activity; removeContext removes
                // it.
                mWindowManager.addView(mNotificationLayout, params);
            }
        } catch (Exception e) {
            // Any failure while building or adding the banner discards the partial layout, so the
            // next issue tries again; the current text is not recorded.
            e.printStackTrace();
            mNotificationLayout = null;
            return;
        }
        // A repeated text keeps its old place in the list and is not moved to the end.
        if (!mTextList.contains(text)) {
            mTextList.add(text);
        }
        // Found through the tag set when the view was created.
        TextView textView = (TextView) mNotificationLayout.findViewWithTag("textView");
        textView.setText(text);
        mNotificationLayout.setVisibility(View.VISIBLE);

    }

    /**
     * An unknown text does nothing. Only removing the last list entry changes the shown text, to
     * the new last entry: with [A, B, C], dismiss(C) shows B, while dismiss(A) leaves [B, C] and
     * the shown text unchanged.
     */
    public void dismiss(String text) {
        // 移除某个text
        int index = mTextList.indexOf(text);
        if (index >= 0) {
            // Removing the only entry delegates to dismiss(), which also hides the banner.
            if (mTextList.size() == 1) {
                dismiss();
            } else {
                if (index == mTextList.size() - 1) {
                    mTextList.remove(index);
                    TextView textView = (TextView) mNotificationLayout.findViewWithTag("textView");
                    textView.setText(mTextList.get(mTextList.size() - 1));
                } else {
                    mTextList.remove(index);
                }
            }

        }
    }

    /**
     * Expects issue to have built the banner already, since it hides mNotificationLayout directly.
     */
    public void dismiss() {
        // 清除所有提示
        mTextList.clear();
        mNotificationLayout.setVisibility(View.GONE);
    }

    /**
     * Removes the banner from the window, drops the cached instance and nulls its fields. The old instance cannot be used afterwards,
     * because its text list is null.
     */
    public static void removeContext(Context context) {
        NotifyManager mNotificationView = mNotificationViewMap.get(context);
        if (mNotificationView != null) {
            if (mNotificationView.mNotificationLayout != null) {
                // A failure to remove the view is only logged, so the fields are still cleared and
                // the map entry is still dropped.
                try {
                    mNotificationView.mWindowManager.removeView(mNotificationView.mNotificationLayout);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mNotificationView.mContext = null;
            mNotificationView.mWindowManager = null;
            mNotificationView.mNotificationLayout = null;
            mNotificationView.mTextList.clear();
            mNotificationView.mTextList = null;
            // After this, getInstance for the same context builds a new instance with a fresh
            // banner.
            mNotificationViewMap.remove(context);
        }
    }
}
