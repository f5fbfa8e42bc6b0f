/*
 * Works out the reference time for tide and current lookups, and loads the station record a screen
 * box should show, either a station saved by id or the nearest station to the user. Both lookups
 * query the station content provider at its "/tides" or "/currents" path, fill a
 * StationCursorAdapter.Tag from the first row and close the cursor before returning. A null result
 * means there is nothing to show: a negative id, no matching row, a null cursor, or a nearest
 * station outside the distance limit.
 */
package com.weltevo.app;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;

import com.weltevo.app.stations.StationCursorAdapter;
import com.weltevo.targets.app.provider.StationContentProvider;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class Utils {
    /*
     * Returns a GMT calendar set to the current time (seconds cleared) minus twelve hours
     */
    public static Calendar setCalendar(Calendar today) {
        Calendar mDefaultCal = Calendar.getInstance();
        Calendar mGMTCal = new GregorianCalendar(TimeZone.getTimeZone("GMT+0"));

        // Clearing seconds and milliseconds makes every call within the same minute yield the same
        // instant; for example, local 14:37:52.481 becomes 14:37:00.000.
        mDefaultCal.set(Calendar.SECOND, 0);
        mDefaultCal.set(Calendar.MILLISECOND, 0);

        // Twelve hours is 43,200,000 ms, which still fits in an int before the subtraction widens
        // it to long; 14:37:00 local becomes 02:37:00 local on the same day.
        long diff = mDefaultCal.getTimeInMillis() - 12 * 60 * 60 * 1000;

        mDefaultCal.setTimeInMillis(diff);

        // Only the instant is copied, so the returned calendar's fields read that moment in GMT
        // rather than in the device's zone.
        mGMTCal.setTimeInMillis(mDefaultCal.getTimeInMillis());
        return mGMTCal;
    }

    public static StationCursorAdapter.Tag getTag(Context context,
                                                  HomeActivity.BoxIdentifier boxIdentifier) {
        ContentResolver cr = context.getContentResolver();

        // Negative station ids mean no station has been picked for the box, so no query is made.
        if (boxIdentifier.stationId < 0) {
            return null;
        }
        Cursor cursor = null;
        // The box's isTide flag picks the tide or current table, and the id is passed as a
        // selection argument for the "_id = ?" filter.
        if (boxIdentifier.isTide) {
            cursor = cr
                    .query(Uri.parse(StationContentProvider.CONTENT_URI + "/tides"), null, "_id = ?", new String[]{boxIdentifier.stationId + ""}, null);
        } else {
            cursor = cr
                    .query(Uri.parse(StationContentProvider.CONTENT_URI + "/currents"), null, "_id = ?", new String[]{boxIdentifier.stationId + ""}, null);
        }

        if (cursor != null) {
            StationCursorAdapter.Tag tag = null;
            // Only the first row is used; an empty result leaves tag null, and the cursor is still
            // closed before returning.
            if (cursor != null && cursor.moveToFirst()) {
                tag = new StationCursorAdapter.Tag();
                tag.fillFromFullCursor(cursor);
            }
            if (cursor != null)
                cursor.close();
            return tag;
        } else
            return null;
    }

    /*
     * Returns the nearest tide or current station, or null if it is farther than 30 km
     */
    public static StationCursorAdapter.Tag getTag(Context context,
                                                  boolean isTide) {
        ContentResolver cr = context.getContentResolver();

        Cursor cursor = null;
        if (isTide) {
            cursor = cr
                    .query(Uri.parse(StationContentProvider.CONTENT_URI + "/tides"), null, null, null, "DISTANCE");
        } else {
            cursor = cr
                    .query(Uri.parse(StationContentProvider.CONTENT_URI + "/currents"), null, null, null, "DISTANCE");
        }
        if (cursor == null) {
            return null;
        }
        StationCursorAdapter.Tag tag = null;
        if (cursor != null && cursor.moveToFirst()) {
            tag = new StationCursorAdapter.Tag();
            tag.fillFromFullCursor(cursor);

            float[] distance = new float[1];
            // Consts.latitude and Consts.longitude must already hold the user's position,
            // because the result is measured from them in metres.
            Location.distanceBetween(Consts.latitude, Consts.longitude, tag.lat, tag.lng, distance);
            float distanceFromUser = distance[0];
            // The limit is strict: a station 31,200 m away is dropped, while one at exactly
            // 30,000 m is kept.
            if (distanceFromUser > 30000) {
                tag = null;
            }

        }
        if (cursor != null)
            cursor.close();
        return tag;
    }
}
