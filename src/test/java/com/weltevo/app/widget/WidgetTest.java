package com.weltevo.app.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.weltevo.app.Launch;
import com.weltevo.app.stations.StationCursorAdapter;
import com.weltevo.targets.app.provider.StationContentProvider;
import com.zenreno.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	private final Application mApp = RuntimeEnvironment.getApplication();
	private final AppWidgetManager mManager = AppWidgetManager.getInstance(mApp);
	private final ShadowAppWidgetManager mShadow = shadowOf(mManager);

	/** Configures widget id (prefix SMALL or LARGE) on the given station, or on the closest one for stationId -2 / -3, and updates it. */
	private View update(Class<? extends WidgetProvider> provider, int layout, String prefix, int stationId, boolean isTide) {
		int id = mShadow.createWidget(provider, layout);
		// the size that a launcher hands on as it places the widget
		Bundle size = new Bundle();
		size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 300);
		size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 300);
		mManager.updateAppWidgetOptions(id, size);
		mApp.getSharedPreferences(WidgetProvider.WIDGET_PREFERENCES, 0).edit()
				.putInt(prefix + "_STATION_ID" + id, stationId).putBoolean(prefix + "_STATION_IS_TIDE" + id, isTide).commit();
		if (stationId < 0) {
			// the device's fix, handed over when the first widget is placed
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(40.70);
			fix.setLongitude(-74.02);
			shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
			mShadow.getAppWidgetProviderFor(id).onEnabled(mApp);
		}
		mShadow.getAppWidgetProviderFor(id).onUpdate(mApp, mManager, new int[] { id });
		return mShadow.getViewFor(id);
	}

	private static String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	/** Whether the station of the given name lies within 50 km of the fix. */
	private boolean nearTheFix(String name) {
		Cursor c = mApp.getContentResolver().query(Uri.parse(StationContentProvider.CONTENT_URI + "/stations"), null,
				null, null, null);
		float[] km = { Float.MAX_VALUE };
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
			if (c.getString(StationCursorAdapter.NAME_INDEX).equals(name))
				Location.distanceBetween(40.70, -74.02, c.getFloat(StationCursorAdapter.LAT_INDEX), c.getFloat(StationCursorAdapter.LNG_INDEX), km);
		c.close();
		return km[0] < 50000;
	}

	@Test
	public void theSmallWidgetShowsItsTideStationAndTheClosestCurrent() {
		Launch.app();
		Cursor tide = Launch.station("/tides", "Battery");
		View widget = update(WidgetProviderSmall.class, R.layout.app_widget_small, "SMALL",
				tide.getInt(StationCursorAdapter.ID_INDEX), true);
		assertEquals(tide.getString(StationCursorAdapter.NAME_INDEX), text(widget, R.id.HomeWidgetStationNameText));
		assertTrue(text(widget, R.id.HomeWidgetValueText).matches(" *-?\\d+\\.\\d\\d (m|ft)"));
		tide.close();

		widget = update(WidgetProviderSmall.class, R.layout.app_widget_small, "SMALL", -3, false);
		assertTrue(nearTheFix(text(widget, R.id.HomeWidgetStationNameText)));
		assertTrue(text(widget, R.id.HomeWidgetValueText).matches(".*\\d.*"));
	}

	@Test
	public void theLargeWidgetShowsItsCurrentStationAndTheClosestTide() {
		Launch.app();
		Cursor current = Launch.station("/currents", "Current");
		View widget = update(WidgetProviderLarge.class, R.layout.app_widget_large, "LARGE",
				current.getInt(StationCursorAdapter.ID_INDEX), false);
		assertEquals(current.getString(StationCursorAdapter.NAME_INDEX), text(widget, R.id.HomeWidgetStationNameText));
		assertTrue(text(widget, R.id.HomeWidgetValueText).matches(".*\\d.*"));
		current.close();

		widget = update(WidgetProviderLarge.class, R.layout.app_widget_large, "LARGE", -2, true);
		assertTrue(nearTheFix(text(widget, R.id.HomeWidgetStationNameText)));
		assertTrue(text(widget, R.id.HomeWidgetValueText).matches(".*\\d.*"));
	}
}
