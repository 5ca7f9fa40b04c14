/*
 * Builds list row views from three data shapes: an ArrayList, a LinkedHashMap whose List values
 * form sections, or a Cursor. setup maps an adapter position to a header, body or footer call, and
 * subclasses override genHeader, genBody and genFooter to inflate the rows. The position
 * arithmetic matches GeneralAdapter.getCount and getItem, so the three must change together.
 */
package com.weldevan.component.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.weldevan.component.adapter.iface.IGenView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GenView implements IGenView { 
	Context context;
	ListView mListView;
	/**
	 * Default hooks return the recycled view unchanged, and genFooter returns null, so a subclass
	 * must override whichever row kinds its data produces.
	 */
	protected View genHeader(Context context, View convertView, Object data, int position) { 
		return convertView; 
	}
	protected View genBody(Context context, View convertView, Object data, int position) { 
		return convertView; 
	}
	protected View genFooter(Context context) { 
		return null; 
	}
	
	@SuppressWarnings("rawtypes")
	public View setup(Context context, int position, View convertView, ViewGroup parent, Object data) {
		// Any position at or past the list size is treated as the footer row that GeneralAdapter
		// adds when a footer is enabled.
		if (data instanceof ArrayList) {
			if(position < ((ArrayList)data).size()) {
				convertView = genBody(context, convertView, ((ArrayList)data).get(position), position);
			} else {
				convertView = genFooter(context);
			}
		} else if (data instanceof LinkedHashMap) {
			LinkedHashMap lhm = (LinkedHashMap)data;
	        Iterator it = lhm.entrySet().iterator();
	        int realPos = position;
	        // Each List-valued entry takes one header row plus one row per element, and entries
	        // with other values are skipped. For example, with {A:[x,y], B:[z]} and position 3, A
	        // leaves realPos 0, so B's header is built; position 4 yields z.
	        while(it.hasNext()) {
	        	Map.Entry<?, ?> entry = (Map.Entry)it.next();
				if(entry.getValue() instanceof List) {
					if(realPos == 0) {
						convertView = genHeader(context, convertView, entry.getKey(), position);
						return convertView;
					} else if (realPos <= ((List)entry.getValue()).size()) {
						convertView = genBody(context, convertView, ((List)entry.getValue()).get(realPos - 1), position);
						return convertView;
					} else {
						realPos -= ((List)entry.getValue()).size() + 1;
					}
				} 
			}
	    	// Reached only when the position lies past every section.
	    	convertView = genFooter(context);
		} else if(data instanceof Cursor) {
			if(position < ((Cursor)data).getCount()) {
				((Cursor)data).moveToPosition(position);
				// The Cursor itself, moved to the row, is passed as the data, so genBody reads the
				// current row from it.
				convertView = genBody(context, convertView, data, position);
			} else {
				convertView = genFooter(context);
			}
			
		}
		return convertView;
	}
	
	protected ListView getListView() {
		return mListView;
	}

	@Override
	public void setListview(ListView listview) {
		mListView = listview;
	}

}
