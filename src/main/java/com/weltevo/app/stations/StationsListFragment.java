/*
 * Shows one pager's list of tide, current or favorite stations, chosen by the "showFavorites" and
 * "isCurrent" arguments, by loading rows from StationContentProvider through a CursorLoader into a
 * StationCursorAdapter. onLoadFinished hands the cursor to setListView, which rebuilds the
 * ListView and restores the saved scroll position. The position is kept in mSelectedIndex, read in
 * onCreate and written back to the Consts.SETTINGS preferences in onDestroy. onResume compares the
 * "UNITS" and "LISTING_ORDER" values in the "PREFERENCES" file with what the list last used, and
 * reloads when they differ. Tapping a row opens a tide or current screen; long-pressing a favorite
 * offers to delete it.
 */
package com.weltevo.app.stations;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.zenreno.app.R;
import com.weltevo.app.Consts;
import com.weltevo.targets.app.provider.StationContentProvider;

/**
 * Displays stations (tide stations or current stations or favorite stations) in
 * a list for each pager.
 * 
 */
public class StationsListFragment extends Fragment implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Filled by newInstance: the first instance created goes here and is never replaced.
	 */
	public static StationsListFragment _stationsList1_;
	/**
	 * Every instance after the first overwrites this one.
	 */
	public static StationsListFragment _stationsList2_;

	private String TAG;
	private StationCursorAdapter mAdapter;
	/**
	 * First visible row to scroll back to; -1 means no saved position.
	 */
	private int mSelectedIndex = -1;
	private boolean mShowingFavorites;
	private ViewGroup mContentView;
	private ListView mListView;
 /**
  * Listing order this list was last loaded with, compared with the stored preference in onResume.
  */
 public String order = "";
	private SharedPreferences mPrefs;
	/**
	 * Set by setUserVisibleHint, so onPause only records the scroll position of the page being
	 * shown.
	 */
	private boolean isVisibleToUser = true;

	public static StationsListFragment newInstance(Bundle args) {
		StationsListFragment f = new StationsListFragment();
		if (_stationsList1_ == null) {
			_stationsList1_ = f;
		} else {
			_stationsList2_ = f;
		}
		f.setArguments(args);
		return f;
	}

	public static String getTitle(int position, Context context) {
		switch (position) {
		case 0:
			return context.getString(R.string.tides_pager_title);

		case 1:
			return context.getString(R.string.currents_pager_title);

		case 2:
			return context.getString(R.string.favorites_pager_title);
		default:
			return null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Holds the saved scroll positions; units and listing order live in the separate
		// "PREFERENCES" file.
		SharedPreferences settings = getActivity()
				.getSharedPreferences(Consts.SETTINGS, Context.MODE_PRIVATE);
		mShowingFavorites = getArguments().getBoolean("showFavorites", false);
		mPrefs = getActivity().getSharedPreferences("PREFERENCES",
						Context.MODE_PRIVATE);
		order = mPrefs.getString("LISTING_ORDER","DISTANCE");
		// The pref key follows the list type, and must match the keys onDestroy writes.
		if (mShowingFavorites) {
			TAG = "FAVORITES";
			mSelectedIndex = settings.getInt(
					"selected_index_favorites", -1);
		} else {
			if (getArguments().getBoolean("isCurrent", false)) {
				TAG = "CURRENT";
				mSelectedIndex = settings.getInt(
						"selected_index_currents", -1);
			} else {
				TAG = "TIDE";
				mSelectedIndex = settings.getInt(
						"selected_index_tides", -1);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContentView = (ViewGroup) inflater.inflate(R.layout.tmpview, null);

		initListView();

		return mContentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Favorites start no loader here; onResume never returns early for them, so it always
		// reaches restartListLoader.
		if (!mShowingFavorites)
			getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		int pref = getActivity().getSharedPreferences("PREFERENCES",
				Context.MODE_PRIVATE).getInt("UNITS", 1);
		String storedOrder = mPrefs.getString("LISTING_ORDER","DISTANCE");
	
		
		// Returns early only for a tide or current list whose order is unchanged and whose adapter
		// is missing or already on the current units. For example, switching units from 1 to 0
		// with the order unchanged reloads the list and then moves the adapter to 0.
		if (!mShowingFavorites&&order.equals(storedOrder)) {
			if (mAdapter == null || mAdapter.getUnitPreference() == pref) {
					return;
				}
			}
			restartListLoader();
			
			// A new order makes the old scroll position meaningless, so it is cleared.
			if(!mShowingFavorites&&!order.equals(storedOrder)){
				order = storedOrder;
				mSelectedIndex = -1;
			}
			
			if (mAdapter != null && mAdapter.getUnitPreference() != pref) {
				mAdapter.setUnitPreference(pref);
			}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (isVisibleToUser) {
			// Skips an empty list so an existing saved position is not overwritten.
			if (mListView != null && mAdapter != null && !mAdapter.isEmpty())
				mSelectedIndex = mListView.getFirstVisiblePosition();
		}
	}

	@Override
	public void onDestroyView() {
		// The list view is rebuilt each time setListView runs, so it is detached here instead of
		// being kept.
		mContentView.removeView(mListView);
		mListView = null;
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mContentView != null)
			mContentView.removeAllViews();
		// Persists the scroll position under the same key that onCreate reads it from.
		SharedPreferences.Editor edit = getActivity().getSharedPreferences(Consts.SETTINGS, Context.MODE_PRIVATE)
				.edit();
		if (mShowingFavorites) {
			edit.putInt("selected_index_favorites", mSelectedIndex);
		} else {
			if (getArguments().getBoolean("isCurrent", false)) {
				edit.putInt("selected_index_currents", mSelectedIndex);
			} else {
				edit.putInt("selected_index_tides", mSelectedIndex);
			}
		}
		edit.commit();
		if (mAdapter != null)
			mAdapter.destroyAdapter();
		mAdapter = null;
		mListView = null;
		mContentView = null;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		this.isVisibleToUser = isVisibleToUser;
		// Records the position when the page is swiped away, since onPause skips pages that are
		// not visible.
		if (!isVisibleToUser) {
			if (mListView != null && mAdapter != null && !mAdapter.isEmpty())
				mSelectedIndex = mListView.getFirstVisiblePosition();
		}
	}

	private void initListView() {
		// Replaces any previous list with a fresh one, added to the layout but hidden until
		// setListView has data for it.
		if (mListView != null) {
			mContentView.removeView(mListView);
			mListView = null;
		}
		mContentView.findViewById(R.id.progressBar1).setVisibility(View.INVISIBLE);
		mContentView.findViewById(R.id.no_stations_found).setVisibility(View.INVISIBLE);

		mListView = new ListView(getActivity());
		mListView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mContentView.addView(mListView);
		mListView.setVisibility(View.INVISIBLE);
		mListView.setOnItemLongClickListener(this);
		mListView.setOnItemClickListener(this);
		mListView.setScrollingCacheEnabled(true);
		mListView.setFastScrollEnabled(false);
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (getActivity() == null)
			return;

		StationCursorAdapter.Tag tag = (StationCursorAdapter.Tag) view.getTag();
		mSelectedIndex = position;
		boolean isCurrent = getArguments().getBoolean("isCurrent", false);

		Intent intent;
		// A favorites list holds both kinds of station, so it uses the row's own flag; the other
		// lists use the fragment argument.
		if (mShowingFavorites ? tag.isCurrent : isCurrent) {
			intent = new Intent(getActivity().getApplicationContext(),
					CurrentActivity.class);
		} else {
			intent = new Intent(getActivity().getApplicationContext(),
					TideActivity.class);
		}
		intent.putExtra("station_id", tag._id);
		startActivity(intent);
	}

	private Uri getQueryUri() {
		boolean isCurrent = getArguments().getBoolean("isCurrent", false);
		return mShowingFavorites ? Uri.parse(StationContentProvider.CONTENT_URI
				+ "/favorites")
				: (isCurrent ? Uri.parse(StationContentProvider.CONTENT_URI
						+ "/currents")
						: Uri.parse(StationContentProvider.CONTENT_URI
								+ "/tides"));

	}

	/**
	 * Called after the loader has delivered the stations cursor.
	 * 
	 */
	private void setListView(Cursor cursor) {
		// Loads can finish after the view or activity is gone; results are then dropped.
		if (getActivity() == null || mContentView == null)
			return;

		// A null or empty cursor removes the list and shows the "no stations" message in place of
		// the spinner.
		if (cursor == null || cursor.getCount() == 0) {
			if (mListView != null)
				mContentView.removeView(mListView);
			mListView = null;
			mContentView.findViewById(R.id.progressBar1).setVisibility(View.INVISIBLE);
			mContentView.findViewById(R.id.no_stations_found).setVisibility(View.VISIBLE);
			return;
		}
		initListView();
		// The adapter is created on the first load and keeps the units read at that moment; later
		// loads only swap the cursor.
		if (mAdapter == null) {
			int pref = getActivity().getSharedPreferences("PREFERENCES",
					Context.MODE_PRIVATE).getInt("UNITS", 1);
			mAdapter = new StationCursorAdapter(getActivity()
					.getApplicationContext(), cursor, false, getArguments()
					.getBoolean("isCurrent", false), mShowingFavorites, pref);
		} else {
			mAdapter.swapCursor(cursor);
		}
		// The indexer is added only when the order is "DISTANCE" and the list is not favorites.
		if(order.equals("DISTANCE") && !mShowingFavorites)
		mAdapter.addIndexer(getString(R.string.alphabet_string));
		mListView.setAdapter(mAdapter);
		mListView.setVisibility(View.VISIBLE);
		mContentView.findViewById(R.id.progressBar1).setVisibility(View.INVISIBLE);
		if (mSelectedIndex != -1) {
			mListView.setSelection(mSelectedIndex);
		}
	}

	public void restartListLoader() {
		// Swaps the list for the spinner while reloading, when a list is on screen.
		if (mContentView != null && mListView != null) {
			mListView.setVisibility(View.INVISIBLE);
			mContentView.findViewById(R.id.no_stations_found).setVisibility(View.INVISIBLE);
			mContentView.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
		}
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Only favorites can be long-pressed; returning false leaves the press unhandled for other
		// lists.
		if (getActivity() == null || !mShowingFavorites)
			return false;

		final StationCursorAdapter.Tag tag = (StationCursorAdapter.Tag) view.getTag();
		// builder is initialized before the dialog is displayed
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// if the user clicks "yes", delete the favorite.
				if (which == DialogInterface.BUTTON_POSITIVE) {
					if (getActivity() == null)
						return;

					// Finds the favorites row for this station and reads its second column as the
					// id used in the delete path.
					Cursor favorites = getActivity()
							.getContentResolver()
							.query(Uri
									.parse(StationContentProvider.CONTENT_URI
											+ "/favorites"), null, "_id = ?",
									new String[] { Integer.toString(tag._id) },
									null);
					if (favorites != null) {
						favorites.moveToFirst();
						int favID = favorites
								.getInt(1);
						favorites.close();
						getActivity()
								.getContentResolver()
								.delete(Uri
										.parse(StationContentProvider.CONTENT_URI
												+ "/favorites/del/" + favID),
										null, null);
						// Reloads so the deleted favorite disappears from the list.
						restartListLoader();
					}
				}

				if (getActivity() != null && !getActivity().isFinishing()) {
					// dismiss the dialog
					dialog.dismiss();
				}
			}
		};

		// Display the dialog
		// Preconditions.
		if (getActivity() == null || getActivity().isFinishing())
			return true;

		builder.setTitle(null)
				.setMessage(R.string.delete_favorite_message)
				.setPositiveButton(android.R.string.yes, listener)
				.setNegativeButton(android.R.string.no, listener).show();
		return true;
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		// Favorites also request "isCurrent"; onItemClick picks the target screen from the row
		// tag's isCurrent.
		String[] projection = mShowingFavorites ? new String[] {
				"_id", 
				"name", 
				"lat",
				"lng",
				"isCurrent" }
				: new String[] {
						"_id", 
						"name", 
						"lat",
						"lng" };
		return new CursorLoader(getActivity(), getQueryUri(), projection, null,
				null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
		setListView(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		// Drops the adapter's cursor when the loader resets it.
		if (mAdapter != null)
			mAdapter.swapCursor(null);
	}
}
