/*
 * Adapts an ArrayList, a sectioned LinkedHashMap or a Cursor to a ListView, with an optional
 * trailing footer row, and hands every view to an IGenView. setData records which of the three
 * shapes is held, and getCount and getItem switch on that tag. They use the same section
 * arithmetic as GenView.setup. String-keyed event callbacks can be stored for row views to look
 * up.
 */
package com.weldevan.component.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.weldevan.component.adapter.iface.IGenView;
import com.weldevan.hamimusic.event.iface.IEventCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeneralAdapter extends BaseAdapter {
	final int TYPE_ARRAYLIST = 0;
	final int TYPE_LINKEDHASHMAP = 1;
	final int TYPE_CURSOR = 2;
	
	IGenView mGenerator;
	Object mData;
	
	Context mContext;
	/**
	 * Stays -1 until setData sees a supported type, and while it is -1 getCount returns only the
	 * footer count.
	 */
	int mDataType = -1;
	private Map<String, IEventCallback> mCallbacks = new HashMap<String, IEventCallback>();
	boolean mHasFooter = false;
	public GeneralAdapter(Context context, IGenView generator) {
		mGenerator = generator;
		mContext = context;
	}
	
	/**
	 * When isDummy is positive, fills the adapter with that many blank Objects, so a generator can
	 * draw placeholder rows. For example, 3 gives three rows.
	 */
	public GeneralAdapter(Context context, IGenView generator, int isDummy){
		mGenerator = generator;
		mContext = context;
		if(isDummy > 0) {
			List<Object> data = new ArrayList<Object>();
			for (int i = 0; i < isDummy; i += 1) {
				data.add(new Object());
			}
			setData(data);
		}
	}
	
	public void setCallback(String key, IEventCallback callback) {
		// A second callback under the same key replaces the first.
		mCallbacks.put(key, callback);
	}
	public IEventCallback getCallback(String key) {
		return mCallbacks.get(key);
	}
	public Map<String, IEventCallback> getAllCallbacks() {
		// Returns the live map, so changes by the caller affect this adapter.
		return mCallbacks;
	}
	
	public void setListView(ListView listview) {
		// Forwards to the generator, which may be shared by several adapters.
		mGenerator.setListview(listview);
	}
	
	public Object getData() {
		return mData;
	}
	
	public void setData(Object data) {
		setData(data, false);
	}
	
	@SuppressWarnings("rawtypes")
	public void setData(Object data, boolean hasFooter) {
		// A data object of any other type leaves the previous mDataType in place.
		mHasFooter = hasFooter;
		if (data instanceof ArrayList) {
			mDataType = TYPE_ARRAYLIST;
		} else if (data instanceof LinkedHashMap) {
			mDataType = TYPE_LINKEDHASHMAP;
		} else if (data instanceof Cursor) {
			mDataType = TYPE_CURSOR;
		}
		mData = data;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public int getCount() {
		int count = 0;
		switch (mDataType) {
		case TYPE_ARRAYLIST:
			count = ((ArrayList)mData).size(); 
			break;
		case TYPE_LINKEDHASHMAP:
			Iterator it = ((LinkedHashMap)mData).entrySet().iterator();
			while(it.hasNext()) {
				Map.Entry<?,?> entry = (Map.Entry)it.next();
				if(entry.getValue() instanceof List) {
					// One header row plus each element. For example, {A:[x,y], B:[z]} counts 3 + 2
					// = 5.
					count += 1 + ((List)entry.getValue()).size();
				}
			}
			break;
		case TYPE_CURSOR:
			count = ((Cursor)mData).getCount();
			break;
		default:
			break;
		}
		// The extra row is the footer that GenView.setup builds for positions past the data.
		if(mHasFooter) count++;
		return count;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public Object getItem(int position) {
		Object ret = null;
		switch (mDataType) {
		case TYPE_ARRAYLIST:
			// The footer position gives null.
			if(position < ((ArrayList)mData).size()) {
				ret = ((ArrayList)mData).get(position);
			}
			break;
		case TYPE_LINKEDHASHMAP:
			LinkedHashMap lhm = (LinkedHashMap)mData;
	        Iterator it = lhm.entrySet().iterator();
	        int realPos = position;
	        while(it.hasNext()) {
	        	Map.Entry<?, ?> entry = (Map.Entry)it.next();
				if(entry.getValue() instanceof List) {
					if(realPos == 0) {
						ret = entry.getKey();
						break;
					} else if (realPos <= ((List)entry.getValue()).size()) {
						ret = ((List)entry.getValue()).get(realPos - 1);
						break;
					} else {
						realPos -= ((List)entry.getValue()).size() + 1;
					}
				} 
			}
			break;
		case TYPE_CURSOR:
			// Returns the Cursor itself moved to the row, not a copy of the row.
			if(position < ((Cursor)mData).getCount() && ((Cursor)mData).moveToPosition(position)) {
				ret = mData;
			}
			break;
		default:
			break;
		}
		return ret;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return mGenerator.setup(mContext, position, convertView, parent, mData);
	}


}
