/*
 * Builds a text label from a TextVo: a TextView wrapped in a FrameLayout whose padding carries the
 * margins, added to the given layer with the configured gravity. Each style attribute is applied
 * only when it is set, and a click runs the onClick events.
 */
package com.weldevan.hamimusic.booklet.generator;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.weldevan.hamimusic.booklet.BookletMain;
import com.weldevan.hamimusic.booklet.Utility;
import com.weldevan.hamimusic.booklet.vo.TextVo;

/**
 * 负责文字的生成
 * 
 */
public class TextGenerator {
	private TextVo mTextVo;
	private BookletMain mContext;

	public TextGenerator(BookletMain mContext) {
		this.mContext = mContext;
	}

	/**
	 * 显示文字
	 * 
	 * @param mTextVo,
	 *            文字的相关属性
	 * @param mViewGroup，用来显示该文字的容器
	 */
	public void genText(TextVo mTextVo, FrameLayout mViewGroup) {
		if (null != mTextVo && null != mViewGroup) {
			
			this.mTextVo = mTextVo;
			TextView text = new TextView(mContext);//文字样式
			FrameLayout.LayoutParams pt = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			
			
			FrameLayout flayout = new FrameLayout(mContext);//用来包裹文字的外套
			// The id tag goes on the wrapper while visibility goes on the TextView, so a hidden
			// text still leaves its padded wrapper in the layer.
			if (!Utility.isEmpty(mTextVo.id)) {
				flayout.setTag(mTextVo.id);
			}
			if (!Utility.isEmpty(mTextVo.visibility)) {
				text.setVisibility(Utility.getVisibility(mTextVo.visibility));
			}
			if (!Utility.isEmpty(mTextVo.text)) {
				text.setText(mTextVo.text);
			}
			
			
			if (!Utility.isEmpty(mTextVo.size)) {
				// Size is scaled by the overall display density, not the width or height density,
				// with the plain integer value as the fallback. setTextSize reads the result in
				// scaled pixels.
				text.setTextSize(Utility.getMetricsInt(mTextVo.size, mContext
						.getDensity(),
						Utility.getInt(mTextVo.size, 0)));
			}
			if (!Utility.isEmpty(mTextVo.color)) {
				text.setTextColor(Utility.getColor(mTextVo.color));
			}
			if (!Utility.isEmpty(mTextVo.style)) {
				text.setTypeface(null, Utility.getTextStyle(mTextVo.style));
			}
			if (!Utility.isEmpty(mTextVo.ellipsize)) {
				text.setEllipsize(Utility.getTextTruncate(mTextVo.ellipsize));
			}
			if (!Utility.isEmpty(mTextVo.singleLine)) {
				text.setSingleLine(Utility.getBoolean(
						mTextVo.singleLine, false));
			}
			pt.gravity = Utility.getGravity(mTextVo.gravity);

			// Horizontal margins scale by width density and vertical ones by height density, as in
			// the other generators.
			flayout.setPadding(Utility.getMetricsInt(mTextVo.margin_left,
					mContext.getWidthDensity(), 0), Utility
					.getMetricsInt(mTextVo.margin_top, mContext
							.getHeightDensity(), 0), Utility
					.getMetricsInt(mTextVo.margin_right, mContext
							.getWidthDensity(), 0), Utility
					.getMetricsInt(mTextVo.margin_bottom, mContext
							.getHeightDensity(), 0));
			
			text.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Reads the field at click time, so one generator should build only one text.
					if (!Utility.isEmpty(TextGenerator.this.mTextVo.onClick)) {
						EventsGenerator mEventsGen = new EventsGenerator(
								mContext);
						mEventsGen.genEvents(TextGenerator.this.mTextVo.onClick);
					}
				}
			});

			FrameLayout.LayoutParams pp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			flayout.addView(text, pp);

			mViewGroup.addView(flayout, pt);
		}
	}
}
