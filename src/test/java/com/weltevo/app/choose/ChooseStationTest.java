/*
 * Robolectric tests drive the station chooser from each place that opens it: the home screen's
 * add-station menu, a search intent, and the widget configuration screen. Each test builds the
 * calling activity and captures the intent it starts. It then builds the chooser from that intent,
 * clicks a list row or menu item, and checks the result intent or saved preferences. Where there
 * is a caller waiting for a result, the result is handed back to it and the change in its screen
 * is checked. The helpers find a fragment's filled ListView and simulate a row tap that returns
 * the row's tag, so assertions can compare ids and names.
 */
package com.weltevo.app.choose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.weltevo.app.HomeActivity;
import com.weltevo.app.Launch;
import com.weltevo.app.stations.SearchAdapter;
import com.weltevo.app.stations.StationCursorAdapter;
import com.weltevo.app.widget.WidgetConfigurationActivity;
import com.weltevo.app.widget.WidgetProviderSmall;
import com.zenreno.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Runs under Robolectric, so activities, fragments and views are built on the JVM and driven
 * through shadows instead of a device.
 */
@RunWith(RobolectricTestRunner.class)
public class ChooseStationTest {

	/** The filled list of the chooser's fragment (in chooser or search screen) whose "isCurrent" is current. */
	private static ListView list(FragmentActivity activity, boolean current) {
		// A one-element array lets the lambda store the found list, since a lambda can only
		// capture effectively final locals.
		ListView[] list = new ListView[1];
		// The lambda is passed to Launch.until as a condition that holds only once a ListView is
		// found, has an adapter and shows at least one row.
		Launch.until(() -> {
			// A search fragment matches whatever its isCurrent argument holds. Only direct
			// children of each fragment's root are scanned, and if several fragments qualify, the
			// last ListView seen is kept.
			for (Fragment f : activity.getSupportFragmentManager().getFragments())
				if (f.getView() != null && (f.getArguments().getBoolean("isCurrent") == current || f instanceof ChooseSearchFragment))
					for (int i = 0; i < ((ViewGroup) f.getView()).getChildCount(); i++)
						if (((ViewGroup) f.getView()).getChildAt(i) instanceof ListView)
							list[0] = (ListView) ((ViewGroup) f.getView()).getChildAt(i);
			return list[0] != null && list[0].getAdapter() != null && list[0].getCount() > 0;
		});
		return list[0];
	}

	private static Object click(ListView list, int position) {
		// The row is built straight from the adapter with no recycled view, so its tag reflects
		// that position even if the list has not laid out its children.
		View row = list.getAdapter().getView(position, null, list);
		// performItemClick fires the list's item-click listener as a tap would, passing the
		// adapter's id for that row.
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
		// Returns whatever tag the adapter set in getView; callers cast it to that adapter's own
		// tag type.
		return row.getTag();
	}

	private static ViewGroup boxes(HomeActivity home) {
		return home.findViewById(R.id.HomeStationsLayout);
	}

	@Test
	public void aStationPickedFromHomesAddStationGetsItsBox() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, Launch.app()).setup().get();
		// Counting boxes first lets the test check that exactly one box is added.
		int before = boxes(home).getChildCount();
		shadowOf(home).clickMenuItem(R.id.home_add_station);
		ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
		// The add-station menu must start the chooser for a result, with request code 12.
		assertEquals(12, request.requestCode);

		ChooseStationActivity chooser = Robolectric.buildActivity(ChooseStationActivity.class, request.intent).setup().get();
		// With false, list picks the fragment whose isCurrent argument is false, and row 0 is its
		// first station.
		StationCursorAdapter.Tag tag = (StationCursorAdapter.Tag) click(list(chooser, false), 0);
		assertTrue(chooser.isFinishing());
		Intent result = shadowOf(chooser).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		assertEquals(tag._id, result.getIntExtra("station_id_choosing", -1));
		// A pick from this list must report isTide_choosing as true.
		assertTrue(result.getBooleanExtra("isTide_choosing", false));

		// Delivers the chooser's result to the home screen as if the chooser had returned, using
		// the original request intent.
		shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, result);
		assertEquals(before + 1, boxes(home).getChildCount());
		// The new box is expected at index before, that is, appended after the existing ones.
		View box = boxes(home).getChildAt(before);
		// The station name may be filled in later, so the comparison is retried until the box's
		// name view shows the picked row's name.
		Launch.until(() -> tag.name.equals(((TextView) box.findViewById(R.id.HomeStationName)).getText().toString()));
	}

	@Test
	public void theClosestChoiceReturnsTheGpsChoiceOfTheShownTab() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, Launch.app()).setup().get();
		int before = boxes(home).getChildCount();
		shadowOf(home).clickMenuItem(R.id.home_add_station);
		Intent request = shadowOf(home).getNextStartedActivityForResult().intent;
		ChooseStationActivity chooser = Robolectric.buildActivity(ChooseStationActivity.class, request).setup().get();
		((ViewPager) chooser.findViewById(R.id.MainViewPager)).setCurrentItem(1);
		shadowOf(chooser).clickMenuItem(R.id.menu_gps);

		Intent result = shadowOf(chooser).getResultIntent();
		assertTrue(result.getBooleanExtra("gps_choosing", false));
		// The default of true makes a missing extra fail, so the chooser must put false
		// explicitly.
		assertFalse(result.getBooleanExtra("isTide_choosing", true));
		shadowOf(home).receiveResult(request, Activity.RESULT_OK, result);
		assertEquals(before + 1, boxes(home).getChildCount());
	}

	@Test
	public void aSearchedStationIsHandedBackThroughTheChooser() {
		Launch.app();
		// The chooser is built with no extras, and the search intent arrives afterwards through
		// newIntent, as a second launch would deliver it.
		ActivityController<ChooseStationActivity> controller = Robolectric.buildActivity(ChooseStationActivity.class).setup();
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Current"));
		ShadowActivity.IntentForResult request = shadowOf(controller.get()).getNextStartedActivityForResult();
		// The chooser must forward the query to ChooseSearchActivity for a result rather than
		// search itself.
		assertEquals(ChooseSearchActivity.class.getName(), request.intent.getComponent().getClassName());

		ChooseSearchActivity search = Robolectric.buildActivity(ChooseSearchActivity.class, request.intent).setup().get();
		// The search fragment matches list whatever its isCurrent argument holds, so false here
		// does not restrict it.
		SearchAdapter.SearchTag tag = (SearchAdapter.SearchTag) click(list(search, false), 0);
		assertTrue(search.isFinishing());
		// The search screen's result goes back to the chooser, which must then set its own result
		// and finish.
		shadowOf(controller.get()).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());

		Intent result = shadowOf(controller.get()).getResultIntent();
		assertEquals(tag._id, result.getIntExtra("station_id_choosing", -1));
		// isTide_choosing must be the opposite of the searched row's isCurrent flag.
		assertEquals(!tag.isCurrent, result.getBooleanExtra("isTide_choosing", false));
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void aTurnedSearchScreenKeepsOneResultList() {
		Launch.app();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChooseSearchActivity.class).putExtra("query", "Current");
		ActivityController<ChooseSearchActivity> controller = Robolectric.buildActivity(ChooseSearchActivity.class, intent).setup();
		// recreate rebuilds the activity as a configuration change would; exactly one fragment
		// afterwards means the restored list is not added a second time.
		controller.recreate();
		assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
		list(controller.get(), false);
	}

	@Test
	public void aStationPickedForAWidgetIsSavedAndTheWidgetUpdated() {
		Launch.app();
		Intent configure = new Intent(RuntimeEnvironment.getApplication(), WidgetConfigurationActivity.class)
				.putExtra("widget_id", 7).putExtra("is_small_widget", true);
		Activity config = Robolectric.buildActivity(WidgetConfigurationActivity.class, configure).setup().get();
		config.findViewById(R.id.WidgetConfigChooseStationTextView).performClick();
		// The choose text starts the chooser with startActivity, not for a result, so nothing is
		// handed back to the configuration screen.
		Intent choose = shadowOf(config).getNextStartedActivity();

		ChooseStationActivity chooser = Robolectric.buildActivity(ChooseStationActivity.class, choose).setup().get();
		StationCursorAdapter.Tag tag = (StationCursorAdapter.Tag) click(list(chooser, false), 0);
		// The station id is stored under "SMALL_STATION_ID" followed by the widget id, here
		// SMALL_STATION_ID7.
		assertEquals(tag._id, chooser.getSharedPreferences("WIDGET_PREFERENCES", 0).getInt("SMALL_STATION_ID7", -1));
		assertTrue(chooser.getSharedPreferences("WIDGET_PREFERENCES", 0).getBoolean("SMALL_STATION_IS_TIDE7", false));
		// sent becomes true if any broadcast targets WidgetProviderSmall with station_chosen set
		// and 7 as the first widget id.
		boolean sent = false;
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			sent |= i.getComponent() != null && i.getComponent().getClassName().equals(WidgetProviderSmall.class.getName())
					&& i.getBooleanExtra("station_chosen", false) && i.getIntArrayExtra("appWidgetIds")[0] == 7;
		assertTrue(sent);
	}
}
