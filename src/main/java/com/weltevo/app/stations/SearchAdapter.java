/*
 * Binds search results, rows of _id, name, lat, lng and isCurrent, the way StationCursorAdapter
 * binds favourites: each row reads its own kind from its isCurrent column. Each row view carries a
 * SearchTag, from which the search screens take the station that is tapped.
 */
package com.weltevo.app.stations;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

public class SearchAdapter extends StationCursorAdapter {

	public SearchAdapter(Context context, Cursor c, boolean autoRequery, int units) {
		super(context, c, autoRequery, false, true, units);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = super.newView(context, cursor, parent);
		// CursorAdapter binds a new row right after newView, and bindView fills this tag.
		view.setTag(new SearchTag());
		return view;
	}

	/**
	 * A search row's station: its _id and isCurrent pick the screen that opens it.
	 */
	public static class SearchTag extends StationCursorAdapter.Tag {

		private static final long serialVersionUID = 1L;
	}
}
