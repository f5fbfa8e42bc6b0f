/*
 * Lets the user pick the units and the number of forecast days of the home screen, each stored at
 * once in the "PREFERENCES" file as StationsListSettingsActivity stores them. Back returns
 * RESULT_OK to HomeActivity's request 33, and Up brings HomeActivity forward with "result_code" 33;
 * either way HomeActivity compares the stored values with its own and reloads its boxes on a
 * change.
 */
package com.weltevo.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.zenreno.app.R;

public class HomeSettingsActivity extends Activity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener{

	private SharedPreferences mPrefs;

	private RadioButton mFeet;
	private RadioButton mMeters;
	private RadioButton mOneDay;
	private RadioButton mTreeDays;
	private RadioButton mSevenDays;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
			
		mPrefs = getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);
		
		setContentView(R.layout.homet_settings_layout);
		setTitle(R.string.settings);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// HomeActivity reloads only when a value differs from its own, so the result is always OK.
		setResult(RESULT_OK);
		
		mFeet = (RadioButton) findViewById(R.id.SettingsFeetRadioButton);
		mMeters = (RadioButton) findViewById(R.id.SettingsMetersRadioButton);
		mOneDay = (RadioButton) findViewById(R.id.SettingsOneDayRadioButton);
		mTreeDays = (RadioButton) findViewById(R.id.SettingsTreeDaysRadioButton);
		mSevenDays = (RadioButton) findViewById(R.id.SettingsSevenDaysRadioButton);
		
		// Checked before the listeners are attached, so nothing is written back here.
		int pref = mPrefs.getInt("UNITS", 1);
		mFeet.setChecked(pref == 0);
		mMeters.setChecked(pref == 1);
		int days = mPrefs.getInt("PREVISION_DAYS", 7);
		mOneDay.setChecked(days == 1);
		mTreeDays.setChecked(days == 3);
		mSevenDays.setChecked(days == 7);
		
		mFeet.setOnCheckedChangeListener(this);
		mMeters.setOnCheckedChangeListener(this);
		mOneDay.setOnCheckedChangeListener(this);
		mTreeDays.setOnCheckedChangeListener(this);
		mSevenDays.setOnCheckedChangeListener(this);
		findViewById(R.id.SettingsFeetLayout).setOnClickListener(this);
		findViewById(R.id.SettingsMetersLayout).setOnClickListener(this);
		findViewById(R.id.SettingsOneDayLayout).setOnClickListener(this);
		findViewById(R.id.SettingsTreeDaysLayout).setOnClickListener(this);
		findViewById(R.id.SettingsSevenDaysLayout).setOnClickListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		// Only the checked button stores its value and unchecks the others of its group.
		if(!checked)
			return;
		
		SharedPreferences.Editor edit = mPrefs.edit();

		switch(button.getId()){
		case R.id.SettingsFeetRadioButton:
			edit.putInt("UNITS", 0);
			mMeters.setChecked(false);
			break;
		case R.id.SettingsMetersRadioButton:
			edit.putInt("UNITS", 1);
			mFeet.setChecked(false);
			break;
		case R.id.SettingsOneDayRadioButton:
			edit.putInt("PREVISION_DAYS", 1);
			mTreeDays.setChecked(false);
			mSevenDays.setChecked(false);
			break;
		case R.id.SettingsTreeDaysRadioButton:
			edit.putInt("PREVISION_DAYS", 3);
			mOneDay.setChecked(false);
			mSevenDays.setChecked(false);
			break;
		case R.id.SettingsSevenDaysRadioButton:
			edit.putInt("PREVISION_DAYS", 7);
			mOneDay.setChecked(false);
			mTreeDays.setChecked(false);
			break;
		}
		edit.commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home){
			// SINGLE_TOP hands the intent to the running HomeActivity's onNewIntent.
			Intent home = new Intent(this, HomeActivity.class);
			home.putExtra("result_code", 33);
			home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(home);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View view) {
		// Tapping anywhere on an option row checks its radio button.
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
		}
	}
}
