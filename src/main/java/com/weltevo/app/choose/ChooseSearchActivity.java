/*
 * Hosts ChooseSearchFragment to show station search results and turns later search intents into
 * results. onCreate copies the "query", "widget_id" and "is_small_widget" extras, builds a
 * full-screen FrameLayout as the fragment container and adds the fragment with the query as its
 * argument. Later searches arrive through onNewIntent: a search action re-runs the fragment's
 * query, and a view action from a search suggestion returns that station straight away as the
 * activity result.
 */
package com.weltevo.app.choose;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.zenreno.app.R;
import com.weltevo.app.HomeActivity;

public class ChooseSearchActivity extends FragmentActivity {
    private ChooseSearchFragment mFragment;
    public int widgetId;
    public boolean isSmallWidget;
    private String mQuery;
    private FrameLayout mContentView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mQuery = getIntent().getStringExtra("query");
        // -1 means the search was not opened for widget setup; only then is the Up button shown.
        widgetId = getIntent().getIntExtra("widget_id", -1);
        isSmallWidget = getIntent().getBooleanExtra("is_small_widget", false);
        getActionBar().setDisplayShowTitleEnabled(false);
        if (widgetId == -1) {
            getActionBar().setDisplayHomeAsUpEnabled(true);

        }

        mContentView = new FrameLayout(this);
        FrameLayout.LayoutParams mContentParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mContentView.setLayoutParams(mContentParams);
        // The fixed id gives the fragment transaction below a container to add the fragment into.
        mContentView.setId(12);
        setContentView(mContentView);
        Bundle args = new Bundle();
        args.putString("query", mQuery);
        // A recreated activity gets its fragment back from the fragment manager.
        mFragment = ChooseSearchFragment.findOrCreateRetainFragment(getSupportFragmentManager(), args);
        if (!mFragment.isAdded())
            getSupportFragmentManager().beginTransaction()
                    .add(mContentView.getId(), mFragment, ChooseSearchFragment.TAG)
                    .commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.station_list_action_bar, menu);

        // The second item of the shared station list menu is hidden on this screen.
        menu.getItem(1).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.menu_search:
                return onSearchRequested();

            case android.R.id.home:
                // Home brings HomeActivity to the front with the task cleared above it, then also
                // opens the search UI before returning its result.
                Intent intent = new Intent(this, HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return onSearchRequested();

            default:
                break;
        }

        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        String action = intent.getAction();

        if ((action != null) && Intent.ACTION_SEARCH.equals(action)) {

            // A new search query goes to the existing fragment, which restarts its loader instead
            // of creating a new activity.
            mFragment.onNewSearch(intent.getStringExtra(SearchManager.QUERY));
        } else if ((action != null) && Intent.ACTION_VIEW.equals(action)) {
            showSuggestion(intent);
        }
    }

    private void showSuggestion(Intent intent) {
        Uri uri = intent.getData();
        // The suggestion's data URI is queried as given and only its first row is read.
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        cursor.moveToFirst();
        Intent i = new Intent();
        i.putExtra("station_id_choosing", cursor.getInt(0));
        // Column 0 is returned as the station id, and column 7 is read as an int, with zero or
        // less marking the station as a tide.
        i.putExtra("isTide_choosing", cursor.getInt(7) <= 0);
        setResult(Activity.RESULT_OK, i);
        cursor.close();
        finish();
    }
}
