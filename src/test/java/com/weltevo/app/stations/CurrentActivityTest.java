package com.weltevo.app.stations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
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

@RunWith(RobolectricTestRunner.class)
public class CurrentActivityTest {

	private int mId;
	private String mName;

	private CurrentActivity open(boolean fromHome) {
		Launch.app();
		Cursor current = Launch.station("/currents", "Current");
		mId = current.getInt(StationCursorAdapter.ID_INDEX);
		mName = current.getString(StationCursorAdapter.NAME_INDEX);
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
		activity.onDateSet(null, 2030, 0, 15);

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(CurrentActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(mId, next.getIntExtra("station_id", -1));
		assertTrue(next.getBooleanExtra("from_home", false));
		assertTrue(next.getLongExtra("time", 0) > 0);
	}

	@Test
	public void upGoesBackToHomeWhenOpenedFromThere() {
		CurrentActivity activity = open(true);
		shadowOf(activity).clickMenuItem(android.R.id.home);

		assertEquals(HomeActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
