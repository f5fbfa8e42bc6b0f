/*
 * Lets the user set one home-screen widget's unit and station mode, and writes each choice
 * straight into the widget preference file under keys suffixed with the widget id. onCreate reads
 * the id and size from the launching intent, wires the radio buttons and the rows around them,
 * then initCheckers restores the stored state. After that, every check change goes through
 * onCheckedChanged, which saves it and unchecks the paired button. Leaving the screen broadcasts
 * an update to the small or large provider so the widget redraws, except when the user went on to
 * pick a specific station.
 */
package com.weltevo.app.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.zenreno.app.R;
import com.weltevo.app.choose.ChooseStationActivity;

public class WidgetConfigurationActivity extends Activity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener 
{
	/**
	 * Widget id from the launching intent, or -1 if absent; it is appended to every preference key
	 * so each widget instance keeps its own settings.
	 */
	private int mWidgetId;
	/**
	 * Selects between the SMALL_ and LARGE_ preference keys and decides which provider class gets
	 * the update broadcast.
	 */
	private boolean isSmallWidget;
	
	private RadioButton mFeet, mMeters, mClosestCurrent, mClosestTide;
	private SharedPreferences mPrefs;
	/**
	 * Set just before handing off to the station chooser, so onPause skips its update broadcast.
	 */
	private boolean isChoosingStation   =   false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		mWidgetId = getIntent().getIntExtra("widget_id", -1);
		isSmallWidget = getIntent().getBooleanExtra("is_small_widget", false);
		setContentView(R.layout.app_widget_config_layout);
		
		mPrefs = getSharedPreferences(WidgetProvider.WIDGET_PREFERENCES, Context.MODE_PRIVATE);
		mFeet = (RadioButton) findViewById(R.id.WidgetConfigFeetRadioButton);
		mFeet.setOnCheckedChangeListener(this);
		
		mMeters = (RadioButton) findViewById(R.id.WidgetConfigMetersRadioButton);
		mMeters.setOnCheckedChangeListener(this);
		
		mClosestTide = (RadioButton) findViewById(R.id.WidgetConfigClosestTideRadioButton);
		mClosestTide.setOnCheckedChangeListener(this);
		
		mClosestCurrent = (RadioButton) findViewById(R.id.WidgetConfigClosestCurrentRadioButton);
		mClosestCurrent.setOnCheckedChangeListener(this);	
		
		// The listeners are already attached, so each setChecked(true) in initCheckers also runs
		// onCheckedChanged and writes the shown choice back to the preferences.
		initCheckers();
		
		findViewById(R.id.WidgetConfigFeetLayout).setOnClickListener(this);
	    findViewById(R.id.WidgetConfigMetersLayout).setOnClickListener(this);
	    findViewById(R.id.WidgetConfigClosestTideLayout).setOnClickListener(this);
	    findViewById(R.id.WidgetConfigClosestCurrentLayout).setOnClickListener(this);
	    findViewById(R.id.WidgetConfigChooseStationTextView).setOnClickListener(this);
	    
	}
	
	/**
	 * Restores both radio pairs from stored preferences. Units are 0 for feet and 1 for meters;
	 * any other value leaves both unit buttons unchecked.
	 */
	private void initCheckers()
	{
		int unit = -1;
		
		if (isSmallWidget)
    	{
			unit = mPrefs.getInt(WidgetProvider.SMALL_UNIT + mWidgetId,  -1);
    	}
    	else
    	{
    		unit = mPrefs.getInt(WidgetProvider.LARGE_UNIT + mWidgetId,  -1);
    	}
		
		// No unit stored for this widget yet: fall back to the app's unit setting
		if (unit == -1)
    	{
    		// Example: a new widget has no SMALL_UNIT entry, so -1 falls through to the app's
    		// "UNITS" setting, which itself defaults to 1 and checks meters.
    		SharedPreferences mainActivityPrefs = getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);
    		unit = mainActivityPrefs.getInt("UNITS",  1);
    	}
		
		if (unit == 0)
    	{
    		mFeet.setChecked(true);
    		mMeters.setChecked(false);
    	}
    	else if (unit == 1)
    	{
    		mFeet.setChecked(false);
    		mMeters.setChecked(true);
    	}
		
		
		boolean isTide = true;
		int stationId = -1;
		
    	if (isSmallWidget)
    	{
    		isTide = mPrefs.getBoolean(WidgetProvider.SMALL_STATION_IS_TIDE + mWidgetId, true);
    		stationId = mPrefs.getInt(WidgetProvider.SMALL_STATION_ID + mWidgetId,  -1);
    	}
    	else
    	{
    		isTide = mPrefs.getBoolean(WidgetProvider.LARGE_STATION_IS_TIDE + mWidgetId, true);
    		stationId = mPrefs.getInt(WidgetProvider.LARGE_STATION_ID + mWidgetId,  -1);
    	}
		
		// A negative id means a closest-station mode or nothing stored (-1). An id of 0 or more is
		// a specific station, so neither closest button is checked. With nothing stored, isTide
		// defaults to true and closest tide is shown.
		if (stationId < 0)
		{
			if (isTide)
			{
				mClosestTide.setChecked(true);
				mClosestCurrent.setChecked(false);
			}
			else
			{
				mClosestTide.setChecked(false);
				mClosestCurrent.setChecked(true);
			}
		}

	}
	
	/**
	 * Saves the new state and unchecks the partner button to keep each pair exclusive. Only
	 * checked events write values; unchecked events, including those caused by the partner's
	 * setChecked(false), commit an empty edit.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	{
		SharedPreferences.Editor editor = mPrefs.edit();

		switch (buttonView.getId()) 
		{
			
			case R.id.WidgetConfigClosestCurrentRadioButton:
			{
				if (isChecked)
				{
					if (isSmallWidget)
					{
						editor.putBoolean(WidgetProvider.SMALL_STATION_IS_TIDE + mWidgetId, false);
						// -3 is the closest-current marker; it replaces any specific station id,
						// so choosing this mode discards a chosen station.
						editor.putInt(WidgetProvider.SMALL_STATION_ID + mWidgetId, -3);
					}
					else
					{
						editor.putBoolean(WidgetProvider.LARGE_STATION_IS_TIDE + mWidgetId, false);
						editor.putInt(WidgetProvider.LARGE_STATION_ID + mWidgetId, -3);
					}
					mClosestTide.setChecked(false);
				}
				break;
			}
				
			case R.id.WidgetConfigClosestTideRadioButton:
			{
				if (isChecked)
				{
					if (isSmallWidget)
					{
						editor.putBoolean(WidgetProvider.SMALL_STATION_IS_TIDE + mWidgetId, true);
						// -2 is the closest-tide marker and likewise overwrites any specific
						// station id.
						editor.putInt(WidgetProvider.SMALL_STATION_ID + mWidgetId, -2);
					}
					else
					{
						editor.putBoolean(WidgetProvider.LARGE_STATION_IS_TIDE + mWidgetId, true);
						editor.putInt(WidgetProvider.LARGE_STATION_ID + mWidgetId, -2);
					}
					mClosestCurrent.setChecked(false);
				}
				break;
			}
			
			case R.id.WidgetConfigFeetRadioButton:
			{
				if (isChecked)
				{
					if (isSmallWidget)
					{
						editor.putInt(WidgetProvider.SMALL_UNIT + mWidgetId, 0);
					}
					else
					{
						editor.putInt(WidgetProvider.LARGE_UNIT + mWidgetId, 0);
					}
					mMeters.setChecked(false);
				}
					
				break;
			}
				
			case R.id.WidgetConfigMetersRadioButton:
				if (isChecked)
				{
					if (isSmallWidget)
					{
						editor.putInt(WidgetProvider.SMALL_UNIT + mWidgetId, 1);
					}
					else
					{
						editor.putInt(WidgetProvider.LARGE_UNIT + mWidgetId, 1);
					}
					mFeet.setChecked(false);
				}
				break;
		}
		
		// commit writes synchronously, so the values are stored before onPause sends its update
		// broadcast.
		editor.commit();
	}

	/**
	 * A click on a whole row checks its radio button, which then runs onCheckedChanged; the
	 * choose-station text opens the station list.
	 */
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
		
			case R.id.WidgetConfigFeetLayout:
			{
				mFeet.setChecked(true);
				break;
			}
			
			case R.id.WidgetConfigMetersLayout:
			{
				mMeters.setChecked(true);
				break;
			}
			
			case R.id.WidgetConfigClosestTideLayout:
			{
				mClosestTide.setChecked(true);
				break;
			}
			
			case R.id.WidgetConfigClosestCurrentLayout:
			{
				mClosestCurrent.setChecked(true);
				break;
			}
			
			case R.id.WidgetConfigChooseStationTextView:
			{
				startChooseStationActivity();
				break;
		    }
		}
		
	}
	
	/**
	 * Passes the same widget id and size to the chooser and finishes this screen, so the chooser
	 * handles the rest of the configuration.
	 */
	private void startChooseStationActivity()
	{

    	isChoosingStation = true;
		
		Intent intent = new Intent(this, ChooseStationActivity.class);
		intent.putExtra("is_small_widget", isSmallWidget);
    	intent.putExtra("widget_id", mWidgetId);
		
		startActivity(intent);
		finish();
	}	
	
	/**
	 * Runs on every pause, not only on exit, so the widget is asked to redraw whenever this screen
	 * goes to the background.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		if (!isChoosingStation)
		{
			Intent intent = null;
			
			if (isSmallWidget)
			{
				intent = new Intent(this, WidgetProviderSmall.class);
			}
			else
			{
				intent = new Intent(this, WidgetProviderLarge.class);
				
			}
			
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			// Only this widget's id is sent, so other widgets of the same provider are not
			// redrawn.
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { mWidgetId });
			intent.putExtra("station_chosen", true);
			
			sendBroadcast(intent);
		}
	}
	
	
	

}
