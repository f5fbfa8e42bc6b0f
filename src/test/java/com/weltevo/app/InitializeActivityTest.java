/*
 * Checks the launcher: it must build the station database from the harmonics file and open home. A
 * denied location request must still lead to home. The second test builds InitializeActivity
 * without granting the permission, so the request is actually made.
 */
package com.weltevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import com.weltevo.targets.app.provider.StationContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class InitializeActivityTest {

	@Test
	public void launcherCreatesTheStationDatabaseAndOpensHome() {
		Intent home = Launch.app();

		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				Uri.parse(StationContentProvider.CONTENT_URI + "/stations"), null, null, null, null);
		// Every station of the harmonics file, tides and currents.
		assertTrue(c.getCount() > 5000);
		c.close();
	}

	@Test
	public void homeOpensAfterTheLocationRequestWhateverTheAnswer() {
		Activity init = Robolectric.buildActivity(InitializeActivity.class).setup().get();
		ShadowActivity shadow = shadowOf(init);
		Launch.until(() -> shadow.getLastRequestedPermission() != null);
		ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
		assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
		// so far only the permission dialog is open
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadow.getNextStartedActivity().getAction());
		assertNull(shadow.getNextStartedActivity());

		int[] denied = new int[request.requestedPermissions.length];
		Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
		// An answer with every permission denied must still start HomeActivity and finish the
		// launcher, because onRequestPermissionsResult ignores the grant results.
		init.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);

		assertEquals(HomeActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		assertTrue(init.isFinishing());
	}
}
