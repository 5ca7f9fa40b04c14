/*
 * RelativeLayout base whose two callback hooks do nothing until subclasses override them.
 */
package com.weldevan.hamimusic.view;

import android.content.Context;
import android.widget.RelativeLayout;

public class CustomizedView extends RelativeLayout
{
	public CustomizedView(Context context)
	{
		super(context);
	}
	
	public void UnregisterCallback()
	{
		
	}
	
	public void ReregisterCallback()
	{
		
	}
}
