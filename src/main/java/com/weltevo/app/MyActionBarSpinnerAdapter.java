/*
 * Serves a fixed array of labels to the action bar's list navigation, using the array index as
 * both the item's position and its id. The bar's own view and each drop-down row are built by one
 * helper, which differs only in the layout it inflates.
 */
package com.weltevo.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenreno.app.R;

/**
 * Entries of HomeActivity's action bar list navigation: action_bar_list_title shows the chosen
 * entry in the bar, action_bar_list_item each entry of the drop-down.
 */
public class MyActionBarSpinnerAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private String[] mItems;

	public MyActionBarSpinnerAdapter(LayoutInflater inflater, String[] items) {
		mInflater = inflater;
		mItems = items;
	}

	@Override
	public int getCount() {
		return mItems.length;
	}

	@Override
	public Object getItem(int position) {
		return mItems[position];
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so a selected id is an index into the array.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getItemView(R.layout.action_bar_list_title, position, convertView, parent);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getItemView(R.layout.action_bar_list_item, position, convertView, parent);
	}

	private View getItemView(int layout, int position, View convertView, ViewGroup parent) {
		// A recycled view keeps its layout and only gets new text. Inflating with attachToRoot
		// false leaves placing the view to the list.
		if (convertView == null)
			convertView = mInflater.inflate(layout, parent, false);
		// Both layouts are a single TextView.
		((TextView) convertView).setText(mItems[position]);
		return convertView;
	}
}
