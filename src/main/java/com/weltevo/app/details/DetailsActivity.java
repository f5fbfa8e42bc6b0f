/*
 * Shows a multi-day table of tide or current events for one station as HTML in a WebView,
 * interleaved with sunrise, sunset, moonrise and moonset, with a station info panel layered over
 * it. onCreate builds the station from the "station" extra. fillTableData then asks getData for
 * events starting at midnight GMT of the "time" extra, sorted by time, and renders one row each
 * under day headers. isTide picks the ITide or ICurrent path, the column count and the home
 * target. The rise/set flags carry state from one day to the next, so days must be fed in
 * ascending order.
 */
package com.weltevo.app.details;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hp.gagawa.java.elements.Body;
import com.hp.gagawa.java.elements.Head;
import com.hp.gagawa.java.elements.Html;
import com.hp.gagawa.java.elements.Link;
import com.hp.gagawa.java.elements.Table;
import com.hp.gagawa.java.elements.Td;
import com.hp.gagawa.java.elements.Text;
import com.hp.gagawa.java.elements.Tr;
import com.zenreno.app.R;
import com.weltevo.app.HarmonicsFileSI;
import com.weltevo.app.stations.CurrentActivity;
import com.weltevo.app.stations.StationCursorAdapter;
import com.weltevo.app.stations.TideActivity;
import com.weltevo.library.ICurrent;
import com.weltevo.library.IStation;
import com.weltevo.library.ITide;
import com.weltevo.library.StationRef;
import com.weltevo.targets.app.provider.StationContentProvider;

import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Vector;

public class DetailsActivity extends Activity {

	/**
	 * True when the tag is not a current. It fixes the station cast, the table width (3 columns
	 * for tides, 4 for currents) and which list the home button opens.
	 */
	private boolean isTide;
	private IStation station;
	private WebView webView;
	private LinearLayout mStationInfoLayout;
	/**
	 * Flipped only in animation end callbacks, so a tap during a running animation still sees the
	 * old value and picks the same direction again.
	 */
	private boolean isStationInfoHidden = true;
	/**
	 * Tells addRiseAndSetEvents whether the previous day's moon call ended by appending a rise,
	 * which decides whether the next rise or set is skipped.
	 */
	private boolean lastIsMoonrise;
	/**
	 * Same role for sun events; each body keeps its own flag because addRiseAndSetEvents is called
	 * for both on every day.
	 */
	private boolean lastIsSunrise;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Reset here because getData, run once below, reads these flags from the first day on.
		lastIsMoonrise = false;
		lastIsSunrise = false;

		/* Follow the orientation sensor. */
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		Intent intent = getIntent();

		// get all relevant objects and create a IStation object
		StationCursorAdapter.Tag tag = (StationCursorAdapter.Tag) intent
				.getSerializableExtra("station");
		// A missing time defaults to 0, so the table would start on the epoch day.
		long time = intent.getLongExtra("time", 0);
		
		// Rebuilds the station reference from the serialized list tag; the harmonics singleton
		// supplies the data file path.
		StationRef stationRef = new StationRef(HarmonicsFileSI.getInstance().getFilePath(), tag.recordNumber, tag.name,
				tag.lat, tag.lng,
				tag.timeZone, tag.isReference, tag.isCurrent);
		if (!tag.isCurrent) {
			isTide = true;
			station = HarmonicsFileSI.getInstance().getTide(stationRef);
		} else {
			isTide = false;
			station = HarmonicsFileSI.getInstance().getCurrent(stationRef);
		}

		/* Create a webView for the display of data */
		webView = new WebView(this);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// The content layout must be set before findViewById can find the container that receives
		// both views.
		setContentView(R.layout.tidecurrentdetailsactivity);
		
		ViewGroup mainActivity = (ViewGroup) findViewById(R.id.tideCurrentDetailsMain);
		mainActivity.addView(webView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		mStationInfoLayout = (LinearLayout) getLayoutInflater().inflate(
				R.layout.station_info_layout, null);
		// Added after the WebView, so it is drawn over it. hideStationInfo casts the WebView's
		// params to FrameLayout.LayoutParams, which requires this container to be a FrameLayout.
		mainActivity.addView(mStationInfoLayout,
				new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
		
		// The table is built only here; nothing else refreshes it for a new time or a changed day
		// count.
		fillTableData(time);
		this.setTitle(station.getStationName());
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		setStationInfo(time);
	}

	/**
	 * Fills the panel from the station's metadata. A Type containing "Subordinate station" shows
	 * the reference station's name, and for tides also that station's datum. A Type containing
	 * "Reference station" shows the datum for tides. Rows with nothing to show are set GONE, a
	 * null Type hides the whole panel, and a Type matching neither leaves the rows as the layout
	 * defines them.
	 */
	private void setStationInfo(long time) {
		String stationType = station.getMetadataByName("Type");
		if (stationType != null) {
			((TextView)mStationInfoLayout.findViewById(R.id.DetailStationType)).setText(stationType);
			if (stationType.contains("Subordinate station")) {
				String reference = station.getMetadataByName("Reference");
				if (reference != null) {
					
					((TextView)mStationInfoLayout.findViewById(R.id.DetailStationInfo)).setText(R.string.reference_station);
					((TextView)mStationInfoLayout.findViewById(R.id.DetailStationInfoFromMetadata)).setText(reference);
					if (isTide) {
						// This local shadows the field, so the displayed station is unchanged;
						// only a non-null datum fills the reference info row.
						IStation station = loadReferentStationInfo(reference, time);
						if (station != null) {
							String datum = station.getMetadataByName("Datum");
							if (datum != null) {
								((TextView)mStationInfoLayout.findViewById(R.id.DetailStationReferenceInfoFromMetadata)).setText(datum);
							} else {
								mStationInfoLayout.findViewById(R.id.DetailStationReferenceInfoTableRow).setVisibility(View.GONE);
							}
						} else {
							mStationInfoLayout.findViewById(R.id.DetailStationReferenceInfoTableRow).setVisibility(View.GONE);
						}
					} else {
					    mStationInfoLayout.findViewById(R.id.DetailStationReferenceInfoTableRow).setVisibility(View.GONE);
					}
				} else {
					mStationInfoLayout.findViewById(R.id.DetailStationReferenceTableRow).setVisibility(View.GONE);
					mStationInfoLayout.findViewById(R.id.DetailStationReferenceInfoTableRow).setVisibility(View.GONE);
				}
			} else if (stationType.contains("Reference station")) {
				if (isTide) {
					String datum = station.getMetadataByName("Datum");
					if (datum != null) {
						((TextView)mStationInfoLayout.findViewById(R.id.DetailStationInfo)).setText(R.string.datum);
						((TextView)mStationInfoLayout.findViewById(R.id.DetailStationInfoFromMetadata)).setText(datum);
					}
				} else {
					mStationInfoLayout.findViewById(R.id.DetailStationReferenceTableRow).setVisibility(View.GONE);
				}
				// A reference station has no separate reference, so this row is hidden for both
				// tides and currents.
				mStationInfoLayout.findViewById(R.id.DetailStationReferenceInfoTableRow).setVisibility(View.GONE);
			}
		} else {
			mStationInfoLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Looks up a station by name in the provider's tides table and builds it as onCreate does,
	 * using only the first matching row. Returns null when the cursor is null or empty. The row's
	 * isCurrent flag still chooses between tide and current.
	 */
	private IStation loadReferentStationInfo(String reference, long time) {
		IStation retval = null;
		Uri u = Uri.parse(StationContentProvider.CONTENT_URI + "/tides");
		// The reference name is passed as the whole LIKE pattern, with no wildcards added.
		Cursor c = getContentResolver().query(u, null, "name like ?", new String[] {reference}, null);

		if (c != null && c.moveToFirst()) {
			StationCursorAdapter.Tag tag = new StationCursorAdapter.Tag();
			tag.fillFromFullCursor(c);
			StationRef stationRef = new StationRef(HarmonicsFileSI.getInstance().getFilePath(), tag.recordNumber, tag.name, tag.lat, tag.lng, tag.timeZone,
					tag.isReference, tag.isCurrent);
			if (!tag.isCurrent) {
				retval = HarmonicsFileSI.getInstance().getTide(stationRef);
			} else {
				retval = HarmonicsFileSI.getInstance().getCurrent(stationRef);
			}
		} 
		if (c != null) {
			c.close();
		}
		return retval;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Supplies the station_info item handled in onOptionsItemSelected.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.detail_action_bar, menu);
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case android.R.id.home:
	    	Intent intent;
	    	if (isTide) {
	    		intent = new Intent(this, TideActivity.class);
	    	} else {
	    		intent = new Intent(this, CurrentActivity.class);
	    	}
	    	// CLEAR_TOP returns to an existing instance of the list, finishing activities above
	    	// it, instead of stacking a new list on top.
	    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	startActivity(intent);
	        return true;
	    case R.id.station_info:
	    	if (isStationInfoHidden) {
	    		// 300 ms for the panel slide and 200 ms for the WebView shift; the two run one
	    		// after the other, not together.
	    		showStationInfo(300, 200);
	    	} else {
	    		hideStationInfo(300, 200);
	    	}
	    	return true;
	    default:
	    	Log.i("DETAIL", "returning super");
	        return super.onOptionsItemSelected(item);
	    }
	}

	/**
	 * Collects every event for the configured number of days. The calendar is cut to midnight GMT,
	 * so a start at 13:45 GMT begins at 00:00 GMT that day, and each pass adds 24 hours. Tide days
	 * yield lows then highs, current days flood, ebb and slack, then moon and sun rise/set follow.
	 */
	private Vector<DetailsEvent> getData(long startTime) {
		Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT+0"));
		calendar.setTimeInMillis(startTime);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		
		Vector<DetailsEvent> events = new Vector<DetailsEvent>();

		// read the number of days to show from preferences
		SharedPreferences prefs = getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);
		// Defaults to 7 days when the key is absent; 0 or less yields an empty table.
		int daysToIterate = prefs.getInt("PREVISION_DAYS", 7);

		for (int i = 0; i < daysToIterate; i++) {
			long timeInMillis = calendar.getTimeInMillis();
			if (isTide) {
				// Index 0 is taken as the low tides and index 1 as the highs.
				ITide.TideSample[][] tideEvents = ((ITide) (station))
						._getDailyEvents(calendar.getTimeInMillis());
				addLowHighEvents(DetailsEvent.LOW, timeInMillis, tideEvents[0], events);
				addLowHighEvents(DetailsEvent.HIGH, timeInMillis, tideEvents[1], events);
			} else {
				// Indexes 0, 1 and 2 are taken as flood, ebb and slack.
				ICurrent.CurrentSample[][] currentEvents = ((ICurrent) (station))
						._getDailyEvents(calendar.getTimeInMillis());
				addFloodEbbSlackEvents(DetailsEvent.FLOOD, timeInMillis, currentEvents[0],
						events);
				addFloodEbbSlackEvents(DetailsEvent.EBB, timeInMillis, currentEvents[1], events);
				addFloodEbbSlackEvents(DetailsEvent.SLACK, timeInMillis, currentEvents[2],
						events);
			}
			// Moon is added before sun on each day; the rise/set flags make both this order and
			// the day order matter.
			IStation.RiseAndSet moonInfo = station
					._getMoonsetAndMoonrise(calendar.getTimeInMillis());
			addRiseAndSetEvents(moonInfo, false, events);
			IStation.RiseAndSet sunInfo = station.getSunsetAndSunrise(calendar
					.getTimeInMillis());
			addRiseAndSetEvents(sunInfo, true, events);
			calendar.add(Calendar.HOUR_OF_DAY, 24);
		}
		// A rise or set that a day lacks kept time 0; it is no event to show.
		events.removeIf(e -> e.time == 0);
		// Collections.sort is stable, so events with equal times keep insertion order: tide or
		// current first, then moon, then sun.
		Collections.sort(events);
		return events;
	}
	
	
	/**
	 * Turns the sorted events into an HTML document. The head links tidecurrent.css, and one table
	 * gets a date header row whenever the day changes plus one row per event from renderEvent.
	 */
	private void fillTableData(long startTime) {
		Vector<DetailsEvent> events = getData(startTime);
		/*
		 * Place the data inside an HTML table and render it in the web view.
		 */
		// <head>
		Html html = new Html();
		Head head = new Head();
		Link link = new Link();
		link.setHref("tidecurrent.css");
		link.setType("text/css");
		link.setRel("stylesheet");
		head.appendChild(link);
		html.appendChild(head);
		// </head>
		// <body>
		Body body = new Body();
		html.appendChild(body);
		// <table>
		Table table = new Table();
		body.appendChild(table);
		// Days are read here in the device's default time zone, while getData aligned them to GMT,
		// so a header can fall partway through a GMT day.
		Calendar eventTime = Calendar.getInstance();
		eventTime.setTimeInMillis(startTime);
		// 0 is never a DAY_OF_MONTH value, so the first event always opens a header. Only the day
		// number is compared between consecutive events.
		long oldDate = 0;
		for(int i = 0; i < events.size(); i++) {
			DetailsEvent entry = events.elementAt(i);
			eventTime.setTimeInMillis(entry.time);
			long day = eventTime.get(Calendar.DAY_OF_MONTH);

			if (oldDate != day) {
				oldDate = day;
				// trow for new daterow
				Tr tableRow = new Tr();
				tableRow.setCSSClass("daterow");
				Td td = new Td();
				// The header cell spans the full row: 3 columns for tides, 4 for currents.
				if (isTide) {
					td.setColspan("3");
				}
				else {
					td.setColspan("4");
				}
				td.appendChild(new Text(
						String.format("%tb %<te %<tY, %<ta", eventTime)));
				tableRow.appendChild(td);
				table.appendChild(tableRow);
			}
			boolean correction = false;
			// FIXME hack
			if (entry.eventType == DetailsEvent.HIGH || entry.eventType == DetailsEvent.LOW) {
				int i2;
				if (i >= events.size() - 2) {
					i2 = i - 1;
					while (i2 > 0 && events.elementAt(i2).value == 0) {
						i2--;
					}
				} else {
					i2 = i + 1;
					while (i2 < events.size() - 1 && events.elementAt(i2).value == 0) {
						i2++;
					}
				}
				DetailsEvent neighbour = events.elementAt(i2);
				Log.d("@@@", "type " + Integer.toString(entry.eventType) + " i " + Integer.toString(i) +
						" i2 " + Integer.toString(i2) + " v1 " + Float.toString(entry.value) + " v2 " +
						Float.toString(neighbour.value));
				// Example: a HIGH of 1.2 whose neighbour holds 1.5 sets correction, and
				// renderEvent then labels it low tide. A LOW of 0.4 beside 1.5 stays as is.
				correction = (entry.eventType == DetailsEvent.HIGH && entry.value < neighbour.value) ||
						entry.eventType == DetailsEvent.LOW && entry.value > neighbour.value;
			}
			Log.d("@@@", "correct: " + Boolean.toString(correction));
			renderEvent(entry, table, correction);

		}
		// The asset base URL lets the relative stylesheet link load from the app's assets.
		webView.loadDataWithBaseURL("file:///android_asset/", html.write(), "text/html", "utf-8", "");
	}

	/**
	 * Copies each sample's speed into value and keeps its direction for the flood and ebb columns;
	 * slack rows show neither.
	 */
	private void addFloodEbbSlackEvents(int eventType, long startTime,
			ICurrent.CurrentSample[] events, Vector<DetailsEvent> eventsAcc) {
		for (ICurrent.CurrentSample entry : events) {
			DetailsEvent event = new DetailsEvent();
			event.eventType = eventType;
			event.value = (float) entry.speed;
			event.time = entry.time;
			event.direction = (float) entry.direction;
			eventsAcc.add(event);
		}
	}

	/**
	 * Appends one table row, with the time shown as 24-hour HH:mm in the default time zone. Tide
	 * rows carry type, time and value; current rows add a direction. Rows with fewer cells widen
	 * one cell by colspan, so each row spans 3 cells for tides or 4 for currents.
	 */
	private void renderEvent(DetailsEvent event, Table table, boolean correction) {
		Calendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis(event.time);

		Tr tableRow = new Tr();
		Td typeColumn = new Td();
		Td timeColumn = new Td();
		timeColumn.appendChild(new Text(String.format("%tH:%<tM", calendar)));
		Td valueColumn = new Td();
		int eventType = event.eventType;
		// swap high and low when the neighbouring value contradicts the type
		if (correction) {
			if (eventType == DetailsEvent.HIGH) {
				eventType = DetailsEvent.LOW;
			} else if (eventType == DetailsEvent.LOW) {
				eventType = DetailsEvent.HIGH;
			}
		}
		// A type outside the constants matches no case and appends an empty row.
		switch (eventType) {
		case DetailsEvent.FLOOD:
			tableRow.setCSSClass("flood");
			typeColumn.appendChild(new Text(getResources().getString(
					R.string.flood)));
			tableRow.appendChild(typeColumn);
			tableRow.appendChild(timeColumn);
			valueColumn.appendChild(new Text(event.value));
			tableRow.appendChild(valueColumn);
			Td directionColumn = new Td();
			// Rounded to whole degrees, e.g. 123.6 becomes 124°.
			directionColumn.appendChild(new Text("" + String.format("%.0f°",
					event.direction)));
			tableRow.appendChild(directionColumn);
			break;

		case DetailsEvent.EBB:
			tableRow.setCSSClass("ebb");
			typeColumn.appendChild(new Text(getResources().getString(
					R.string.ebb)));
			tableRow.appendChild(typeColumn);
			tableRow.appendChild(timeColumn);
			valueColumn.appendChild(new Text(event.value));
			tableRow.appendChild(valueColumn);
			Td directionColumn2 = new Td();
			directionColumn2.appendChild(new Text("" + String.format("%.0f°",
					event.direction)));
			tableRow.appendChild(directionColumn2);

			break;

		case DetailsEvent.SLACK:
			tableRow.setCSSClass("slack");
			typeColumn.appendChild(new Text(getResources().getString(
					R.string.slack)));
			tableRow.appendChild(typeColumn);
			tableRow.appendChild(timeColumn);
			// The type cell plus a time cell spanning 3 fills the 4 current columns.
			timeColumn.setColspan("3");
			break;

		case DetailsEvent.HIGH:
			tableRow.setCSSClass("high");
			typeColumn
					.appendChild(new Text(getString(R.string.high_tide)));
			tableRow.appendChild(typeColumn);
			tableRow.appendChild(timeColumn);
			valueColumn.appendChild(new Text(event.value));
			tableRow.appendChild(valueColumn);
			break;

		case DetailsEvent.LOW:
			tableRow.setCSSClass("low");
			typeColumn
					.appendChild(new Text(getString(R.string.low_tide)));
			tableRow.appendChild(typeColumn);
			tableRow.appendChild(timeColumn);
			valueColumn.appendChild(new Text(event.value));
			tableRow.appendChild(valueColumn);
			break;
		
		case DetailsEvent.MOONRISE:
			tableRow.setCSSClass("monrise");
			typeColumn.appendChild(new Text(getResources().getString(
					R.string.moonrise)));
			// The moon phase takes the value column and is widened to 2 cells for currents to
			// cover the direction column.
			Td phaseColumn = new Td();
			phaseColumn.appendChild(new Text(renderMoonPhase(event.phase)));
			if (!isTide) {
				phaseColumn.setColspan("2");
			}
			tableRow.appendChild(typeColumn);

			tableRow.appendChild(timeColumn);
			tableRow.appendChild(phaseColumn);
			break;
		case DetailsEvent.MOONSET:
			tableRow.setCSSClass("moonset");
			typeColumn.appendChild(new Text(getResources().getString(
					R.string.moonset)));
			tableRow.appendChild(typeColumn);
			tableRow.appendChild(timeColumn);
			if (isTide) {
				// Set and sun rows have no value, so the time cell spans the rest of the row: 2
				// for tides, 3 for currents.
				timeColumn.setColspan("2");
			} else {
				timeColumn.setColspan("3");
			}
			break;

		case DetailsEvent.SUNRISE:
			tableRow.setCSSClass("sunrise");
			typeColumn.appendChild(new Text(getResources().getString(
					R.string.sunrise)));
			tableRow.appendChild(typeColumn);
			tableRow.appendChild(timeColumn);
			if (isTide) {
				timeColumn.setColspan("2");
			} else {
				timeColumn.setColspan("3");
			}
			break;

		case DetailsEvent.SUNSET:
			tableRow.setCSSClass("sunset");
			typeColumn.appendChild(new Text(getResources().getString(
					R.string.sunset)));
			tableRow.appendChild(typeColumn);
			tableRow.appendChild(timeColumn);
			if (isTide) {
				timeColumn.setColspan("2");
			} else {
				timeColumn.setColspan("3");
			}

			break;
		}
		table.appendChild(tableRow);
	}

	/**
	 * Maps 0 to new moon and each following step, in order, up to 7 for waning crescent; any other
	 * value yields an empty string.
	 */
	private String renderMoonPhase(int phase) {
		switch (phase) {
		case 0:
			return getResources().getString(R.string.new_moon);
		case 1:
			return getResources().getString(R.string.wax_cresc);
		case 2:
			return getResources().getString(R.string.first_quarter);
		case 3:
			return getResources().getString(R.string.wax_gibbous);
		case 4:
			return getResources().getString(R.string.full_moon);
		case 5:
			return getResources().getString(R.string.waning_gib);
		case 6:
			return getResources().getString(R.string.last_quarter);
		case 7:
			return getResources().getString(R.string.waning_cresc);
		}
		return "";
	}

	/**
	 * Wraps each tide sample's time and value in an event of the given type.
	 */
	private void addLowHighEvents(int type, long startTime,
			ITide.TideSample[] events, Vector<DetailsEvent> eventsAcc) {
		for (ITide.TideSample entry : events) {
			DetailsEvent event = new DetailsEvent();
			event.eventType = type;
			event.value = entry.value;
			event.time = entry.time;
			eventsAcc.add(event);
		}
	}

	/**
	 * Appends the day's rise and set for the sun or the moon, using the matching flag to decide
	 * whether each is added.
	 */
	private void addRiseAndSetEvents(IStation.RiseAndSet riseAndSet,
			boolean sun, Vector<DetailsEvent> eventsAcc) {
		DetailsEvent riseEvent = new DetailsEvent();
		DetailsEvent setEvent = new DetailsEvent();
		if (sun) {
			riseEvent.eventType = DetailsEvent.SUNRISE;
			setEvent.eventType = DetailsEvent.SUNSET;
		} else {
			riseEvent.eventType = DetailsEvent.MOONRISE;
			setEvent.eventType = DetailsEvent.MOONSET;
			// If getMoonPhase throws, phase stays at 0, which renderMoonPhase shows as new moon.
			try {
			riseEvent.phase = station.getMoonPhase(riseAndSet.riseTime);
			} catch (Exception ex) {
				
			}
		}
		// A null time leaves the event at 0, so a missing rise compares as earlier than any set
		// and takes the first branch below; getData drops such events.
		if (riseAndSet.riseTime != null) {
			riseEvent.time = riseAndSet.riseTime;
		}
		if (riseAndSet.setTime != null) {
			setEvent.time = riseAndSet.setTime;
		}
		
		if (sun) {
			// When the rise comes first, the rise is added only if the previous call did not end
			// on a rise, the set is always added, and the flag is cleared. Otherwise the set is
			// added only after a day that ended on a rise, then the rise is added and the flag
			// set.
			if (riseEvent.time < setEvent.time) {
				/* Risetime less than settime. Normal case. Add the rise time or
				 * the set time, as applicable.
				 */
				if (!lastIsSunrise) {
					eventsAcc.add(riseEvent);
				}
				eventsAcc.add(setEvent);
				lastIsSunrise = false;
			} else {
				/* Set time not after rise time. */
				if (lastIsSunrise) {
					eventsAcc.add(setEvent);				
				}
				eventsAcc.add(riseEvent);
				lastIsSunrise = true;
			}
		} else {
			// Same decisions as for the sun, using the moon flag.
			if (riseEvent.time < setEvent.time) {
				/* Risetime less than settime. Add the rise time or the set time, as applicable. */
				if (!lastIsMoonrise) {
					eventsAcc.add(riseEvent);
				}
				eventsAcc.add(setEvent);
				lastIsMoonrise = false;
			} else {
				/* Set not after rise. Add the set only if the last event was a rise, then the rise. */
				if (lastIsMoonrise) {
					eventsAcc.add(setEvent);			
				}
				eventsAcc.add(riseEvent);
				lastIsMoonrise = true;
			}
		}
	}
	
	/**
	 * Slides the WebView up by the panel's current height. Its end callback clears the WebView's
	 * margins, marks the panel hidden and slides the panel left by its own width, leaving it
	 * INVISIBLE. getHeight reads 0 before the first layout, which makes the WebView shift zero.
	 */
	private void hideStationInfo(int stationInfoDuration, int webViewDuration) {
        int h1;
        final TranslateAnimation anim = new TranslateAnimation(
        		TranslateAnimation.RELATIVE_TO_SELF,
                0.0f, TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        h1 = mStationInfoLayout.getHeight();
        final TranslateAnimation anim2 = new TranslateAnimation(
        		0.0f, 0.0f,
        		0.0f, -h1);
        anim2.setDuration(webViewDuration);
        anim.setDuration(stationInfoDuration);
        anim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				mStationInfoLayout.clearAnimation();
				mStationInfoLayout.invalidate();
				mStationInfoLayout.setVisibility(View.INVISIBLE);
				
			}
		});
        anim2.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {

			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				webView.invalidate();
				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) webView
						.getLayoutParams();
				layoutParams.setMargins(0, 0,
						0, 0);
				webView.setLayoutParams(layoutParams);
				isStationInfoHidden = true;
				mStationInfoLayout.startAnimation(anim);
			}
		});
        webView.startAnimation(anim2);
	}
	
	/**
	 * Runs in the opposite order: the panel is made visible and slides in from the left, then the
	 * WebView slides down by the panel height. The final WebView position is applied with layout()
	 * before the animation is cleared, because fillAfter only affects drawing.
	 */
	private void showStationInfo(int stationInfoDuration, int webViewDuration) {
		int h2;
		mStationInfoLayout.setVisibility(View.VISIBLE);
		final TranslateAnimation anim = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
		h2 = mStationInfoLayout.getHeight();
		final TranslateAnimation anim2 = new TranslateAnimation(
				0.0f, 0.0f,
				0.0f, h2);
		anim2.setDuration(webViewDuration);
		anim2.setFillAfter(true);
		anim.setDuration(stationInfoDuration);
		anim2.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				webView.layout(webView.getLeft(),
						webView.getTop() + mStationInfoLayout.getHeight(),
						webView.getRight(), webView.getBottom());
				webView.clearAnimation();
				isStationInfoHidden = false;
			}
		});
		anim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				mStationInfoLayout.clearAnimation();
				mStationInfoLayout.invalidate();
				webView.startAnimation(anim2);
			}
		});
		mStationInfoLayout.startAnimation(anim);
	}
	
	

}
