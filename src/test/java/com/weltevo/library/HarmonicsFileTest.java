/*
 * Integration tests that read a harmonics file through HarmonicsFile and compare its tide,
 * current, sun and moon results with known values around the 2020 June solstice. Before any test
 * runs, walkFile reads every station record once into a name-keyed map and a count that all tests
 * share. Tests get ITide or ICurrent objects from the file, either for refs from that walk or for
 * refs rebuilt by stored() from their fields. The last test builds and queries tides from eight
 * threads at once and checks that every result agrees with a single-threaded one.
 */
package com.weltevo.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The native XTideInterface library through the library's Java classes, on the Debian
 * harmonics file (-Dharmonics.file), with -Djava.library.path pointing at the built library.
 */
public class HarmonicsFileTest {

	/**
	 * Full station names exactly as stored in the file; they are the keys of refs.
	 */
	private static final String BATTERY = "The Battery, New York Harbor, New York";
	private static final String WARDS_ISLAND = "Hell Gate, Wards Island, East River, New York";
	private static final String HELL_GATE_CURRENT = "Hell Gate (off Mill Rock), New York Current";
	private static final String CRYDERS_POINT = "Cryders Point, 0.4 mile NNW of, East River, New York Current";
	/**
	 * Times are in epoch milliseconds.
	 */
	private static final long MINUTE = 60000L;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;
	/** 2020-06-21 00:00 in New York. */
	private static final long SOLSTICE = Instant.parse("2020-06-21T04:00:00Z").toEpochMilli();

	/**
	 * Set up once in walkFile and shared by every test; walked counts records, so a repeated name
	 * leaves refs smaller than walked, with the later record kept.
	 */
	private static HarmonicsFile file;
	private static final Map<String, StationRef> refs = new HashMap<>();
	private static int walked;

	@BeforeClass
	public static void walkFile() {
		// The path comes from the harmonics.file system property, with the Debian path as
		// fallback.
		file = new HarmonicsFile(System.getProperty("harmonics.file",
				"/usr/share/xtide/harmonics-dwf-20191229-free.tcd"));
		StationRef ref;
		while ((ref = file.getNextStationRef()) != null) {
			refs.put(ref.getName(), ref);
			walked++;
		}
	}

	/** A station rebuilt from stored fields, as the app does from its database. */
	private static StationRef stored(String name) {
		// A name that was not walked gives null here and a NullPointerException on the next line.
		StationRef r = refs.get(name);
		return new StationRef(file.getFilePath(), r.getRecordNumber(), r.getName(), r.getLatitude(),
				r.getLongitude(), r.getTimeZone(), r.isReference(), r.isCurrent());
	}

	@Test
	public void stationWalkGivesEachStationWithItsFields() {
		// The count belongs to the default file; a different harmonics file fails this check.
		assertEquals(5407, walked);
		// Once exhausted, the walk keeps returning null and does not start over.
		assertNull(file.getNextStationRef());

		StationRef battery = refs.get(BATTERY);
		assertTrue(battery.isReference());
		assertTrue(!battery.isCurrent());
		assertEquals(40.7006, battery.getLatitude(), 0.001);
		assertEquals(-74.0142, battery.getLongitude(), 0.001);
		assertEquals(":America/New_York", battery.getTimeZone());
		assertTrue(refs.get(HELL_GATE_CURRENT).isCurrent());
		assertTrue(!refs.get(WARDS_ISLAND).isReference());

		// A station built from stored values outlives the ref that gave it its peer.
		StationRef rebuilt = stored(BATTERY);
		ITide tide = file.getTide(rebuilt);
		rebuilt.free();
		// The second free checks that freeing again is tolerated and leaves the tide built from
		// the ref usable.
		rebuilt.free();
		assertEquals(BATTERY, tide.getStationName());
		// The rebuilt ref and the walked ref must give the same prediction at the solstice.
		assertEquals(file.getTide(battery)._getPrediction(SOLSTICE), tide._getPrediction(SOLSTICE), 1e-6);
	}

	@Test
	public void referenceTideHasAlternatingHighsAndLows() {
		ITide tide = file.getTide(refs.get(BATTERY));
		assertEquals("Reference station", tide.getMetadataByName("Type"));
		assertEquals(BATTERY, tide.getMetadataByName("Reference"));
		assertEquals("Mean Lower Low Water", tide.getMetadataByName("Datum"));
		// A metadata name the station lacks yields null.
		assertNull(tide.getMetadataByName("Colour"));

		List<ITide.TideSample> all = new ArrayList<>();
		for (int day = 0; day < 3; day++) {
			// Each day's events are indexed by LOW_LEVEL_EVENTS and HIGH_LEVEL_EVENTS.
			ITide.TideSample[][] events = tide._getDailyEvents(SOLSTICE + day * DAY);
			for (ITide.TideSample low : events[ITide.LOW_LEVEL_EVENTS])
				for (ITide.TideSample high : events[ITide.HIGH_LEVEL_EVENTS])
					assertTrue(high.value > low.value);
			for (ITide.TideSample[] kind : events)
				for (ITide.TideSample e : kind) {
					assertEquals(e.value, tide._getPrediction(e.time), 1e-4);
					// Every event falls inside its own day window, from the start inclusive to the
					// next day's start exclusive.
					assertTrue(e.time >= SOLSTICE + day * DAY && e.time < SOLSTICE + (day + 1) * DAY);
				}
			all.addAll(Arrays.asList(events[ITide.LOW_LEVEL_EVENTS]));
			all.addAll(Arrays.asList(events[ITide.HIGH_LEVEL_EVENTS]));
		}
		// Lows and highs from all three days are merged and ordered by time for the spacing
		// checks.
		all.sort((a, b) -> Long.compare(a.time, b.time));
		assertTrue(all.size() >= 11);
		for (int i = 1; i < all.size(); i++) {
			ITide.TideSample a = all.get(i - 1), b = all.get(i);
			// Consecutive events lie 5.0 to 7.4 hours apart (6.2 h plus or minus 1.2 h).
			assertEquals(6.2 * HOUR, b.time - a.time, 1.2 * HOUR);
			assertTrue(Math.abs(b.value - a.value) > 0.5);
			// Highs and lows alternate: each event is a rise or a fall from the one before.
			if (i > 1)
				assertTrue((b.value > a.value) != (a.value > all.get(i - 2).value));
		}

		float[] week = tide._getWeekTidePrediction(SOLSTICE);
		// 3360 samples are seven days of 480, one every 3 minutes, so week[1000] is 3000 minutes
		// (50 h) after the start.
		assertEquals(3360, week.length);
		assertEquals(tide._getPrediction(SOLSTICE + 1000 * 3 * MINUTE), week[1000], 1e-5);
		float[] days = tide.getArbitraryDaysTidePrediction(SOLSTICE, 2);
		// Two days of 480; both series start at SOLSTICE, so sample 959 must agree.
		assertEquals(960, days.length);
		assertEquals(week[959], days[959], 1e-5);
	}

	@Test
	public void subordinateEventsFollowTheirReferenceByTheRecordsOffsets() {
		ITide sub = file.getTide(stored(WARDS_ISLAND));
		assertEquals("Subordinate station", sub.getMetadataByName("Type"));
		assertEquals(BATTERY, sub.getMetadataByName("Reference"));
		// Record: highs +2:58 x1.33, lows +3:45 x1.59.
		ITide ref = file.getTide(refs.get(BATTERY));
		for (int kind = 0; kind < 2; kind++) {
			// 178 minutes is +2:58 and 225 minutes is +3:45.
			long offset = kind == ITide.HIGH_LEVEL_EVENTS ? 178 * MINUTE : 225 * MINUTE;
			double ratio = kind == ITide.HIGH_LEVEL_EVENTS ? 1.33 : 1.59;
			ITide.TideSample[] subEvents = sub._getDailyEvents(SOLSTICE + DAY)[kind];
			assertTrue(subEvents.length > 0);
			for (ITide.TideSample e : subEvents) {
				ITide.TideSample match = null;
				// The reference day is asked for from 12 hours before the expected reference
				// event, so that event lies mid-window rather than at a day edge.
				for (ITide.TideSample r : ref._getDailyEvents(e.time - offset - 12 * HOUR)[kind])
					if (Math.abs(r.time + offset - e.time) < MINUTE) match = r;
				assertNotNull(match);
				// For example, a reference high of 1.50 must give a sub high of 1.995 within
				// 0.005.
				assertEquals(match.value * ratio, e.value, 0.005);
				assertEquals(e.value, sub._getPrediction(e.time), 1e-4);
			}
		}

		// Record: floods -0:43 x0.4, ebbs -1:00 x0.2 of the reference current.
		ICurrent.CurrentSample[][] subCurrent = file.getCurrent(stored(CRYDERS_POINT))._getDailyEvents(SOLSTICE);
		ICurrent.CurrentSample[][] refCurrent = file.getCurrent(refs.get(HELL_GATE_CURRENT))._getDailyEvents(SOLSTICE);
		// The first flood and first ebb of the day at each station are compared as a pair.
		ICurrent.CurrentSample flood = subCurrent[ICurrent.FLOOD_EVENTS][0], ebb = subCurrent[ICurrent.EBB_EVENTS][0];
		assertEquals(refCurrent[ICurrent.FLOOD_EVENTS][0].time - 43 * MINUTE, flood.time, MINUTE);
		assertEquals(refCurrent[ICurrent.FLOOD_EVENTS][0].speed * 0.4, flood.speed, 0.01);
		assertEquals(refCurrent[ICurrent.EBB_EVENTS][0].time - 60 * MINUTE, ebb.time, MINUTE);
		assertEquals(refCurrent[ICurrent.EBB_EVENTS][0].speed * 0.2, ebb.speed, 0.01);
	}

	@Test
	public void currentFloodsArePositiveEbbsNegativeAndSlacksNearZero() {
		ICurrent current = file.getCurrent(refs.get(HELL_GATE_CURRENT));
		ICurrent.CurrentSample[][] events = current._getDailyEvents(SOLSTICE);
		// One array per kind: flood, ebb and slack.
		assertEquals(3, events.length);
		for (int kind = 0; kind < 3; kind++) {
			assertTrue(events[kind].length >= 1);
			// Starting one millisecond before SOLSTICE lets an event at exactly SOLSTICE pass,
			// while later events must rise strictly.
			long last = SOLSTICE - 1;
			for (ICurrent.CurrentSample e : events[kind]) {
				assertTrue(e.time > last && e.time < SOLSTICE + DAY);
				last = e.time;
				if (kind == ICurrent.FLOOD_EVENTS) assertTrue(e.speed > 1);
				if (kind == ICurrent.EBB_EVENTS) assertTrue(e.speed < -1);
				if (kind == ICurrent.SLACK_EVENTS) assertEquals(0, e.speed, 0.05);
				// Slacks are left out of the prediction comparison and are only checked to be near
				// zero.
				if (kind != ICurrent.SLACK_EVENTS) assertEquals(e.speed, current._getPrediction(e.time).speed, 1e-4);
			}
		}
		// Flood and ebb point their own ways.
		ICurrent.CurrentSample flood = events[ICurrent.FLOOD_EVENTS][0], ebb = events[ICurrent.EBB_EVENTS][0];
		// The absolute difference makes the order of the two directions irrelevant; 180 degrees
		// plus or minus 1 is required.
		assertEquals(180, Math.abs(flood.direction - ebb.direction), 1);

		ICurrent.CurrentSample[] week = current._getWeekCurrentPrediction(SOLSTICE);
		assertEquals(3360, week.length);
		// Sample 100 falls 300 minutes after the start.
		assertEquals(SOLSTICE + 100 * 3 * MINUTE, week[100].time);
		assertEquals(current._getPrediction(week[100].time).speed, week[100].speed, 1e-6);
		// One day is 480 three-minute samples.
		assertEquals(480, current.getArbitraryDaysCurrentPrediction(SOLSTICE, 1).length);
	}

	@Test
	public void sunriseAndSunsetAtTheBatteryOnTheSolstice() {
		IStation.RiseAndSet sun = file.getTide(refs.get(BATTERY)).getSunsetAndSunrise(SOLSTICE);
		// 05:25 and 20:31 EDT.
		assertEquals(Instant.parse("2020-06-21T09:25:00Z").toEpochMilli(), sun.riseTime, 4 * MINUTE);
		assertEquals(Instant.parse("2020-06-22T00:31:00Z").toEpochMilli(), sun.setTime, 4 * MINUTE);
	}

	@Test
	public void moonPhaseOnKnownDates() {
		IStation station = file.getTide(refs.get(BATTERY));
		// Full moon (penumbral eclipse) 2020-01-10, new moon (annular eclipse) 2020-06-21.
		assertEquals(IStation.MOON_FULL, station.getMoonPhase(Instant.parse("2020-01-10T19:00:00Z").toEpochMilli()));
		assertEquals(IStation.MOON_NEW, station.getMoonPhase(Instant.parse("2020-06-21T06:00:00Z").toEpochMilli()));
	}

	@Test
	public void stationsBuiltOnSeveralThreadsAtOnceAgree() throws Exception {
		// Five hours after local midnight on the solstice.
		final long t = SOLSTICE + 5 * HOUR;
		final String[] names = { WARDS_ISLAND, BATTERY };
		final double[] expected = new double[names.length];
		// Expected values are computed on this thread before the pool starts.
		for (int n = 0; n < names.length; n++)
			expected[n] = file.getTide(stored(names[n]))._getPrediction(t);
		ExecutorService pool = Executors.newFixedThreadPool(8);
		List<Future<Float>> results = new ArrayList<>();
		// 600 tasks alternate between the two names, so task i is checked against expected[i % 2].
		for (int i = 0; i < 600; i++) {
			final String name = names[i % names.length];
			results.add(pool.submit(() -> file.getTide(stored(name))._getPrediction(t)));
		}
		for (int i = 0; i < results.size(); i++)
			assertEquals(expected[i % names.length], results.get(i).get(), 1e-6);
		pool.shutdown();
	}
}
