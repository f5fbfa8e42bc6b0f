/*
 * Lists stations whose names match a search query and returns the tapped one to the host activity
 * as its result. The query comes from the "query" argument when the view is created, or from
 * onNewSearch later; both feed onCreateLoader, which builds a provider URI with the query as its
 * last path segment. onLoadFinished shows the matches through a SearchAdapter, or shows the "no
 * stations found" view when there are none. A tap sets the station id and its tide flag as the
 * activity result and closes the activity.
 */
package com.weltevo.app.choose;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.weltevo.app.stations.SearchAdapter;
import com.weltevo.targets.app.provider.StationContentProvider;

/**
 * This fragment shows a list of Stations Result
 */
public class ChooseSearchFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {
	/**
	 * This tag is the name the fragment is added under and the name findOrCreateRetainFragment
	 * looks it up by.
	 */
	public static final String TAG = "SearchFragment";
	private SearchAdapter mSearchAdapter;
	private ListView mListView;
	private String mQuery;
	private ViewGroup mContentView;

	/**
	 * An existing fragment found by TAG is returned with its old arguments; the bundle is used
	 * only when a new fragment has to be made.
	 */
	public static ChooseSearchFragment findOrCreateRetainFragment(
			FragmentManager fm, Bundle bdl) {
		ChooseSearchFragment fragment = (ChooseSearchFragment) fm
				.findFragmentByTag(TAG);
		if (fragment == null) {
			fragment = new ChooseSearchFragment();
			fragment.setArguments(bdl);
		}
		return fragment;
	}

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public ChooseSearchFragment() {
		// Needed to be empty for creation of the fragment when the screen
		// orientation is changed
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Bundle args = getArguments();
		// Missing arguments leave the query null, in which case no loader is started and nothing
		// is searched until onNewSearch.
		mQuery = args == null ? null : args.getString("query");
		mContentView = (ViewGroup) inflater.inflate(R.layout.tmpview,
				container, false);

		((TextView) mContentView.findViewById(R.id.no_stations_found))
				.setText(R.string.no_stations_found);
		initListView();
		// Loader id 5 must match the id onNewSearch restarts, so a new query replaces this same
		// load.
		if (mQuery != null)
			getLoaderManager().initLoader(5, null, this);
		return mContentView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mSearchAdapter != null) {
			// The adapter is destroyed with the view, so the next load after the view is recreated
			// builds a new one.
			mSearchAdapter.destroyAdapter();
		}
		mSearchAdapter = null;
	}

	public void onNewSearch(String query) {
		mQuery = query;
		if (mListView != null) {
			// The list is detached from the adapter at once so old results are not shown while the
			// new query loads.
			mListView.setAdapter(null);
		}
		// Restarting rather than calling initLoader forces onCreateLoader to run again with the
		// updated mQuery.
		getLoaderManager().restartLoader(5, null, this);
	}

	private void initListView() {
		if (mListView != null) {
			mContentView.removeView(mListView);
			mListView = null;
		}
		mContentView.findViewById(R.id.progressBar1).setVisibility(View.INVISIBLE);
		mContentView.findViewById(R.id.no_stations_found).setVisibility(
				View.INVISIBLE);
		mListView = new ListView(getActivity());
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		mListView.setLayoutParams(params);
		mContentView.addView(mListView);
		mListView.setOnItemClickListener(this);
		mListView.setScrollingCacheEnabled(true);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle data) {
		// The query is encoded into the URI path, so "bay" becomes
		// ".../stations/search/name/bay"; the isCurrent column is included so each result can
		// report its kind.
		if (mQuery != null) {
			String[] projection = new String[] { "_id",
					"name", "lat",
					"lng", "isCurrent" };
			Uri uri = Uri
					.parse(StationContentProvider.CONTENT_URI
							+ "/stations/search/name/" + Uri.encode(mQuery));
			return new CursorLoader(getActivity(), uri, projection, null, null,
					null);
		} else
			return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Results can arrive after the view or activity is gone; returning here avoids touching
		// released views.
		if (getActivity() == null || mContentView == null) {
			return;
		}
		if (cursor == null || cursor.getCount() == 0) {
			if (mListView != null) {
				mContentView.removeView(mListView);
			}
			mListView = null;
			mContentView.findViewById(R.id.progressBar1).setVisibility(
					View.INVISIBLE);
			mContentView.findViewById(R.id.no_stations_found).setVisibility(
					View.VISIBLE);
			return;
		}
		initListView();

		if (mSearchAdapter == null) {
			// The unit preference is read only when the adapter is first made; later loads reuse
			// the adapter and its unit.
			int unit = getActivity().getSharedPreferences("PREFERENCES",
					Context.MODE_PRIVATE).getInt("UNITS", 1);

			mSearchAdapter = new SearchAdapter(getActivity()
					.getApplicationContext(), cursor, false, unit);
		} else {

			mSearchAdapter.swapCursor(cursor);
		}
		// The rebuilt ListView is bound to the adapter each time, and the progress bar is hidden
		// once results are shown.
		mListView.setAdapter(mSearchAdapter);
		mListView.setVisibility(View.VISIBLE);
		mContentView.findViewById(R.id.progressBar1).setVisibility(View.INVISIBLE);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		if (getActivity() != null) {
			// The row's tag, set up by SearchAdapter, carries the station id and whether it is a
			// current; the result reports tide as the opposite of that flag.
			SearchAdapter.SearchTag tag = (SearchAdapter.SearchTag) v.getTag();
			Intent i = new Intent();
			i.putExtra("station_id_choosing", tag._id);
			i.putExtra("isTide_choosing", !tag.isCurrent);
			getActivity().setResult(Activity.RESULT_OK, i);
			getActivity().finish();
		}
	}
}
