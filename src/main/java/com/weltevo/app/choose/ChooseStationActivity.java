/*
 * Lets the user pick a tide or current station and hands the choice either back to the calling
 * activity as a result, or to a home-screen widget. The launching intent's widget_id extra decides
 * which: -1 means an activity caller, and any other value means a widget whose station is saved in
 * WIDGET_PREFERENCES and then refreshed with an update broadcast. Stations come from the tabbed
 * pager, from a GPS request, from search results returned by ChooseSearchActivity under request
 * code 13, or from search suggestions delivered through onNewIntent.
 */
package com.weltevo.app.choose;

import android.app.ActionBar;
import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.zenreno.app.R;
import com.weltevo.app.HomeActivity;
import com.weltevo.app.widget.WidgetProviderLarge;
import com.weltevo.app.widget.WidgetProviderSmall;

public class ChooseStationActivity extends FragmentActivity {

	/**
	 * Copied unchanged into every activity result so the caller can tell which of its layouts
	 * asked; -1 when the extra is absent.
	 */
	private int layoutTagChoosing;

	/**
	 * -1 marks an activity caller; any other value is the widget being configured and switches
	 * both result paths to the widget branch.
	 */
	public int widgetId;
	public boolean isSmallWidget;
	private ViewPager mViewPager;
	private ChoosePagesAdapter mTabsAdapter;
	private ActionBar mActionBar;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Drops the adapter, pager and action bar references and clears the action bar tabs so
		// they do not outlive the activity.
		mTabsAdapter = null;
		if (mActionBar != null)
			mActionBar.removeAllTabs();
		mActionBar = null;
		mViewPager = null;

		System.gc();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stations_list_layout);
		layoutTagChoosing = getIntent().getIntExtra("layout_tag_choosing", -1);
		widgetId = getIntent().getIntExtra("widget_id", -1);
		isSmallWidget = getIntent().getBooleanExtra("is_small_widget", false);
		
		mActionBar = getActionBar();
		// Up navigation is offered only to activity callers; a widget caller gets no home button.
		if (widgetId == -1){
			mActionBar.setDisplayHomeAsUpEnabled(true);
		}
		// Clears the show-title flag, which the next line turns back on.
		mActionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
		mActionBar.setDisplayShowTitleEnabled(true);
        mActionBar.setTitle(R.string.choose_station);
		createUI();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// Replacing the stored intent means later getIntent calls read the newest extras rather
		// than the launch intent's.
		setIntent(intent);
		
		if(intent.getAction() != null && Intent.ACTION_VIEW.equals(intent.getAction())){
			// Handles a click on a search suggestion
			showSuggestion(intent);
		}
		else if (intent.getAction() != null && Intent.ACTION_SEARCH.equals(intent.getAction())) {
			// Handles a search query
			String query = intent.getStringExtra(SearchManager.QUERY);
			showResults(query);
		}
	}

	private void createUI() {
	    mViewPager =  findViewById(R.id.MainViewPager);
		PagerTabStrip strip = mViewPager.findViewById(R.id.pager_title_strip);
		strip.setTabIndicatorColor(getResources().getColor(R.color.app_dark_blue_color));
		// The adapter receives the pager itself, and its selected index later decides the isTide
		// value of a GPS result.
		mTabsAdapter = new ChoosePagesAdapter(this, mViewPager);
        mViewPager.setCurrentItem(0);
	}

	/**
	 * Opens the station search results for the given query.
	 * @param query The search query
	 */
	private void showResults(String query) {
		
		// A null or empty query launches nothing.
		if (query == null || query.equals(""))
			return;
		Intent i = new Intent(getApplicationContext(), ChooseSearchActivity.class);
		i.putExtra("query", query);
		i.putExtra("is_small_widget", isSmallWidget);
		i.putExtra("widget_id", widgetId);
		// Request code 13 must match the check in onActivityResult, or the search result is
		// ignored.
		startActivityForResult(i, 13);
	}
	
	/**
	 * Applies the station picked from a search suggestion and finishes.
	 * @param intent intent whose data points to the chosen suggestion
	 */
	private void showSuggestion(Intent intent)
	{
		Uri u = intent.getData();
		// Column 0 supplies the station id, and a non-zero column 7 makes isTide false; for
		// example, 1 gives false and 0 gives true.
		Cursor cursor = getContentResolver().query(u, null, null, null, null);
		cursor.moveToFirst();
		if (widgetId == -1) {
			Intent returnIntent = new Intent();
			returnIntent.putExtra("station_id_choosing", cursor.getInt(0));
			returnIntent.putExtra("layout_tag_choosing",layoutTagChoosing);
			returnIntent.putExtra("isTide_choosing", cursor.getInt(7) > 0 ? false : true);
			setResult(RESULT_OK, returnIntent);
			cursor.close();
		} else {
			Intent updateIntent = null;
			if  (isSmallWidget)  {   
				updateIntent = new Intent(this,WidgetProviderSmall.class);
			} else {
				updateIntent = new Intent(this,WidgetProviderLarge.class);
			}
			// The update targets only this widget id, and station_chosen flags that a station was
			// just picked.
			updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId});
			updateIntent.putExtra("station_chosen", true);
			
			// Keys join a size prefix with the widget id, so for small widget 42 they become
			// SMALL_STATION_ID42 and SMALL_STATION_IS_TIDE42, which keeps the two widget sizes and
			// each instance apart.
			SharedPreferences prefs = getSharedPreferences("WIDGET_PREFERENCES", MODE_PRIVATE);
			SharedPreferences.Editor	editor = prefs.edit();
			if (isSmallWidget) {
				editor.putInt("SMALL_STATION_ID" + widgetId, cursor.getInt(0));
				editor.putBoolean("SMALL_STATION_IS_TIDE" +  widgetId, cursor.getInt(7) > 0 ? false : true);
			} else {
				editor.putInt("LARGE_STATION_ID" + widgetId, cursor.getInt(0));
				editor.putBoolean("LARGE_STATION_IS_TIDE"+  widgetId, cursor.getInt(7) > 0 ? false : true);
			}
			// commit writes synchronously, so the values are stored before the broadcast below is
			// sent.
			editor.commit();
			cursor.close();
			
			sendBroadcast(updateIntent);
		}	
		finish();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.choose_station_action_bar, menu);
        
        // Reads the current intent, so a widget caller hides the second menu item.
        int callerWidgetId = getIntent().getIntExtra("widget_id", -1);
        if (callerWidgetId != -1 ) {
        	MenuItem item = menu.getItem(1);
        	item.setVisible(false);
        }
		return true;
	}
	
	 public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {

	        case android.R.id.home:
		        Intent intent = new Intent(this, HomeActivity.class);
		        // CLEAR_TOP returns to an existing HomeActivity instead of stacking a new one.
		        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		        startActivity(intent);
	    	    return true;
	    	    
	        case R.id.menu_search:
	            return onSearchRequested();
            
	        case R.id.menu_gps:
	    	    boolean isTide= false;
	    	    // Tab 0 counts as tide and every other tab as current; the result carries
	    	    // gps_choosing and no station id.
	    	    if (mTabsAdapter.getSelectedNavigationIndex() == 0) {
	    	    	isTide = true;
	    	    }
	    	    Intent returnIntent = new Intent();
				returnIntent.putExtra("layout_tag_choosing",layoutTagChoosing);
				returnIntent.putExtra("isTide_choosing", isTide);
				returnIntent.putExtra("gps_choosing", true);
				setResult(RESULT_OK, returnIntent);
				finish();
	    	    return true;
	            
	        default:
	            // Unrecognised items are still reported as handled.
	            return true;
	    }
	}
	 
	 public void onActivityResult(int requestCode, int resultCode, Intent data) {
	     super.onActivityResult(requestCode, resultCode, data); 
	     // Only successful results of the search request go on; a cancelled search leaves this
	     // screen open.
	     if (resultCode != RESULT_OK || requestCode != 13)
	    	 return;
	     
		if (widgetId == -1) {
			 // The search activity's own result intent is forwarded with the layout tag added, and
			 // isTide defaults to true when it is absent.
			 data.putExtra("layout_tag_choosing",layoutTagChoosing);
			 data.putExtra("isTide_choosing",data.getBooleanExtra("isTide_choosing", true));
			 setResult(RESULT_OK, data);
		} else {
			Intent updateIntent = null;
			if  (isSmallWidget)  {   
				updateIntent = new Intent(this,WidgetProviderSmall.class);
			} else {
				updateIntent = new Intent(this,WidgetProviderLarge.class);
			}
			updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId});
			updateIntent.putExtra("station_chosen", true);
			
			SharedPreferences prefs = getSharedPreferences("WIDGET_PREFERENCES", MODE_PRIVATE);
			SharedPreferences.Editor	editor = prefs.edit();
			if  (isSmallWidget) {
				// A search result without a station id stores -1.
				editor.putInt("SMALL_STATION_ID" + widgetId,  data.getIntExtra("station_id_choosing", -1));
				editor.putBoolean("SMALL_STATION_IS_TIDE" +  widgetId, data.getBooleanExtra("isTide_choosing", true));
			} else {
				editor.putInt("LARGE_STATION_ID" + widgetId,  data.getIntExtra("station_id_choosing", -1));
				editor.putBoolean("LARGE_STATION_IS_TIDE"+  widgetId, data.getBooleanExtra("isTide_choosing", true));
			}
			editor.commit();
			
			sendBroadcast(updateIntent);
		}	
		finish();
	     
	 }
}
