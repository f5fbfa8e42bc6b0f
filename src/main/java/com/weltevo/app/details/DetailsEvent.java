/*
 * Holds one row of the details table: a type code, a time in milliseconds, and value, direction
 * and phase fields that only some types fill. Comparison uses time alone.
 */
package com.weltevo.app.details;

public class DetailsEvent implements Comparable<DetailsEvent> {
	public static final int MOONRISE = 0;
	public static final int MOONSET = 1;
	public static final int SUNRISE = 2;
	public static final int SUNSET = 3;
	public static final int HIGH = 4;
	public static final int LOW = 5;
	public static final int FLOOD = 6;
	public static final int EBB = 7;
	public static final int SLACK = 8;

	public int eventType;
	public long time;
	public float value;
	public float direction;
	public int phase;

	public int compareTo(DetailsEvent other) {
		if (time > other.time) {
			return 1;
		} else if (time < other.time) {
			return -1;
		} else {
			return 0;
		}
	}
}
