/*
 * Drives a small home-screen widget that shows either a tide height or a current for one station
 * per widget id. Per-widget settings live in the WIDGET_PREFERENCES file under keys ending in the
 * widget id: SMALL_STATION_ID, SMALL_STATION_IS_TIDE and SMALL_UNIT. A negative station id means
 * no fixed station, and the GPS action writes -2 for tide or -3 for current. onReceive checks
 * location and station-choice updates, then arms a three-minute repeating alarm whose broadcasts
 * carry URI_SCHEME and go to the base class. onUpdate pushes a loading layout, then builds an
 * off-screen TideView or CurrentView whose sample callback fills in the widget; onDeleted clears
 * the keys and cancels the alarm.
 */
package com.weltevo.app.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.widget.RemoteViews;

import com.zenreno.app.R;
import com.weltevo.app.Consts;
import com.weltevo.app.HarmonicsFileSI;
import com.weltevo.app.stations.StationCursorAdapter;
import com.weltevo.library.ICurrent;
import com.weltevo.library.ITide;
import com.weltevo.library.StationRef;
import com.weltevo.views.CurrDirectionView;
import com.weltevo.views.CurrentView;
import com.weltevo.views.TideView;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class WidgetProviderSmall extends WidgetProvider
{
    final protected String URI_SCHEME = "tidecurrent_app_widget_small";

    @Override
    public void onUpdate(Context context , AppWidgetManager appWidgetManager , int[] appWidgetIds)
    {
        super.onUpdate(context , appWidgetManager , appWidgetIds);
        SharedPreferences prefs = context.getSharedPreferences("WIDGET_PREFERENCES", Context.MODE_PRIVATE);
        int stationId;
        boolean isTide;

        for(int id : appWidgetIds)
        {
            // The defaults make a widget with no stored settings a tide widget in the -2 state, so
            // it needs a known location before anything can be drawn.
            isTide = prefs.getBoolean("SMALL_STATION_IS_TIDE" + id , true);
            stationId = prefs.getInt("SMALL_STATION_ID" + id , -2);
            // A Consts.latitude of exactly 0 is taken as no location, and a negative station id
            // then has nothing to resolve, so the error layout is shown instead.
            if((stationId < 0) && (Consts.latitude == 0))
            {// no station chosen and no location known
                setErrorWidgetForId(context , appWidgetManager , id , prefs);
                continue;
            }
            // The loading layout goes up first so the widget shows something while the chart is
            // built; if no station tag is found later, this layout simply stays.
            setLoadingWidgetForId(context , appWidgetManager , id , prefs);
            setStationWidgetForId(context , appWidgetManager , id, isTide);
        }
    }

    @Override
    public void onDeleted(Context context , int[] appWidgetIds)
    {
        for(int id : appWidgetIds)
        {
            // Removes the three per-id keys; commit writes synchronously, once for each widget in
            // the loop.
            SharedPreferences.Editor spe = context.getSharedPreferences("WIDGET_PREFERENCES", Context.MODE_PRIVATE).edit();
            spe.remove("SMALL_UNIT" + id);
            spe.remove("SMALL_STATION_IS_TIDE" + id);
            spe.remove("SMALL_STATION_ID" + id);
            spe.commit();
            // For cancel to find the alarm, this intent must match the one from
            // processUpdateWidgetIntent: same component, action, data URI and request code 0. The extra
            // differs (EXTRA_APPWIDGET_ID versus EXTRA_APPWIDGET_IDS), but extras take no part in
            // PendingIntent matching.
            Intent intent = new Intent(context, WidgetProviderSmall.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID , id);
            intent.setData(Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://widget/id/") , String.valueOf(id)));
            PendingIntent pendingIntent;
            // FLAG_IMMUTABLE is only available from API level 23, so older versions get
            // FLAG_UPDATE_CURRENT alone.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                pendingIntent = PendingIntent.getBroadcast(context , 0 , intent , PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            }
            else
            {
                pendingIntent = PendingIntent.getBroadcast(context , 0 , intent , PendingIntent.FLAG_UPDATE_CURRENT);
            }
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);

        }
        super.onDeleted(context , appWidgetIds);
    }

    @Override
    public void onReceive(Context context , Intent intent)
    {
        int[] appWidgetIds;
        String action;
        boolean isValid;

        action = intent.getAction();
        Log.i("WIDGET", "OnReceive:Action: " + action);
        if(AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action))
        {
            // A delete broadcast without a valid id is ignored.
            final int appWidgetId = intent.getExtras().getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
            {
                onDeleted(context, new int[] { appWidgetId });
            }
        }
        else if(intent.getExtras() == null)
        {
            super.onReceive(context, intent);
        }
        else if(URI_SCHEME.equals(intent.getScheme()))
        {
            super.onReceive(context , intent);
        }
        else if(AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action))
        {
            appWidgetIds = intent.getExtras().getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            for(int appWidgetId : appWidgetIds)
            {
                // A GPS click hands off to setLocationManager instead of arming the alarm, and the
                // return also ends the loop after this id.
                if(intent.getBooleanExtra("gps_update", false))
                {
                    processOnGpsClicked(context, appWidgetId);
                    return;
                }
                // After a location result or a station choice the widget is checked first; on
                // false the error layout is already showing and no alarm is armed.
                if(intent.getBooleanExtra("gps_updated", false))
                {
                    isValid = processOnGpsUpdate(context, appWidgetId);
                    if (!isValid) return;
                }
                else if(intent.getBooleanExtra("station_chosen", false))
                {
                    isValid = processStationChosen(context, appWidgetId);
                    if (!isValid) return;
                }
                // Arms, or replaces, the repeating alarm for this id, with its first broadcast due
                // immediately.
                processUpdateWidgetIntent(context, appWidgetId);
            }
        }
        else
            super.onReceive(context, intent);
    }

    private void processOnGpsClicked(Context context, int appWidgetId)
    {
        SharedPreferences prefs = context.getSharedPreferences("WIDGET_PREFERENCES", Context.MODE_PRIVATE);
        // Keeps the tide or current choice but drops any fixed station: -2 marks a tide widget and
        // -3 a current widget without one, the values processOnGpsUpdate and processStationChosen
        // test for.
        boolean isTide = prefs.getBoolean("SMALL_STATION_IS_TIDE"+ appWidgetId, true);
        SharedPreferences.Editor spe = prefs.edit();
        if(isTide)
            spe.putInt("SMALL_STATION_ID"+ appWidgetId, -2);
        else
            spe.putInt("SMALL_STATION_ID"+ appWidgetId, -3);

        spe.commit();
        // The loading layout is pushed before setLocationManager is called.
        setLoadingWidgetForId(context, AppWidgetManager.getInstance(context), appWidgetId , prefs);
        setLocationManager(context, appWidgetId);
    }

    // return true if was not error, false otherwise
    private boolean processOnGpsUpdate(Context context, int appWidgetId)
    {
        SharedPreferences prefs = context.getSharedPreferences("WIDGET_PREFERENCES", Context.MODE_PRIVATE);
        // Only the no-station states can fail; a missing key reads as -2 and so counts as one of
        // them, while a fixed station id always passes even with no location.
        if ((prefs.getInt("SMALL_STATION_ID"+appWidgetId, -2) == -3) || (prefs.getInt("SMALL_STATION_ID"+appWidgetId, -2) == -2))
        {
            AppWidgetManager awm = AppWidgetManager.getInstance(context);
            if (Consts.latitude == 0)
            {
                setErrorWidgetForId(context , awm , appWidgetId , prefs);
                return false;
            }
        }
        return true;
    }

    // return true if was not error, false otherwise
    private boolean processStationChosen(Context context, int appWidgetId)
    {
        SharedPreferences prefs = context.getSharedPreferences("WIDGET_PREFERENCES", Context.MODE_PRIVATE);
        // Same test as processOnGpsUpdate: fails only when the widget has no fixed station and
        // Consts.latitude is 0.
        if ((prefs.getInt("SMALL_STATION_ID"+appWidgetId, -2) == -3) || (prefs.getInt("SMALL_STATION_ID"+appWidgetId, -2) == -2))
        {
            AppWidgetManager awm = AppWidgetManager.getInstance(context);
            if (Consts.latitude == 0)
            {
                setErrorWidgetForId(context , awm , appWidgetId , prefs);
                return false;
            }
        }
        return true;
    }

    private void processUpdateWidgetIntent(Context context, int appWidgetId)
    {
        // The component, action, data URI and request code 0 must stay equal to those in
        // onDeleted, or that cancel would no longer match this alarm.
        Intent intent = new Intent(context, WidgetProviderSmall.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS , new int[] { appWidgetId });
        intent.setData(Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://widget/id/") , String.valueOf(appWidgetId)));
        PendingIntent pendingIntent;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            pendingIntent = PendingIntent.getBroadcast(context , 0 , intent , PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        else
        {
            pendingIntent = PendingIntent.getBroadcast(context , 0 , intent , PendingIntent.FLAG_UPDATE_CURRENT);
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME counts from boot and does not wake the device; the first trigger is
        // now, then every UPDATE_PERIOD = 180000 ms. Setting an alarm with an equal PendingIntent
        // replaces the existing one, so each id keeps at most one.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME , SystemClock.elapsedRealtime() , UPDATE_PERIOD , pendingIntent);
    }

    private void setErrorWidgetForId(Context context , AppWidgetManager appWidgetManager , int appWidgetId , SharedPreferences prefs)
    {
        Log.i("WIDGET","small is setting error");
        // With no station to name, the title is the generic Tides or Currents string chosen from
        // the stored type, and the value text is blanked.
        boolean isTide = prefs.getBoolean("SMALL_STATION_IS_TIDE" + appWidgetId , true);
        RemoteViews views = new RemoteViews(context.getPackageName() , R.layout.app_widget_small_error);
        views.setImageViewResource(R.id.HomeWidgetArrowImage, R.drawable.iconnav);
        views.setTextViewText(R.id.HomeWidgetValueText, "");
        if(isTide)
            views.setTextViewText(R.id.HomeWidgetStationNameText, context.getString(R.string.tides));
        else
            views.setTextViewText(R.id.HomeWidgetStationNameText, context.getString(R.string.currents));
        // setPendingIntents is applied to every layout this class builds, so the error view gets
        // the same click handling as the others.
        setPendingIntents(views, context, appWidgetId);
        appWidgetManager.updateAppWidget(appWidgetId , views);
    }

    private void setLoadingWidgetForId(Context context , AppWidgetManager appWidgetManager , int appWidgetId, SharedPreferences prefs)
    {
        // Same content as the error view but with the loading layout.
        boolean isTide = prefs.getBoolean("SMALL_STATION_IS_TIDE" + appWidgetId , true);
        RemoteViews views = new RemoteViews(context.getPackageName() , R.layout.app_widget_small_loading);
        views.setImageViewResource(R.id.HomeWidgetArrowImage, R.drawable.iconnav);
        views.setTextViewText(R.id.HomeWidgetValueText, "");
        if(isTide)
            views.setTextViewText(R.id.HomeWidgetStationNameText, context.getString(R.string.tides));
        else
            views.setTextViewText(R.id.HomeWidgetStationNameText, context.getString(R.string.currents));
        setPendingIntents(views, context, appWidgetId);
        appWidgetManager.updateAppWidget(appWidgetId , views);
    }

    private void setStationWidgetForId(Context context , AppWidgetManager appWidgetManager , int appWidgetId, boolean isTide)
    {
        Log.i("WIDGET","small widget is setting station");
        // A fresh RemoteViews is built on each call; the view callback later writes into it and
        // pushes it.
        RemoteViews views = new RemoteViews(context.getPackageName() , R.layout.app_widget_small);
        setPendingIntents(views, context, appWidgetId);

        // now is local time cut to the whole minute; its instant is moved back 12 hours and copied
        // into a GMT calendar, so the chart starts 12 hours before the current minute, e.g. at
        // 10:15:40 GMT it starts at 22:15 GMT the day before.
        Calendar now = Calendar.getInstance();
        Calendar gmt = new GregorianCalendar(TimeZone.getTimeZone("GMT+0"));
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);

        now.setTimeInMillis(now.getTimeInMillis() - 12 * 3600L * 1000L);
        gmt.setTimeInMillis(now.getTimeInMillis());
        if(isTide)
            setTideView(context, gmt , appWidgetId , appWidgetManager , views);
        else
            setCurrentView(context , gmt , appWidgetId , appWidgetManager , views);
    }

    private void setTideView(Context context , Calendar calendar , int appWidgetId , AppWidgetManager appWidgetManager , RemoteViews views)
    {
        // PREVISION_DAYS (default 7) becomes TideView's last constructor argument; the display
        // unit is the widget's SMALL_UNIT when stored as anything other than -1, and otherwise the
        // app-wide UNITS, default 1.
        final SharedPreferences prefs = context.getSharedPreferences("PREFERENCES" , Context.MODE_PRIVATE);
        final int predictionDays = prefs.getInt("PREVISION_DAYS" , 7);
        final int appUnit = prefs.getInt("UNITS" , 1);
        final SharedPreferences widgetPrefs = context.getSharedPreferences("WIDGET_PREFERENCES" , Context.MODE_PRIVATE);
        final int unit = widgetPrefs.getInt("SMALL_UNIT" + appWidgetId , -1) != -1 ?
                widgetPrefs.getInt("SMALL_UNIT" + appWidgetId, -1) : appUnit;
        // A missing key reads as -1 here instead of -2; both are negative, so either way getTag is
        // called without a station id.
        int stationId = widgetPrefs.getInt("SMALL_STATION_ID"+appWidgetId, -1);
        final StationCursorAdapter.Tag tag;
        if(stationId < 0)
            tag = getTag(context, true);
        else
            tag = getTag(context, stationId, true);

        // With no tag nothing is drawn, and the layout pushed earlier stays on screen.
        if(tag != null)
        {
            StationRef station = new StationRef(HarmonicsFileSI.getInstance().getFilePath() ,
                    tag.recordNumber , tag.name , tag.lat ,
                    tag.lng , tag.timeZone , tag.isReference ,
                    tag.isCurrent);
            final ITide tide = HarmonicsFileSI.getInstance().getTide(station);
            TideView tidev = new TideView(context , calendar , tide , predictionDays);
            tidev.setDrawingWidget(true);
            tidev.init(unit);
            // The callback captures views, tide and tidev and pushes the whole RemoteViews every
            // time it fires; the first call is ignored, so the widget is only filled from the
            // second call on.
            tidev.setOnSampleChangeListener(new TideView.OnSampleChanged()
            {
                private boolean creation = true; // the first callback is skipped
                @Override
                public void onSampleChanged(Calendar calendar , float val , float dVal , final int trend)
                {
                    if(creation)
                    {
                        creation = false;
                        return;
                    }

                    Log.i("WIDGET", "sample changed");

                    double currentValue = val;
                    String string_units;
                    // Unit 0 means feet: metres times 3.2808399, so 1.5 m shows as 4.92 ft; every
                    // other unit value shows metres.
                    if(unit != 0)
                    {
                        string_units = "m";
                    }
                    else
                    {
                        currentValue *= 3.2808399;
                        string_units = "ft";
                    }

                    if(trend == 1)
                        views.setImageViewResource(R.id.HomeWidgetArrowImage , R.drawable.widget_green_arrow);
                    else
                        views.setImageViewResource(R.id.HomeWidgetArrowImage , R.drawable.widget_red_arrow);

                    // Locale.US keeps a dot as the decimal separator whatever the device locale.
                    String str = String.format(Locale.US , "%4.2f " + string_units , currentValue);
                    views.setTextViewText(R.id.HomeWidgetValueText, str);
                    views.setTextViewText(R.id.HomeWidgetStationNameText, tide.getStationName());

                    // The two next events are read from the same TideView through the base class's
                    // getNextTideEvents.
                    NextTideCurrentValuesPair valuesPair = getNextTideEvents(tidev);
                    views.setTextViewText(R.id.HomeWidgetFirstPrevisionValues, valuesPair.first);
                    views.setTextViewText(R.id.HomeWidgetSecondPrevisionValues, valuesPair.second);
                    appWidgetManager.updateAppWidget(appWidgetId , views);
                }
            });
            // The listener is attached before setMinute, so any sample change that call raises
            // reaches it. At 10:15:40 the start is 22:15:00 the day before; the gap is 720 min 40
            // s, integer division gives 720, and setMinute gets 720 - 480 = 240. It is 721 only if
            // the clock crosses a minute between the two reads.
            Calendar now2 = Calendar.getInstance();
            Calendar gmt2 = new GregorianCalendar(TimeZone.getTimeZone("GMT+0"));
            now2.set(Calendar.SECOND, 0);
            now2.set(Calendar.MILLISECOND, 0);
            now2.setTimeInMillis(now2.getTimeInMillis() - 12 * 3600L * 1000L);
            gmt2.setTimeInMillis(now2.getTimeInMillis());
            long minutes = (Calendar.getInstance().getTimeInMillis() - gmt2.getTimeInMillis()) / (60 * 1000);
            tidev.setMinute(minutes - 480L);
        }
    }

    private void setCurrentView(Context context , Calendar calendar , int appWidgetId , AppWidgetManager appWidgetManager , RemoteViews views)
    {
        // Same preference lookup as setTideView: PREVISION_DAYS goes to CurrentView's constructor,
        // and SMALL_UNIT, unless -1, overrides UNITS.
        final SharedPreferences prefs = context.getSharedPreferences("PREFERENCES" , Context.MODE_PRIVATE);
        final int predictionDays = prefs.getInt("PREVISION_DAYS" , 7);
        int appUnit = prefs.getInt("UNITS" , 1);
        SharedPreferences widgetPrefs = context.getSharedPreferences("WIDGET_PREFERENCES" , Context.MODE_PRIVATE);
        int unit = widgetPrefs.getInt("SMALL_UNIT" + appWidgetId , -1) != -1 ?
                widgetPrefs.getInt("SMALL_UNIT" + appWidgetId , -1) : appUnit;
        int stationId = widgetPrefs.getInt("SMALL_STATION_ID"+appWidgetId, -1);

        StationCursorAdapter.Tag tag;
        if(stationId < 0)
            tag = getTag(context, false);
        else
            tag = getTag(context, stationId, false);

        if(tag != null)
        {
            StationRef station = new StationRef(HarmonicsFileSI.getInstance().getFilePath() ,
                    tag.recordNumber , tag.name , tag.lat ,
                    tag.lng , tag.timeZone , tag.isReference ,
                    tag.isCurrent);
            final ICurrent current = HarmonicsFileSI.getInstance().getCurrent(station);
            // This CurrDirectionView is never attached to a window; it is only drawn into a bitmap
            // for the arrow image, and it gets the same unit that CurrentView.init receives.
            final CurrDirectionView currdv = new CurrDirectionView(context, null);
            currdv.setIsWidget(true);
            currdv.setUnit(unit);
            final CurrentView currv = new CurrentView(context, calendar, current, predictionDays);
            currv.setDrawingWidget(true);
            currv.init(unit);
            currv.setOnSampleChangeListener(new CurrentView.OnSampleChanged()
            {
                private boolean creation = true; // the first callback is skipped
                @Override
                public void onSampleChanged(Calendar calendar2 , ICurrent.CurrentSample currentSample , boolean isSpeedIncreasing)
                {
                    if(creation)
                    {
                        creation = false;
                        return;
                    }

                    // Because the view has no parent, it is measured and laid out by hand as a 35
                    // dp square; at density 2.0 that is 70 by 70 pixels. Its drawing cache then
                    // supplies the bitmap.
                    final float dens = context.getResources().getDisplayMetrics().density;
                    currdv.onSampleChanged(calendar2 , currentSample , isSpeedIncreasing);
                    currdv.measure((int)(35*dens) , (int)(35*dens));
                    currdv.layout(0 , 0 , (int)(35*dens) , (int)(35*dens));
                    currdv.setDrawingCacheEnabled(true);
                    final Bitmap cacheBmp = currdv.getDrawingCache();
                    views.setImageViewBitmap(R.id.HomeWidgetArrowImage, cacheBmp);

                    // The speed text is read from the direction view after it has taken the
                    // sample, so it follows the unit set on that view.
                    views.setTextViewText(R.id.HomeWidgetValueText, currdv.getFormatedSpeed());
                    views.setTextViewText(R.id.HomeWidgetStationNameText, current.getStationName());
                    NextTideCurrentValuesPair valuesPair = getNextCurrentEvents(currv);
                    views.setTextViewText(R.id.HomeWidgetFirstPrevisionValues, valuesPair.first);
                    views.setTextViewText(R.id.HomeWidgetSecondPrevisionValues, valuesPair.second);
                    appWidgetManager.updateAppWidget(appWidgetId , views);
                }
            });

            // Same minute calculation as setTideView, normally 720 before the 480 is subtracted.
            Calendar now2 = Calendar.getInstance();
            Calendar gmt2 = new GregorianCalendar(TimeZone.getTimeZone("GMT+0"));
            now2.set(Calendar.SECOND, 0);
            now2.set(Calendar.MILLISECOND, 0);
            now2.setTimeInMillis(now2.getTimeInMillis() - 12 * 3600L * 1000L);
            gmt2.setTimeInMillis(now2.getTimeInMillis());
            long minutes = (Calendar.getInstance().getTimeInMillis() - gmt2.getTimeInMillis()) / (60 * 1000);
            currv.setMinute(minutes - 480L);
        }
    }
}
