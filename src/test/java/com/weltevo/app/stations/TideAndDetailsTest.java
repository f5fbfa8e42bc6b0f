/*
 * Tests the tide screen and what it opens: its title, graph and height text, the favourites
 * toggle, the date dialog relaunch, the relaunched graph and date view, and a non-tide id that
 * closes it. They also cover a DateView keeping its time on a new date, and the details page's
 * HTML. open resolves a tide station through Launch.station, keeps its id, record number and name
 * in fields, and builds TideActivity. It returns once the height text ends in " m". isFavorite
 * queries the provider, and pick drives the date dialog and returns the relaunch intent.
 */
package com.weltevo.app.stations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.weltevo.app.Launch;
import com.weltevo.app.details.DetailsActivity;
import com.weltevo.targets.app.provider.StationContentProvider;
import com.weltevo.views.DateView;
import com.weltevo.views.TideView;
import com.zenreno.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class TideAndDetailsTest {

	/**
	 * Set by open; tests read these only after calling it.
	 */
	private int mId;
	/**
	 * The record number builds the favourite URIs, while the id is what goes into station_id.
	 */
	private int mRecordNumber;
	private String mName;

	/** Opens the screen of a tide station as the stations list does, with its "station_id". */
	private TideActivity open() {
		Launch.app();
		Cursor tide = Launch.station("/tides", "Battery");
		mId = tide.getInt(StationCursorAdapter.ID_INDEX);
		mRecordNumber = tide.getInt(StationCursorAdapter.RECORDNUMBER_INDEX);
		mName = tide.getString(StationCursorAdapter.NAME_INDEX);
		tide.close();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TideActivity.class).putExtra("station_id", mId);
		TideActivity activity = Robolectric.buildActivity(TideActivity.class, intent).setup().get();
		// The wait ends only when the height text is in metres.
		Launch.until(() -> activity.findViewById(R.id.TideValue) != null
				&& ((TextView) activity.findViewById(R.id.TideValue)).getText().toString().endsWith(" m"));
		return activity;
	}

	private boolean isFavorite() {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				Uri.parse(StationContentProvider.CONTENT_URI + "/station/" + mRecordNumber + "/is_favorite"),
				null, null, null, null);
		// A station counts as favourite when the is_favorite query returns at least one row.
		boolean favorite = c.moveToFirst();
		c.close();
		return favorite;
	}

	@Test
	public void aTideStationShowsItsGraphAndHeight() {
		TideActivity activity = open();

		assertEquals(mName, activity.getTitle().toString());
		assertTrue(((ViewGroup) activity.findViewById(R.id.tideCurrentGraphArea)).getChildAt(0) instanceof TideView);
		// The regex allows leading spaces and a minus sign, then digits, a point, exactly two
		// decimals and " m", for example " 1.23 m" or "-0.45 m".
		assertTrue(((TextView) activity.findViewById(R.id.TideValue)).getText().toString().matches(" *-?\\d+\\.\\d\\d m"));
	}

	@Test
	public void theFavouriteToggleAddsAndRemovesTheStation() {
		TideActivity activity = open();
		assertFalse(isFavorite());

		shadowOf(activity).clickMenuItem(R.id.add_to_favorites);
		assertTrue(isFavorite());
		Cursor favorites = activity.getContentResolver().query(
				Uri.parse(StationContentProvider.CONTENT_URI + "/favorites"), null, null, null, null);
		assertTrue(favorites.moveToFirst());
		// The favourites row keeps the station name at NAME_INDEX.
		assertEquals(mName, favorites.getString(StationCursorAdapter.NAME_INDEX));
		favorites.close();

		// Clicking the same menu item a second time must remove the favourite.
		shadowOf(activity).clickMenuItem(R.id.add_to_favorites);
		assertFalse(isFavorite());
	}

	/** Picks a day in the screen's date dialog; returns the intent that relaunches the screen. */
	private static Intent pick(TideActivity activity, int year, int month, int day) {
		shadowOf(activity).clickMenuItem(R.id.date);
		// The latest dialog is taken to be the one the date menu item just opened.
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(year, month, day);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The relaunch intent may be started after the click returns, so peek is retried before
		// the intent is taken.
		Launch.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void theDateDialogReopensTheScreenOnThePickedDay() {
		TideActivity activity = open();
		Intent next = pick(activity, 2030, 0, 15);

		assertEquals(TideActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(mId, next.getIntExtra("station_id", -1));
		// time is read in GMT+0, where it must fall on 15 January 2030 (month 0).
		Calendar day = new GregorianCalendar(TimeZone.getTimeZone("GMT+0"));
		day.setTimeInMillis(next.getLongExtra("time", 0));
		assertEquals(2030, day.get(Calendar.YEAR));
		assertEquals(0, day.get(Calendar.MONTH));
		assertEquals(15, day.get(Calendar.DAY_OF_MONTH));
		// The old screen finishes, so the relaunch replaces it rather than stacking.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theRelaunchedDateViewShowsTheDayOfTheGraphCursor() {
		// A day three days ahead in local time, so the graph cursor lands on a day other than
		// today.
		Calendar ahead = Calendar.getInstance();
		ahead.add(Calendar.DAY_OF_MONTH, 3);
		Intent next = pick(open(), ahead.get(Calendar.YEAR), ahead.get(Calendar.MONTH), ahead.get(Calendar.DAY_OF_MONTH));
		TideActivity relaunched = Robolectric.buildActivity(TideActivity.class, next).setup().get();
		Launch.until(() -> relaunched.findViewById(R.id.TideValue) != null);

		TideView graph = (TideView) ((ViewGroup) relaunched.findViewById(R.id.tideCurrentGraphArea)).getChildAt(0);
		Calendar start = ReflectionHelpers.getField(graph, "base_time");
		Calendar cursor = (Calendar) start.clone();
		cursor.setTimeZone(TimeZone.getDefault());
		// getMinute times 3 gives minutes after base_time; the clone is moved to the default zone
		// to compare with the date view's calendar.
		cursor.add(Calendar.MINUTE, (int) graph.getMinute() * 3);
		DateView date = (DateView) ((ViewGroup) relaunched.findViewById(R.id.tideCurrentDateArea)).getChildAt(0);
		Calendar shown = ReflectionHelpers.getField(date, "calendar");
		assertEquals(cursor.get(Calendar.YEAR), shown.get(Calendar.YEAR));
		// Only year and day of year are compared, since the view shows a day.
		assertEquals(cursor.get(Calendar.DAY_OF_YEAR), shown.get(Calendar.DAY_OF_YEAR));
		// the labelled highs begin with the graph, not today
		assertTrue(graph.getMaxEvents().firstElement().time > start.getTimeInMillis() - 24 * 3600 * 1000L);
	}

	@Test
	public void aStationIdThatNoTideHasClosesTheScreen() {
		Launch.app();
		Cursor current = Launch.station("/currents", "Current");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TideActivity.class)
				.putExtra("station_id", current.getInt(StationCursorAdapter.ID_INDEX));
		current.close();
		assertTrue(Robolectric.buildActivity(TideActivity.class, intent).setup().get().isFinishing());
	}

	@Test
	public void aDateViewFromALayoutKeepsItsTimeOfDayOnANewDate() {
		// Built with an attribute set, as inflation from a layout would build it.
		DateView date = new DateView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
		Calendar set = Calendar.getInstance();
		// The time is moved 5 hours ahead with minute 7; onDateSet must change only the date and
		// keep both.
		set.add(Calendar.HOUR_OF_DAY, 5);
		set.set(Calendar.MINUTE, 7);
		date.setDate(set.getTimeInMillis());
		date.onDateSet(null, 2030, 0, 15);

		Calendar shown = ReflectionHelpers.getField(date, "calendar");
		assertEquals(15, shown.get(Calendar.DAY_OF_MONTH));
		assertEquals(set.get(Calendar.HOUR_OF_DAY), shown.get(Calendar.HOUR_OF_DAY));
		assertEquals(7, shown.get(Calendar.MINUTE));
	}

	@Test
	public void detailsShowTheDaysEventsInATable() {
		TideActivity activity = open();
		shadowOf(activity).clickMenuItem(R.id.details);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(DetailsActivity.class.getName(), intent.getComponent().getClassName());

		DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
		assertEquals(mName, details.getTitle().toString());
		WebView web = (WebView) ((ViewGroup) details.findViewById(R.id.tideCurrentDetailsMain)).getChildAt(0);
		// The HTML is the data last passed to loadDataWithBaseURL.
		String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
		// The table must reference tidecurrent.css and hold date rows, both tide labels and a
		// sunrise entry.
		assertTrue(html.contains("tidecurrent.css"));
		assertTrue(html.contains("<table"));
		assertTrue(html.contains("daterow"));
		assertTrue(html.contains(details.getString(R.string.high_tide)));
		assertTrue(html.contains(details.getString(R.string.low_tide)));
		assertTrue(html.contains("sunrise"));
	}
}
