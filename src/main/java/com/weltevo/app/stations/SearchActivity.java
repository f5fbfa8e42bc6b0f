/*
 * Shows the stations whose names match the "query" extra, which StationsListActivity sends, in a
 * SearchFragment; the fragment opens the station that is tapped and closes this screen. Up goes
 * back to the stations list.
 */
package com.weltevo.app.stations;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

public class SearchActivity extends FragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActionBar().setDisplayHomeAsUpEnabled(true);

		FrameLayout contentView = new FrameLayout(this);
		// The fixed id gives the fragment a container, also when the activity is recreated.
		contentView.setId(12);
		setContentView(contentView);

		Bundle args = new Bundle();
		args.putString("query", getIntent().getStringExtra("query"));
		// A recreated activity gets its fragment back from the fragment manager.
		SearchFragment fragment = SearchFragment.findOrCreateRetainFragment(getSupportFragmentManager(), args);
		if (!fragment.isAdded()) {
			getSupportFragmentManager().beginTransaction()
					.add(contentView.getId(), fragment, SearchFragment.TAG).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Intent intent = new Intent(this, StationsListActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
