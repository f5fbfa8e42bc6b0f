/*
 * Drives the large home-screen widget for tides or currents. Per-widget settings and state live in
 * the WIDGET_PREFERENCES file under keys that end in the widget id. A TideView or CurrentView is
 * drawn off-screen into bitmaps that are pushed through RemoteViews, and a resize level picks one
 * of two layouts. onUpdate and onAppWidgetOptionsChanged call setLoadingWidgetForId or
 * setErrorWidgetForId, or setStationWidgetForId, which either builds a new chart
 * (createTideView/createCurrentView) or redraws one cached in the static sImageViewTags list.
 * LARGE_STATE records loading, error or normal so a resize can redraw the same screen.
 */
package com.weltevo.app.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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
import com.weltevo.views.TCBaseView;
import com.weltevo.views.TideView;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Every per-widget key here starts with LARGE_ and ends with the widget id, for example
 * LARGE_STATE42 for widget 42. onDeleted removes exactly this set of keys, so a new key has to be
 * removed there too.
 */
public class WidgetProviderLarge extends WidgetProvider
{
    //common fields
    private final String URI_SCHEME = "tidecurrent_app_widget_large";
    /**
     * Subtracted from the stored widget height in dp to leave the chart height in portrait. The
     * defaults used when no size is stored add it back, so the result equals the widget_height
     * dimension. For example, a stored height of 300 leaves 125 dp for the chart.
     */
    private final int LAYOUT_NO_IMAGE_SIZE_PORTRAIT = 175;
    /**
     * Landscape counterpart of the portrait constant: a stored height of 300 leaves 130 dp for the
     * chart.
     */
    private final int LAYOUT_NO_IMAGE_SIZE_LANDSCAPE = 170;

    /**
     * Applied to the chart width in landscape through a compound assignment to an int, which
     * truncates: 250 dp becomes 330, and 251 becomes 331 (from 331.32).
     */
    private final double LATERAL_IMAGE_SIZE_LANDSCAPE_FACTOR = 1.32;

    /**
     * Per-widget cache of the last built charts, searched by findViewWithTag. It is static so
     * entries outlive a single broadcast, each of which may reach a new receiver instance. It
     * lives only in process memory, so after a restart setStationWidgetForId finds nothing and
     * builds the chart again.
     */
    private static Vector<WidgetImageViewTag> sImageViewTags = new Vector<WidgetImageViewTag>();

    /**
     * Holds what a restore method needs to redraw a widget without rebuilding the chart. That is
     * the view with its sample position, the station name, and base_time, the UTC midnight that
     * the view's minute index is added to when forming the date. It also holds either the tide
     * direction and level text, or the current's direction view.
     */
    public class WidgetImageViewTag {
        public int appWidgetId;
        public TCBaseView view;
        public String stationName;
        public String thc;
        public CurrDirectionView curDirView;

        /**
         * In restoreTideView, 1 selects the green arrow and any other value the red one.
         */
        int direction;
        public Calendar base_time;

        /**
         * Tide form: direction and thc (the formatted level text) are set, and curDirView stays
         * null.
         */
        public WidgetImageViewTag(int appWidgetId, TCBaseView view,
                                  String stationName, int direction, String thc, Calendar base_time) {
            this.appWidgetId = appWidgetId;
            this.view = view;
            this.base_time = base_time;
            this.stationName = stationName;
            this.direction = direction;
            this.thc = thc;
        }

        /**
         * Current form: curDirView is set, direction stays 0 and thc stays null.
         * restoreCurrentView reads only the fields this constructor sets.
         */
        public WidgetImageViewTag(int appWidgetId, TCBaseView view,
                                  String stationName, CurrDirectionView curdir, Calendar base_time) {
            this.appWidgetId = appWidgetId;
            this.view = view;
            this.stationName = stationName;
            this.base_time = base_time;
            this.curDirView = curdir;
        }
    }

    /**
     * Shows the loading layout for the widget's resize level and records LARGE_STATE as loading,
     * so a later resize repaints the same screen. It also removes the cached entry for this
     * widget, so a following setStationWidgetForId rebuilds the chart.
     */
    private void setLoadingWidgetForId(Context context, AppWidgetManager appWidgetManager, int appWidgetId )
    {
        SharedPreferences prefs_widget = context.getSharedPreferences("WIDGET_PREFERENCES", Context.MODE_PRIVATE);

        // commit() writes synchronously, so the state is stored before the layout is pushed and
        // before any later read of LARGE_STATE.
        prefs_widget.edit().putString("LARGE_STATE" + appWidgetId, "loading").commit();

        // A missing flag counts as tide, so the title falls back to the tides string.
        boolean isTide = prefs_widget.getBoolean("LARGE_STATION_IS_TIDE"+ appWidgetId, true );

        // Level 1 (the default) is the full layout and 2 is the shrunken one chosen by
        // onAppWidgetOptionsChanged. Any other value leaves views null and nothing is pushed,
        // although the state has already been written.
        int level = prefs_widget.getInt("LARGE_RESIZE_LEVEL"+ appWidgetId, RESIZE_LEVEL_NORMAL );

        Log.i("WIDGET", "res level = " + level);
        RemoteViews views;
        switch (level) {
            case RESIZE_LEVEL_NORMAL:
                views = new RemoteViews(context.getPackageName(), R.layout.app_widget_large_loading);
                break;
            case RESIZE_LEVEL_SMALL:
                views = new RemoteViews(context.getPackageName(), R.layout.app_widget_large_loading_shrink_twice);
                break;
            default:
                views = null;
        }

        if (views != null) {

            //title
            if (isTide)
                views.setTextViewText(R.id.HomeWidgetStationNameText, context.getString(R.string.tides));
            else
                views.setTextViewText(R.id.HomeWidgetStationNameText, context.getString(R.string.currents));

            //remove potential views
            WidgetImageViewTag tag = findViewWithTag(appWidgetId);
            if (tag != null)
                sImageViewTags.remove(tag);

            //set the intents
            setPendingIntents(views, context, appWidgetId);

            //update
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    /**
     * Same flow as setLoadingWidgetForId but with the error layouts and state error. The cached
     * chart is kept here, so a later normal redraw can still restore it.
     */
    private void setErrorWidgetForId(Context context, AppWidgetManager appWidgetManager, int appWidgetId )
    {
        SharedPreferences prefs_widget = context.getSharedPreferences("WIDGET_PREFERENCES", Context.MODE_PRIVATE);

        prefs_widget.edit().putString("LARGE_STATE"+appWidgetId, "error").commit();

        boolean isTide = prefs_widget.getBoolean("LARGE_STATION_IS_TIDE" + appWidgetId, true);
        int level = prefs_widget.getInt("LARGE_RESIZE_LEVEL" + appWidgetId, RESIZE_LEVEL_NORMAL);

        RemoteViews views;
        switch (level) {
            case RESIZE_LEVEL_NORMAL:
                views = new RemoteViews(context.getPackageName(), R.layout.app_widget_large_error);
                break;
            case RESIZE_LEVEL_SMALL:
                views = new RemoteViews(context.getPackageName(), R.layout.app_widget_large_error_shrink_twice);
                break;
            default:
                views = null;
        }

        if (views != null) {
            //title
            if (isTide)
                views.setTextViewText(R.id.HomeWidgetStationNameText, context.getString(R.string.tides));
            else
                views.setTextViewText(R.id.HomeWidgetStationNameText, context.getString(R.string.currents));

            //set the intents
            setPendingIntents(views, context, appWidgetId);

            //update
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    /**
     * Draws the normal station screen: it records state normal, wires the pending intents, then
     * redraws from the cached chart when one exists or builds a new one from station data. maxSize
     * is passed to the restore methods. A value of 0 means no size check, while
     * onAppWidgetOptionsChanged passes the new height so restoreTideView can drop a redraw that a
     * later resize has overtaken.
     */
    public void setStationWidgetForId(Context context, AppWidgetManager appWidgetManager, int appWidgetId, int maxSize )
    {
        SharedPreferences prefs_widget = context.getSharedPreferences("WIDGET_PREFERENCES", Context.MODE_PRIVATE);

        prefs_widget.edit().putString("LARGE_STATE" + appWidgetId, "normal").commit();

        boolean isTide = prefs_widget.getBoolean("LARGE_STATION_IS_TIDE" + appWidgetId, true);

        int level = prefs_widget.getInt("LARGE_RESIZE_LEVEL" + appWidgetId, RESIZE_LEVEL_NORMAL);

        RemoteViews views;
        switch (level) {
            case RESIZE_LEVEL_NORMAL:
                views = new RemoteViews(context.getPackageName(), R.layout.app_widget_large);
                break;
            case RESIZE_LEVEL_SMALL:
                views = new RemoteViews(context.getPackageName(), R.layout.app_widget_large_shrink_twice);
                break;
            default:
                views = null;
        }

        if (views != null) {
            //set the intents
            setPendingIntents(views, context, appWidgetId);

            // LARGE_STATION_IS_TIDE picks the chart kind. A cached entry whose view is null still
            // sends control to the create path.
            if (isTide) {
                //find img
                WidgetImageViewTag tag = findViewWithTag(appWidgetId);
                if (tag != null && tag.view != null) {
                    restoreTideView(context, tag, views, appWidgetManager, prefs_widget, maxSize);
                } else
                    createTideView(context, appWidgetId, appWidgetManager, views);
            } else {
                //find img
                WidgetImageViewTag tag = findViewWithTag(appWidgetId);
                if (tag != null && tag.view != null) {
                    restoreCurrentView(context, tag, views, appWidgetManager, prefs_widget, maxSize);
                } else
                    createCurrentView(context, appWidgetId, appWidgetManager, views);
            }
        }
    }

    /**
     * Redraws a current widget from a cached tag without recalculating. The direction arrow is
     * rendered again at 50 dp square, the speed and station name are set again, and then the chart
     * or the next-event lines are filled according to the resize level. Views are pushed only at
     * the end, so the early return for a non-positive size leaves the widget showing its previous
     * content.
     */
    private void restoreCurrentView(Context context, WidgetImageViewTag tag,
                                    RemoteViews views, AppWidgetManager appWidgetManager, SharedPreferences prefs_widget, int maxSize) {
        CurrentView view = (CurrentView) tag.view;
        CurrDirectionView curDirView = tag.curDirView;
        String stationName = tag.stationName;
        int appWidgetId = tag.appWidgetId;
        Calendar base_time = tag.base_time;

        // density converts dp to pixels: at density 2.0 the arrow becomes 100 px square.
        float scale = context.getResources().getDisplayMetrics().density;

        int size = (int) (50 * scale);

        curDirView.measure(size, size);
        curDirView.layout(0, 0, size, size);
        curDirView.setDrawingCacheEnabled(true);
        // The bitmap comes from the direction view's drawing cache, which reflects the measure and
        // layout just done.
        Bitmap bitmapDir = curDirView.getDrawingCache();
        views.setImageViewBitmap(R.id.HomeWidgetArrowImage, bitmapDir);
        views.setTextViewText(R.id.HomeWidgetValueText, curDirView.getFormatedSpeed());
        views.setTextViewText(R.id.HomeWidgetStationNameText, stationName);

        // Computed before the level switch, but only level 2 uses it in this method.
        NextTideCurrentValuesPair nextEvent = getNextCurrentEvents(view);

        int level = prefs_widget.getInt("LARGE_RESIZE_LEVEL" + appWidgetId, RESIZE_LEVEL_NORMAL);

        switch (level) {
            case RESIZE_LEVEL_NORMAL:
                // Cloned so base_time in the cached tag stays at midnight. The view's minute index
                // times minutes-per-sample gives the offset: minute 96 at 15 minutes per sample
                // adds 1440 minutes, one day.
                Calendar calendar = (Calendar) base_time.clone();
                calendar.add(Calendar.MINUTE, (int)(view.getMinute()*view.getMinutePerSample()));

                // Switching to the device zone after the arithmetic shows the local day for that
                // UTC instant. West of Greenwich, 00:30 UTC therefore shows the previous local
                // day.
                calendar.setTimeZone(TimeZone.getDefault());

                // %tA gives the full weekday name, and the next pattern gives the month name, the
                // unpadded day and the four-digit year, all in the default locale.
                String dow = String.format("%1$tA", calendar);

                String date =  String.format("%1$tB %1$te, %1$tY",calendar);

                views.setTextViewText(R.id.WidegtDayTextView, dow);
                views.setTextViewText(R.id.WidegtDateTextView, date);

                // Stored height in dp or, when absent, the widget_height dimension in dp plus the
                // portrait constant. Subtracting the constant for the current orientation leaves
                // the chart height.
                int widget_height = prefs_widget.getInt("LARGE_CURRENT_HEIGHT" + appWidgetId, (int) (context.getResources().getDimension(R.dimen.widget_height) / context.getResources().getDisplayMetrics().density) + LAYOUT_NO_IMAGE_SIZE_PORTRAIT);
                if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE )
                    widget_height -= LAYOUT_NO_IMAGE_SIZE_LANDSCAPE;
                else
                    widget_height -= LAYOUT_NO_IMAGE_SIZE_PORTRAIT;

                // With no stored width, the widget_width dimension converted to dp is used.
                int widget_width =  prefs_widget.getInt("LARGE_CURRENT_WIDTH" + appWidgetId, (int) (context.getResources().getDimension(R.dimen.widget_width) / context.getResources().getDisplayMetrics().density));

                //nothing to draw into, leave the widget as it is
                if(widget_width <= 0 || widget_height <= 0)
                    return;

                // Widened only after the size check, so the check sees the unwidened width.
                if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE )
                    widget_width *= LATERAL_IMAGE_SIZE_LANDSCAPE_FACTOR;

                // Sizes the chart in pixels: 250x125 dp at density 2.0 gives a 500x250 px bitmap.
                view.measure((int)(widget_width*scale), (int)(widget_height*scale));
                view.layout(0, 0, (int)(widget_width*scale), (int)(widget_height*scale) );
                view.setDrawingCacheEnabled(true);
                Bitmap cacheBitmap = view.getDrawingCache();
                // Copied before the drawing cache is disabled, because disabling it releases the
                // cached bitmap that RemoteViews still has to send.
                Bitmap viewBitmap = Bitmap.createBitmap(cacheBitmap);
                view.setDrawingCacheEnabled(false);

                Log.i("WIDGET", "bitmap size = " + viewBitmap.getWidth() + ", " + viewBitmap.getHeight());

                views.setTextViewText(R.id.WidegtDayTextView, dow);
                views.setTextViewText(R.id.WidegtDateTextView, date);
                views.setImageViewBitmap(R.id.WidgetImage, viewBitmap);
                break;
            case RESIZE_LEVEL_SMALL:
                // Level 2 has no chart and shows two lines from getNextCurrentEvents instead.
                views.setTextViewText(R.id.HomeWidgetFirstPrevisionValues, nextEvent.first);
                views.setTextViewText(R.id.HomeWidgetSecondPrevisionValues, nextEvent.second);
                break;
        }

        // Reached for every level. With an unknown level, only the arrow, speed and name change.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Redraws a tide widget from a cached tag. Unlike restoreCurrentView, it first compares the
     * stored height with maxSize and does nothing unless they match or maxSize is 0. This drops a
     * delayed redraw scheduled for a resize once a later resize has stored a different height.
     */
    private void restoreTideView(Context context, WidgetImageViewTag tag,
                                 RemoteViews views, AppWidgetManager appWidgetManager,
                                 SharedPreferences prefs_widget, int maxSize) {
        Log.i("WIDGET", "restoringTideView");

        int direction = tag.direction;
        String TC = tag.thc;
        String stationName = tag.stationName;
        TideView view = (TideView) tag.view;
        int appWidgetId = tag.appWidgetId;
        Calendar base_time = tag.base_time;

        float scale = context.getResources().getDisplayMetrics().density;

        int widget_height = prefs_widget.getInt("LARGE_CURRENT_HEIGHT" + appWidgetId, (int) (context.getResources().getDimension(R.dimen.widget_height) / context.getResources().getDisplayMetrics().density) + LAYOUT_NO_IMAGE_SIZE_PORTRAIT);

        // The landscape default adds the landscape constant, so after the subtraction below a
        // missing size still yields the widget_height dimension in either orientation.
        if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE )
            widget_height =  prefs_widget.getInt("LARGE_CURRENT_HEIGHT" + appWidgetId, (int) (context.getResources().getDimension(R.dimen.widget_height) / context.getResources().getDisplayMetrics().density) + LAYOUT_NO_IMAGE_SIZE_LANDSCAPE);

        // Example: onAppWidgetOptionsChanged stores 300 and schedules maxSize 300. If the user
        // resizes to 200 within the delay, that first runnable sees 200 != 300 and returns, and
        // only the redraw scheduled for 200 draws.
        if(widget_height == maxSize || maxSize == 0) {

            int widget_width = prefs_widget.getInt("LARGE_CURRENT_WIDTH" + appWidgetId, (int) (context.getResources().getDimension(R.dimen.widget_width) / context.getResources().getDisplayMetrics().density));

            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                widget_width *= LATERAL_IMAGE_SIZE_LANDSCAPE_FACTOR;

            // Direction 1 gets the green arrow and anything else the red one, the same rule as
            // when the tag was created.
            if (direction == 1)
                views.setImageViewResource(R.id.HomeWidgetArrowImage, R.drawable.widget_green_arrow);
            else
                views.setImageViewResource(R.id.HomeWidgetArrowImage, R.drawable.widget_red_arrow);

            // TC is the text formatted by the createTideView listener, so it shows the unit that
            // was in force when the chart was drawn.
            views.setTextViewText(R.id.HomeWidgetValueText, TC);
            views.setTextViewText(R.id.HomeWidgetStationNameText, stationName);

            NextTideCurrentValuesPair nextTide = getNextTideEvents(view);

            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                widget_height -= LAYOUT_NO_IMAGE_SIZE_LANDSCAPE;
            else
                widget_height -= LAYOUT_NO_IMAGE_SIZE_PORTRAIT;

            int level = prefs_widget.getInt("LARGE_RESIZE_LEVEL" + appWidgetId, RESIZE_LEVEL_NORMAL);
            switch (level) {
                case RESIZE_LEVEL_NORMAL:
                    // Same date derivation as in restoreCurrentView, from the cached view's
                    // current minute.
                    Calendar calendar = (Calendar) base_time.clone();
                    calendar.add(Calendar.MINUTE, (int) (view.getMinute() * view.getMinutePerSample()));

                    calendar.setTimeZone(TimeZone.getDefault());

                    String dow = String.format("%1$tA", calendar);
                    String date = String.format("%1$tB %1$te, %1$tY", calendar);

                    views.setTextViewText(R.id.WidegtDayTextView, dow);
                    views.setTextViewText(R.id.WidegtDateTextView, date);

                    //nothing to draw into, leave the widget as it is
                    if (widget_width <= 0 || widget_height <= 0)
                        return;

                    view.measure((int) (widget_width * scale), (int) (widget_height * scale));
                    view.layout(0, 0, (int) (widget_width * scale), (int) (widget_height * scale));
                    view.setDrawingCacheEnabled(true);
                    Bitmap cacheBitmap = view.getDrawingCache();
                    Bitmap viewBitmap = Bitmap.createBitmap(cacheBitmap);
                    view.setDrawingCacheEnabled(false);

                    Log.i("WIDGET", "bitmap size = " + viewBitmap.getWidth() + ", " + viewBitmap.getHeight());

                    // In the full layout the tide version also fills the next-event lines;
                    // restoreCurrentView fills them only at level 2.
                    views.setTextViewText(R.id.HomeWidgetFirstPrevisionValues, nextTide.first);
                    views.setTextViewText(R.id.HomeWidgetSecondPrevisionValues, nextTide.second);
                    views.setImageViewBitmap(R.id.WidgetImage, viewBitmap);
                    break;
                case RESIZE_LEVEL_SMALL:
                    views.setTextViewText(R.id.HomeWidgetFirstPrevisionValues, nextTide.first);
                    views.setTextViewText(R.id.HomeWidgetSecondPrevisionValues, nextTide.second);
                    break;
            }

            // Only reached when the size matches; on a mismatch nothing is pushed.
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    /**
     * Puts the widget in nearest-station mode for its kind (-2 for tide, -3 for current), shows
     * the loading layout and hands over to setLocationManager. The id is committed first, so every
     * later read sees the nearest-station mode.
     */
    private void processOnGpsClicked(Context context, int appWidgetId)
    {
        SharedPreferences prefs_widget = context.getSharedPreferences("WIDGET_PREFERENCES", Context.MODE_PRIVATE);

        boolean isTide = prefs_widget.getBoolean("LARGE_STATION_IS_TIDE"+appWidgetId, true);

        SharedPreferences.Editor editor = prefs_widget.edit();
        if (isTide)
            editor.putInt("LARGE_STATION_ID" + appWidgetId, -2);
        else
            editor.putInt("LARGE_STATION_ID" + appWidgetId, -3);

        editor.commit();

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        setLoadingWidgetForId(context, appWidgetManager, appWidgetId);

        setLocationManager(context, appWidgetId);
    }

    /**
     * Returns false after showing the error layout when the stored id is -2 or -3 (an unset id
     * reads as -2) and Consts.latitude is 0. onReceive then returns without arming the refresh
     * alarm. Any other id, or a non-zero latitude, returns true.
     */
    private boolean processOnGpsUpdate(Context context, int appWidgetId)
    {
        SharedPreferences prefs_widget = context.getSharedPreferences("WIDGET_PREFERENCES", Context.MODE_PRIVATE);

        //no station selected
        if (prefs_widget.getInt("LARGE_STATION_ID" + appWidgetId, -2) == -3 || prefs_widget.getInt("LARGE_STATION_ID" + appWidgetId, -2) == -2)
        {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            if (Consts.latitude == 0) {
                setErrorWidgetForId(context, appWidgetManager, appWidgetId);
                return false;
            }
        }
        return true;
    }

    /**
     * Same test as processOnGpsUpdate, applied to station_chosen broadcasts. An id other than -2
     * or -3 always passes.
     */
    private boolean processStationChosen(Context context, int appWidgetId)
    {
        SharedPreferences prefs_widget = context.getSharedPreferences("WIDGET_PREFERENCES", Context.MODE_PRIVATE);

        //no station selected
        if (prefs_widget.getInt("LARGE_STATION_ID" + appWidgetId, -2) == -3 || prefs_widget.getInt("LARGE_STATION_ID" + appWidgetId, -2) == -2) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            if (Consts.latitude == 0) {
                setErrorWidgetForId(context, appWidgetManager, appWidgetId);
                return false;
            }
        }
        return true;
    }

    /**
     * Schedules a repeating broadcast for this widget that fires at once and then every 180000 ms
     * (three minutes) on the elapsed-time clock, which does not wake the device. The data Uri
     * carries the widget id, so each widget gets its own PendingIntent despite request code 0.
     * onDeleted can therefore rebuild an equal intent to cancel it.
     */
    private void processUpdateWidgetIntent(Context context, int appWidgetId)
    {
        Intent intent = new Intent(context, WidgetProviderLarge.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId});
        Uri data = Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://widget/id/"), String.valueOf(appWidgetId));
        intent.setData(data);

        PendingIntent pendingIntent = null;
        // FLAG_IMMUTABLE is added from API 23 on; older versions pass only FLAG_UPDATE_CURRENT.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        else
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // setRepeating with an equal PendingIntent replaces any alarm already set for it, so
        // repeated calls for one widget keep a single alarm.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), UPDATE_PERIOD, pendingIntent);
    }

    /**
     * Routes broadcasts. Deletions go to onDeleted. Update broadcasts that carry extras but not
     * this scheme run the GPS or station checks per id and then arm the refresh alarm. Everything
     * else goes to the base class, including the alarm's own broadcasts.
     */
    @Override
    public void onReceive(Context context, Intent intent )
    {
        String action = intent.getAction();
        Log.i("WIDGET", "OnReceive:Action: " + action);
        if(AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
            // A missing id extra yields INVALID_APPWIDGET_ID, and then nothing is deleted.
            final int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if(appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
                this.onDeleted(context, new int[]{appWidgetId});
        }
        else {
            // An intent without extras carries no widget ids, so it goes straight to the base
            // class.
            if (intent.getExtras() == null) {
                super.onReceive(context, intent);
            } else if (URI_SCHEME.equals(intent.getScheme())) {
                super.onReceive(context, intent);
            } else if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
                // Ids are handled in array order. A false result from a check returns and skips
                // the remaining ids.
                for (int appWidgetId : intent.getExtras().getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS)) {
                    // A gps_update request handles only the first id. The break also skips
                    // processUpdateWidgetIntent, so no alarm is armed on this path.
                    if (intent.getBooleanExtra("gps_update", false))
                    {
                        processOnGpsClicked(context, appWidgetId);
                        break;
                    }
                    else if (intent.getBooleanExtra("gps_updated", false))
                    {
                        if (!processOnGpsUpdate(context, appWidgetId))
                            return;
                    }
                    else if (intent.getBooleanExtra("station_chosen", false))
                    {
                        if (!processStationChosen(context, appWidgetId))
                            return;
                    }

                    // Reached when no flag is set or a check passed. It arms, or replaces, this
                    // widget's three-minute alarm.
                    processUpdateWidgetIntent(context, appWidgetId);
                }
            } else {
                super.onReceive(context, intent);
            }
        }
    }

    /**
     * For each widget, records its first known size, then chooses what to show. In nearest-station
     * mode with no position it shows the error screen; otherwise it shows loading and then the
     * station screen. The error path goes on with the later ids in the array.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds )
    {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        SharedPreferences prefs_widget = context.getSharedPreferences("WIDGET_PREFERENCES", Context.MODE_PRIVATE);

        for (int appWidgetId : appWidgetIds )
        {
            // LARGE_INITIAL_HEIGHT of 0 means no size has been recorded. The max height is then
            // stored as both the initial and the current height, and onAppWidgetOptionsChanged
            // measures shrinks against that baseline.
            if (prefs_widget.getInt("LARGE_INITIAL_HEIGHT"+appWidgetId, 0) == 0)
            {
                try {
                    Bundle extras = appWidgetManager.getAppWidgetOptions(appWidgetId);

                    SharedPreferences.Editor editor = prefs_widget.edit();
                    editor.putInt("LARGE_INITIAL_HEIGHT"+appWidgetId, extras.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT));
                    editor.putInt("LARGE_CURRENT_HEIGHT"+appWidgetId, extras.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT));
                    editor.putInt("LARGE_CURRENT_WIDTH"+appWidgetId, extras.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH));
                    editor.commit();
                } catch(NoSuchMethodError NSME) {
                    NSME.printStackTrace();
                }
            }

            //no station selected
            if (prefs_widget.getInt("LARGE_STATION_ID" + appWidgetId, -2) < 0) {
                if (Consts.latitude == 0) {
                    setErrorWidgetForId(context, appWidgetManager, appWidgetId);
                    continue;
                } else {
                    // setLoadingWidgetForId removes the cached entry, so the next call normally
                    // builds the chart anew, with maxSize 0 meaning no size check.
                    setLoadingWidgetForId(context, appWidgetManager, appWidgetId);
                    setStationWidgetForId(context, appWidgetManager, appWidgetId, 0);
                }
            } else {
                setLoadingWidgetForId(context, appWidgetManager, appWidgetId);
                setStationWidgetForId(context, appWidgetManager, appWidgetId, 0);
            }
        }
    }

    //process resizing of widget
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, final Bundle newOptions)
    {
        // Tracks shrink steps by height. The first height seen becomes the initial mark, the first
        // smaller one the medium mark, and one smaller still the small mark. Level 2 is chosen
        // only while the current max height equals the small mark.
        SharedPreferences prefs_widget = context.getSharedPreferences("WIDGET_PREFERENCES", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs_widget.edit();

        int initial_height = prefs_widget.getInt("LARGE_INITIAL_HEIGHT"+appWidgetId, 0);
        int shrinked_once = prefs_widget.getInt("LARGE_RESIZED_TO_MEDIUM_HEIGHT"+appWidgetId, 0);
        int shrinked_twice = prefs_widget.getInt("LARGE_RESIZED_TO_SMALL_HEIGHT"+appWidgetId, 0);

        // Example: with an initial height of 300, a resize to 200 stores medium 200 and level 1,
        // and a resize to 100 stores small 100 and level 2. Growing back to 300 gives level 1, and
        // returning to exactly 100 gives level 2 again. A height of 90 gives level 1, because a
        // mark is never changed once set.
        if (initial_height == 0) {
            editor.putInt("LARGE_INITIAL_HEIGHT"+appWidgetId, newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT));
            editor.commit();
        }
        else if (shrinked_once == 0 && newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT) < initial_height) {
            editor.putInt("LARGE_RESIZED_TO_MEDIUM_HEIGHT"+appWidgetId, newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT));
        }
        else if (shrinked_twice == 0 && newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT) < shrinked_once) {
            editor.putInt("LARGE_RESIZED_TO_SMALL_HEIGHT"+appWidgetId, newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT));
            // The local copy is updated so the level test below sees the small mark just stored.
            shrinked_twice = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        }

        // The current size is stored on every change, and the drawing methods read it to size the
        // chart.
        editor.putInt("LARGE_CURRENT_HEIGHT"+appWidgetId, newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT));
        editor.putInt("LARGE_CURRENT_WIDTH"+appWidgetId, newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH));

        int level = 0;

        if (shrinked_twice == newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT))
            level = RESIZE_LEVEL_SMALL;
        else
            level = RESIZE_LEVEL_NORMAL;

        editor.putInt("LARGE_RESIZE_LEVEL"+appWidgetId, level);

        editor.commit();

        // The state written by the last set...ForId call decides what to redraw. A missing key
        // counts as normal.
        String state = prefs_widget.getString("LARGE_STATE"+appWidgetId, "normal");

        if (state.equals("error"))
            setErrorWidgetForId(context, appWidgetManager, appWidgetId);
        else if(state.equals("loading"))
            setLoadingWidgetForId(context, appWidgetManager, appWidgetId);
        else if(state.equals("normal"))
        {
            // The plain level-1 loading layout is shown at once, whatever the level, while the
            // redraw waits.
            appWidgetManager.updateAppWidget(appWidgetId, new RemoteViews(context.getPackageName(), R.layout.app_widget_large_loading ));

            // Handler() binds to the calling thread's looper, which for receiver callbacks is the
            // main thread. After 400 ms the station screen is redrawn with the new max height as
            // maxSize, which restoreTideView uses to drop outdated redraws.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    setStationWidgetForId(context, appWidgetManager, appWidgetId, newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT));
                }
            }, 400);
        }
    }

    /**
     * Removes every per-widget preference key, the cached chart entry and the refresh alarm, then
     * lets the base class run.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds)
    {
        for(int appWidgetId : appWidgetIds)
        {
            SharedPreferences prefs_widget = context.getSharedPreferences("WIDGET_PREFERENCES", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs_widget.edit();

            editor.remove("LARGE_UNIT"+appWidgetId);
            editor.remove("LARGE_STATION_IS_TIDE"+appWidgetId);
            editor.remove("LARGE_STATION_ID"+appWidgetId);
            editor.remove("LARGE_RESIZE_LEVEL"+appWidgetId);
            editor.remove("LARGE_RESIZED_TO_MEDIUM_HEIGHT"+appWidgetId);
            editor.remove("LARGE_RESIZED_TO_SMALL_HEIGHT"+appWidgetId);
            editor.remove("LARGE_INITIAL_HEIGHT"+appWidgetId);
            editor.remove("LARGE_CURRENT_HEIGHT"+appWidgetId);
            editor.remove("LARGE_CURRENT_WIDTH"+appWidgetId);
            editor.remove("LARGE_STATE"+appWidgetId);
            editor.commit();

            WidgetImageViewTag tag = findViewWithTag(appWidgetId);
            // When no entry exists, null is removed, which leaves the list unchanged.
            sImageViewTags.remove(tag);

            // Matches the intent from processUpdateWidgetIntent in component, action and data.
            // Extras are not part of PendingIntent matching, so this single-id extra still finds
            // the alarm whose intent carried the id array.
            Intent intent = new Intent(context, WidgetProviderLarge.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            Uri data = Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://widget/id/"), String.valueOf(appWidgetId));
            intent.setData(data);

            PendingIntent pendingIntent = null;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            else
                pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Cancelling through the rebuilt PendingIntent stops the repeating alarm for this
            // widget only, since the data Uri differs per id.
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            //stop alarm for this widget
            alarmManager.cancel(pendingIntent);
        }

        super.onDeleted(context, appWidgetIds);
    }

    /**
     * Builds a tide chart for the widget's station, or the nearest tide station when the id is
     * negative. It then registers a listener that, from the second sample change on, fills the
     * views for that sample, caches the view and pushes the update. The listener writes the level,
     * the arrow, the station name, and either the chart bitmap or the next-event lines. When no
     * station tag is found, nothing is drawn and the widget keeps its last layout.
     */
    private void createTideView(Context context, int appWidgetId, AppWidgetManager
            appWidgetManager, final RemoteViews views) {

        Log.i("WIDGET", "createingTideView");
        //setup calendars
        Calendar current_minute = Calendar.getInstance();
        // A GMT+0 calendar, so base_time below becomes UTC midnight of today and utc_current_hour
        // becomes the chart's start time.
        Calendar utc_current_hour = new GregorianCalendar(java.util.TimeZone.getTimeZone("GMT+0"));

        current_minute.set(Calendar.SECOND, 0);
        current_minute.set(Calendar.MILLISECOND, 0);
        final Calendar base_time = (Calendar)utc_current_hour.clone();
        // Example: at 14:37:20 UTC, base_time becomes 00:00 UTC of the same day, and the start set
        // below becomes 02:37:00 UTC.
        base_time.setTimeInMillis(current_minute.getTimeInMillis());
        base_time.set(Calendar.HOUR_OF_DAY, 0);
        base_time.set(Calendar.MINUTE, 0);
        base_time.set(Calendar.SECOND, 0);
        base_time.set(Calendar.MILLISECOND, 0);
        //start the view 12 hours before now
        current_minute.setTimeInMillis(current_minute.getTimeInMillis() - 43200000L);
        utc_current_hour.setTimeInMillis(current_minute.getTimeInMillis());

        //display properties
        SharedPreferences prefs = context.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE );
        // Number of days the chart covers; 7 when never set.
        final int nb_days = prefs.getInt("PREVISION_DAYS", 7);
        // Global unit, 1 by default. A per-widget LARGE_UNIT other than -1 overrides it. In the
        // listener, 0 shows feet and any other value metres.
        int unit = prefs.getInt("UNITS", 1);

        //widget properties
        SharedPreferences prefs_widget = context.getSharedPreferences("WIDGET_PREFERENCES", Context.MODE_PRIVATE );

        //check if we have a custom unit
        if (prefs_widget.getInt("LARGE_UNIT"+appWidgetId, -1) != -1) {
            unit = prefs_widget.getInt("LARGE_UNIT"+appWidgetId, -1);
        }

        // An unset id reads as -2, the tide nearest-station value.
        int stationId = prefs_widget.getInt("LARGE_STATION_ID"+appWidgetId, -2);

        //negative ids mean the nearest station
        StationCursorAdapter.Tag tag = null;
        if (stationId < 0)
            tag = getTag(context, true);
        else
            tag = getTag(context, stationId, true);

        if (tag != null) {
            final StationRef ret_stationRef = new StationRef(HarmonicsFileSI.getInstance().getFilePath(), tag.recordNumber, tag.name, tag.lat, tag.lng, tag.timeZone, tag.isReference, tag.isCurrent);
            ITide ret_tide = HarmonicsFileSI.getInstance().getTide(ret_stationRef);

            // The chart starts at utc_current_hour, twelve hours before now.
            final TideView timeTideView = new TideView(context, utc_current_hour, ret_tide, nb_days);

            timeTideView.setDrawingWidget(true);
            timeTideView.init(unit);

            final int fUnit = unit;
            final int fAppWidgetId = appWidgetId;
            final ITide ffTide = ret_tide;

            //add listener
            timeTideView.setOnSampleChangeListener(new TideView.OnSampleChanged() {
                // The first callback is skipped, so the widget is drawn only from the second
                // sample change on.
                private boolean creation = true;
                @Override
                public void onSampleChanged(Calendar sample, float currentLevel, float value, int direction) {
                    if (creation) {
                        creation = false;
                        return;
                    }

                    Log.i("WIDGET", "sample changed");

                    String format = "%4.2f ";
                    double currentUnit = currentLevel;

                    String format_str = null;
                    // Unit 0 converts metres to feet: 1.5 m shows as 4.92 ft, while any other unit
                    // shows 1.50 m.
                    if (fUnit != 0) {
                        format_str = "m";
                    } else {
                        currentUnit *= 3.2808399;
                        format_str = "ft";
                    }

                    if (direction == 1)
                        views.setImageViewResource(R.id.HomeWidgetArrowImage, R.drawable.widget_green_arrow);
                    else
                        views.setImageViewResource(R.id.HomeWidgetArrowImage, R.drawable.widget_red_arrow);

                    // Locale.US keeps a decimal point whatever the device locale. The same text is
                    // stored in the tag for restoreTideView.
                    String formatted_TC = String.format(Locale.US, format + format_str, currentUnit);
                    views.setTextViewText(R.id.HomeWidgetValueText, formatted_TC);
                    views.setTextViewText(R.id.HomeWidgetStationNameText, ffTide.getStationName());

                    NextTideCurrentValuesPair nextTide = getNextTideEvents(timeTideView);

                    // The level is read on every callback, so a resize between samples changes
                    // which layout fields are filled.
                    int level = prefs_widget.getInt("LARGE_RESIZE_LEVEL"+appWidgetId, RESIZE_LEVEL_NORMAL );
                    switch (level) {
                        case RESIZE_LEVEL_NORMAL:
                            //add date
                            Calendar calendar = (Calendar) base_time.clone();
                            calendar.add(Calendar.MINUTE, (int) (timeTideView.getMinute() * timeTideView.getMinutePerSample()));

                            calendar.setTimeZone(TimeZone.getDefault());

                            String dow = String.format("%1$tA", calendar);
                            String date = String.format("%1$tB %1$te, %1$tY", calendar);

                            views.setTextViewText(R.id.WidegtDayTextView, dow);
                            views.setTextViewText(R.id.WidegtDateTextView, date);

                            //layout with no image
                            float scale = context.getResources().getDisplayMetrics().density;
                            // Same size derivation as in the restore methods. With no stored size,
                            // landscape subtracts its own constant from a default built with the
                            // portrait one, which leaves the dimension height plus 5 dp.
                            int widget_height = prefs_widget.getInt("LARGE_CURRENT_HEIGHT" + fAppWidgetId, (int) (context.getResources().getDimension(R.dimen.widget_height) / context.getResources().getDisplayMetrics().density) + LAYOUT_NO_IMAGE_SIZE_PORTRAIT);

                            if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE )
                                widget_height -= LAYOUT_NO_IMAGE_SIZE_LANDSCAPE;
                            else
                                widget_height -= LAYOUT_NO_IMAGE_SIZE_PORTRAIT;

                            int widget_width = prefs_widget.getInt("LARGE_CURRENT_WIDTH" + fAppWidgetId, (int) (context.getResources().getDimension(R.dimen.widget_width) / context.getResources().getDisplayMetrics().density));

                            //nothing to draw into, leave the widget as it is
                            if (widget_width <= 0 || widget_height <= 0)
                                return;

                            if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE )
                                widget_width *= LATERAL_IMAGE_SIZE_LANDSCAPE_FACTOR;

                            timeTideView.measure((int) (widget_width * scale), (int) (widget_height * scale));
                            timeTideView.layout(0, 0, (int) (widget_width * scale), (int) (widget_height * scale));
                            timeTideView.setDrawingCacheEnabled(true);
                            Bitmap cacheBitmap = timeTideView.getDrawingCache();
                            // Same copy-before-disable order as in the restore methods, so the
                            // bitmap survives the cache release.
                            Bitmap viewBitmap = Bitmap.createBitmap(cacheBitmap);
                            timeTideView.setDrawingCacheEnabled(false);

                            Log.i("WIDGET", "bitmap size = " + viewBitmap.getWidth() + ", " + viewBitmap.getHeight());

                            views.setImageViewBitmap(R.id.WidgetImage, viewBitmap);
                            break;
                        case RESIZE_LEVEL_SMALL:
                            //next 2 days of tide or currents
                            views.setTextViewText(R.id.HomeWidgetFirstPrevisionValues, nextTide.first);
                            views.setTextViewText(R.id.HomeWidgetSecondPrevisionValues, nextTide.second);
                            break;
                    }
                    // Each drawn sample replaces the tag stored for the id, so one entry per
                    // widget is kept.
                    WidgetImageViewTag newTag = new WidgetImageViewTag(fAppWidgetId, timeTideView, ffTide.getStationName(), direction, formatted_TC, base_time);

                    //store view for resizing
                    sImageViewTags.remove(findViewWithTag(fAppWidgetId));
                    sImageViewTags.add(newTag);

                    appWidgetManager.updateAppWidget(fAppWidgetId, views);
                }
                });

            //add widget timecursor offset
            current_minute = Calendar.getInstance();
            utc_current_hour = new GregorianCalendar(java.util.TimeZone.getTimeZone("GMT+0"));

            current_minute.set(Calendar.SECOND, 0);
            current_minute.set(Calendar.MILLISECOND, 0);
            current_minute.setTimeInMillis(current_minute.getTimeInMillis() - 43200000L);
            utc_current_hour.setTimeInMillis(current_minute.getTimeInMillis());

            // Minutes from the chart start to now. With seconds zeroed, 43200000 ms plus the
            // dropped seconds divides to 720, so setMinute receives 240.
            long offset = (Calendar.getInstance().getTimeInMillis() - utc_current_hour.getTimeInMillis()) / (1000*60);
            timeTideView.setMinute(offset-480);
        }
    }

    /**
     * Linear search that returns the first entry with a matching id, or null.
     */
    private WidgetImageViewTag findViewWithTag(int appWidgetId) {
        for (WidgetImageViewTag tag : sImageViewTags)
            if (tag.appWidgetId == appWidgetId)
                return tag;

        return null;
    }

    /**
     * Current counterpart of createTideView. Its listener also feeds each sample to a
     * CurrDirectionView, whose 50 dp rendering becomes the arrow and whose formatted speed becomes
     * the value text. The unit is applied to both views.
     */
    private void createCurrentView(Context context, int appWidgetId, AppWidgetManager
            appWidgetManager, final RemoteViews views) {
        Log.i("WIDGET", "creatingCurrentView");

        //setup calendars
        Calendar current_minute = Calendar.getInstance();
        Calendar utc_current_hour = new GregorianCalendar(java.util.TimeZone.getTimeZone("GMT+0"));

        current_minute.set(Calendar.SECOND, 0);
        current_minute.set(Calendar.MILLISECOND, 0);
        final Calendar base_time = (Calendar)utc_current_hour.clone();
        base_time.setTimeInMillis(current_minute.getTimeInMillis());
        base_time.set(Calendar.HOUR_OF_DAY, 0);
        base_time.set(Calendar.MINUTE, 0);
        base_time.set(Calendar.SECOND, 0);
        base_time.set(Calendar.MILLISECOND, 0);
        //start the view 12 hours before now
        current_minute.setTimeInMillis(current_minute.getTimeInMillis() - 43200000L);
        utc_current_hour.setTimeInMillis(current_minute.getTimeInMillis());

        //display properties
        SharedPreferences prefs = context.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE );
        final int nb_days = prefs.getInt("PREVISION_DAYS", 7);
        int unit = prefs.getInt("UNITS", 1);

        //widget properties
        SharedPreferences prefs_widget = context.getSharedPreferences("WIDGET_PREFERENCES", Context.MODE_PRIVATE );

        //check if we have a custom unit
        if (prefs_widget.getInt("LARGE_UNIT"+appWidgetId, -1) != -1) {
            unit = prefs_widget.getInt("LARGE_UNIT"+appWidgetId, -1);
        }

        // An unset id reads as -3, the current nearest-station value, and any negative id selects
        // the nearest current station.
        int stationId = prefs_widget.getInt("LARGE_STATION_ID"+appWidgetId, -3);

        //negative ids mean the nearest station
        StationCursorAdapter.Tag tag = null;
        if (stationId < 0)
            tag = getTag(context, false);
        else
            tag = getTag(context, stationId, false);

        if (tag != null) {
            final StationRef ret_stationRef = new StationRef(HarmonicsFileSI.getInstance().getFilePath(), tag.recordNumber, tag.name, tag.lat, tag.lng, tag.timeZone, tag.isReference, tag.isCurrent);
            final ICurrent ret_current = HarmonicsFileSI.getInstance().getCurrent(ret_stationRef);

            // Created once per chart and reused by every callback, and by restoreCurrentView
            // through the tag.
            final CurrDirectionView currDirView = new CurrDirectionView(context, null);
            currDirView.setIsWidget(true);
            currDirView.setUnit(unit);

            final CurrentView timeCurrentView = new CurrentView(context, utc_current_hour, ret_current, nb_days);
            timeCurrentView.setDrawingWidget(true);
            timeCurrentView.init(unit);

            final int fAppWidgetId = appWidgetId;

            //add listener
            timeCurrentView.setOnSampleChangeListener(new CurrentView.OnSampleChanged() {
                private boolean creation = true;

                @Override
                public void onSampleChanged(Calendar sampleDate, ICurrent.CurrentSample sample, boolean isPrediction) {
                    if (creation) {
                        creation = false;
                        return;
                    }

                    float scale = context.getResources().getDisplayMetrics().density;

                    // The direction view takes the sample before it is measured, so its drawing
                    // and speed text match this sample.
                    currDirView.onSampleChanged(sampleDate, sample, isPrediction);

                    int size = (int) (50*scale);
                    currDirView.measure(size, size);
                    currDirView.layout(0, 0, size, size);
                    currDirView.setDrawingCacheEnabled(true);
                    Bitmap bitmapDir = currDirView.getDrawingCache();

                    views.setImageViewBitmap(R.id.HomeWidgetArrowImage, bitmapDir);
                    views.setTextViewText(R.id.HomeWidgetValueText, currDirView.getFormatedSpeed());
                    views.setTextViewText(R.id.HomeWidgetStationNameText, ret_current.getStationName());

                    NextTideCurrentValuesPair nextEvent = getNextCurrentEvents(timeCurrentView);

                    // appWidgetId and fAppWidgetId hold the same value, so the level and size keys
                    // refer to the same widget.
                    int level = prefs_widget.getInt("LARGE_RESIZE_LEVEL" + appWidgetId, RESIZE_LEVEL_NORMAL);
                    switch (level) {
                        case RESIZE_LEVEL_NORMAL:
                            //add date
                            Calendar calendar = (Calendar) base_time.clone();
                            calendar.add(Calendar.MINUTE, (int) (timeCurrentView.getMinute() * timeCurrentView.getMinutePerSample()));

                            calendar.setTimeZone(TimeZone.getDefault());

                            String dow = String.format("%1$tA", calendar);
                            String date = String.format("%1$tB %1$te, %1$tY", calendar);

                            views.setTextViewText(R.id.WidegtDayTextView, dow);
                            views.setTextViewText(R.id.WidegtDateTextView, date);

                            //layout with no image
                            int widget_height = prefs_widget.getInt("LARGE_CURRENT_HEIGHT" + fAppWidgetId, (int) (context.getResources().getDimension(R.dimen.widget_height) / context.getResources().getDisplayMetrics().density) + LAYOUT_NO_IMAGE_SIZE_PORTRAIT);
                            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                                widget_height -= LAYOUT_NO_IMAGE_SIZE_LANDSCAPE;
                            else
                                widget_height -= LAYOUT_NO_IMAGE_SIZE_PORTRAIT;

                            int widget_width = prefs_widget.getInt("LARGE_CURRENT_WIDTH" + fAppWidgetId, (int) (context.getResources().getDimension(R.dimen.widget_width) / context.getResources().getDisplayMetrics().density));

                            //nothing to draw into, leave the widget as it is
                            if (widget_width <= 0 || widget_height <= 0)
                                return;

                            if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE )
                                widget_width *= LATERAL_IMAGE_SIZE_LANDSCAPE_FACTOR;

                            timeCurrentView.measure((int) (widget_width * scale), (int) (widget_height * scale));
                            timeCurrentView.layout(0, 0, (int) (widget_width * scale), (int) (widget_height * scale));
                            timeCurrentView.setDrawingCacheEnabled(true);
                            Bitmap cacheBitmap = timeCurrentView.getDrawingCache();
                            Bitmap viewBitmap = Bitmap.createBitmap(cacheBitmap);
                            timeCurrentView.setDrawingCacheEnabled(false);

                            Log.i("WIDGET", "bitmap size = " + viewBitmap.getWidth() + ", " + viewBitmap.getHeight());

                            //set time strings
                            views.setTextViewText(R.id.WidegtDayTextView, dow);
                            views.setTextViewText(R.id.WidegtDateTextView, date);
                            views.setImageViewBitmap(R.id.WidgetImage, viewBitmap);
                            break;
                        case RESIZE_LEVEL_SMALL:
                            views.setTextViewText(R.id.HomeWidgetFirstPrevisionValues, nextEvent.first);
                            views.setTextViewText(R.id.HomeWidgetSecondPrevisionValues, nextEvent.second);
                            break;
                    }

                    // Stores the direction view with the chart, so restoreCurrentView can redraw
                    // the arrow without waiting for a new sample.
                    WidgetImageViewTag newTag = new WidgetImageViewTag(fAppWidgetId, timeCurrentView, ret_current.getStationName(),  currDirView, base_time);

                    //store view for resizing
                    sImageViewTags.remove(findViewWithTag(fAppWidgetId));
                    sImageViewTags.add(newTag);

                    appWidgetManager.updateAppWidget(fAppWidgetId, views);
                }
            });

            //add widget timecursor offset
            current_minute = Calendar.getInstance();
            utc_current_hour = new GregorianCalendar(java.util.TimeZone.getTimeZone("GMT+0"));

            current_minute.set(Calendar.SECOND, 0);
            current_minute.set(Calendar.MILLISECOND, 0);
            current_minute.setTimeInMillis(current_minute.getTimeInMillis() - 43200000L);
            utc_current_hour.setTimeInMillis(current_minute.getTimeInMillis());

            // Same 720-minute offset as in createTideView, so setMinute receives 240.
            long offset = (Calendar.getInstance().getTimeInMillis() - utc_current_hour.getTimeInMillis() ) / (1000*60);
            timeCurrentView.setMinute(offset-480);
        }
    }
}
