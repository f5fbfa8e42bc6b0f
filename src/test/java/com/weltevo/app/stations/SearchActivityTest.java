/*
 * Tests the station search screen: the listed matches, a row that opens the current screen, a
 * query given after creation, the no-match message, and the suggestion icons served by the content
 * provider. search builds SearchActivity with its query in the "query" extra. findList walks the
 * window's view tree depth-first to reach the result list wherever the fragment layout places it.
 */
package com.weltevo.app.stations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.weltevo.app.Launch;
import com.weltevo.targets.app.provider.StationContentProvider;
import com.zenreno.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

	private Activity search(String query) {
		Launch.app();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("query", query);
		return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
	}

	@Test
	public void aSearchListsItsMatchesAndOpensOne() {
		Activity activity = search("Current");
		ListView[] list = new ListView[1];
		// The assignment inside the condition repeats the tree search on each check, and the
		// condition holds only once the adapter has rows.
		Launch.until(() -> (list[0] = findList(activity.getWindow().getDecorView())) != null
				&& list[0].getAdapter() != null && list[0].getAdapter().getCount() > 0);
		ListAdapter adapter = list[0].getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			assertTrue(((Cursor) adapter.getItem(i)).getString(1).contains("Current"));

		View row = adapter.getView(0, null, list[0]);
		SearchAdapter.SearchTag tag = (SearchAdapter.SearchTag) row.getTag();
		// Clicking a current station row must start CurrentActivity with that row's id and finish
		// the search screen.
		list[0].performItemClick(row, 0, adapter.getItemId(0));

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(CurrentActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(tag._id, next.getIntExtra("station_id", -1));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aSearchScreenWithoutAQueryListsTheOneItIsGivenLater() {
		Launch.app();
		// Built without a query, the activity's fragment is found by its TAG and given the query
		// later through onNewSearch.
		FragmentActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
		SearchFragment fragment = (SearchFragment) activity.getSupportFragmentManager().findFragmentByTag(SearchFragment.TAG);
		fragment.onNewSearch("Current");
		ListView[] list = new ListView[1];
		Launch.until(() -> (list[0] = findList(activity.getWindow().getDecorView())) != null
				&& list[0].getAdapter() != null && list[0].getAdapter().getCount() > 0);
	}

	@Test
	public void aSearchWithoutMatchesSaysSo() {
		Activity activity = search("no such station");
		// The no-match view must both exist and be visible.
		Launch.until(() -> activity.findViewById(R.id.no_stations_found) != null
				&& activity.findViewById(R.id.no_stations_found).getVisibility() == View.VISIBLE);
	}

	@Test
	public void eachSuggestionIconIsADrawable() {
		Launch.app();
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				Uri.parse(StationContentProvider.CONTENT_URI + "/search_suggest_query"), null,
				"name LIKE '%' || ? || '%'", new String[] { "New York" }, null);
		Set<Integer> icons = new HashSet<>();
		while (c.moveToNext())
			icons.add(c.getInt(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_ICON_1)));
		c.close();
		// Exactly two distinct icon resource ids must appear among the suggestions, and each must
		// resolve to a drawable.
		assertEquals(2, icons.size());
		for (int icon : icons)
			assertNotNull(RuntimeEnvironment.getApplication().getDrawable(icon));
	}

	private static ListView findList(View view) {
		// Depth-first: returns the first ListView in child order, or null when the subtree has
		// none.
		if (view instanceof ListView)
			return (ListView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView list = findList(((ViewGroup) view).getChildAt(i));
				if (list != null)
					return list;
			}
		return null;
	}
}
