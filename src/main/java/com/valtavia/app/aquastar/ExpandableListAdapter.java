/*
 * Feeds a two-level menu list in which each header item maps to a list of child items. The group
 * and child views show each item's name, with its MAC address stored as the view tag. Group rows
 * also get a leading icon, an expand arrow and a lock marker. The lock is shown only for headers
 * whose address differs from the connected one and whose sprinkler, looked up in SprinklerManager,
 * reports itself locked.
 */
package com.valtavia.app.aquastar;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.valtavia.app.aquastar.MainActivity.MenuHeaderItem;
import com.valtavia.app.aquastar.data.SprinklerManager;

import java.util.HashMap;
import java.util.List;

public class ExpandableListAdapter extends BaseExpandableListAdapter {

	private static final String TAG = "ExpandableListAdapter";
	private Context _context;
	private List<MenuHeaderItem> _listDataHeader; // header items
	// child items keyed by their header item
	private HashMap<MenuHeaderItem, List<MenuHeaderItem>> _listDataChild;
	/**
	 * Stays empty with the three-argument constructor, so only a header whose address is also
	 * empty counts as connected.
	 */
	private String connectMacAddress = "";
	public ExpandableListAdapter(Context context, List<MenuHeaderItem> listDataHeader,
	                             HashMap<MenuHeaderItem, List<MenuHeaderItem>> listChildData) {
		this._context = context;
		this._listDataHeader = listDataHeader;
		this._listDataChild = listChildData;
	}

	public ExpandableListAdapter(Context context, List<MenuHeaderItem> listDataHeader,
	                             HashMap<MenuHeaderItem, List<MenuHeaderItem>> listChildData, String ConnectMac) {
		this._context = context;
		this._listDataHeader = listDataHeader;
		this._listDataChild = listChildData;
		connectMacAddress = ConnectMac;
	}

	@Override
	public Object getChild(int groupPosition, int childPosititon) {
		return this._listDataChild.get(this._listDataHeader.get(groupPosition))
				.get(childPosititon);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, which is why hasStableIds returns false.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition,
	                         boolean isLastChild, View convertView, ViewGroup parent) {
		final String childText = ((MenuHeaderItem) getChild(groupPosition, childPosition)).getName();
		final String uuid = ((MenuHeaderItem) getChild(groupPosition, childPosition)).getMacAddress();

		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this._context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with no parent because convertView may be reused; the text and tag are
			// reset on every call.
			convertView = infalInflater.inflate(R.layout.menu_item_layout, null);
		}

		TextView txtListChild = (TextView) convertView.findViewById(R.id.lblListItem);

		txtListChild.setText(childText);
		txtListChild.setTag(uuid);
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		Log.d(TAG, "getChildrenCount");
		return this._listDataChild.get(this._listDataHeader.get(groupPosition))
				.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this._listDataHeader.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this._listDataHeader.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
	                         ViewGroup parent) {
		final String headerTitle = ((MenuHeaderItem) getGroup(groupPosition)).getName();
		final String uuid = ((MenuHeaderItem) getGroup(groupPosition)).getMacAddress();
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this._context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.menu_group_item, null);
		}
		TextView lblListHeader = (TextView) convertView.findViewById(R.id.lblListHeader);
		lblListHeader.setText(headerTitle);
		lblListHeader.setTag(uuid);

		int iconId = 0;
		int indicatorId = 0;
		// The first group gets the b2 icon and no arrow; every other group gets the timer icon
		// with a down arrow when expanded and an up arrow when collapsed.
		iconId = groupPosition == 0 ? R.drawable.b2 : R.drawable.timer_icon;
		indicatorId = groupPosition == 0 ? 0 : (isExpanded ? R.drawable.arrow_down_gray : R.drawable.arrow_up_gray);

		lblListHeader.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, indicatorId, 0);

		Log.d(TAG, "getGroupView: connectMacAddress=" + connectMacAddress + ", uuid=" + uuid);

		// the lock icon is only shown for locked sprinklers that are not the connected one
		if (!TextUtils.equals(connectMacAddress, uuid)) {
			// The lookup is done twice; the first call only guards the second against a missing
			// sprinkler.
			if (SprinklerManager.Companion.getInstance(_context).getSprinklerByMacAddress(uuid) != null) {
				boolean islock = SprinklerManager.Companion.getInstance(_context).getSprinklerByMacAddress(uuid).isLock();
				// Each branch sets the lock visibility explicitly, because a recycled row could
				// still show the state of the group it held before.
				convertView.findViewById(R.id.lock).setVisibility(islock ? View.VISIBLE : View.INVISIBLE);
			} else convertView.findViewById(R.id.lock).setVisibility(View.INVISIBLE);
		} else convertView.findViewById(R.id.lock).setVisibility(View.INVISIBLE);


		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// Returning false lets the list treat position-based ids as unreliable when the data
		// changes.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
