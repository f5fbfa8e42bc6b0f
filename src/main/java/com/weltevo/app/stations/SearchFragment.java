/*
 * Shows the stations whose names match a search query, loaded through a CursorLoader from the
 * station content provider. The query comes from the arguments bundle under "query", or later
 * through onNewSearch. Each change restarts loader 5. Its result either replaces the list with a
 * fresh ListView bound to a SearchAdapter or shows the no-stations message. The adapter is built
 * once per view and reused by swapping cursors until onDestroyView drops it. Tapping a row opens
 * the current or tide screen for that station and finishes the hosting activity.
 */
package com.weltevo.app.stations;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.zenreno.app.R;
import com.weltevo.targets.app.provider.StationContentProvider;

/**
 * Fragment showing the stations matching a search query
 */
public class SearchFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
		AdapterView.OnItemClickListener {

	public static final String TAG = "SearchFragment";
	
	private SearchAdapter mSearchAdapter;
	
	private ViewGroup mContentView;
	
	private ListView mListView;
	
	private String mQuery;

	/**
	 * Returns the fragment already registered under {@link #TAG}, or a new one
	 * carrying the given arguments.
	 * 
	 * @param fm fragment manager to look the fragment up in
	 * @param bundle arguments for a newly created fragment
	 * @return the found or newly created fragment
	 */
	public static SearchFragment findOrCreateRetainFragment(FragmentManager fm, Bundle bundle) {
		
		// An existing fragment keeps its original arguments; the bundle passed here is applied
		// only when a new instance is created.
		SearchFragment fragment = (SearchFragment)fm.findFragmentByTag(SearchFragment.TAG);
		
		if (fragment == null) {
			fragment = new SearchFragment();
				
			fragment.setArguments(bundle);
		}
		
		return fragment;
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		Bundle bundle = getArguments();
		
		// Arguments are read each time the view is created, so a query set by onNewSearch is
		// replaced by the bundle's query when the view is rebuilt.
		mQuery = bundle == null ? null : bundle.getString("query");
		
		mContentView = (ViewGroup) inflater.inflate(R.layout.tmpview, container, false);
		
		TextView tv =  (TextView)mContentView.findViewById(R.id.no_stations_found);
		
		tv.setText(R.string.no_stations_found);
		
		initListView();
		
		// Loader id 5 is shared with onNewSearch; initLoader reuses an existing loader with this
		// id and delivers its last result instead of querying again. Without a query the load
		// waits for onNewSearch.
		if (mQuery != null)
			getLoaderManager().initLoader(5, null, this);
			
		return mContentView;
	}
	
	@Override
	public void onDestroyView() {
		
		super.onDestroyView();	
		
		if (mSearchAdapter != null) {
			mSearchAdapter.destroyAdapter();
		}
		
		// With the adapter gone, the next onLoadFinished builds a new one and reads the units
		// preference again.
		mSearchAdapter = null;
	}
	
	public void onNewSearch(String newQuery) {
		
		mQuery = newQuery;
		
		if (mListView != null) {
			// Detaching the adapter clears the old results while the new query loads.
			mListView.setAdapter(null);
		}
		
		// restartLoader discards the previous load and calls onCreateLoader, which reads the
		// updated mQuery.
		getLoaderManager().restartLoader(5, null, this);
		
	}


	/**
	 * Replaces any existing ListView with a new one that fills the container and hides the
	 * progress bar and the empty message; the caller must attach an adapter.
	 */
	private void initListView() {
		
		// we may need to replace the current listview		
		if (mListView != null) {
			mContentView.removeView(mListView);
			
			mListView = null;	
		}
		
		
		mContentView.findViewById(R.id.progressBar1).setVisibility(View.INVISIBLE);
		mContentView.findViewById(R.id.no_stations_found).setVisibility(View.INVISIBLE);


		mListView = new ListView(getActivity());
		mListView.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		
		mContentView.addView(mListView);

		mListView.setOnItemClickListener(this);
		mListView.setScrollingCacheEnabled(true);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		
		if (mQuery != null) {
			// The column order matches the partial indices of StationCursorAdapter: _id 0, name 1,
			// lat 2, lng 3, isCurrent 4.
			String[] projection = new String[] {"_id", "name", "lat", "lng", "isCurrent"};  		
					
			// The query becomes the last path segment, so searching Boston queries CONTENT_URI +
			// /stations/search/name/Boston.
			Uri uri = Uri.parse(StationContentProvider.CONTENT_URI + "/stations/search/name/" + Uri.encode(mQuery));
			
			return new CursorLoader(getActivity(), uri, projection, null, null, null);
		}
		
        return null;
	}
    
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		
		// A result can arrive after the fragment is detached or its view destroyed, and then it is
		// ignored.
		if (getActivity() == null || mContentView == null) {
			return;
		}
		
		// A null or empty cursor removes the list entirely and shows the no-stations message in
		// its place.
		if (cursor == null || cursor.getCount() == 0) {

			if (mListView != null) {
				mContentView.removeView(mListView);
			}
			
			mListView = null;
			
			mContentView.findViewById(R.id.progressBar1).setVisibility(View.INVISIBLE);
			mContentView.findViewById(R.id.no_stations_found).setVisibility(View.VISIBLE);
			
			return;
		}
		
		initListView();
		
		if (mSearchAdapter == null) {
			
			SharedPreferences sp = getActivity().getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);
			
			// UNITS defaults to 1 when the preference has never been written.
			int unitsPreference = sp.getInt("UNITS", 1);
			
			mSearchAdapter = new SearchAdapter(
					getActivity().getApplicationContext(),
			        cursor, false, unitsPreference);
					
		} else {
			//reuse adapter
			mSearchAdapter.swapCursor(cursor);
		}

		mListView.setAdapter(mSearchAdapter);
		mListView.setVisibility(View.VISIBLE);
			
		mContentView.findViewById(R.id.progressBar1).setVisibility(View.INVISIBLE);
	}

	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {	
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		if (getActivity() == null) {
			return;
		}
		
		
		// The row's tag is cast to SearchAdapter.SearchTag; its isCurrent flag picks
		// CurrentActivity or TideActivity, and its _id is passed as station_id.
		SearchAdapter.SearchTag tag = (SearchAdapter.SearchTag) view.getTag();
		
		Intent intent;
		
		if (tag.isCurrent) {
			intent = new Intent(getActivity().getApplicationContext(),
					CurrentActivity.class);
		} else {
			intent = new Intent(getActivity().getApplicationContext(), TideActivity.class);
		}
		
		intent.putExtra("station_id", tag._id);
		
		startActivity(intent);
		
		getActivity().finish();
	}
}
