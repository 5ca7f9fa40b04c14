/*
 * Contract for building a row view for a position from the adapter's data.
 */
package com.weldevan.component.adapter.iface;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public interface IGenView {
	void setListview(ListView listview);
	View setup(Context context, int position, View convertView, ViewGroup parent, Object data);
}
