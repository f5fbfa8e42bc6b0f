/*
 * Builds a home screen of station boxes, each showing a tide or current graph for one station or
 * for the closest station to the device. The box list mBoxIdentifiers is read from preferences as
 * comma-separated "stationId,isTide" pairs in onCreate and written back in onDestroy. Each box is
 * an inflated view tagged with its layoutTag; loading it runs addProgressBarToBox and then a
 * GetStationAsyncTask, which builds the views on the UI thread, calls init in the background and
 * wires the sample listener afterwards. Closest-station boxes (-2, -3) wait for onLocationChanged.
 * Station choices come back from ChooseStationActivity under request code 12, settings changes
 * under 33.
 */
package com.weltevo.app;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenreno.app.R;
import com.weltevo.app.choose.ChooseStationActivity;
import com.weltevo.app.stations.CurrentActivity;
import com.weltevo.app.stations.StationCursorAdapter;
import com.weltevo.app.stations.StationsListActivity;
import com.weltevo.app.stations.TideActivity;
import com.weltevo.library.ICurrent;
import com.weltevo.library.ITide;
import com.weltevo.library.StationRef;
import com.weltevo.targets.app.provider.StationContentProvider;
import com.weltevo.views.CurrDirectionView;
import com.weltevo.views.CurrentView;
import com.weltevo.views.DateView;
import com.weltevo.views.TideView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * Listens for location fixes, box button clicks and the action bar spinner, so all three callbacks
 * share the box list below.
 */
public class HomeActivity extends Activity implements MyLocationListener.BoxLocationListener, View.OnClickListener, ActionBar.OnNavigationListener{
	
	private SharedPreferences mPrefs;
	private LocationManager mLocationManager;
	private MyLocationListener mLocationListener;
	
	private int mPrevisionDays;
	private int mUnit;
	/**
	 * Source of each new box's layoutTag; it only ever increments, so view tags stay unique even
	 * after boxes are removed.
	 */
	private int layoutIdCounter = 0;
	
	private LinearLayout mBoxesLayout;
	
	/**
	 * Kept in the same order as the views in mBoxesLayout, and saved in that order.
	 */
	private ArrayList<BoxIdentifier> mBoxIdentifiers = new ArrayList<BoxIdentifier>();
	
	/**
	 * Handed to Utils.setCalendar by getHomeTide and getHomeCurrent to get each graph's base time.
	 */
	private Calendar base_time;
	
	//----------------------------------------------------------------------------------------------------------------
	// 																												Life Cycle
	//----------------------------------------------------------------------------------------------------------------
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_layout);
        
        ActionBar actionBar = getActionBar();
        // The list spinner offers Home and All; onNavigationItemSelected reacts only to All.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        
        final MyActionBarSpinnerAdapter adapter = new MyActionBarSpinnerAdapter(getLayoutInflater(), 
        		new String[]{getString(R.string.home), getString(R.string.all)});
        
        actionBar.setTitle("");
        actionBar.setListNavigationCallbacks(adapter, this);
        
        // The "PREFERENCES" file holds the units, the forecast days and the saved box list under
        // "HOME_STATIONS_IDS".
        mPrefs = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
        
        // units: 0 shows feet, any other value meters
        this.mUnit = mPrefs.getInt("UNITS", 1);
        
        // number of days to forecast
        this.mPrevisionDays = mPrefs.getInt("PREVISION_DAYS", 7);
        
        mBoxesLayout = (LinearLayout)findViewById(R.id.HomeStationsLayout);
        
        // getSavedBoxes fills mBoxIdentifiers and inflates each box with its progress bar, so it
        // must run before the loop below looks the views up by tag.
        getSavedBoxes(mPrefs);
        setLocationManager();
        
        // Closest-station boxes are skipped here; onLocationChanged loads them once a fix arrives.
        for(BoxIdentifier b : mBoxIdentifiers){
        	// 'false' we dont want to add station to favorites as we have done it before...
        	if(b.stationId != -3 && b.stationId != -2)
        		addStationToBox(b, false);
        }
        
        findViewById(R.id.HomeProgressBar).setVisibility(View.GONE);
    	findViewById(R.id.HomeContent).setVisibility(View.VISIBLE);
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		// Puts the spinner back on Home, so returning from the All list does not leave All
		// selected.
		getActionBar().setSelectedNavigationItem(0);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		getMenuInflater().inflate(R.menu.home_action_bar, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		if(item.getItemId() == R.id.home_settings){
			Intent in = new Intent(this, HomeSettingsActivity.class);
			// Request code 33 is matched in onActivityResult, which reloads every box if units or
			// forecast days changed.
			this.startActivityForResult(in, 33);
			return true;
		}else if(item.getItemId() == R.id.home_add_station){
			// Six is the same cap that getSavedBoxes uses when restoring.
			if(mBoxIdentifiers.size() == 6){
				Toast.makeText(this, R.string.home_screen_full_alert, Toast.LENGTH_LONG).show();
				return true;
			}else{
				Intent choose = new Intent(this, ChooseStationActivity.class);
				// No "layout_tag_choosing" extra is sent here, and onActivityResult treats a tag
				// of -1 as a request for a new box.
				startActivityForResult(choose, 12);
			}
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// An intent carrying result code 33 triggers the same settings reload as onActivityResult
		// case 33.
		if(intent.getIntExtra("result_code", -1) == 33){
			int newUnit = mPrefs.getInt("UNITS", 1);
			int newPrevisionDays = mPrefs.getInt("PREVISION_DAYS", 7);
			
			// Each box is reloaded only if a setting actually changed, and with false so favorites
			// are left alone.
			if(newUnit != this.mUnit || newPrevisionDays != this.mPrevisionDays){
				if(newUnit != this.mUnit)
					this.mUnit = newUnit;
				if(newPrevisionDays != this.mPrevisionDays)
					this.mPrevisionDays = newPrevisionDays;
				
				for(BoxIdentifier b : mBoxIdentifiers){
					addProgressBarToBox(b);
					addStationToBox(b, false);
				}
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Cancelled or failed results change nothing.
		if(resultCode != Activity.RESULT_OK)
			return;
		
		switch(requestCode){
			case 33:
				int newUnit = mPrefs.getInt("UNITS", 1);
				int newPrevisionDays = mPrefs.getInt("PREVISION_DAYS", 7);
				
				if(newUnit == this.mUnit && newPrevisionDays == this.mPrevisionDays)
					return;
				
				if(newUnit != this.mUnit)
					this.mUnit = newUnit;
				if(newPrevisionDays != this.mPrevisionDays)
					this.mPrevisionDays = newPrevisionDays;
				
				for(BoxIdentifier b : mBoxIdentifiers){
					addProgressBarToBox(b);
					addStationToBox(b, false);
				}
				
				break;
				
			case 12:
				// A station id of -1 means no specific station was picked, and the GPS flag below
				// is checked instead.
				int stationId = data.getIntExtra("station_id_choosing", -1);
				if(stationId != -1){
					boolean isTide = data.getBooleanExtra("isTide_choosing", false);
					int layoutTag = data.getIntExtra("layout_tag_choosing", -1);
					
					// A tag of -1 appends a new box; any other tag reuses that box's view and
					// position.
					if(layoutTag == -1){
						BoxIdentifier boxId = new BoxIdentifier(layoutIdCounter++, stationId, isTide);
						mBoxIdentifiers.add(boxId);
						
						addEmptyBox(boxId);
						addProgressBarToBox(boxId);
						
						// True makes the task's getHome method add the chosen station to
						// favorites.
						addStationToBox(boxId, true);
					}else{
						BoxIdentifier boxId = findBoxByLayoutTag(layoutTag);
						boxId.stationId = stationId;
						boxId.isTide = isTide;
						
						addProgressBarToBox(boxId);
						addStationToBox(boxId, true);
					}
					
				}else{
					boolean isGps = data.getBooleanExtra("gps_choosing", false);
					if(isGps){
						boolean isTide = data.getBooleanExtra("isTide_choosing", false);
						// -2: closest tide station, -3: closest current station
						int id = isTide ? -2 : -3;
						
						// An existing box keeps its layoutTag and view even when it switches to
						// the closest station.
						int layoutTag = data.getIntExtra("layout_tag_choosing", -1);
						
						if(layoutTag == -1){
							BoxIdentifier boxId = new BoxIdentifier(layoutIdCounter++, id, isTide);
							mBoxIdentifiers.add(boxId);
							
							addEmptyBox(boxId);
						}else{
							BoxIdentifier boxId = findBoxByLayoutTag(layoutTag);
							boxId.stationId = id;
							boxId.isTide = isTide;
						}
						
						// Every closest-station box shows its progress bar, not only this one,
						// because the next fix reloads all of them together.
						ArrayList<BoxIdentifier> tideBoxIds = findBoxByStationId(-2);
						ArrayList<BoxIdentifier> currentBoxIds = findBoxByStationId(-3);
						
						for(BoxIdentifier b : tideBoxIds){
							addProgressBarToBox(b);
						}
						for(BoxIdentifier b : currentBoxIds){
							addProgressBarToBox(b);
						}
						
						// Registers the listener again, since onLocationChanged unregisters it
						// after its first call.
						setLocationManager();
					}
				}
				
				break;
			default:
				break;
		}
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// The box list is saved only here, so additions and removals made during this run reach
		// preferences when the activity is destroyed.
		saveStationsIds(mPrefs);
		mLocationManager.removeUpdates(mLocationListener);
		mLocationListener = null;
	}
	
	//----------------------------------------------------------------------------------------------------------------
	// 																												LOGIC
	//----------------------------------------------------------------------------------------------------------------
	
	private void addEmptyBox(BoxIdentifier boxId){
		// A box is being added, so the content area is shown and the empty-screen instructions are
		// hidden.
		findViewById(R.id.HomeContent).setVisibility(View.VISIBLE);
		findViewById(R.id.HomeInstructionsTextView).setVisibility(View.GONE);
		
		View box = getLayoutInflater().inflate(R.layout.home_station_box, null);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.bottomMargin = 10;
		
		box.setLayoutParams(params);
		// View.findViewWithTag compares tags with equals, so the boxed Integer layoutTag finds
		// this view later.
		box.setTag(boxId.layoutTag);
		
		// store this boxId inside the 'choose' & 'remove' button so we can know which were pressed later..
		box.findViewById(R.id.HomeStationChooseButton).setTag(boxId);
		box.findViewById(R.id.HomeStationRemoveButton).setTag(boxId);
		// The title also carries the box, so tapping it can open the full graph for that station.
		box.findViewById(R.id.HomeStationName).setTag(boxId);
		
		box.findViewById(R.id.HomeStationChooseButton).setOnClickListener(this);	// define the onClick() for 'choose' button inside this class..
		box.findViewById(R.id.HomeStationRemoveButton).setOnClickListener(this);	// define the onClick() for 'remove' button inside this class..
		box.findViewById(R.id.HomeStationName).setOnClickListener(this);
		
		mBoxesLayout.addView(box);
	}
	
	/**
	 * Resets the box to its loading state, then starts a fresh task; each call makes a new
	 * AsyncTask, because a task can run only once.
	 */
	private void addStationToBox(BoxIdentifier boxId, boolean saveIt){
		addProgressBarToBox(boxId);
		View box = mBoxesLayout.findViewWithTag(boxId.layoutTag);
		
		box.findViewById(R.id.HomeStationChooseButton).setTag(boxId);
		box.findViewById(R.id.HomeStationRemoveButton).setTag(boxId);
		
		new GetStationAsyncTask(boxId, saveIt).execute();
	}
	
	/**
	 * A confirmation dialog offers three choices: remove from home, remove from home and
	 * favorites, or cancel.
	 */
	private void removeStationBox(final BoxIdentifier box){
		if(box == null)
			return;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(R.string.alert);
		builder.setMessage(R.string.sure_remove_alert);
		
		builder.setPositiveButton(R.string.remove_from_home, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the view and the in-memory list change here; saveStationsIds stores the
				// result in onDestroy.
				mBoxesLayout.removeView(mBoxesLayout.findViewWithTag(box.layoutTag));
				mBoxIdentifiers.remove(box);
				
				// With no boxes left, the instructions reappear, and saveStationsIds will write
				// the "userEliminatedAllStations" marker.
				if(mBoxIdentifiers.isEmpty()){
					findViewById(R.id.HomeContent).setVisibility(View.INVISIBLE);
					findViewById(R.id.HomeInstructionsTextView).setVisibility(View.VISIBLE);
				}
				
				dialog.dismiss();
			}
		});
		builder.setNeutralButton(R.string.remove_from_home_and_favorites, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteFromFavorites(box);
				
				mBoxesLayout.removeView(mBoxesLayout.findViewWithTag(box.layoutTag));
				mBoxIdentifiers.remove(box);
				
				if(mBoxIdentifiers.isEmpty()){
					findViewById(R.id.HomeContent).setVisibility(View.INVISIBLE);
					findViewById(R.id.HomeInstructionsTextView).setVisibility(View.VISIBLE);
				}
				
				dialog.dismiss();
			}
		});
		
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// Showing a dialog while the activity is finishing can fail because its window is going
		// away.
		if(!isFinishing()){
			builder.show();
		}
	}
	
	/**
	 * Resolves the box's record number through Utils.getTag; for a box with no stored tag it falls
	 * back to the closest station of the same kind, but only once a location is known, and then
	 * deletes that record from favorites through the content provider.
	 */
	public void deleteFromFavorites(BoxIdentifier boxId){
		StationCursorAdapter.Tag tag = Utils.getTag(this, boxId);
		if(tag == null && Consts.latitude != 0.0)
			tag = Utils.getTag(this, boxId.isTide);
		
		if(tag != null){
			Log.i("HOME", "deleting " + tag.name + " from favorites");
			getContentResolver().delete(Uri.parse(StationContentProvider.CONTENT_URI + "/favorites/del/" + tag.recordNumber), null, null);
		}
	}
	
	/**
	 * An is_favorite query that returns null or an empty cursor means the station is not yet a
	 * favorite, so it is inserted only then, avoiding duplicate rows.
	 */
	private void addToFavorites(StationCursorAdapter.Tag tag){
		Cursor cur = getContentResolver().query(Uri.parse(StationContentProvider.CONTENT_URI + "/station/" + tag.recordNumber + "/is_favorite"), null, null, null, null);
		if(cur == null || !cur.moveToFirst()){
			Log.i("HOME", "adding " + tag.name + " to favorites");
			getContentResolver().insert(Uri.parse(StationContentProvider.CONTENT_URI + "/favorites/add/" + tag.recordNumber), null);
		}
		if(cur != null)
			cur.close();
	}
	
	/**
	 * Puts a box into its loading state: spinner shown, generic Tides or Currents title, error
	 * hidden, and content made INVISIBLE so it keeps its space.
	 */
	private void addProgressBarToBox(BoxIdentifier boxId){
		View box = mBoxesLayout.findViewWithTag(boxId.layoutTag);
		
		box.findViewById(R.id.HomeStationProgressBar).setVisibility(View.VISIBLE);
		if(boxId.isTide)
			((TextView)box.findViewById(R.id.HomeStationName)).setText(R.string.tides);
		else
			((TextView)box.findViewById(R.id.HomeStationName)).setText(R.string.currents);
		box.findViewById(R.id.HomeStationErrorText).setVisibility(View.GONE);
		// The old graph, readout and date views must be removed, since getHomeTide and
		// getHomeCurrent add new ones on each load and the set methods find them by tag.
		LinearLayout boxLayout = (LinearLayout)box.findViewById(R.id.HomeStationBox);
		boxLayout.setVisibility(View.INVISIBLE);
		
		// remove the views if there were any..
		((RelativeLayout)boxLayout.findViewById(R.id.HomeTideCurrentGraphArea)).removeAllViews();
		((RelativeLayout)boxLayout.findViewById(R.id.HomeTideCurrentDisplayArea)).removeAllViews();
		((RelativeLayout)boxLayout.findViewById(R.id.HomeTideCurrentDateArea)).removeAllViews();
	}
	
	/**
	 * Shows errorText in place of the graph; the text is made clickable so onClick can open the
	 * chooser for this box.
	 */
	private void addErrorToBox(BoxIdentifier boxId, String errorText){
		View box = mBoxesLayout.findViewWithTag(boxId.layoutTag);
		LinearLayout boxLayout = (LinearLayout)box.findViewById(R.id.HomeStationBox);
		boxLayout.setVisibility(View.INVISIBLE);
		
		box.findViewById(R.id.HomeStationProgressBar).setVisibility(View.GONE);
		TextView errorTv = (TextView)box.findViewById(R.id.HomeStationErrorText);
		errorTv.setVisibility(View.VISIBLE);
		errorTv.setText(errorText);
		errorTv.setTag(boxId);
		errorTv.setOnClickListener(this);
		
		if(boxId.isTide)
			((TextView)box.findViewById(R.id.HomeStationName)).setText(R.string.tides);
		else
			((TextView)box.findViewById(R.id.HomeStationName)).setText(R.string.currents);
		
		((RelativeLayout)boxLayout.findViewById(R.id.HomeTideCurrentGraphArea)).removeAllViews();
		((RelativeLayout)boxLayout.findViewById(R.id.HomeTideCurrentDisplayArea)).removeAllViews();
		((RelativeLayout)boxLayout.findViewById(R.id.HomeTideCurrentDateArea)).removeAllViews();
	}
	
	/**
	 * Creates the manager and listener on first use, seeds Consts from the last known GPS fix or
	 * else the network fix, then asks both providers for updates with zero time and distance
	 * limits.
	 */
	private void setLocationManager(){
		if(mLocationManager == null)
			mLocationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
		if(mLocationListener == null)
			mLocationListener = new MyLocationListener(this);
		
		Location location;
		location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if(location == null)
			location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		
		// With no last known fix, Consts keeps its previous value, and callers treat a latitude of
		// 0.0 as no location.
		if(location != null){
			Consts.longitude = location.getLongitude();
			Consts.latitude = location.getLatitude();
		}
		// requestLocationUpdates throws IllegalArgumentException for a provider the device lacks,
		// so each provider is tried on its own and one missing provider does not stop the other.
		try{
			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener);
		}catch(IllegalArgumentException e){
			e.printStackTrace();
		}
		try{
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
		}catch(IllegalArgumentException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Three cases: the marker for an emptied screen, the empty default for a first run, and a
	 * saved list. For example, "12,true,-3,false" gives box 0 for tide station 12 and box 1 for
	 * the closest current station.
	 */
	private void getSavedBoxes(SharedPreferences prefs){
		final String separator = ",";
		final int max_stations = 6;
		
		String idsString = prefs.getString("HOME_STATIONS_IDS", "");
		// This marker is written by saveStationsIds, so an emptied screen can be told apart from a
		// first run.
		if(idsString.equals("userEliminatedAllStations")){
			findViewById(R.id.HomeContent).setVisibility(View.INVISIBLE);
			findViewById(R.id.HomeInstructionsTextView).setVisibility(View.VISIBLE);
		}else if(idsString.equals("")){
			// nothing saved yet, so start with the closest tide and current stations
			BoxIdentifier boxId = new BoxIdentifier(layoutIdCounter++, -2, true);
			mBoxIdentifiers.add(boxId);
			
			addEmptyBox(boxId);
			addProgressBarToBox(boxId);
			
			boxId = new BoxIdentifier(layoutIdCounter++, -3, false);
			mBoxIdentifiers.add(boxId);
			
			addEmptyBox(boxId);
			addProgressBarToBox(boxId);
		}else{
			StringTokenizer tokenizer = new StringTokenizer(idsString, separator);
			// Each pass reads one id and one flag token; once the tokens run out, every later pass
			// throws and is skipped, and an id left without its flag is dropped.
			for(int i = 0; i < max_stations; i++){
				try {
					String stationId = tokenizer.nextToken();
					String isTide = tokenizer.nextToken();
					
					// Boolean.parseBoolean gives true only for "true" in any letter case, and
					// false for any other token.
					BoxIdentifier boxId = new BoxIdentifier(layoutIdCounter++, Integer.parseInt(stationId), Boolean.parseBoolean(isTide));
					mBoxIdentifiers.add(boxId);
					
					addEmptyBox(boxId);
					addProgressBarToBox(boxId);
				} catch (NoSuchElementException e) {
					// fewer saved stations than the maximum
				}
			}
		}	
	}
	
	/**
	 * Returns every box with the given id, or an empty list; callers use it with -2 and -3.
	 */
	private ArrayList<BoxIdentifier> findBoxByStationId(int stationId){
		ArrayList<BoxIdentifier> boxList = new ArrayList<BoxIdentifier>();
		for(int i = 0; i < mBoxIdentifiers.size(); ++i){
			if(mBoxIdentifiers.get(i).stationId == stationId)
				boxList.add(mBoxIdentifiers.get(i));
		}
		return boxList;
	}
	
	/**
	 * Returns the first box with this tag, or null if none has it.
	 */
	private BoxIdentifier findBoxByLayoutTag(int tag){
		for(int i = 0; i < mBoxIdentifiers.size(); ++i){
			if(mBoxIdentifiers.get(i).layoutTag == tag)
				return mBoxIdentifiers.get(i);
		}
		return null;
	}
	
	
	//----------------------------------------------------------------------------------------------------------------
	// 																								Location callback
	//----------------------------------------------------------------------------------------------------------------
	
	@Override
	public void onLocationChanged(){
		// we remove the updates so it will be called just once (we dont poll for the position...)
		if(mLocationManager != null)
			mLocationManager.removeUpdates(mLocationListener);
		
		// Only closest-station boxes depend on the fix; boxes with a fixed station keep their
		// graphs.
		ArrayList<BoxIdentifier> tideBoxIds = findBoxByStationId(-2);
		ArrayList<BoxIdentifier> currentBoxIds = findBoxByStationId(-3);
		
		for(BoxIdentifier b : tideBoxIds){
			// the location is 0.0 when no location has been received yet
			if(Consts.latitude == 0.0)
				addErrorToBox(b, getString(R.string.no_location_available));
			else{
				addProgressBarToBox(b);
				addStationToBox(b, false);
			}
		}
		for(BoxIdentifier b : currentBoxIds){
			// the location is 0.0 when no location has been received yet
			if(Consts.latitude == 0.0)
				addErrorToBox(b, getString(R.string.no_location_available));
			else{
				addProgressBarToBox(b);
				addStationToBox(b, false);
			}
		}
	}
	
	//----------------------------------------------------------------------------------------------------------------
	// 																							Click callback
	//----------------------------------------------------------------------------------------------------------------

	@Override
	public void onClick(View v) {
		// The tag is the BoxIdentifier set in addEmptyBox or addErrorToBox.
		BoxIdentifier boxId = (BoxIdentifier)v.getTag();
		
		switch(v.getId()){
			// Both the choose button and the error text send this box's layoutTag, so the chosen
			// station replaces this box rather than adding one.
			case R.id.HomeStationChooseButton:
			case R.id.HomeStationErrorText:
				if(boxId != null){
					Intent choose = new Intent(this, ChooseStationActivity.class);
					choose.putExtra("layout_tag_choosing", boxId.layoutTag);
					this.startActivityForResult(choose, 12);
				}break;
				
			case R.id.HomeStationName:
				// A title still reading Tides or Currents means no station has loaded, so there is
				// no graph to open.
				String stationName = (String)((TextView)v).getText();
				if(stationName == null || stationName.equals("") || stationName.equals(getString(R.string.tides)) || stationName.equals(getString(R.string.currents)))
					break;
				
				Intent inGraph;
				if(boxId.isTide)
					inGraph = new Intent(this, TideActivity.class);
				else
					inGraph = new Intent(this, CurrentActivity.class);
				
				inGraph.putExtra("from_home", true);
				inGraph.putExtra("station_id", boxId.stationId);
				// A closest-station box (-2, -3) has no row id, so it hands over the station it shows.
				if(boxId.stationId < 0)
					inGraph.putExtra("station", Utils.getTag(this, boxId.isTide));
				this.startActivity(inGraph);
				break;
				
			case R.id.HomeStationRemoveButton:
				removeStationBox(boxId);
				break;
		}
	}
	
	//----------------------------------------------------------------------------------------------------------------
	// 																							On Save Data
	//----------------------------------------------------------------------------------------------------------------
	
	private void saveStationsIds(SharedPreferences prefs){
		// For boxes (12, tide) and (-3, current) this builds "12,true,-3,false", which
		// getSavedBoxes parses back in the same order.
		String idsString = "";
		final String separator = ",";
		
		if(mBoxIdentifiers.isEmpty())
			idsString = "userEliminatedAllStations";
		
		for(BoxIdentifier b : mBoxIdentifiers){
			if(idsString.equals("")){
				idsString = b.stationId + separator + b.isTide;
			}else{
				idsString += separator + b.stationId + separator + b.isTide;
			}
		}
		
		// commit writes synchronously, so the list is stored before the activity goes away.
		prefs.edit().putString("HOME_STATIONS_IDS", idsString).commit();
	}

	//----------------------------------------------------------------------------------------------------------------
	// 																							Home Screen
	//----------------------------------------------------------------------------------------------------------------
	
	public void getHomeTide(BoxIdentifier boxId, View homeStationBox, boolean isEditing){
		// Runs from onPreExecute on the UI thread: it resolves the station, falls back to the
		// closest tide station, builds the graph, readout and date views, and tags them so the
		// later steps can find them.
		Calendar baseTime = Utils.setCalendar(base_time);
		
		StationCursorAdapter.Tag tag = Utils.getTag(this, boxId);

		// A box with no stored station, such as the closest-tide box, gives a null tag here.
		if(tag == null){
			// no stored station for this box, fall back to the closest one
			if(Consts.latitude == 0.0){
				addErrorToBox(boxId, getString(R.string.no_location_available));
				return;
			}
			
			tag = Utils.getTag(this, true);
			if(tag == null){	// no close station was found...
				addErrorToBox(boxId, String.format(getString(R.string.no_close_stations), getString(R.string.tides)));
				return;
			}
		}

		// isEditing is true only when the user has just chosen this station.
		if(isEditing)
			addToFavorites(tag);
		
		homeStationBox.findViewById(R.id.HomeStationErrorText).setVisibility(View.GONE);
		
		StationRef station = new StationRef(HarmonicsFileSI.getInstance().getFilePath(), 
				tag.recordNumber, tag.name, tag.lat, tag.lng, tag.timeZone, tag.isReference, tag.isCurrent);
		ITide tide = HarmonicsFileSI.getInstance().getTide(station);
		
		((TextView)homeStationBox.findViewById(R.id.HomeStationName)).setText(tide.getStationName());
		
		TideView tideView = new TideView(this, baseTime, tide, mPrevisionDays);
		tideView.setDrawingHome(true);
		// The "tideview" tag is how doInBackground and setHomeTide find this view again.
		tideView.setTag("tideview");
					
		RelativeLayout graphArea = (RelativeLayout)homeStationBox.findViewById(R.id.HomeTideCurrentGraphArea);
		RelativeLayout displayArea = (RelativeLayout)homeStationBox.findViewById(R.id.HomeTideCurrentDisplayArea);
		RelativeLayout dateArea = (RelativeLayout)homeStationBox.findViewById(R.id.HomeTideCurrentDateArea);

		graphArea.addView(tideView);
		
		View tideTopView = getLayoutInflater().inflate(R.layout.tide_top, displayArea, false);
		tideTopView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
		tideTopView.setTag("tidetop");
		displayArea.addView(tideTopView);
		
		DateView dateView = new DateView(this);
		dateArea.addView(dateView);
	}

	/**
	 * Runs from onPostExecute once init has finished; if getHomeTide stopped at an error, the
	 * tagged views are missing and nothing is wired.
	 */
	public void setHomeTide(final BoxIdentifier boxId, final View homeStationBox){
		final TideView mTideView = (TideView)homeStationBox.findViewWithTag("tideview");
		final View mTideTop = homeStationBox.findViewWithTag("tidetop");
		
		if(mTideView == null || mTideTop == null)
			return;
		
		mTideView.setOnSampleChangeListener(new TideView.OnSampleChanged() {
			
			@Override
			public void onSampleChanged(Calendar calendar, float value, float valueDerived, int state) {
				String units = "m";
				double value_des = value;
				// For example, a sample of 1.5 m becomes 4.92126 ft, formatted as "4.92 ft";
				// Locale.US keeps a dot as the decimal sign.
				if (mUnit == 0) {
					value_des = value * 3.2808399;
					units = "ft";
				}
				
				// State 1 shows the green arrow; any other state shows the red one.
				if(state == 1)
					((ImageView)mTideTop.findViewById(R.id.TideTopImage)).setImageResource(R.drawable.green_arrow);
				else
					((ImageView)mTideTop.findViewById(R.id.TideTopImage)).setImageResource(R.drawable.red_arrow);
				String value_s = String.format(Locale.US, "%4.2f " + units,	value_des);
				
				((TextView)mTideTop.findViewById(R.id.TideValue)).setText(value_s);
				
				// The box stays hidden behind its spinner until the first sample arrives.
				homeStationBox.findViewById(R.id.HomeStationProgressBar).setVisibility(View.GONE);
				homeStationBox.findViewById(R.id.HomeStationBox).setVisibility(View.VISIBLE);
			}
		});
		
		Calendar cnow =  Calendar.getInstance();
		Calendar cnowUtc =  new GregorianCalendar(TimeZone.getTimeZone("GMT+0"));
		
		cnow.set(Calendar.SECOND, 0);
		cnow.set(Calendar.MILLISECOND,0);
		
		// need to go back 12 hours...
		cnow.setTimeInMillis(cnow.getTimeInMillis()-43200000);
		
		// Millisecond time does not depend on zone, so cnowUtc holds the same instant as cnow. At
		// 10:30:45 the start point is 22:30:00 the day before, the gap is 12 h 0 min 45 s, and
		// integer division gives 720 minutes.
		cnowUtc.setTimeInMillis(cnow.getTimeInMillis());
		
		Calendar cInstant =  Calendar.getInstance();
		
		long nowMintues= (cInstant.getTimeInMillis()-cnowUtc.getTimeInMillis())/60000;
		
		// With the 720 minutes from the example above, setMinute receives 240.
		mTideView.setMinute(nowMintues-480);
	}
	
	/**
	 * Same flow as getHomeTide, but for currents; the graph, direction and date views are tagged
	 * "currentview", "currdirectionview" and "dateview".
	 */
	public void getHomeCurrent(BoxIdentifier boxId, View homeStationBox, boolean isEditing){
		Calendar baseTime = Utils.setCalendar(base_time);
		
		StationCursorAdapter.Tag tag = Utils.getTag(this, boxId);
		
		if(tag == null){
			// no stored station for this box, fall back to the closest one
			if(Consts.latitude == 0.0){
				addErrorToBox(boxId, getString(R.string.no_location_available));
				return;
			}
			
			tag = Utils.getTag(this, false);
			if(tag == null){	// no close station was found...
				addErrorToBox(boxId, String.format(getString(R.string.no_close_stations), getString(R.string.currents)));
				return;
			}
		}

		if(isEditing)
			addToFavorites(tag);
		
		homeStationBox.findViewById(R.id.HomeStationErrorText).setVisibility(View.GONE);
		
		StationRef station = new StationRef(HarmonicsFileSI.getInstance().getFilePath(), 
				tag.recordNumber, tag.name, tag.lat, tag.lng, tag.timeZone, tag.isReference, tag.isCurrent);
		ICurrent current = HarmonicsFileSI.getInstance().getCurrent(station);
		
		RelativeLayout graphArea = (RelativeLayout)homeStationBox.findViewById(R.id.HomeTideCurrentGraphArea);
		RelativeLayout displayArea = (RelativeLayout)homeStationBox.findViewById(R.id.HomeTideCurrentDisplayArea);
		RelativeLayout dateArea = (RelativeLayout)homeStationBox.findViewById(R.id.HomeTideCurrentDateArea);
		
		((TextView)homeStationBox.findViewById(R.id.HomeStationName)).setText(current.getStationName());
		
		CurrentView currentView = new CurrentView(this, baseTime, current, mPrevisionDays);
		currentView.setTag("currentview");
		currentView.setDrawingHome(true);

		graphArea.addView(currentView);
		
		CurrDirectionView currdirView = new CurrDirectionView(this, null);
		currdirView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
		currdirView.setTag("currdirectionview");
	
		displayArea.addView(currdirView);
		
		DateView dateView = new DateView(this);
		dateView.setTag("dateview");
		dateArea.addView(dateView);
	}
	
	/**
	 * Each sample from the graph is passed to the date view and the direction view, and the box is
	 * revealed on the first one.
	 */
	public void setHomeCurrent(final BoxIdentifier boxId, final View homeStationBox){
		final CurrentView mCurrentView = (CurrentView)homeStationBox.findViewWithTag("currentview");
		final CurrDirectionView mCurrDirView = (CurrDirectionView)homeStationBox.findViewWithTag("currdirectionview");
		final DateView mCurrentDateView = (DateView)homeStationBox.findViewWithTag("dateview");
		
		if(mCurrentView == null || mCurrDirView == null || mCurrentDateView == null)
			return;
		
		mCurrentView.setOnSampleChangeListener(new CurrentView.OnSampleChanged() {
			@Override
			public void onSampleChanged(Calendar cal,
					ICurrent.CurrentSample sample, boolean higlightDate) {
				mCurrentDateView.setDate(cal.getTimeInMillis());
				mCurrDirView.onSampleChanged(cal, sample, higlightDate);
				
				homeStationBox.findViewById(R.id.HomeStationProgressBar).setVisibility(View.GONE);
				homeStationBox.findViewById(R.id.HomeStationBox).setVisibility(View.VISIBLE);
			}
		});
		
		Calendar cnow =  Calendar.getInstance();
		Calendar cnowUtc =  new GregorianCalendar(TimeZone.getTimeZone("GMT+0"));
		
		cnow.set(Calendar.SECOND, 0);
		cnow.set(Calendar.MILLISECOND,0);
		
		// need to go back 12 hours...
		cnow.setTimeInMillis(cnow.getTimeInMillis()-43200000);
		
		cnowUtc.setTimeInMillis(cnow.getTimeInMillis());
		
		Calendar cInstant =  Calendar.getInstance();

		// The same arithmetic as setHomeTide gives about 720 minutes, so setMinute again receives
		// about 240.
		long nowMinuets = (cInstant.getTimeInMillis() - cnowUtc.getTimeInMillis()) / 60000;
		
		mCurrentView.setMinute(nowMinuets-480);
	}
	
	//----------------------------------------------------------------------------------------------------------------
	// 																							Async Task
	//----------------------------------------------------------------------------------------------------------------
	
	public class GetStationAsyncTask extends AsyncTask<Void, Void, Void>{
		
		/**
		 * The box this task loads; its isTide flag picks the tide or the current path in all three
		 * steps.
		 */
		private BoxIdentifier mBoxIdef;
		private boolean mAddToFavorites;
		/**
		 * Looked up once, when the task is built on the UI thread, and used in every step.
		 */
		private View mBoxView;
		
		public GetStationAsyncTask(BoxIdentifier boxId, boolean addToFavorites){
			mBoxIdef = boxId;
			mBoxView = mBoxesLayout.findViewWithTag(mBoxIdef.layoutTag);
			mAddToFavorites = addToFavorites;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(mBoxIdef.isTide)
				getHomeTide(mBoxIdef, mBoxView, mAddToFavorites);
			else
				getHomeCurrent(mBoxIdef, mBoxView, mAddToFavorites);
		}
		
		@Override
		public Void doInBackground(Void... params) {
			if(mBoxIdef.isTide){
				TideView mTideView = ((TideView)mBoxView.findViewWithTag("tideview"));
				if(mTideView != null)
					mTideView.init();
				return null;
			}else{
				CurrentView mCurrentView = ((CurrentView)mBoxView.findViewWithTag("currentview"));
				if(mCurrentView != null)
					mCurrentView.init();
				return null;
			}
		}
		
		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(mBoxIdef.isTide)
				setHomeTide(mBoxIdef, mBoxView);
			else
				setHomeCurrent(mBoxIdef, mBoxView);
		}
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		if(itemPosition == 1){	// 'All' was selected
			// Clears the saved list selections and picks tab 0, so the All list opens in its
			// default state.
			SharedPreferences prefs = getSharedPreferences(Consts.SETTINGS, Activity.MODE_PRIVATE);
			SharedPreferences.Editor ed = prefs.edit();
			ed.putInt("selected_index_favorites", -1);
			ed.putInt("selected_index_currents", -1);
			ed.putInt("selected_index_tides", -1);
			ed.putInt("tab", 0).commit();
			ed.commit();
			
			Intent all = new Intent(this, StationsListActivity.class);
			// With CLEAR_TOP, an existing StationsListActivity in the task is brought forward and
			// the activities above it are closed.
			all.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(all);
			
			return true;
		}
		// Home, at position 0, is already this screen, so it is not handled.
		return false;
	}
	
	//----------------------------------------------------------------------------------------------------------------
	// 																							Internal Classes
	//----------------------------------------------------------------------------------------------------------------
	
	public class BoxIdentifier{
		/**
		 * Matches the tag on this box's view; every lookup in mBoxesLayout uses it.
		 */
		public int layoutTag;
		/**
		 * A station record id, or -2 for the closest tide station and -3 for the closest current
		 * station; it is mutable, so an existing box can be pointed at another station.
		 */
		public int stationId;
		public boolean isTide;
		
		public BoxIdentifier(int layoutTag, int stationId, boolean isTide) {
			super();
			this.layoutTag = layoutTag;
			this.stationId = stationId;
			this.isTide = isTide;
		}
	}
}
