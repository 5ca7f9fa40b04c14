package com.weldevan.component.adapter;

import android.widget.BaseExpandableListAdapter;

import java.util.List;
import java.util.Map;

/**
 * Groups come from a list and the children of each group from a map keyed by the group object.
 * Both are kept by reference, so the caller changes them in place and then calls
 * notifyDataSetChanged. Subclasses only build the group and child views.
 */
public abstract class GeneralExpandableAdapter extends BaseExpandableListAdapter {
	private List<Object> mGroups;
	private Map<Object, List<?>> mChildren;

	public void setGroupData(List<Object> groupData) {
		mGroups = groupData;
		notifyDataSetChanged();
	}

	public void setChildData(Map<Object, List<?>> childData) {
		mChildren = childData;
		notifyDataSetChanged();
	}

	@Override
	public int getGroupCount() {
		return mGroups == null ? 0 : mGroups.size();
	}

	/**
	 * A group whose children have not arrived yet has no entry in the map and counts 0.
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		List<?> children = getChildren(groupPosition);
		return children == null ? 0 : children.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mGroups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return getChildren(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	/**
	 * Children must be selectable, or child clicks and the child context menu never happen.
	 */
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	private List<?> getChildren(int groupPosition) {
		if (mChildren == null) {
			return null;
		}
		return mChildren.get(getGroup(groupPosition));
	}
}
