/*
 * Shows one alphabetised list of stations, tides or currents depending on the "isCurrent"
 * argument, and returns the station the user taps. A CursorLoader reads the chosen table;
 * onLoadFinished hands the cursor to setListView, which builds a fresh ListView and either creates
 * the StationCursorAdapter or swaps its cursor. A tap either returns the choice to the calling
 * activity as a result or, when the host ChooseStationActivity was opened for a home-screen
 * widget, saves the choice in widget preferences and broadcasts a widget update. The host activity
 * must be a ChooseStationActivity, because its widgetId and isSmallWidget fields are read on every
 * tap.
 */
package com.weltevo.app.choose;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.zenreno.app.R;
import com.weltevo.app.stations.StationCursorAdapter;
import com.weltevo.app.widget.WidgetProviderLarge;
import com.weltevo.app.widget.WidgetProviderSmall;
import com.weltevo.targets.app.provider.StationContentProvider;

/**
 * This fragment shows a list of Stations
 */
public class ChooseListFragment extends Fragment implements AdapterView.OnItemClickListener,
        LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Holds "CURRENT" or "TIDE", set in onCreate from the same argument that picks the query
     * table.
     */
    private String TAG;
    private StationCursorAdapter mAdapter;
    private ListView mListView;
    private ViewGroup mContentView;
    /**
     * Distance unit read from the "UNITS" preference, default 1, and passed unchanged to the
     * adapter.
     */
    private int mUnit;

    /**
     * Use this factory method to create a new instance of this fragment using the provided parameters.
     *
     * @return A new instance of fragment ChooseListFragment.
     */

    public static ChooseListFragment newInstance(Bundle bundle) {
        ChooseListFragment fragment = new ChooseListFragment();
        // The bundle must carry "isCurrent"; onCreate, getQueryUri and setListView all read it
        // through getArguments, so a fragment made without arguments would fail there.
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Page 0 is tides and page 1 is currents, the same order ChoosePagesAdapter uses; any other
     * position gives null.
     */
    public static String getTitle(int pos, Context c) {
        switch (pos) {
            case 0:
                return c.getString(R.string.tides_pager_title);
            case 1:
                return c.getString(R.string.currents_pager_title);
            default:
                break;
        }
        return null;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ChooseListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnit = getActivity().getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE).getInt("UNITS",
                1);
        if (getArguments().getBoolean("isCurrent", false)) {
            TAG = "CURRENT";
        } else {
            TAG = "TIDE";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is inflated without a parent so the fragment can add and remove its own
        // ListView inside it; it must contain progressBar1 and no_stations_found.
        mContentView = (ViewGroup) inflater.inflate(R.layout.tmpview, null);
        initListView();
        return mContentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starting the loader only after the activity exists guarantees that getActivity is
        // non-null when onCreateLoader builds the CursorLoader.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onDestroyView() {
        // Only the ListView is dropped here; the adapter survives until onDestroy, so a recreated
        // view can reuse it through swapCursor.
        mContentView.removeView(mListView);
        mListView = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mContentView != null) {
            mContentView.removeAllViews();
        }
        if (mAdapter != null) {
            // destroyAdapter is called once, when the fragment itself goes away, not on each view
            // teardown.
            mAdapter.destroyAdapter();
        }
        mAdapter = null;
        mListView = null;
        mContentView = null;
    }

    private void initListView() {
        // Each call throws away the previous ListView and adds a new one, so nothing from an
        // earlier cursor stays attached to the list.
        if (mListView != null) {
            mContentView.removeView(mListView);
            mListView = null;
        }
        mContentView.findViewById(R.id.progressBar1).setVisibility(View.INVISIBLE);
        mContentView.findViewById(R.id.no_stations_found).setVisibility(View.INVISIBLE);
        mListView = new ListView(getActivity());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        mListView.setLayoutParams(params);
        mContentView.addView(mListView);
        // The list stays hidden until setListView has attached an adapter and makes it visible.
        mListView.setVisibility(View.INVISIBLE);
        mListView.setOnItemClickListener(this);
        mListView.setScrollingCacheEnabled(true);
        mListView.setFastScrollEnabled(true);

    }

    @Override
    public void onItemClick(AdapterView<?> list, View v, int pos,
                            long clickedId) {
        if (getActivity() != null) {
            // The row view's tag, cast to StationCursorAdapter.Tag, supplies the station id and
            // whether it is a current.
            StationCursorAdapter.Tag tag = (StationCursorAdapter.Tag) v.getTag();
            int mAppWidgetId = ((ChooseStationActivity) getActivity()).widgetId;
            // A widgetId of -1 means no widget is being configured, so the choice goes back to the
            // caller as an activity result.
            if (mAppWidgetId == -1) {
                Intent i = new Intent();
                i.putExtra("station_id_choosing", tag._id);
                // The layout tag the caller sent in is passed back unchanged, with -1 when it was
                // missing, so the caller knows which box the choice is for.
                i.putExtra("layout_tag_choosing", getActivity().getIntent().getIntExtra("layout_tag_choosing", -1));
                i.putExtra("isTide_choosing", !tag.isCurrent);
                getActivity().setResult(Activity.RESULT_OK, i);
            } else {
                boolean isSmallWidget = ((ChooseStationActivity) getActivity()).isSmallWidget;
                Intent sendintent;

                if (isSmallWidget) {
                    sendintent = new Intent(getActivity(),
                            WidgetProviderSmall.class);
                } else {
                    sendintent = new Intent(getActivity(),
                            WidgetProviderLarge.class);
                }
                sendintent
                        .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                // Only the one widget being configured is named in the update broadcast.
                int ids[] = {mAppWidgetId};
                sendintent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                sendintent.putExtra("station_chosen", true);
                SharedPreferences sharedPref = getActivity().getSharedPreferences(
                        "WIDGET_PREFERENCES", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                if (isSmallWidget) {

                    // Keys end in the widget id, so for widget 42 the entries are
                    // "SMALL_STATION_ID42" and "SMALL_STATION_IS_TIDE42"; each widget keeps its
                    // own station.
                    editor.putInt("SMALL_STATION_ID" + mAppWidgetId, tag._id);
                    editor.putBoolean("SMALL_STATION_IS_TIDE" + mAppWidgetId,
                            !tag.isCurrent);
                } else {

                    editor.putInt("LARGE_STATION_ID" + mAppWidgetId, tag._id);
                    editor.putBoolean("LARGE_STATION_IS_TIDE" + mAppWidgetId,
                            !tag.isCurrent);
                }
                // commit writes synchronously, so the saved station is on disk before the
                // broadcast below reaches the widget provider.
                editor.commit();
                getActivity().sendBroadcast(sendintent);
            }
            // Both branches end by closing the chooser, whether a result was set or a widget was
            // updated.
            getActivity().finish();
        }
    }

    private Uri getQueryUri() {
        if (getArguments().getBoolean("isCurrent", false)) {
            return Uri.parse(StationContentProvider.CONTENT_URI + "/currents");
        } else {
            return Uri.parse(StationContentProvider.CONTENT_URI + "/tides");
        }
    }

    /**
     * Turns a loaded cursor into the visible list: a null or empty cursor shows the "no stations
     * found" view instead, and otherwise a new ListView is built and bound to the adapter.
     */
    private void setListView(Cursor cursor) {

        // The load can finish after the view or activity is gone; returning early avoids touching
        // released views.
        if (getActivity() == null || mContentView == null) {
            return;
        }
        if (cursor == null || cursor.getCount() == 0) {
            if (mListView != null) {
                mContentView.removeView(mListView);
            }
            mListView = null;
            mContentView.findViewById(R.id.progressBar1).setVisibility(View.INVISIBLE);
            mContentView.findViewById(R.id.no_stations_found).setVisibility(View.VISIBLE);
            return;
        }

        initListView();

        // The adapter is made once from the application context and reused afterwards; later loads
        // only swap in the new cursor.
        if (mAdapter == null) {

            mAdapter = new StationCursorAdapter(getActivity()
                    .getApplicationContext(), cursor, false, getArguments()
                    .getBoolean("isCurrent", false), false, mUnit);
        } else {
            mAdapter.swapCursor(cursor);
        }

        // The indexer is built from the alphabet_string resource on every load, so fast-scroll
        // sections match the current cursor.
        mAdapter.addIndexer(getString(R.string.alphabet_string));
        mListView.setAdapter(mAdapter);
        mListView.setVisibility(View.VISIBLE);
        mContentView.findViewById(R.id.progressBar1).setVisibility(View.INVISIBLE);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle data) {
        // Only id, name and coordinates are loaded; the adapter is told separately whether the
        // rows are currents.
        String[] projection = new String[]{"_id",
                "name", "lat",
                "lng"};
        return new CursorLoader(getActivity(), getQueryUri(), projection, null, null,
                null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        setListView(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (mAdapter != null) {
            // Releasing the cursor from the adapter here stops the list from reading a cursor the
            // loader is about to close.
            mAdapter.swapCursor(null);
        }
    }
}
