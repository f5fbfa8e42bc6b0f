/*
 * Shows tide predictions for one station: resolves the station from the launch intent, builds a
 * TideView, SunAndMoonView and DateView into an inflated layout, and shows a progress layout while
 * InitDataAsyncTask initialises the two views off the UI thread. When that task finishes it swaps
 * in the main view and wires the listeners. From then on, samples flow from TideView through
 * onSampleChanged into the date view, the value text, the arrow and the sun and moon view.
 * Picking a date relaunches the activity with a new "time" extra, and the action bar toggles
 * favourites, opens details and slides the sun and moon panel in or out.
 */
package com.weltevo.app.stations;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenreno.app.R;
import com.weltevo.app.HarmonicsFileSI;
import com.weltevo.app.HomeActivity;
import com.weltevo.app.details.DetailsActivity;
import com.weltevo.library.IStation;
import com.weltevo.library.ITide;
import com.weltevo.library.StationRef;
import com.weltevo.targets.app.provider.StationContentProvider;
import com.weltevo.views.DateView;
import com.weltevo.views.SunAndMoonView;
import com.weltevo.views.TideView;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Activity that shows the tide prediction graph, the sun and moon view and
 * the current tide value for a single station.
 */
public class TideActivity extends Activity implements View.OnClickListener,
		DatePickerDialog.OnDateSetListener, TideView.OnSampleChanged {
	/**
	 * Display unit from the "UNITS" preference, default 1; 0 shows feet and any other value shows
	 * metres.
	 */
	private int unit;

	/** station represented by this activity */
	private StationCursorAdapter.Tag tag;

	/**
	 * Midnight GMT of the shown day, taken from the "time" extra or the current time; onDateSet
	 * overwrites its date fields and passes it on as the next "time" extra, and the details screen
	 * also receives it.
	 */
	private Calendar baseTime;
	private TideView tideview;
	protected SunAndMoonView sunAndMoonView;
	protected DateView dateview;
	/**
	 * Inflated in onCreate but only set as content in onPostExecute, so the progress layout stays
	 * visible until init has finished.
	 */
	protected View mMainView;
	/**
	 * Duration in milliseconds shared by the show and hide slide animations.
	 */
	private final int animationDuration = 5000;
	private boolean mIsFavorite;
	/**
	 * Starts true, so the first toggle from the menu calls showSunAndMoonView.
	 */
	private boolean isSunMoonHidden = true;
	/**
	 * Counts onDateSet calls so that only alternate calls are handled; it is reset to 0 on every
	 * second call.
	 */
	private int dateSetTimesFired = 0;

	/**
	 * Async task that initializes the {@link TideView} and
	 * {@link SunAndMoonView} on a background thread and then shows the main
	 * view.
	 */
	private class InitDataAsyncTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Runs both potentially slow init calls on a worker thread; the views are only attached to
		 * the window in onPostExecute.
		 */
		@Override
		public Void doInBackground(Void... params) {
			initGraph();
			sunAndMoonView.init();
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			// Replaces the progress layout; findViewById below depends on mMainView being the
			// content view first.
			setContentView(mMainView);

			// clicking the logo opens its store page
			findViewById(R.id.FTMLogo).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.flytomap.marineapp.worldviewer.aisflytomap"));
					startActivity(intent);
				}
			});

			// Listeners are attached only after init, so no sample or date callback arrives before
			// the views hold their data.
			dateview.addOnDateSetListener(
					TideActivity.this);

			// Recomputes a start point from the current time rather than from the "time" extra:
			// the current time with seconds zeroed, minus 12 hours.
			Calendar c = Calendar.getInstance();
			Calendar baseTime = new GregorianCalendar(
					TimeZone.getTimeZone("GMT+0"));
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			c.setTimeInMillis(c.getTimeInMillis() - 12 * 60 * 60 * 1000);
			baseTime.setTimeInMillis(c.getTimeInMillis());

			Calendar now = Calendar.getInstance();
			long delta = now.getTimeInMillis() - baseTime.getTimeInMillis();
			// delta is about 720 minutes (12 h, plus the seconds zeroed earlier), so the minute
			// passed is about 720 - 480 = 240, i.e. the current time counted from 12 hours back,
			// less 8 hours.
			startGraph(delta / (60 * 1000) - (8 * 60));

		}
	}

	/**
	 * Get the Station represented by this Activity, either looked up by the
	 * "station_id" extra or taken from the serialized "station" extra.
	 */
	private StationCursorAdapter.Tag getTag() {
		ContentResolver cr = getContentResolver();

		Intent intent = getIntent();

		// A positive "station_id" takes priority; a missing extra (-1) or 0 falls back to the
		// serialized "station" extra.
		int stationId = intent.getIntExtra("station_id", -1);
		if (stationId > 0) {
			// First query maps the row _ID of getStationsPath's table to a record number read from
			// column 1. That number then addresses the full station row.
			Uri uri = Uri.parse(StationContentProvider.CONTENT_URI + getStationsPath());
			Cursor c = cr.query(uri, null, "_ID = ?", new String[] { Integer
					.toString(stationId) }, null);
			if (c == null) {
				return null;
			}
			if (!c.moveToFirst()) {
				c.close();
				return null;
			}
			int rn = c.getInt(1);
			c.close();

			uri = Uri.parse(StationContentProvider.CONTENT_URI + "/station/"
					+ rn);
			c = cr.query(uri, null, null, null, null);
			c.moveToFirst();

			StationCursorAdapter.Tag tag = new StationCursorAdapter.Tag();
			// Fills the Tag from every column of the station cursor positioned on its first row.
			tag.fillFromFullCursor(c);
			c.close();
			return tag;
		} else {
			try {
				return (StationCursorAdapter.Tag) intent
						.getSerializableExtra("station");
			} catch (ClassCastException cce) {
				// A wrong extra type yields null, and onCreate then finishes the activity.
				return null;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences prefs = this.getSharedPreferences("PREFERENCES",
				MODE_PRIVATE);
		// Read before the first sample arrives, because onSampleChanged converts based on this
		// value.
		unit = prefs.getInt("UNITS", 1);

		tag = getTag();
		if (tag == null) {
			// Without a station there is nothing to show, so the activity closes before any view
			// is built.
			finish();
			return;
		}
		
		ContentResolver cr = getContentResolver();
		Uri uri = Uri.parse(StationContentProvider.CONTENT_URI
				+ "/station/" + tag.recordNumber + "/is_favorite");
		Cursor c = cr.query(uri, null, null, null, null);
		// The station counts as a favourite when the is_favorite query returns at least one row.
		mIsFavorite = c.moveToFirst();
		c.close();

		StationRef st_ref = new StationRef(HarmonicsFileSI.getInstance()
				.getFilePath(), tag.recordNumber, tag.name, tag.lat, tag.lng,
				tag.timeZone, tag.isReference, tag.isCurrent);

		IStation station = createStation(st_ref);
		Calendar minTime = Calendar.getInstance();
		// A positive "time" extra (set by onDateSet) replaces the current time as the day to
		// display.
		if (getIntent().getLongExtra("time", 0) > 0)
			minTime.setTimeInMillis(getIntent().getLongExtra(
					"time", 0));

		// This local calendar shadows the field; the views receive it, while the field gets a GMT
		// midnight copy.
		Calendar baseTime = new GregorianCalendar(TimeZone.getTimeZone("GMT+0"));
		minTime.set(Calendar.SECOND, 0);
		minTime.set(Calendar.MILLISECOND, 0);
		this.baseTime = (Calendar) baseTime.clone();
		// Copies minTime's instant and then clears the time-of-day fields in GMT. For example,
		// 15:42 GMT on some day becomes 00:00 GMT of that same day.
		this.baseTime.setTimeInMillis(minTime.getTimeInMillis());
		this.baseTime.set(Calendar.HOUR_OF_DAY, 0);
		this.baseTime.set(Calendar.MINUTE, 0);
		this.baseTime.set(Calendar.SECOND, 0);
		this.baseTime.set(Calendar.MILLISECOND, 0);

		minTime.setTimeInMillis(minTime.getTimeInMillis() - 12 * 60 * 60 * 1000);
		// Views start 12 hours before minTime, so the chosen moment sits half a day into the
		// graph.
		baseTime.setTimeInMillis(minTime.getTimeInMillis());

		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMainView = inflater
				.inflate(R.layout.tidecurrentlayout, null);

		setTitle(station.getStationName());
		
		// get the action bar
		ActionBar actionBar = getActionBar();
		//show back button in action bar
		actionBar.setDisplayHomeAsUpEnabled(true);

		// TideView shows the number of days given by "PREVISION_DAYS", default 7.
		try {
			addGraph(station, baseTime, prefs.getInt("PREVISION_DAYS", 7), inflater);

			((RelativeLayout) mMainView
					.findViewById(R.id.tideCurrentTimeLineArea))
					.addView(sunAndMoonView = new SunAndMoonView(
							TideActivity.this, baseTime, station));

			((RelativeLayout) mMainView.findViewById(R.id.tideCurrentDateArea))
					.addView(dateview = new DateView(TideActivity.this));

		} catch (IllegalArgumentException iae) {
			// Without its views the screen cannot be shown.
			finish();
			return;
		}

		// Shows the progress layout until InitDataAsyncTask sets mMainView as content.
		this.setContentView(R.layout.loadprogresslayout);
		new InitDataAsyncTask().execute();

		// tell the user that clicking on the favorite icon will add it to
		// favorite
		if (prefs.getBoolean("SHOW_FAVORITES_INSTRUCTIONS", true)) {
			prefs.edit().putBoolean("SHOW_FAVORITES_INSTRUCTIONS", false)
					.commit();
			Toast.makeText(getApplicationContext(),
					getString(R.string.favortes_instructions),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Path of the provider table in which getTag looks the "station_id" up.
	 */
	protected String getStationsPath() {
		return "/tides";
	}

	protected IStation createStation(StationRef st_ref) {
		return HarmonicsFileSI.getInstance().getTide(st_ref);
	}

	/**
	 * Adds the graph to the graph area and the value display to the display area of mMainView.
	 */
	protected void addGraph(IStation station, Calendar baseTime, int days,
			LayoutInflater inflater) {
		((RelativeLayout) mMainView
				.findViewById(R.id.tideCurrentGraphArea))
				.addView(tideview = new TideView(TideActivity.this,
						baseTime, (ITide) station, days));

		// add current tide info to layout
		RelativeLayout tideCurrentDisplayArea = ((RelativeLayout) mMainView
				.findViewById(R.id.tideCurrentDisplayArea));
		View topLayout = inflater.inflate(
				R.layout.tide_top, tideCurrentDisplayArea,
				false);
		RelativeLayout.LayoutParams topLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		topLayout.setLayoutParams(topLayoutParams);
		tideCurrentDisplayArea.addView(topLayout);
	}

	/**
	 * Runs on InitDataAsyncTask's worker thread.
	 */
	protected void initGraph() {
		tideview.init();
	}

	/**
	 * Attaches this activity to the initialised graph and moves its cursor to the given minute.
	 */
	protected void startGraph(long minute) {
		tideview.setOnSampleChangeListener(TideActivity.this);
		tideview.setMinute(minute);
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * Years outside 2008 to 2080 only raise an alert; accepted dates restart the activity for that
	 * day.
	 */
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// Only every other call of this callback is handled
		dateSetTimesFired++;
		// First call: the counter becomes 1 and the date is processed; second call: the counter
		// reaches 2, is reset to 0 and returns.
		if (dateSetTimesFired > 1) {
			dateSetTimesFired = 0;
			return;
		}
		if (year < 2008 || year > 2080) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String msg = null;
			if (year < 2008) {
				msg = getResources().getString(
						R.string.alert_prev_date_min);
			} else {
				msg = getResources().getString(
						R.string.alert_prev_date_max);
			}
			builder.setTitle(getResources().getString(R.string.error));
			builder.setMessage(msg);
			builder.setPositiveButton(getResources()
					.getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
			builder.show();
			return;
		}
		// Update current baseTime with new Date information
		baseTime.set(Calendar.YEAR, year);
		baseTime.set(Calendar.MONTH, monthOfYear);
		baseTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);

		// Recreate this activity with the date information as new time extra
		boolean from_home = getIntent().getBooleanExtra("from_home", false);
		finish();
		Intent intent = new Intent(this, getClass());
		// The relaunch always uses the station_id route in getTag, even if this instance was
		// started with a serialized station.
		intent.putExtra("station_id", tag._id);
		intent.putExtra("from_home", from_home);
		intent.putExtra("time", baseTime.getTimeInMillis());
		startActivity(intent);
	}

	@Override
	public void onSampleChanged(Calendar c, float sample,
			float instantaneousRate, int isGrowing) {
		dateview.setDate(c.getTimeInMillis());
		String unitText = "";
		double showedSample = sample;
		// For unit 0 the sample is converted from metres to feet. For example, 1.5 gives 4.92126,
		// shown as "4.92 ft".
		if (unit == 0) {
			showedSample = showedSample * 3.2808399;
			unitText = "ft";
		} else {
			unitText = "m";
		}

		// Any isGrowing value other than 1 shows the red arrow.
		if (isGrowing == 1) {
			ImageView tideTopImage = (ImageView) findViewById(R.id.TideTopImage);
			tideTopImage.setImageResource(R.drawable.green_arrow);
		} else {
			ImageView tideTopImage = (ImageView) findViewById(R.id.TideTopImage);
			tideTopImage.setImageResource(R.drawable.red_arrow);
		}

		// Locale.US keeps the decimal separator a dot whatever the device locale.
		String value = String.format(Locale.US, "%4.2f", showedSample) + " "
				+ unitText;

		TextView valueText = (TextView) findViewById(R.id.TideValue);
		valueText.setText(value);
		// The sun and moon view gets the raw sample, not the converted display value.
		sunAndMoonView.onSampleChanged(c, sample, instantaneousRate, isGrowing);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.tc_action_bar, menu);

		// Relies on menu order in tc_action_bar: index 1 gets the favourite icon and index 3 is
		// shown only in landscape.
		MenuItem favorite = menu.getItem(1);
		//set the image for the favorite icon
		if(mIsFavorite)
			favorite.setIcon(R.drawable.ic_favorite);
		else
			favorite.setIcon(R.drawable.ic_favorite_not);
		
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			menu.getItem(3).setVisible(false);
		else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			menu.getItem(3).setVisible(true);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Handle selection of 1) action bar icons 2) overflow menu items
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.details:
			Intent intent = new Intent(this,
                    DetailsActivity.class);
			// The Tag is passed as the serialized "station" extra, the same key getTag falls back
			// to.
			intent.putExtra("station", tag);
			intent.putExtra("time", baseTime.getTimeInMillis());
			startActivity(intent);
			return true;
		case R.id.add_to_favorites:
			ContentResolver cr = getContentResolver();
			// The flag, the icon and the provider row change together, so the icon matches the
			// stored state without another query.
			if (mIsFavorite) {
				mIsFavorite = false;
				item.setIcon(R.drawable.ic_favorite_not);
				Uri uri = Uri.parse(StationContentProvider.CONTENT_URI + "/favorites/del/" + tag.recordNumber);
				cr.delete(uri, null, null);
			} else {
				mIsFavorite = true;
				item.setIcon(R.drawable.ic_favorite);
				Uri uri = Uri.parse(StationContentProvider.CONTENT_URI + "/favorites/add/" + tag.recordNumber);
				cr.insert(uri, null);
			}
			return true;
		case R.id.date:
			// Use the current date as the default date in the picker
			final Calendar c = Calendar.getInstance();
			int mDay = c.get(Calendar.DAY_OF_MONTH);
			int mMonth = c.get(Calendar.MONTH);
			int mYear = c.get(Calendar.YEAR);
			DatePickerDialog dialog;

			// This activity is the OnDateSetListener, so picking a date goes to onDateSet with its
			// alternate-call counter.
			dialog = new DatePickerDialog(this, this, mYear, mMonth, mDay);
			dialog.show();

			return true;

		case R.id.sunmoon_menu_item:
			if (!isSunMoonHidden) {
				hideSunAndMoonView();
				isSunMoonHidden = true;
			} else {
				showSunAndMoonView();
				isSunMoonHidden = false;
			}

			return true;

		case android.R.id.home:	// home icon in action bar clicked;
			Intent home;
			if (getIntent().getBooleanExtra("from_home", false)) {
				home = new Intent(this, HomeActivity.class);
			}
			else { 
				home = new Intent(this, StationsListActivity.class);
			}
			// CLEAR_TOP removes activities above the target if it is already in the task, instead
			// of adding another copy.
			home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(home);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Method that displays the SunAndMoonLayout in landscape mode
	 */
	private void showSunAndMoonView() {
		// Both layouts are looked up in mMainView, which is the content view once init has
		// finished.
		final RelativeLayout tideCurrentGraphArea = (RelativeLayout) (mMainView
				.findViewById(R.id.tideCurrentGraphArea));

		final RelativeLayout sunAndMoonLayout = (RelativeLayout) (mMainView
				.findViewById(R.id.tideCurrentTimeLineArea));

		// calculate the width for the Sun and Moon View (it should have the
		// half of the width of the application)
		View v = this.findViewById(R.id.tideCurrentTopArea);
		DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
		int width = displaymetrics.widthPixels;
		// The panel height is the screen height minus the top area's current measured height.
		int height = displaymetrics.heightPixels - v.getHeight();
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				width / 2, height);

		RelativeLayout tideCurrentMain = (RelativeLayout) this
				.findViewById(R.id.tideCurrentMain);

		// The panel is resized to half the screen width before it becomes visible and starts
		// sliding.
		tideCurrentMain.updateViewLayout(sunAndMoonLayout, lp);
		sunAndMoonLayout.setVisibility(View.VISIBLE);

		// The panel slides in from one full own width to the left; fill-after keeps it at its end
		// position.
		TranslateAnimation anim = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
		anim.setDuration(animationDuration);
		anim.setFillAfter(true);

		// The graph slides right by half the screen width, the same as the panel width set above.
		TranslateAnimation animGraph = new TranslateAnimation(0,
				width / 2, 0, 0);
		animGraph.setDuration(animationDuration);

		animGraph.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationEnd(Animation animation) {
				tideCurrentGraphArea.clearAnimation();
				tideCurrentGraphArea.invalidate();
				// get the current position of tidecurrentGraphLaout
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tideCurrentGraphArea
						.getLayoutParams();

				// The animation only moved the drawing, so the end handler sets a left margin
				// equal to the panel width to keep the graph in its shifted place.
				lp.setMargins(sunAndMoonLayout.getWidth(), 0, 0, 0);
				tideCurrentGraphArea.setLayoutParams(lp);

			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {

			}
		});

		sunAndMoonLayout.startAnimation(anim);
		tideCurrentGraphArea.startAnimation(animGraph);

	}

	/**
	 * Method that hides the sun and moon view in landscape mode when user wants
	 * to see the previsions in full-screen
	 */
	private void hideSunAndMoonView() {
		final RelativeLayout tideCurrentGraphArea = (RelativeLayout) (mMainView
				.findViewById(R.id.tideCurrentGraphArea));

		final RelativeLayout sunAndMoonLayout = (RelativeLayout) (mMainView
				.findViewById(R.id.tideCurrentTimeLineArea));

		// Reverses showSunAndMoonView: the panel slides out by its own width to the left.
		TranslateAnimation anim = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
		anim.setDuration(animationDuration);

		// The graph moves left by the panel's current width, back to its unshifted position.
		TranslateAnimation animGraph = new TranslateAnimation(0,
				-sunAndMoonLayout.getWidth(), 0, 0);
		animGraph.setDuration(animationDuration);

		animGraph.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationEnd(Animation animation) {
				tideCurrentGraphArea.clearAnimation();
				tideCurrentGraphArea.invalidate();
				// The panel is hidden and the graph margin reset only when the graph animation
				// ends, so both animations finish first.
				sunAndMoonLayout.setVisibility(View.INVISIBLE);
				// get the current position of tidecurrentGraphLaout
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tideCurrentGraphArea
						.getLayoutParams();

				lp.setMargins(0, 0, 0, 0);
				tideCurrentGraphArea.setLayoutParams(lp);
			}

			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationStart(Animation animation) {
			}
		});

		sunAndMoonLayout.startAnimation(anim);
		tideCurrentGraphArea.startAnimation(animGraph);

	}
}
