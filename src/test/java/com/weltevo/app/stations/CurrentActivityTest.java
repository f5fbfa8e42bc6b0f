/*
 * Tests the current-station screen: opening it by station_id, relaunching it for a picked date,
 * the graph's date and minute range, the direction arrow's bounds, and the up button. open looks
 * up a station through Launch.station with the "/currents" path. It keeps that station's id and
 * name in fields for later assertions, then builds CurrentActivity with from_home set as asked. It
 * returns once the graph area exists.
 */
package com.weltevo.app.stations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.RectF;
import android.view.ViewGroup;

import com.weltevo.app.HomeActivity;
import com.weltevo.app.Launch;
import com.weltevo.views.CurrDirectionView;
import com.weltevo.views.CurrentView;
import com.zenreno.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class CurrentActivityTest {

	/**
	 * Set by open; tests read these fields only after calling it.
	 */
	private int mId;
	private String mName;

	private CurrentActivity open(boolean fromHome) {
		Launch.app();
		Cursor current = Launch.station("/currents", "Current");
		mId = current.getInt(StationCursorAdapter.ID_INDEX);
		mName = current.getString(StationCursorAdapter.NAME_INDEX);
		// The cursor is closed as soon as the id and name are copied out.
		current.close();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CurrentActivity.class)
				.putExtra("station_id", mId).putExtra("from_home", fromHome);
		CurrentActivity activity = Robolectric.buildActivity(CurrentActivity.class, intent).setup().get();
		Launch.until(() -> activity.findViewById(R.id.tideCurrentGraphArea) != null);
		return activity;
	}

	@Test
	public void aCurrentStationOpensItsScreenWithItsGraph() {
		CurrentActivity activity = open(false);

		assertFalse(activity.isFinishing());
		assertEquals(mName, activity.getTitle().toString());
		assertTrue(((ViewGroup) activity.findViewById(R.id.tideCurrentGraphArea)).getChildAt(0) instanceof CurrentView);
		assertTrue(((ViewGroup) activity.findViewById(R.id.tideCurrentDisplayArea)).getChildAt(0) instanceof CurrDirectionView);
	}

	@Test
	public void anotherDateReopensTheCurrentScreenOnThatDay() {
		CurrentActivity activity = open(true);
		// onDateSet is called directly with no dialog; month 0 is January, following the Calendar
		// month numbering.
		activity.onDateSet(null, 2030, 0, 15);

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(CurrentActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(mId, next.getIntExtra("station_id", -1));
		// from_home must carry over to the relaunched screen so up navigation still returns home.
		assertTrue(next.getBooleanExtra("from_home", false));
		assertTrue(next.getLongExtra("time", 0) > 0);

		// the reopened graph labels the floods of its own days
		CurrentActivity reopened = Robolectric.buildActivity(CurrentActivity.class, next).setup().get();
		Launch.until(() -> reopened.findViewById(R.id.tideCurrentGraphArea) != null);
		CurrentView graph = (CurrentView) ((ViewGroup) reopened.findViewById(R.id.tideCurrentGraphArea)).getChildAt(0);
		// base_time is a private field read through reflection; it is the time the graph starts
		// at.
		long start = ReflectionHelpers.<Calendar>getField(graph, "base_time").getTimeInMillis();
		// The first flood event must fall no earlier than a day before the graph start, so events
		// are taken from the graph's own days, not from today.
		assertTrue(graph.getFloodEvents().firstElement().time > start - 24 * 3600 * 1000L);
	}

	@Test
	public void aGraphOfThreeDaysTakesANewDate() {
		// commit writes synchronously, so the screen built in open already reads three forecast
		// days.
		RuntimeEnvironment.getApplication().getSharedPreferences("PREFERENCES", 0).edit().putInt("PREVISION_DAYS", 3).commit();
		CurrentView graph = (CurrentView) ((ViewGroup) open(false).findViewById(R.id.tideCurrentGraphArea)).getChildAt(0);
		graph.onDateSet(null, 2030, 0, 15);
		// 3 * 480 = 1440 is set, and the test expects 1439 back, so a value past the end of a
		// three-day graph is held at its last step.
		graph.setMinute(3 * 480);
		assertEquals(3 * 480 - 1, (int) graph.getMinute());
	}

	@Test
	public void theDirectionArrowStaysInsideAViewBelowTheTop() {
		CurrDirectionView direction = new CurrDirectionView(RuntimeEnvironment.getApplication(), null);
		// The view spans y 200 to 296, so it is 96 high; the arrow box must fit in the view's own
		// height, not in the parent's coordinates.
		direction.layout(0, 200, 400, 296);
		RectF arrow = ReflectionHelpers.getField(direction, "arrow_box");
		assertTrue(arrow.bottom <= 96);
	}

	@Test
	public void upGoesBackToHomeWhenOpenedFromThere() {
		CurrentActivity activity = open(true);
		// android.R.id.home is the action bar's up button.
		shadowOf(activity).clickMenuItem(android.R.id.home);

		assertEquals(HomeActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
