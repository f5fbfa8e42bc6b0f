/*
 * Drives HomeActivity under Robolectric after Launch.app has created the database and reset the
 * fix. The tests cover the settings round trip that reloads a box in the new unit, the settings
 * screen's Up path, the list navigation to the stations list, the closest boxes opening their
 * station screens, and the boxes' message once both location providers are off.
 */
package com.weltevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weltevo.app.stations.CurrentActivity;
import com.weltevo.app.stations.StationsListActivity;
import com.weltevo.app.stations.TideActivity;
import com.zenreno.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	@Test
	public void homeSettingsChangeTheUnitTheBoxesShow() {
		Intent start = Launch.app();
		Cursor tide = Launch.station("/tides", "Battery");
		// The Battery tide's id followed by ",true" is stored as HOME_STATIONS_IDS before home is
		// built. Its first box then shows that tide's height in metres, the default unit.
		RuntimeEnvironment.getApplication().getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE).edit()
				.putString("HOME_STATIONS_IDS", tide.getInt(0) + ",true").commit();
		tide.close();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, start).setup().get();
		Launch.until(() -> value(home).endsWith(" m"));

		shadowOf(home).clickMenuItem(R.id.home_settings);
		// Home starts settings for a result with code 33. The test builds that screen from the
		// same intent, taps the feet row, presses Back and then passes the OK result to home
		// itself.
		ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(33, request.requestCode);
		Activity settings = Robolectric.buildActivity(HomeSettingsActivity.class, request.intent).setup().get();
		settings.findViewById(R.id.SettingsFeetLayout).performClick();
		settings.onBackPressed();
		shadowOf(home).receiveResult(request.intent, shadowOf(settings).getResultCode(), null);

		Launch.until(() -> value(home).endsWith(" ft"));
	}

	@Test
	public void upFromHomeSettingsHandsTheReloadToHome() {
		Launch.app();
		Activity settings = Robolectric.buildActivity(HomeSettingsActivity.class).setup().get();
		shadowOf(settings).clickMenuItem(android.R.id.home);

		Intent home = shadowOf(settings).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		// Up must carry result_code 33 and SINGLE_TOP, so that the running home screen gets it as
		// a new intent.
		assertEquals(33, home.getIntExtra("result_code", -1));
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
	}

	@Test
	public void homeListNavigationOpensTheStationsList() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, Launch.app()).setup().get();
		ActionBar bar = home.getActionBar();
		assertEquals(ActionBar.NAVIGATION_MODE_LIST, bar.getNavigationMode());
		assertEquals(2, bar.getNavigationItemCount());

		// Entry 1 is the stations list. The test waits for the start, which may only come on a
		// later pass of the main looper.
		bar.setSelectedNavigationItem(1);
		Launch.until(() -> shadowOf(home).peekNextStartedActivity() != null);

		assertEquals(StationsListActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aClosestBoxNameOpensTheScreenOfItsStation() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, Launch.app()).setup().get();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(40.70);
		fix.setLongitude(-74.02);
		fix.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The fix reaches home's location listener, which stores it in Consts. Each box is then
		// awaited until its progress bar is gone.
		shadowOf(lm).simulateLocation(fix);

		// the first box is the closest tide, the second the closest current
		ViewGroup boxes = home.findViewById(R.id.HomeStationsLayout);
		Class<?>[] screens = { TideActivity.class, CurrentActivity.class };
		for (int i = 0; i < 2; i++) {
			View box = boxes.getChildAt(i);
			Launch.until(() -> box.findViewById(R.id.HomeStationProgressBar).getVisibility() == View.GONE);
			TextView name = box.findViewById(R.id.HomeStationName);
			name.performClick();

			Intent intent = shadowOf(home).getNextStartedActivity();
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), intent).setup().get();
			assertFalse(screen.isFinishing());
			// The opened screen must stay open and take the box's station name as its title.
			assertEquals(name.getText().toString(), screen.getTitle().toString());
		}
	}

	@Test
	public void theClosestBoxesSayNoLocationOnceBothProvidersAreOff() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, Launch.app()).setup().get();
		LocationManager lm = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// With both providers off, MyLocationListener zeroes the fix, and one idle pass must leave
		// every box showing the no-location text.
		shadowOf(Looper.getMainLooper()).idle();

		ViewGroup boxes = home.findViewById(R.id.HomeStationsLayout);
		for (int i = 0; i < 2; i++) {
			View box = boxes.getChildAt(i);
			assertEquals(View.GONE, box.findViewById(R.id.HomeStationProgressBar).getVisibility());
			assertEquals(home.getString(R.string.no_location_available),
					((TextView) box.findViewById(R.id.HomeStationErrorText)).getText().toString());
		}
	}

	/** The height that the first box shows, or "" while it loads. */
	private static String value(Activity home) {
		TextView value = home.findViewById(R.id.TideValue);
		return value == null ? "" : value.getText().toString();
	}
}
