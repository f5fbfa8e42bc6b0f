/*
 * Checks the closest-station lookup that reads the fix from Consts. For both tides and currents,
 * Utils and the small widget must each return the station at the fix. For a fix far out at sea,
 * Utils must return no station.
 */
package com.weltevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.weltevo.app.stations.StationCursorAdapter;
import com.weltevo.app.widget.WidgetProviderSmall;
import com.weltevo.targets.app.provider.StationContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClosestStationTest {

	@Test
	public void theClosestTideAndCurrentAreTheNearestOnes() {
		Launch.app();
		Context context = RuntimeEnvironment.getApplication();
		for (boolean isTide : new boolean[] { true, false }) {
			// the fix is at a station from the middle of the alphabet, so it is its own nearest
			Cursor c = context.getContentResolver().query(Uri.parse(StationContentProvider.CONTENT_URI
					+ (isTide ? "/tides" : "/currents")), null, null, null, null);
			// Row count/2 (row 1500 of 3000, say) becomes the fix, so that station lies at
			// distance zero from it.
			c.moveToPosition(c.getCount() / 2);
			Consts.latitude = c.getFloat(StationCursorAdapter.LAT_INDEX);
			Consts.longitude = c.getFloat(StationCursorAdapter.LNG_INDEX);
			c.close();

			for (StationCursorAdapter.Tag tag : new StationCursorAdapter.Tag[] { Utils.getTag(context, isTide),
					new WidgetProviderSmall().getTag(context, isTide) }) {
				// isCurrent must be the opposite of the kind asked for, and the coordinates must
				// match the fix exactly, with a delta of 0.
				assertEquals(isTide, !tag.isCurrent);
				assertEquals(Consts.latitude, tag.lat, 0);
				assertEquals(Consts.longitude, tag.lng, 0);
			}
		}
	}

	@Test
	public void noStationWithin30KmIsNoClosestStation() {
		Launch.app();
		// the middle of the South Pacific
		Consts.latitude = -48.0;
		Consts.longitude = -125.0;

		assertNull(Utils.getTag(RuntimeEnvironment.getApplication(), true));
	}
}
