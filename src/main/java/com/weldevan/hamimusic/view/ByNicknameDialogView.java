/*
 * Lays out a nickname text field with a clear image pinned inside its right edge; tapping the
 * image empties the field. getNickname and setNickname read and write the field's text.
 */
package com.weldevan.hamimusic.view;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.weldevan.hamimusic.R;

public class ByNicknameDialogView extends RelativeLayout{
	/**
	 * A fixed id lets the clear image's ALIGN_RIGHT rule point at the field; every instance gives
	 * its field this same id within its own layout.
	 */
	private static int mNicknameID = 1000;
	private ImageView mClear;
	private EditText mNickname;
	
	public ByNicknameDialogView(Context context) {
		super(context);
		init(context);
	}
	
	public String getNickname(){
		return mNickname.getText().toString();
	}
	
	public void setNickname(String name){
		mNickname.setText(name);
	}
	
	private void init(Context context){
		RelativeLayout.LayoutParams mClearParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams mNicknameParam = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		mNickname = new EditText(getContext());
		mClear = new ImageView(getContext());
		
		mNickname.setId(mNicknameID);
		mNickname.setLayoutParams(mNicknameParam);
		
		// Right-aligned to the field and inset 10 pixels, so the image sits over the field's right
		// end.
		mClearParam.addRule(RelativeLayout.ALIGN_RIGHT,mNicknameID);
		mClearParam.addRule(RelativeLayout.CENTER_VERTICAL);
		mClearParam.rightMargin = 10;
		mClear.setLayoutParams(mClearParam);
		mClear.setImageResource(R.drawable.b02_close);
		addView(mNickname);
		addView(mClear);
		
		mClear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				mNickname.setText("");
			}
		});
	}
}
