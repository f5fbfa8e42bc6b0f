package com.weltevo.app;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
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

	/** Set while its provider is disabled; with both set the location is unknown (zero). */
	private boolean isNetworkProviderDisabled = false;
	private boolean isGPSProviderDisabled = false;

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
		if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
			isNetworkProviderDisabled = true;
		}
		if (provider.equals(LocationManager.GPS_PROVIDER)) {
			isGPSProviderDisabled = true;
		}
		// HomeActivity.onLocationChanged shows "no location available" for a zero latitude
		if (isNetworkProviderDisabled && isGPSProviderDisabled) {
			Consts.latitude = 0;
			Consts.longitude = 0;
			mListener.onLocationChanged();
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
		if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
			isNetworkProviderDisabled = false;
		}
		if (provider.equals(LocationManager.GPS_PROVIDER)) {
			isGPSProviderDisabled = false;
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
