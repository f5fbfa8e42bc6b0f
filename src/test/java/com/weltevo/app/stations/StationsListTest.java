/*
 * Tests the stations list: its tide, current and favourite tabs, opening station screens from
 * rows, favourites, location requests, sort order and distance units from the settings, and two
 * external intents. These intents are the show-station action and a search-suggestion URI. page
 * switches the ViewPager to a tab and picks the fragment by its showFavorites and isCurrent
 * arguments. It takes the ListView at child index 2 of that fragment's root. click and name read
 * single rows through the adapter. Station cursors from Launch.station supply ids, record numbers
 * and names and are closed at the end of each test.
 */
package com.weltevo.app.stations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.weltevo.app.Launch;
import com.weltevo.targets.app.Defines;
import com.weltevo.targets.app.provider.StationContentProvider;
import com.zenreno.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StationsListTest {

	/** The filled list of the page that shows the given tab (0 tides, 1 currents, 2 favourites). */
	private static ListView page(StationsListActivity activity, int tab) {
		((ViewPager) activity.findViewById(R.id.MainViewPager)).setCurrentItem(tab);
		// A one-element array lets the lambda store the found list.
		ListView[] list = new ListView[1];
		Launch.until(() -> {
			// The favourites fragment is matched by showFavorites alone; the other tabs also need
			// isCurrent true only for tab 1.
			for (Fragment f : activity.getSupportFragmentManager().getFragments())
				if (f.getArguments().getBoolean("showFavorites") == (tab == 2)
						&& (tab == 2 || f.getArguments().getBoolean("isCurrent") == (tab == 1))
						&& f.getView() != null && ((ViewGroup) f.getView()).getChildAt(2) instanceof ListView)
					list[0] = (ListView) ((ViewGroup) f.getView()).getChildAt(2);
			// The list must be visible and hold at least one row before it is returned.
			return list[0] != null && list[0].getVisibility() == View.VISIBLE && list[0].getCount() > 0;
		});
		return list[0];
	}

	private static StationCursorAdapter.Tag click(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
		return (StationCursorAdapter.Tag) row.getTag();
	}

	private static String name(ListView list, int position) {
		// List rows use NAME_INDEX_PARTIAL, a different column position from NAME_INDEX used on
		// the cursors from Launch.station.
		return ((Cursor) list.getAdapter().getItem(position)).getString(StationCursorAdapter.NAME_INDEX_PARTIAL);
	}

	@Test
	public void aTideRowOpensItsStationScreen() {
		Launch.app();
		StationsListActivity activity = Robolectric.buildActivity(StationsListActivity.class).setup().get();
		ListView tides = page(activity, 0);
		// no known location: by name
		assertTrue(name(tides, 0).compareToIgnoreCase(name(tides, 1)) <= 0);

		StationCursorAdapter.Tag tag = click(tides, 0);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(TideActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(tag._id, next.getIntExtra("station_id", -1));
		TideActivity screen = Robolectric.buildActivity(TideActivity.class, next).setup().get();
		assertEquals(name(tides, 0), screen.getTitle().toString());
	}

	@Test
	public void aFavouriteCurrentOpensTheCurrentScreen() {
		Launch.app();
		Cursor current = Launch.station("/currents", "Current");
		// A favourite is added by an insert on a URI ending in the station's record number, not
		// its _id, with no content values.
		RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse(
				StationContentProvider.CONTENT_URI + "/favorites/add/" + current.getInt(StationCursorAdapter.RECORDNUMBER_INDEX)), null);
		StationsListActivity activity = Robolectric.buildActivity(StationsListActivity.class).setup().get();
		ListView favorites = page(activity, 2);
		// Only the one added station may be listed as a favourite.
		assertEquals(1, favorites.getCount());
		assertEquals(current.getString(StationCursorAdapter.NAME_INDEX), name(favorites, 0));

		click(favorites, 0);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(CurrentActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(current.getInt(StationCursorAdapter.ID_INDEX), next.getIntExtra("station_id", -1));

		// the favourites row of one station, as a long press looks it up to delete it
		Cursor tide = Launch.station("/tides", "Battery");
		// The favourites table is queried by _id for both stations: the added current must give
		// one row, the untouched tide none.
		for (Cursor station : new Cursor[] { current, tide }) {
			Cursor favorite = activity.getContentResolver().query(Uri.parse(StationContentProvider.CONTENT_URI + "/favorites"),
					null, "_id = ?", new String[] { station.getString(StationCursorAdapter.ID_INDEX) }, null);
			assertEquals(station == current ? 1 : 0, favorite.getCount());
			favorite.close();
		}
		tide.close();
		current.close();
	}

	@Test
	public void aListClosedBeforeAnyFixLeavesNoLocationRequest() {
		Launch.app();
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The list runs its whole lifecycle before any fix arrives; the main looper is then
		// advanced 5 seconds so delayed work can run.
		Robolectric.buildActivity(StationsListActivity.class).setup().pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// No location listener may be left registered after destroy.
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void theSettingsOrderTheListByNameOrDistanceInTheirUnit() {
		Launch.app();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(40.70);
		fix.setLongitude(-74.02);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The fix is set as the last known GPS location before the list is built, so the first
		// load can order by distance.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		ActivityController<StationsListActivity> controller = Robolectric.buildActivity(StationsListActivity.class).setup();
		StationsListActivity activity = controller.get();
		ListView tides = page(activity, 0);
		// by distance, in kilometres
		TextView distance = tides.getAdapter().getView(0, null, tides).findViewById(R.id.distanceView);
		// The regex asks for one digit, a space and the literal Km, so the closest station must be
		// under 10 km away.
		assertTrue(distance.getText().toString().matches("\\d \\QKm\\E"));

		shadowOf(activity).clickMenuItem(R.id.menu_settings);
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		Activity settings = Robolectric.buildActivity(StationsListSettingsActivity.class, request).setup().get();
		// Clicking these settings rows switches the order to names and the distance unit to feet
		// and miles.
		settings.findViewById(R.id.SettingsAlphabetLayout).performClick();
		settings.findViewById(R.id.SettingsFeetLayout).performClick();
		// Pausing and resuming lets the list pick up the changed settings.
		controller.pause().resume();

		ListView byName = page(activity, 0);
		// Name order over the first three rows is retried until the list has reloaded with the new
		// setting.
		Launch.until(() -> name(byName, 0).compareToIgnoreCase(name(byName, 1)) <= 0
				&& name(byName, 1).compareToIgnoreCase(name(byName, 2)) <= 0);
		distance = byName.getAdapter().getView(0, null, byName).findViewById(R.id.distanceView);
		assertTrue(distance.getText().toString().endsWith(" mi"));
	}

	@Test
	public void theShowStationActionOpensThatStation() {
		Launch.app();
		Cursor current = Launch.station("/currents", "Current");
		// The show-station action carries a record number; the list must finish at once and start
		// the matching station screen.
		Intent show = new Intent(Defines.SHOW_STATION_INTENT_ACTION)
				.putExtra("stationRecordNumber", current.getInt(StationCursorAdapter.RECORDNUMBER_INDEX));
		StationsListActivity activity = Robolectric.buildActivity(StationsListActivity.class, show).setup().get();
		assertTrue(activity.isFinishing());

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(CurrentActivity.class.getName(), next.getComponent().getClassName());
		CurrentActivity screen = Robolectric.buildActivity(CurrentActivity.class, next).setup().get();
		assertFalse(screen.isFinishing());
		assertEquals(current.getString(StationCursorAdapter.NAME_INDEX), screen.getTitle().toString());
		current.close();
	}

	@Test
	public void aSearchSuggestionOpensItsStation() {
		Launch.app();
		Cursor tide = Launch.station("/tides", "Battery");
		ActivityController<StationsListActivity> controller = Robolectric.buildActivity(StationsListActivity.class).setup();
		// An ACTION_VIEW intent on the "/station/" URI with a record number, delivered through
		// newIntent as a search suggestion would be.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(StationContentProvider.CONTENT_URI
				+ "/station/" + tide.getInt(StationCursorAdapter.RECORDNUMBER_INDEX))));

		Intent next = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(TideActivity.class.getName(), next.getComponent().getClassName());
		// TideActivity gets the station as a serialized Tag under "station", whose name must match
		// the looked-up tide.
		StationCursorAdapter.Tag tag = (StationCursorAdapter.Tag) next.getSerializableExtra("station");
		assertEquals(tide.getString(StationCursorAdapter.NAME_INDEX), tag.name);
		tide.close();
	}
}
