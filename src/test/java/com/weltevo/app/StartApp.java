package com.weltevo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.zenreno.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start here, where Robolectric stands for the device: it plays the host's part and no
 * more. It launches the launcher activity, allows its location request, gives the device's fix
 * (-Dlatitude, -Dlongitude; New York harbour by default), lets the app reach the home screen, waits
 * for the boxes to load and writes what the screen shows to target/home.png.
 * Run: mvn test -Dtest=StartApp [-Dlatitude=.. -Dlongitude=..]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(Double.parseDouble(System.getProperty("latitude", "40.70")));
		fix.setLongitude(Double.parseDouble(System.getProperty("longitude", "-74.02")));
		fix.setTime(System.currentTimeMillis());

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<? extends Activity> init = Robolectric
				.buildActivity(InitializeActivity.class, launch).setup();

		// the launcher sets up, then asks for the location: the person allows it
		Intent home = null;
		boolean answered = false;
		for (int i = 0; i < 1200 && home == null; i++) {
			idle();
			ShadowActivity.PermissionsRequest request = shadowOf(init.get()).getLastRequestedPermission();
			if (request != null && !answered) {
				answered = true;
				shadowOf(app).grantPermissions(request.requestedPermissions);
				int[] results = new int[request.requestedPermissions.length];
				java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
				init.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
			}
			Intent started = shadowOf(init.get()).getNextStartedActivity();
			if (started != null && started.getComponent() != null
					&& HomeActivity.class.getName().equals(started.getComponent().getClassName()))
				home = started;
		}
		if (home == null)
			throw new AssertionError("the launcher did not open the home screen");
		Activity screen = Robolectric.buildActivity(HomeActivity.class, home).setup().get();

		// the device's location fix arrives
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).simulateLocation(fix);

		View boxes = screen.findViewById(R.id.HomeStationsLayout);
		for (int i = 0; i < 1200 && !loaded(boxes); i++)
			idle();

		View decor = screen.getWindow().getDecorView();
		int width = screen.getResources().getDisplayMetrics().widthPixels;
		int height = screen.getResources().getDisplayMetrics().heightPixels;
		decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/home.png");
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("home screen written to " + png.getAbsolutePath()
				+ (loaded(boxes) ? "" : " (boxes still loading)"));
	}

	/** Every box has left its progress bar: its station or its error shows. */
	private static boolean loaded(View boxes) {
		android.view.ViewGroup group = (android.view.ViewGroup) boxes;
		for (int i = 0; i < group.getChildCount(); i++)
			if (group.getChildAt(i).findViewById(R.id.HomeStationProgressBar).getVisibility() == View.VISIBLE)
				return false;
		return group.getChildCount() > 0;
	}

	private static void idle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(50);
	}
}
