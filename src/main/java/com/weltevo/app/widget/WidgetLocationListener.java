/*
 * Receives location fixes for one widget, stores each in the shared Consts latitude and longitude,
 * and tells the widget provider to redraw that widget. It tracks whether the network and GPS
 * providers are off. Once both are, it sets the shared location to zero and still notifies, and
 * getTag in WidgetProvider reads zero latitude with a station id of -1 as no location.
 */
package com.weltevo.app.widget;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.weltevo.app.Consts;

public class WidgetLocationListener implements LocationListener 
{
	public interface WidgetLocationChangeListener
	{
		/**
		 * Called after Consts has been updated, with the context and widget id given to the
		 * constructor.
		 */
		public void onLocationChanged(Context context, int appWidgetId);
	}
	
	private int mAppWidgetId;
	private WidgetLocationChangeListener mListener;
	private Context mContext;
	
	
	private boolean isNetworkProviderDisabled = false;
	private boolean isGPSProviderDisabled = false;
	
	
	public WidgetLocationListener(WidgetLocationChangeListener listener, int appWidgetId, Context context)
	{
		mListener = listener;
		mAppWidgetId = appWidgetId;
		mContext = context;
	}
	
	public void onLocationChanged(Location location) 
	{
		Consts.latitude = location.getLatitude();
        Consts.longitude = location.getLongitude();
        mListener.onLocationChanged(mContext, mAppWidgetId);
	}

	public void onProviderDisabled(String provider) 
	{
		if (provider.equals(LocationManager.NETWORK_PROVIDER))
		{
			isNetworkProviderDisabled = true;
		}
		if (provider.equals(LocationManager.GPS_PROVIDER))
		{
			isGPSProviderDisabled = true;
		}
		
		// With no provider left, report an unknown (zero) location
		if (isGPSProviderDisabled && isNetworkProviderDisabled)
		{
			Consts.latitude = 0;
			Consts.longitude = 0;
	        mListener.onLocationChanged(mContext, mAppWidgetId);
		}
	}

	/**
	 * Re-enabling a provider only clears its flag; no callback fires until a new fix arrives.
	 */
	public void onProviderEnabled(String provider) 
	{
		if (provider.equals(LocationManager.NETWORK_PROVIDER))
		{
			isNetworkProviderDisabled = false;
		}
		if (provider.equals(LocationManager.GPS_PROVIDER))
		{
			isGPSProviderDisabled = false;
		}
	}

	public void onStatusChanged(String provider, int status, Bundle extras) 
	{

	}
	
}
