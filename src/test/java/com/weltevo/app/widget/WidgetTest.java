/*
 * Robolectric tests that place home-screen widgets through the shadow AppWidgetManager, store each
 * widget's station in the widget preferences, call the provider's callbacks directly and read back
 * the view the provider set. Place creates a widget, sets its size options and saves its station.
 * Update does the same, then seeds a last-known GPS fix and calls onEnabled when the station id is
 * negative, and finally runs onUpdate for that one widget. Each test starts with Launch.app() and
 * gets station cursors from Launch.station. Name checks use a content-provider query (nearTheFix),
 * and chart checks read a private static vector of WidgetProviderLarge by reflection
 * (cachedChart).
 */
package com.weltevo.app.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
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
import com.weltevo.views.TideView;
import com.zenreno.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	/**
	 * The application, its widget manager and the manager's shadow, which creates widgets and
	 * hands back each widget's provider instance and rendered view; every helper below goes
	 * through these three.
	 */
	private final Application mApp = RuntimeEnvironment.getApplication();
	private final AppWidgetManager mManager = AppWidgetManager.getInstance(mApp);
	private final ShadowAppWidgetManager mShadow = shadowOf(mManager);

	/** Places a widget (prefix SMALL or LARGE) set on the given station, or on the closest one for stationId -2 / -3; returns its id. */
	private int place(Class<? extends WidgetProvider> provider, int layout, String prefix, int stationId, boolean isTide) {
		// Binds a fresh widget id to the given provider class and layout, so
		// getAppWidgetProviderFor(id) later returns that provider.
		int id = mShadow.createWidget(provider, layout);
		// the size that a launcher hands on as it places the widget
		Bundle size = new Bundle();
		// Both maxima are set to 300 for every widget placed by these tests.
		size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 300);
		size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 300);
		mManager.updateAppWidgetOptions(id, size);
		// Keys join prefix, name and widget id, e.g. "SMALL_STATION_ID" then the id, so widgets of
		// one size keep separate stations; commit() writes synchronously, so a provider called
		// right after sees the values.
		mApp.getSharedPreferences(WidgetProvider.WIDGET_PREFERENCES, 0).edit()
				.putInt(prefix + "_STATION_ID" + id, stationId).putBoolean(prefix + "_STATION_IS_TIDE" + id, isTide).commit();
		return id;
	}

	/** Places a widget as place does and updates it. */
	private View update(Class<? extends WidgetProvider> provider, int layout, String prefix, int stationId, boolean isTide) {
		int id = place(provider, layout, prefix, stationId, isTide);
		// Negative ids pick the closest station, so a location has to be available before the
		// update runs.
		if (stationId < 0) {
			// the device's fix, handed over when the first widget is placed
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			// These coordinates must match the ones nearTheFix measures from, or the
			// closest-station checks would compare against a different point.
			fix.setLatitude(40.70);
			fix.setLongitude(-74.02);
			shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
			// onEnabled runs only in the closest-station case, after the fix is set and before
			// onUpdate.
			mShadow.getAppWidgetProviderFor(id).onEnabled(mApp);
		}
		// Only this widget's id is passed, so other widgets placed earlier in the same test are
		// not redrawn.
		mShadow.getAppWidgetProviderFor(id).onUpdate(mApp, mManager, new int[] { id });
		return mShadow.getViewFor(id);
	}

	/**
	 * Casts the found view to TextView, so the id must name a text view in the widget's layout.
	 */
	private static String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	/** Whether the station of the given name lies within 50 km of the fix. */
	private boolean nearTheFix(String name) {
		// No projection, selection or sort: every station row is scanned, read through
		// StationCursorAdapter's column indexes.
		Cursor c = mApp.getContentResolver().query(Uri.parse(StationContentProvider.CONTENT_URI + "/stations"), null,
				null, null, null);
		// distanceBetween writes its result in metres into element 0; starting at Float.MAX_VALUE
		// makes a name with no matching row fail the check, and with several rows of that name the
		// last one's distance counts.
		float[] km = { Float.MAX_VALUE };
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
			if (c.getString(StationCursorAdapter.NAME_INDEX).equals(name))
				Location.distanceBetween(40.70, -74.02, c.getFloat(StationCursorAdapter.LAT_INDEX), c.getFloat(StationCursorAdapter.LNG_INDEX), km);
		c.close();
		// 50000 metres is the 50 km limit.
		return km[0] < 50000;
	}

	@Test
	public void theSmallWidgetShowsItsTideStationAndTheClosestCurrent() {
		Launch.app();
		Cursor tide = Launch.station("/tides", "Battery");
		View widget = update(WidgetProviderSmall.class, R.layout.app_widget_small, "SMALL",
				tide.getInt(StationCursorAdapter.ID_INDEX), true);
		assertEquals(tide.getString(StationCursorAdapter.NAME_INDEX), text(widget, R.id.HomeWidgetStationNameText));
		// Accepts optional leading spaces, an optional minus and two decimals with a unit, e.g. "
		// -0.45 ft" or "1.23 m".
		assertTrue(text(widget, R.id.HomeWidgetValueText).matches(" *-?\\d+\\.\\d\\d (m|ft)"));
		tide.close();

		// Station id -3 with isTide false sets this second widget on the current station closest
		// to the fix.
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

		// Here -2 with isTide true sets the widget on the closest tide station.
		widget = update(WidgetProviderLarge.class, R.layout.app_widget_large, "LARGE", -2, true);
		assertTrue(nearTheFix(text(widget, R.id.HomeWidgetStationNameText)));
		assertTrue(text(widget, R.id.HomeWidgetValueText).matches(".*\\d.*"));
	}

	@Test
	public void aWidgetWithoutStationOrLocationLeavesTheRestOfItsBatchUpdated() {
		Launch.app();
		Cursor tide = Launch.station("/tides", "Battery");
		String name = tide.getString(StationCursorAdapter.NAME_INDEX);
		// The first widget asks for the closest station, but this test never sets a fix; the
		// second is set on the Battery tide station.
		int[] small = { place(WidgetProviderSmall.class, R.layout.app_widget_small, "SMALL", -2, true),
				place(WidgetProviderSmall.class, R.layout.app_widget_small, "SMALL", tide.getInt(StationCursorAdapter.ID_INDEX), true) };
		// The provider of the first id receives the whole batch, as a launcher update would
		// deliver it.
		mShadow.getAppWidgetProviderFor(small[0]).onUpdate(mApp, mManager, small);
		assertEquals(name, text(mShadow.getViewFor(small[1]), R.id.HomeWidgetStationNameText));

		int[] large = { place(WidgetProviderLarge.class, R.layout.app_widget_large, "LARGE", -2, true),
				place(WidgetProviderLarge.class, R.layout.app_widget_large, "LARGE", tide.getInt(StationCursorAdapter.ID_INDEX), true) };
		mShadow.getAppWidgetProviderFor(large[0]).onUpdate(mApp, mManager, large);
		assertEquals(name, text(mShadow.getViewFor(large[1]), R.id.HomeWidgetStationNameText));
		tide.close();
	}

	@Test
	public void theRefreshAlarmIsAddressedToTheWidgetsOwnProvider() {
		Launch.app();
		AlarmManager alarms = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
		List<Class<? extends WidgetProvider>> providers = Arrays.asList(WidgetProviderSmall.class, WidgetProviderLarge.class);
		int[] layouts = { R.layout.app_widget_small, R.layout.app_widget_large };
		// One pass per provider class, pairing each with its own layout by index.
		for (int i = 0; i < 2; i++) {
			Class<? extends WidgetProvider> provider = providers.get(i);
			int id = mShadow.createWidget(provider, layouts[i]);
			// An AppWidgetProvider's onReceive turns ACTION_APPWIDGET_UPDATE with
			// EXTRA_APPWIDGET_IDS into an onUpdate call for those ids.
			mShadow.getAppWidgetProviderFor(id).onReceive(mApp, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
					.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
			PendingIntent refresh = shadowOf(alarms).getNextScheduledAlarm().operation;
			// The alarm's saved intent must name the provider of this pass, e.g.
			// WidgetProviderLarge on the second one.
			assertEquals(provider.getName(), shadowOf(refresh).getSavedIntent().getComponent().getClassName());
		}
	}

	/** The chart cached for a large widget, or null. */
	private static Object cachedChart(int id) {
		// Each tag in the static sImageViewTags vector carries an appWidgetId and a view; the
		// first tag whose unboxed id equals the given one supplies the result.
		for (Object tag : ReflectionHelpers.<Vector<?>>getStaticField(WidgetProviderLarge.class, "sImageViewTags"))
			if (ReflectionHelpers.<Integer>getField(tag, "appWidgetId") == id)
				return ReflectionHelpers.getField(tag, "view");
		return null;
	}

	@Test
	public void aLargeWidgetUpdatedAgainBuildsANewChart() {
		Launch.app();
		Cursor tide = Launch.station("/tides", "Battery");
		// The cursor is closed right after, since only the station id is needed.
		int id = place(WidgetProviderLarge.class, R.layout.app_widget_large, "LARGE", tide.getInt(StationCursorAdapter.ID_INDEX), true);
		tide.close();
		mShadow.getAppWidgetProviderFor(id).onUpdate(mApp, mManager, new int[] { id });
		// The chart cached by the first update, cast to TideView.
		TideView chart = (TideView) cachedChart(id);
		// the chart's cursor moves on, as it does each time it is drawn
		chart.setMinute(chart.getMinute() + 1);

		mShadow.getAppWidgetProviderFor(id).onUpdate(mApp, mManager, new int[] { id });
		// assertNotSame checks object identity, so the second update must cache a different
		// TideView, not merely an equal one.
		assertNotSame(chart, cachedChart(id));
	}
}
