/*
 * Hosts the three station list pages and routes station requests to the tide or current screen.
 * When started with the show-station action, it looks up the station by record number, launches
 * the matching screen and finishes without building any UI. Otherwise it builds the pager,
 * restores the saved tab and starts polling for a location. Search and suggestion intents
 * delivered later arrive through onNewIntent. The location is written to Consts.latitude and
 * Consts.longitude, which StationCursorAdapter reads for distances, and the two list fragments are
 * asked once to reload when a location first becomes available.
 */
package com.weltevo.app.stations;

import android.Manifest;
import android.app.ActionBar;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.zenreno.app.R;
import com.weltevo.app.Consts;
import com.weltevo.app.HomeActivity;
import com.weltevo.app.MyLocationListener;
import com.weltevo.targets.app.Defines;
import com.weltevo.targets.app.provider.StationContentProvider;

public class StationsListActivity extends FragmentActivity implements
		ActionBar.OnNavigationListener, MyLocationListener.BoxLocationListener {

	private ActionBar mActionBar;
	
	private ViewPager mViewPager;

	private StationPagesAdapter mTabsAdapter;
	
	private SharedPreferences mPreferences;
	
	private LocationManager mLocationManager;
	private MyLocationListener mLocationListener;
	
	/**
	 * These three fields drive the retry loop in setLocationManager; _done_ stays true once a
	 * location has triggered a list reload.
	 */
	private Handler _handler_ = null;
	private int _counter_ = 0;
	private boolean _done_ = false;
	
	@Override
	protected void onDestroy() {
		
		//keep navigation state
		if (mPreferences != null && mViewPager != null) {
			// The tab saved here is read back in createUI; the show-station path never sets
			// mViewPager, so nothing is saved on that path.
			mPreferences.edit().putInt("tab",
					mViewPager.getCurrentItem()).commit();
		}
	
		super.onDestroy();
		
		mTabsAdapter = null;
		
		if (mActionBar != null) {
			mActionBar.removeAllTabs();
		}
		
		mActionBar = null;
		mViewPager = null;
		
		if (mLocationManager != null) {
			// The manager is only set once permission was granted, so updates are removed only
			// when they may have been requested.
			mLocationManager.removeUpdates(mLocationListener);
		}
		
		mLocationListener = null;
		
		// Pending location retries would register updates that nothing removes.
		if (_handler_ != null) {
			_handler_.removeCallbacksAndMessages(null);
		}
		
		System.gc();
	}
	


	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);	
		
		Intent intent = getIntent();
		
		mPreferences = getSharedPreferences(Consts.SETTINGS, Context.MODE_PRIVATE);

		// This path returns before setContentView, so this instance has no views, no pager and no
		// location polling.
		if (intent.getAction() != null
				&& intent.getAction()
						.equals(Defines.SHOW_STATION_INTENT_ACTION)) {

			handleShowStationAction();

			return;
		}
		

		setContentView(R.layout.stations_list_layout);
		
		setLocationManager();

		mActionBar = getActionBar();
		
		mActionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);		
		mActionBar.setDisplayShowTitleEnabled(true);
		
		setTitle(R.string.app_name);

		createUI();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// Storing the new intent lets handleShowStationAction read its extras through getIntent.
		setIntent(intent);
		
		if (intent.getAction() != null
				&& Intent.ACTION_VIEW.equals(intent.getAction())) {
			
			showSuggestion(intent);
		} else if (intent.getAction() != null
				&& Intent.ACTION_SEARCH.equals(intent.getAction())) {
			
			String query = intent.getStringExtra(SearchManager.QUERY);
			showResults(query);
		} else if (intent.getAction() != null
				&& intent.getAction()
						.equals(Defines.SHOW_STATION_INTENT_ACTION)) {

			handleShowStationAction();
		}
		
	}
	
	/**
	 * Retries every second, up to 30 times, until location permission is
	 * granted and a last known location is available.
	 */
	private void setLocationManager() {
		
		if (_handler_ == null) {
			_handler_ = new Handler(Looper.getMainLooper());
		}
		
		// A retry is posted on every call while the counter is below 30; without permission the
		// counter rises by one per call, so checking stops after about 30 seconds.
		if (_counter_++ < 30) {
			_handler_.postDelayed(new Runnable() {
					
				@Override
				public void run() {
					setLocationManager();											
				}
			}, 1000);
		}
		
		if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		
		// With permission granted the counter advances a second time, so each such call uses two
		// of the 30 retries.
		_counter_++;
		
		
		if (mLocationManager == null) {
			mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		}
		
		if (mLocationListener == null) {
			mLocationListener = new MyLocationListener(this);
		}
		
		// The GPS fix is preferred; the network provider is asked only when GPS has none.
		Location location = mLocationManager
				.getLastKnownLocation(LocationManager.GPS_PROVIDER);

		// can't get GPS let's hit the cell
		if (location == null) {
			location = mLocationManager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}

		if (location != null) {
			Consts.longitude = location.getLongitude();
			Consts.latitude = location.getLatitude();
		}
		
		try {
			// Zero interval and distance deliver every fix the providers report; asking for a
			// provider the device lacks throws IllegalArgumentException, which is only logged.
			mLocationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 0, 0.0f,
					mLocationListener);
		}
		catch (IllegalArgumentException ex) {
			ex.printStackTrace();
		}
		try {
			mLocationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 0, 0.0f,
					mLocationListener);
		}
		catch (IllegalArgumentException ex) {
			ex.printStackTrace();
		}
		try {
			// The first call that finds a location reloads both list fragments, if both exist, and
			// sets the counter to 30 so no further retry is posted; a retry this call already
			// posted still runs once.
			if (location != null && !_done_) {
				if (StationsListFragment._stationsList1_ != null && StationsListFragment._stationsList2_ != null) {
					StationsListFragment._stationsList1_.restartListLoader();
					StationsListFragment._stationsList2_.restartListLoader();
				}
				_counter_ = 30;
				_done_ = true;
			}
		}
		catch (Exception ex) {}
	}

	/**
	 * Handles intents to show a particular station.
	 */
	private void handleShowStationAction() {
		
		SharedPreferences.Editor editor =
				getSharedPreferences(Consts.SETTINGS, Context.MODE_PRIVATE).edit();
		
		// Clearing the saved selections and forcing tab 0 makes the list open in its default state
		// next time.
		editor.putInt("selected_index_favorites", -1);
		editor.putInt("selected_index_currents", -1);
		editor.putInt("selected_index_tides", -1);
		
		//force first tab
		editor.putInt("tab", 0).commit();
		editor.commit();
		
		Intent intent = getIntent();
		
		// A missing extra yields -1, so the query goes to /station/-1; if no row comes back,
		// nothing is launched before finish.
		String recordString = intent.getIntExtra("stationRecordNumber",
				-1) + "";
					
		String[] projection = null;
		
		Uri uri = Uri.parse(StationContentProvider.CONTENT_URI + "/station/" + recordString);
		
		Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
		
		if (cursor != null) {
			
			if (cursor.moveToFirst()) { 
				
				StationCursorAdapter.Tag tag = new StationCursorAdapter.Tag();
				
				// The columns are read in the full record layout of StationCursorAdapter.
				tag._id = cursor.getInt(StationCursorAdapter.ID_INDEX);
				tag.recordNumber = cursor.getInt(StationCursorAdapter.RECORDNUMBER_INDEX);
				tag.name = cursor.getString(StationCursorAdapter.NAME_INDEX);
				tag.lat = cursor.getFloat(StationCursorAdapter.LAT_INDEX);				
				tag.lng = cursor.getFloat(StationCursorAdapter.LNG_INDEX);
				tag.timeZone = cursor.getString(StationCursorAdapter.TIMEZONE_INDEX);
				tag.isReference = cursor.getInt(StationCursorAdapter.ISREFERENCE_INDEX) > 0;
				tag.isCurrent = cursor.getInt(StationCursorAdapter.ISCURRENT_INDEX) > 0;
				
				if (tag.isCurrent) {// current
					intent = new Intent(getApplicationContext(), CurrentActivity.class);					
					intent.putExtra("station", tag);
					startActivity(intent);	
					
				} else {// tide
					intent = new Intent(getApplicationContext(), TideActivity.class);
					intent.putExtra("station", tag);
					startActivity(intent);	
				} 		
			}
			
			cursor.close();
		}

		// The activity finishes whether or not a station was found.
		finish();
	}
	
	private void createUI() {

		mViewPager = (ViewPager) findViewById(R.id.MainViewPager);

		PagerTabStrip pagerStrip = (PagerTabStrip) mViewPager.findViewById(R.id.pager_title_strip);
		
		pagerStrip.setTabIndicatorColor(getResources().getColor(R.color.app_dark_blue_color));

		// The adapter attaches itself to the pager, so the saved tab can be selected right after.
		mTabsAdapter = new StationPagesAdapter(this, mViewPager);
		
		mViewPager.setCurrentItem(mPreferences.getInt("tab",	0));
	}
	
	/**
	 * Handles search intent.
	 * 
	 * @param query text to search stations for
	 */
	private void showResults(String query) {
		
		// A null or empty query is ignored; any other opens SearchActivity with the text under
		// "query".
		if (query != null && !query.equals("")) {

			Intent intent = new Intent(getApplicationContext(), SearchActivity.class);

			intent.putExtra("query", query);

			startActivity(intent);
		}
	}

	private void showSuggestion(Intent intent) {
		
		Uri data = intent.getData();
		
		// The suggestion's data URI must return a row in the full record layout that
		// fillFromFullCursor reads.
		Cursor cursor = getContentResolver().query(data, null, null, null, null);
		
		cursor.moveToFirst();
		
		StationCursorAdapter.Tag tag = new StationCursorAdapter.Tag();
		
		tag.fillFromFullCursor(cursor);

		//Start the appropriate activity
		if (tag.isCurrent) {
			Intent stationIntent = new Intent(getApplicationContext(),
					CurrentActivity.class);
			stationIntent.putExtra("station", tag);
			startActivity(stationIntent);
		} else {
			Intent stationIntent = new Intent(getApplicationContext(), TideActivity.class);
			stationIntent.putExtra("station", tag);
			startActivity(stationIntent);
		}
		
		cursor.close();

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater mi = this.getMenuInflater();
		
		mi.inflate(R.menu.station_list_action_bar, menu);		
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
			
			case android.R.id.home: {			
					
				Intent intent = new Intent(this, HomeActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				startActivity(intent);

				return true;
			}
			case R.id.menu_search: {
				return onSearchRequested();
			}
			case R.id.menu_settings: {
				
				// Request code 33 is matched in onActivityResult to refresh the tabs after
				// settings close.
				startActivityForResult(new Intent(this, StationsListSettingsActivity.class), 33);
				
				return true;
			}
		}
		
		// Unhandled items still return true, so they are consumed here.
		return true;
	}

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		
		if (requestCode == 33) {
			
			// notifyDataSetChanged reads the page count and titles again, while
			// StationPagesAdapter keeps its existing page fragments.
			if(mTabsAdapter != null) {
				//update tabs if necessary
				mTabsAdapter.notifyDataSetChanged();
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	

	
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
			
		// Only navigation position 1 is handled; it returns to HomeActivity and clears any
		// activities above an existing instance.
		if (itemPosition == 1) {
			
			Intent intent = new Intent(this, HomeActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			startActivity(intent);
			
			return true;
		}
		
		//we don't need to handle this event
		return false;
	}

	@Override
	public void onLocationChanged() {
	}
}
