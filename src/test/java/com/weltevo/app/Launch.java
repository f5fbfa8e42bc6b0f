package com.weltevo.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.weltevo.targets.app.provider.StationContentProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * Test helper: starts the app through its launcher, with the location allowed, as every session
 * on a device begins, and waits for the work the app hands to other threads.
 */
public class Launch {

	/** Runs InitializeActivity until it opens the home screen; returns that intent. */
	public static Intent app() {
		// a new process has no fix yet
		Consts.latitude = 0.0;
		Consts.longitude = 0.0;
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Activity init = Robolectric.buildActivity(InitializeActivity.class).setup().get();
		Intent[] home = new Intent[1];
		until(() -> (home[0] = shadowOf(init).getNextStartedActivity()) != null);
		return home[0];
	}

	/** Idles the main looper until done holds, for at most a minute. */
	public static void until(BooleanSupplier done) {
		for (int i = 0; i < 1200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("timed out");
	}

	/** The full row of the first station of a provider table ("/tides", "/currents") whose name holds name. */
	public static Cursor station(String table, String name) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				Uri.parse(StationContentProvider.CONTENT_URI + table), null, "name LIKE ?",
				new String[] { "%" + name + "%" }, null);
		c.moveToFirst();
		return c;
	}
}
