/*
 * Binds station rows from a cursor into list items. Each item shows a tide or current icon, the
 * station name and, once a location is known, the distance from Consts.latitude and
 * Consts.longitude in miles or kilometers. Each row view carries a Tag holding the station fields
 * read from the cursor; newView fills it and bindView refreshes it whenever a view is reused for
 * another position. Rows are read with the five-column partial layout, while the full-layout
 * constants serve callers that read single station records. Section indexing by name works only
 * after addIndexer has built an AlphabetIndexer over the current cursor.
 */
package com.weltevo.app.stations;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.zenreno.app.R;
import com.weltevo.app.Consts;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class StationCursorAdapter extends CursorAdapter implements
		SectionIndexer {
	
	
	/**
	 * Column positions in a full station record cursor, as read by Tag.fillFromFullCursor.
	 */
	public static final int ID_INDEX = 0;
	public static final int RECORDNUMBER_INDEX = 1;		
	public static final int NAME_INDEX = 2;
	public static final int LAT_INDEX = 3;
	public static final int LNG_INDEX = 4;
	public static final int TIMEZONE_INDEX = 5;
	public static final int ISREFERENCE_INDEX = 6;
	public static final int ISCURRENT_INDEX = 7;
	public static final int ISFAVORITE_INDEX = 8;
	
	/**
	 * Column positions in the five-column projection _id, name, lat, lng, isCurrent used by list
	 * and search queries.
	 */
	public static final int ID_INDEX_PARTIAL = 0;	
	public static final int NAME_INDEX_PARTIAL = 1;
	public static final int LAT_INDEX_PARTIAL = 2;
	public static final int LNG_INDEX_PARTIAL = 3;
	public static final int ISCURRENT_INDEX_PARTIAL = 4;
	
	
	/**
	 * In non-favorites mode every row takes this flag; in favorites mode each row reads its own
	 * isCurrent column instead.
	 */
	private boolean isCurrent;
	private boolean isFavorites;

	/**
	 * 0 shows miles; any other value shows kilometers.
	 */
	private int mUnitPreference;
	
	private LayoutInflater mInflater;
	
	private AlphabetIndexer mAlphaIndexer;
	

	public StationCursorAdapter(Context context, Cursor c, boolean autoRequery,
			boolean isCurrent, boolean isFavorites, int unitPreference) {
		
		super(context, c, autoRequery);

		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.isCurrent = isCurrent;
		this.isFavorites = isFavorites;
		this.mUnitPreference = unitPreference;
	}

	/**
	 * Initializes the alphabet indexer for the current <code>Cursor</code>,
	 * indexing on the station name column.
	 * 
	 * @param sections covering all indexable letters
	 */
	public void addIndexer(String sections) {
		
		// The indexer keeps the cursor that is current at this call; a later swapCursor does not
		// update it.
		mAlphaIndexer = new AlphabetIndexer(getCursor(), NAME_INDEX_PARTIAL,
				sections);
	}
	

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		// CursorAdapter calls bindView right after newView, so a new row is filled here and again
		// there from the same cursor position.
		final Tag tag = new Tag();
		
		if (isFavorites) {
			tag.fillFromPartialCursorFavorites(cursor);
		} else {
			tag.fillFromPartialCursor(cursor);
			tag.isCurrent = isCurrent;
		}
		

		View view = mInflater.inflate(R.layout.listitem, null);

		view.setTag(tag);

		TextView nameText = (TextView) view.findViewById(R.id.nameTextView);
		
		ImageView imageView = (ImageView) view.findViewById(R.id.imageView1);

		if (tag.isCurrent) {// current
			imageView.setImageResource(R.drawable.ic_tab_current);
		} else {// tide
			imageView.setImageResource(R.drawable.ic_tab_tide);
		}
		
		String name = tag.name;
		ByteBuffer bb = Charset.forName("ISO-8859-1").encode(name);      
		name = new String(bb.array());
		
		nameText.setText(name);
		nameText.setTextColor(android.graphics.Color.BLACK);

		TextView distanceText = (TextView) view
				.findViewById(R.id.distanceView);

		// A latitude of exactly 0 counts as no known location, and the distance is hidden.
		if (Consts.latitude == 0) {// no known location

			distanceText.setVisibility(View.GONE);

		} else {

			float[] results = new float[1];

			// distanceBetween writes the distance in meters into results[0].
			Location.distanceBetween(Consts.latitude, Consts.longitude, tag.lat, tag.lng,
					results);

			int distance;

			String format;
			
			if (mUnitPreference == 0) {
				
				//miles
				format = " mi";
				
				// The cast truncates: 2,500 m gives 1.55 and shows 1 mi.
				distance = (int) (results[0] * 0.000621371192237334);

				
			} else {
				//kilometers
				format = " Km";
				
				// 2,500 m gives 2.5 and shows 2 Km, since the cast truncates.
				distance = (int) (results[0] / 1000f);
			}
			
			distanceText.setText(String.valueOf(distance) + format);
			distanceText.setTextColor(android.graphics.Color.BLACK);
			
			//save it for later
			tag.distance = distance;

			distanceText.setVisibility(View.VISIBLE);
		}

		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		// The tag was set in newView, so a recycled view reuses its Tag object and overwrites its
		// fields.
		Tag tag = (Tag) view.getTag();
		
		if (isFavorites) {
			tag.fillFromPartialCursorFavorites(cursor);
		} else {
			tag.fillFromPartialCursor(cursor);	
			tag.isCurrent = isCurrent;
		}

		TextView nameText = (TextView) view.findViewById(R.id.nameTextView);

		String name = tag.name;
		ByteBuffer bb = Charset.forName("ISO-8859-1").encode(name);      
		name = new String(bb.array());		
		
		
		nameText.setText(name);
		nameText.setTextColor(android.graphics.Color.BLACK);

		ImageView imageView = (ImageView) view.findViewById(R.id.imageView1);

		if (tag.isCurrent) {// current
			imageView.setImageResource(R.drawable.ic_tab_current);
		} else {
			// tide
			imageView.setImageResource(R.drawable.ic_tab_tide);
		}

		TextView distanceText = (TextView) view
				.findViewById(R.id.distanceView);

		if (Consts.latitude == 0) {// no known location

			distanceText.setVisibility(View.GONE);

		} else {

			float[] results = new float[1];

			Location.distanceBetween(Consts.latitude, Consts.longitude, tag.lat,
					tag.lng, results);

			int distance;
			
			String format;
			
			if (mUnitPreference == 0) {
				
				//miles
				format = " mi";
				
				distance = (int) (results[0] * 0.000621371192237334);

				
			} else {
				//kilometers
				format = " Km";
				
				distance = (int) (results[0] / 1000f);
			}
			
			distanceText.setText(String.valueOf(distance) + format);
			distanceText.setTextColor(android.graphics.Color.BLACK);
			
			//save it for later
			tag.distance = distance;

			distanceText.setVisibility(View.VISIBLE);

		}

	}

	public int getUnitPreference() {
		return mUnitPreference;
	}

	public void setUnitPreference(int unitPreference) {
		this.mUnitPreference = unitPreference;
	}

	@Override
	public int getPositionForSection(int section) {

		// Before addIndexer is called, section lookups return 0 and getSections returns null.
		if (mAlphaIndexer != null) {

			return mAlphaIndexer.getPositionForSection(section);
		}

		return 0;
	}

	@Override
	public int getSectionForPosition(int position) {

		if (mAlphaIndexer != null) {

			return mAlphaIndexer.getSectionForPosition(position);
		}

		return 0;
	}

	@Override
	public Object[] getSections() {

		if (mAlphaIndexer != null) {

			return mAlphaIndexer.getSections();
		}

		return null;
	}
	
	/**
	 * Drops the indexer and detaches the cursor; swapCursor hands back the old cursor without
	 * closing it, so closing stays with whoever owns that cursor.
	 */
	public void destroyAdapter() {
		
		mAlphaIndexer = null;
		swapCursor(null);
	}
	
	/**
	 * Tag that is used for view holder pattern
	 * 
	 */
	public static class Tag implements Serializable {
		
		/**
		 * Tag is Serializable so it can be passed whole as the station intent extra.
		 */
		private static final long serialVersionUID = 1L;
		public int _id;
		public int recordNumber;
		/**
		 * The last distance shown for the row, in the unit of mUnitPreference; it is not updated
		 * while no location is known.
		 */
		public int distance;
		public String name;
		public float lat;
		public float lng;
		public boolean isReference;
		public boolean isCurrent;
		public String timeZone;
		
		/**
		 * Leaves isCurrent, recordNumber, timeZone and isReference untouched; in non-favorites
		 * mode the adapter sets isCurrent itself.
		 */
		public void fillFromPartialCursor(Cursor cursor) {
			_id = cursor.getInt(ID_INDEX_PARTIAL);
    		name = cursor.getString(NAME_INDEX_PARTIAL);
    		lat = cursor.getFloat(LAT_INDEX_PARTIAL);				
    		lng = cursor.getFloat(LNG_INDEX_PARTIAL);
		}
		
		/**
		 * Also reads isCurrent from column 4, where any value above 0 means a current station.
		 */
		public void fillFromPartialCursorFavorites(Cursor cursor) {
			_id = cursor.getInt(ID_INDEX_PARTIAL);
    		name = cursor.getString(NAME_INDEX_PARTIAL);
    		lat = cursor.getFloat(LAT_INDEX_PARTIAL);				
    		lng = cursor.getFloat(LNG_INDEX_PARTIAL);
    		isCurrent = cursor.getInt(ISCURRENT_INDEX_PARTIAL) > 0;
		}
		
		/**
		 * Reads all nine columns of a full station record, as used when a search suggestion is
		 * opened.
		 */
		public void fillFromFullCursor(Cursor cursor) {
			_id = cursor.getInt(ID_INDEX);
			recordNumber = cursor.getInt(RECORDNUMBER_INDEX);
			name = cursor.getString(NAME_INDEX);
			lat = cursor.getFloat(LAT_INDEX);				
			lng = cursor.getFloat(LNG_INDEX);
			timeZone = cursor.getString(TIMEZONE_INDEX);
			isReference = cursor.getInt(ISREFERENCE_INDEX) > 0;
			isCurrent = cursor.getInt(ISCURRENT_INDEX) > 0;
		}
	}
}
