package com.weltevo.app;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Stores each location fix in Consts and then tells the screen that registered it, as
 * WidgetLocationListener does for the widgets.
 */
public class MyLocationListener implements LocationListener {

	public interface BoxLocationListener {
		public void onLocationChanged();
	}

	private BoxLocationListener mListener;

	public MyLocationListener(BoxLocationListener listener) {
		mListener = listener;
	}

	@Override
	public void onLocationChanged(Location location) {
		Consts.latitude = location.getLatitude();
		Consts.longitude = location.getLongitude();
		mListener.onLocationChanged();
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
