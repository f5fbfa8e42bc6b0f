/*
 * Lets the user pick units, number of forecast days and station listing order, each stored at once
 * in the "PREFERENCES" file that the stations list reads. The radio buttons sit in separate
 * layouts, so onCheckedChanged both saves the chosen value and unchecks the other buttons of its
 * group by hand. Tapping a row layout in onClick just checks its button, which goes through the
 * same listener.
 */
package com.weltevo.app.stations;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Toast;

import com.zenreno.app.R;
import com.weltevo.app.Consts;

public class StationsListSettingsActivity extends Activity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener{

	/**
	 * Shared preferences opened in onCreate; the other methods need onCreate to have run first.
	 */
	public static SharedPreferences mPrefs;

	private RadioButton mFeet;
	private RadioButton mMeters;
	private RadioButton mOneDay;
	private RadioButton mTreeDays;
	private RadioButton mSevenDays;
	private RadioButton mAlphabet;
	private RadioButton mDistance;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
			
		mPrefs = getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);
		
		setContentView(R.layout.stations_list_settings_layout);
		setTitle(R.string.settings);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		mFeet = (RadioButton) findViewById(R.id.SettingsFeetRadioButton);
		mFeet.setOnCheckedChangeListener(this);
		mMeters = (RadioButton) findViewById(R.id.SettingsMetersRadioButton);
		mMeters.setOnCheckedChangeListener(this);
		mOneDay = (RadioButton) findViewById(R.id.SettingsOneDayRadioButton);
		mOneDay.setOnCheckedChangeListener(this);
		mTreeDays = (RadioButton) findViewById(R.id.SettingsTreeDaysRadioButton);
		mTreeDays.setOnCheckedChangeListener(this);
		mSevenDays = (RadioButton) findViewById(R.id.SettingsSevenDaysRadioButton);
		mSevenDays.setOnCheckedChangeListener(this);
		mAlphabet = (RadioButton) findViewById(R.id.SettingsAlphabetOrderRadioButton);
		mAlphabet.setOnCheckedChangeListener(this);
		mDistance = (RadioButton) findViewById(R.id.SettingsDistanceOrderRadioButton);
		mDistance.setOnCheckedChangeListener(this);
		// Runs after the listeners are attached, so each setChecked(true) here also passes through
		// onCheckedChanged and writes the same value back.
		initCheckers();
		findViewById(R.id.SettingsFeetLayout).setOnClickListener(this);
		findViewById(R.id.SettingsMetersLayout).setOnClickListener(this);
		findViewById(R.id.SettingsOneDayLayout).setOnClickListener(this);
		findViewById(R.id.SettingsTreeDaysLayout).setOnClickListener(this);
		findViewById(R.id.SettingsSevenDaysLayout).setOnClickListener(this);
		findViewById(R.id.SettingsAlphabetLayout).setOnClickListener(this);
		findViewById(R.id.SettingsDistanceLayout).setOnClickListener(this);
	}

	private void initCheckers() {

		// Values other than 0 or 1 leave both unit buttons as the layout set them.
		int pref = mPrefs.getInt("UNITS", 1);
		if(pref == 0){
			mFeet.setChecked(true);
			mMeters.setChecked(false);
		} else if(pref == 1){
			mFeet.setChecked(false);
			mMeters.setChecked(true);
			}
		
		// Only 1, 3 and 7 days are recognised; any other stored value checks no day button.
		int days = mPrefs.getInt("PREVISION_DAYS", 7);
		if(days == 7){
			mOneDay.setChecked(false);
			mTreeDays.setChecked(false);
			mSevenDays.setChecked(true);
		} else if(days == 3){
			mOneDay.setChecked(false);
			mTreeDays.setChecked(true);
			mSevenDays.setChecked(false);
		} else if(days == 1){
			mOneDay.setChecked(true);
			mTreeDays.setChecked(false);
			mSevenDays.setChecked(false);
		}
		
		// If "DISTANCE" is stored while Consts.latitude is 0, the checking below hits the
		// listener's toast branch and unchecks the distance button, but the stored value stays
		// "DISTANCE".
		String order = mPrefs.getString("LISTING_ORDER", "DISTANCE");
		if(order.equals("ALPHABET")){
			mAlphabet.setChecked(true);
			mDistance.setChecked(false);
		} else if (order.equals("DISTANCE")){
			mAlphabet.setChecked(false);
			mDistance.setChecked(true);
		}

	}


	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		
		// Unchecking a sibling fires this listener again with checked false, which writes nothing;
		// only the checked button stores its value.
		SharedPreferences.Editor edit = mPrefs.edit();

		switch(button.getId()){

		case R.id.SettingsFeetRadioButton:
			if(checked){
				edit.putInt("UNITS", 0);
				mMeters.setChecked(false);
			}
			break;
			
		case R.id.SettingsMetersRadioButton:
			if(checked){
				edit.putInt("UNITS", 1);
				mFeet.setChecked(false);
			}
			break;
			
		case R.id.SettingsOneDayRadioButton:
			if(checked){
				edit.putInt("PREVISION_DAYS", 1);
				mTreeDays.setChecked(false);
				mSevenDays.setChecked(false);
			}
			break;
			
		case R.id.SettingsTreeDaysRadioButton:
			if(checked){
				edit.putInt("PREVISION_DAYS", 3);
				mOneDay.setChecked(false);
				mSevenDays.setChecked(false);
			}
			break;
			
		case R.id.SettingsSevenDaysRadioButton:
			if(checked){
				edit.putInt("PREVISION_DAYS", 7);
				mTreeDays.setChecked(false);
				mOneDay.setChecked(false);
			}
			break;
			
		case R.id.SettingsAlphabetOrderRadioButton:
			if(checked){
				edit.putString("LISTING_ORDER", "ALPHABET");
				mDistance.setChecked(false);
			}
			break;
			
		case R.id.SettingsDistanceOrderRadioButton:
			if(checked){
				// The distance order is saved only when Consts.latitude is nonzero; otherwise a
				// toast is shown and the button is unchecked again, leaving the stored order
				// unchanged.
				if(Consts.latitude != 0){
					edit.putString("LISTING_ORDER", "DISTANCE");
					mAlphabet.setChecked(false);
				} else{
					Toast.makeText(this, R.string.no_location, Toast.LENGTH_LONG).show();
					mDistance.setChecked(false);
				}
			break;
			}
		}
		// Commits on every call, so each choice is stored before the user leaves the screen.
		edit.commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home: {
	        	Intent backIntent = new Intent(this, StationsListActivity.class);
				// Returns to the stations list, clearing the screens above it, and leaves this
				// activity running.
				backIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(backIntent);
	        	return true;
	        }
	        
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}

	@Override
	public void onClick(View view) {
		// Tapping anywhere on an option row checks its radio button, and the check listener then
		// saves the value.
		switch(view.getId()){
		case R.id.SettingsFeetLayout:
			mFeet.setChecked(true);
			break;
		case R.id.SettingsMetersLayout:
			mMeters.setChecked(true);
			break;
		case R.id.SettingsOneDayLayout:
			mOneDay.setChecked(true);
			break;
		case R.id.SettingsTreeDaysLayout:
			mTreeDays.setChecked(true);
			break;
		case R.id.SettingsSevenDaysLayout:
			mSevenDays.setChecked(true);
			break;
		case R.id.SettingsAlphabetLayout:
			mAlphabet.setChecked(true);
			break;
		case R.id.SettingsDistanceLayout:
			mDistance.setChecked(true);
			break;
		}
	}
}
