/*
 * Feeds wheel widget items through an IGenView, passing the whole List and the index to setup so
 * the generator picks the item. Only an ArrayList reaches setup's body branch.
 */
package com.weldevan.component.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.weldevan.component.adapter.iface.IGenView;
import com.weldevan.component.widget.wheel.adapters.AbstractWheelAdapter;

import java.util.List;

public class GeneralWheelAdapter<T> extends AbstractWheelAdapter {
	private Context mContext;
	private IGenView mGenerator;
	private List<T> mData;

	public GeneralWheelAdapter(Context context, IGenView generator, List<T> data) {
		mContext = context;
		mGenerator = generator;
		mData = data;
	}

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		return mGenerator.setup(mContext, index, convertView, parent, mData);
	}

	@Override
	public int getItemsCount() {
		// No footer is counted, so every index is within the list.
		return mData.size();
	}
}
