/*
 * Drives the tide and current home-screen widgets; the small and large widget subclasses share
 * this code for location, station lookup, event text and click wiring. setLocationManager seeds
 * the shared Consts coordinates from the last known fix and asks for updates. The first new fix
 * calls onLocationChanged, which stops updates and broadcasts a redraw for the widget. Stations
 * are read from the station content provider either as the closest by distance or by id, and the
 * next tide or current events become two display strings, sooner first.
 */
package com.weltevo.app.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import com.zenreno.app.R;
import com.weltevo.app.Consts;
import com.weltevo.app.InitializeActivity;
import com.weltevo.app.stations.StationCursorAdapter;
import com.weltevo.library.ICurrent;
import com.weltevo.library.ITide;
import com.weltevo.targets.app.provider.StationContentProvider;
import com.weltevo.views.CurrentView;
import com.weltevo.views.TideView;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

public class WidgetProvider extends AppWidgetProvider implements WidgetLocationListener.WidgetLocationChangeListener
{

	
	/**
	 * Name of the preference file shared with WidgetConfigurationActivity; callers append the
	 * widget id to the key constants below, for example SMALL_UNIT + 7.
	 */
	public static final String WIDGET_PREFERENCES = "WIDGET_PREFERENCES";
	public static final String SMALL_STATION_IS_TIDE = "SMALL_STATION_IS_TIDE";
	public static final String SMALL_STATION_ID = "SMALL_STATION_ID";
	public static final String SMALL_UNIT = "SMALL_UNIT";
	
	public static final String LARGE_STATION_IS_TIDE = "LARGE_STATION_IS_TIDE";
	public static final String LARGE_STATION_ID = "LARGE_STATION_ID";
	public static final String LARGE_UNIT = "LARGE_UNIT";
	public static final String LARGE_RESIZE_LEVEL = "LARGE_RESIZE_LEVEL";

	public static final String LARGE_STATE = "LARGE_STATE";
	
	public static final String LARGE_CURRENT_HEIGHT = "LARGE_CURRENT_HEIGHT";
	public static final String LARGE_CURRENT_WIDTH = "LARGE_CURRENT_WIDTH";
	
	public static final String LARGE_INITIAL_HEIGHT = "LARGE_INITIAL_HEIGHT";
	public static final String LARGE_RESIZED_TO_MEDIUM_HEIGHT = "LARGE_RESIZED_TO_MEDIUM_HEIGHT";
	public static final String LARGE_RESIZED_TO_SMALL_HEIGHT = "LARGE_RESIZED_TO_SMALL_HEIGHT";
    
	protected static final int RESIZE_LEVEL_NORMAL = 1;
	
	
	protected static final int RESIZE_LEVEL_SMALL = 2;
	
	protected static final String STATE_NORMAL = "normal";
	protected static final String STATE_LOADING = "loading";
	protected static final String STATE_ERROR = "error";
	
	
	/**
	 * 60000 ms times 3, which is three minutes.
	 */
	protected final int UPDATE_PERIOD = 60000 * 3;
	
	private LocationManager mLocationManager;
	private WidgetLocationListener mLocationListener;
	
	/**
	 * Passes -1 as the widget id, so a listener created here never triggers an update broadcast
	 * from onLocationChanged.
	 */
	public void onEnabled(Context context)
	{
		super.onEnabled(context);
		
		setLocationManager(context, -1);
	}
	
	/**
	 * The listener is created once per provider instance and keeps the widget id of its first
	 * call; later calls with other ids reuse it. A minimum time and distance of 0 ask for every
	 * fix. A provider that does not exist makes requestLocationUpdates throw
	 * IllegalArgumentException, which is caught separately so the other provider is still
	 * registered.
	 */
	public void setLocationManager(Context context, int appWidgetId)
	{
		if (mLocationListener == null)
		{
			mLocationListener = new WidgetLocationListener(this, appWidgetId, context);
		}
	    
    	if (mLocationManager == null)
    	{
    		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    	}
    	
    	Location location = null;
    	
    	// GPS is tried first and network only if GPS has no cached fix; with neither, Consts keeps
    	// its previous values.
    	location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    	
    	if (location == null)
    	{
    		location =  mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    	}
        
        if (location != null)
        {
            Consts.longitude = location.getLongitude();
            Consts.latitude = location.getLatitude();
        }
        
        try
        {
	        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener);
        }
        
        catch (IllegalArgumentException e)
        {
        	e.printStackTrace();
        }
        
        try
        {
	        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
        }
        
        catch (IllegalArgumentException e)
        {
        	e.printStackTrace();
        }
	}
	
	
	/**
	 * Returns the closest tide or current station, or null when the query yields no cursor or no
	 * rows.
	 */
	public StationCursorAdapter.Tag getTag(Context context, boolean isTide)
	{
		
		
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = null;

		// Stations sorted by distance, so the first row is the closest one
		if (isTide)
		{
			cursor = resolver.query(Uri.parse(StationContentProvider.CONTENT_URI + "/tides"), null,
					null, null, "DISTANCE");
		}
		else
		{
			cursor = resolver.query(Uri.parse(StationContentProvider.CONTENT_URI + "/currents"), null,
					null, null, "DISTANCE");
		}

		if (cursor == null)
		{
			return null;
		}
		
		StationCursorAdapter.Tag tag = null;
		
		if (cursor != null)
			if (cursor.moveToFirst()) 
			{
				Log.i("WIDGET", "cursor name = " + cursor.getString(StationCursorAdapter.NAME_INDEX));
    			tag = new StationCursorAdapter.Tag();
    			tag.fillFromFullCursor(cursor);
		    }
				
		if (cursor != null)
		{
			cursor.close();
		}
		
		return tag;
	}
	

	/**
	 * Looks up one station by row id. An id of 0 or more queries that row. Any negative id,
	 * including the closest-station markers -2 and -3, yields null, and -1 with zero latitude
	 * returns early the same way.
	 */
	public StationCursorAdapter.Tag getTag(Context context, int id, boolean isTide)
	{
		if (id == -1 && Consts.latitude == 0)
		{
			return null;
		}
		
		StationCursorAdapter.Tag tag = null;
		
		ContentResolver resolver = context.getContentResolver();
		
		if (id >= 0)
		{
			Cursor cursor = null;
			
			if (isTide)
			{
				// The id is bound to "?" as a string, e.g. 42 becomes "42".
				cursor = resolver.query(Uri.parse(StationContentProvider.CONTENT_URI + "/tides"), null,
						"_id = ?", new String[] {""+id}, null);

		    }
			else
			{
				cursor = resolver.query(Uri.parse(StationContentProvider.CONTENT_URI + "/currents"), null,
						"_id = ?", new String[] {""+id}, null);

		    }
			
			if (cursor != null)
			{
				
				if (cursor != null)
					if (cursor.moveToFirst()) 
					{
						Log.i("WIDGET", "cursor name = " + cursor.getString(StationCursorAdapter.NAME_INDEX));
		    			tag = new StationCursorAdapter.Tag();
		    			tag.fillFromFullCursor(cursor);
				    }
						
				if (cursor != null)
				{
					cursor.close();
				}
			}
		}
		
		return tag;
	}
	

	/**
	 * Formats the next high and the next low that are not in the past, earliest first. Each list
	 * is scanned in order, so it has to be sorted by time. If a list has no future event, its text
	 * stays null and it goes last. Example: high in 2 h, low in 5 h gives
	 * diff -3 h, so high comes first.
	 */
	public NextTideCurrentValuesPair getNextTideEvents(TideView tideView)
	{
		
		final Vector <ITide.TideSample> minSamples = tideView.getMinEvents();
		final Vector <ITide.TideSample> maxSamples = tideView.getMaxEvents();
		ITide.TideSample sample = null;
		long now = System.currentTimeMillis();
		long lowTime = 0, highTime = 0, diffTime;
		String highValues = null, lowValues = null;
		
		for (int i = 0; i < maxSamples.size(); i++) 
		{
		    sample = maxSamples.elementAt(i);
		    
		    // Events before now are skipped; the first one not yet past is used and the loop stops
		    // there.
		    if (sample.time < now)
		    {
		    	continue;
		    }
		    highTime = sample.time - now;
		    
		    Calendar c = new GregorianCalendar();
		    c.setTimeZone(Calendar.getInstance().getTimeZone());
			c.setTimeInMillis(sample.time);
		    // %tl is the hour 1 to 12 without a leading zero, %<tM the minutes and %<Tp the
		    // upper-case AM/PM marker of the same date, so 15:07 becomes "3:07PM". The result has
		    // three lines: label, time and formatted height.
		    highValues = String.format("High\n%s\n%s", String.format("%tl:%<tM%<Tp", c), tideView.formatPrediction(sample.value));
			break;
		}
		
		for (int i = 0; i < minSamples.size(); i++) 
		{
		    sample = minSamples.elementAt(i);
		    
		    if (sample.time < now)
		    {
		    	continue;
		    }
		    lowTime = sample.time - now;
		    Calendar c = new GregorianCalendar();
		    c.setTimeZone(Calendar.getInstance().getTimeZone());
			c.setTimeInMillis(sample.time);
		    lowValues = String.format("Low\n%s\n%s", String.format("%tl:%<tM%<Tp", c), tideView.formatPrediction(sample.value));
			break;
		}
		
		// A list with no future event leaves its time at 0, so diffTime only decides the order
		// when both texts are set; a tie of 0 puts high first.
		diffTime = highTime - lowTime;

		// The event that comes sooner goes first; a missing one goes last
		if (lowValues == null || (highValues != null && diffTime <= 0))
		{
			return new NextTideCurrentValuesPair(highValues, lowValues);
		}
		else
		{
			return new NextTideCurrentValuesPair(lowValues, highValues);
		}
	}
	
	/**
	 * Same as getNextTideEvents for flood and ebb: the sooner one is first, and a missing event is
	 * null and goes last.
	 */
	public NextTideCurrentValuesPair getNextCurrentEvents(CurrentView currentView)
	{

		final Vector <ICurrent.CurrentSample> floodSamples = currentView.getFloodEvents();
		final Vector <ICurrent.CurrentSample> ebbSamples = currentView.getEbbEvents();
		ICurrent.CurrentSample sample = null;
		long now = System.currentTimeMillis();
		long floodTime = 0, ebbTime = 0, diffTime;
		String floodValues = null, ebbValues = null;
		
		for (int i = 0; i < floodSamples.size(); i++) 
		{
		    sample = floodSamples.elementAt(i);
		    
		    if (sample.time < now)
		    {
		    	continue;
		    }
		    floodTime = sample.time - now;
		    
		    Calendar c = new GregorianCalendar();
		    c.setTimeZone(Calendar.getInstance().getTimeZone());
			c.setTimeInMillis(sample.time);
			// Speed is narrowed to float for formatPrediction; the text has three lines: label,
			// time and formatted speed.
			floodValues = String.format("Flood\n%s\n%s", String.format("%tl:%<tM%<Tp", c), currentView.formatPrediction((float) sample.speed));

			break;
		}
		
		for (int i = 0; i < ebbSamples.size(); i++) 
		{
		    sample = ebbSamples.elementAt(i);
		    
		    if (sample.time < now)
		    {
		    	continue;
		    }
		    
		    ebbTime = sample.time - now;
		    Calendar c = new GregorianCalendar();
		    c.setTimeZone(Calendar.getInstance().getTimeZone());
			c.setTimeInMillis(sample.time);
			ebbValues = String.format("Ebb\n%s\n%s", String.format("%tl:%<tM%<Tp", c), currentView.formatPrediction((float) sample.speed));
			break;
		}
		
		// As for tides, a list with no future event keeps time 0, and flood goes first on a tie.
		diffTime = floodTime - ebbTime;

		// The event that comes sooner goes first; a missing one goes last
		if (ebbValues == null || (floodValues != null && diffTime <= 0))
		{
			return new NextTideCurrentValuesPair(floodValues, ebbValues);
		}
		else
		{
			return new NextTideCurrentValuesPair(ebbValues, floodValues);
		}
		


	}
	
	
	
	/**
	 * Stops further updates so that one fix leads to one redraw. It then broadcasts
	 * ACTION_APPWIDGET_UPDATE to the subclass that received the fix, for this widget only, with
	 * the "gps_updated" extra. A widget id of -1 sends nothing.
	 */
	public void onLocationChanged(Context context, int appWidgetId) 
	{
    	if (mLocationManager != null)
		{
			mLocationManager.removeUpdates(mLocationListener);
		}
		
		Intent updateIntent = null;
		
		if (appWidgetId != -1)
		{
		
			if (this instanceof WidgetProviderLarge)
			{
				updateIntent = new Intent(context, WidgetProviderLarge.class);
			}
			else if (this instanceof WidgetProviderSmall)
			{
				updateIntent = new Intent(context, WidgetProviderSmall.class);
			}
			
			updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
			        new int[] { appWidgetId });
			updateIntent.putExtra("gps_updated", true);
			context.sendBroadcast(updateIntent);
		}
		
		
	}
	
	/**
	 * Holds the two display strings in time order; either can be null when its list has no future
	 * event. As an inner class, it is created through a provider instance.
	 */
	public class NextTideCurrentValuesPair
	{
		public NextTideCurrentValuesPair(String first, String second)
		{
			this.first = first;
			this.second = second;
		}
		public String first = null;
		public String second = null;
	}
	

	/**
	 * Wires the widget's three tap targets: the frame opens the app, the config button opens
	 * WidgetConfigurationActivity for this widget, and the GPS button asks this provider to update
	 * the widget.
	 */
	public void setPendingIntents(RemoteViews remoteViews, Context context, int appWidgetId)
	{
		boolean isSmall = this instanceof WidgetProviderSmall;
		
    	Intent launchAppintent = new Intent(context, InitializeActivity.class);
    	// Request code 0 and no extras, so every widget shares this one launch PendingIntent.
    	PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchAppintent, 0);
    	remoteViews.setOnClickPendingIntent(R.id.WidgetFrame, pendingIntent);
    	
    	Intent configActivityIntent = new Intent(context, WidgetConfigurationActivity.class);
    	configActivityIntent.putExtra("widget_id", appWidgetId);
    	configActivityIntent.putExtra("is_small_widget", isSmall);
    	// Using the widget id as the request code keeps each widget's PendingIntent separate,
    	// since PendingIntents that differ only in extras count as the same; FLAG_ONE_SHOT lets it
    	// fire only once.
    	PendingIntent configActivityPendingIntent = PendingIntent.getActivity(context, appWidgetId, configActivityIntent, PendingIntent.FLAG_ONE_SHOT);
    	remoteViews.setOnClickPendingIntent(R.id.HomeWidgetConfigButton, configActivityPendingIntent);
    	
    	Intent updateIntent = null;
		
		
		if (isSmall)
		{
			updateIntent = new Intent(context, WidgetProviderSmall.class);
		}
		else
		{
			updateIntent = new Intent(context, WidgetProviderLarge.class);
		}
		
		updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,	new int[] { appWidgetId });
		updateIntent.putExtra("gps_update", true);
		

		// The same request-code rule gives one update PendingIntent per widget id, usable once.
		PendingIntent updatePendingIntent = PendingIntent.getBroadcast(context, appWidgetId, updateIntent, PendingIntent.FLAG_ONE_SHOT);                   	
    	remoteViews.setOnClickPendingIntent(R.id.HomeWidgetGPSButton, updatePendingIntent);

	}

}
