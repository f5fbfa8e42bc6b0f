/*
 * Draws a white panel with a day-circle image on which the sun's and moon's rise-to-set spans for
 * a station swing along two arcs, each span marked by a sun or moon-phase image at its midpoint
 * and by up and down arrows labelled with the rise and set times. initData asks the station for
 * each day's rise and set times from base_time onward and flattens them into rise/set pairs.
 * onDraw maps those times to x through a window of three minutes per pixel centred on curr_time,
 * then turns x into an angle on the arc. The window only gets its real size once the view has a
 * width, and init must run to fill the sequences before any span shows. onSampleChanged recentres
 * the window without rebuilding data, while onDateSet moves both times and rebuilds.
 */
package com.weltevo.views;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.DatePicker;

import com.zenreno.app.R;
import com.weltevo.library.IStation;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Vector;

public class SunAndMoonView extends View implements TideView.OnSampleChanged, DatePickerDialog.OnDateSetListener {

	/**
	 * Instant at the horizontal centre of the view; time_min and time_max are derived from it.
	 */
	private Calendar curr_time;
	/**
	 * Instant from which initData collects events; the scan itself starts at midnight of its day.
	 */
	private Calendar base_time;
	
	private int margin;
	private int sun_top;
	private int bar_height;
	private float font_size;
	/**
	 * Visible time window, width times three minutes long; with width 480 it spans 1440 minutes,
	 * twelve hours either side of curr_time.
	 */
	private long time_min;
	private long time_max;
	private IStation station;
	
	private float density;
	/**
	 * Scale relative to a density of 1.5, applied to the arc offsets so they keep their
	 * proportions; density 3 gives factor 2.
	 */
	private float factor;
	
	/**
	 * Number of days scanned: the PREVISION_DAYS preference plus two, so 9 with the default of 7.
	 */
	private int riseset_no;
	
	private Paint paint;
	private Drawable background;
	private Drawable arrow_up;
	private Drawable arrow_down;
	private Drawable sun_image;
	private int sun_image_y;
	private Drawable circles;
	private Drawable[] moon_phases_images;
	private Typeface font;
	
	/**
	 * Alternating rise and set instants, each rise at an even index and its set at the next odd
	 * index; sunSequence follows the same layout.
	 */
	private Vector<Long> moonSequence;
	private Vector<Long> sunSequence;
	/**
	 * One phase per moonrise, so the phase for the rise at index i is at i/2.
	 */
	private Vector<Integer> moonPhases;
	
	/**
	 * Scratch calendar reused by the label methods to format times in the default time zone.
	 */
	private Calendar internal_calendar;
	
	private Drawable gradient;
	
	public SunAndMoonView(Context context, Calendar time, IStation station) {
		super(context);
		SharedPreferences prefs = context.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);
		riseset_no =  prefs.getInt("PREVISION_DAYS", 7) + 2;
		
		density = context.getResources().getDisplayMetrics().density;
		factor = density / 1.5f; 
		
		this.station = station;
		this.base_time = (Calendar) time.clone();
		this.curr_time = (Calendar) time.clone();
		
		// At construction getWidth() is still 0, so this collapses the window to the single
		// instant curr_time until onLayout recomputes it.
		initTimeInterval();
		
		Resources res = context.getResources();
		moon_phases_images = new Drawable[8];
		moon_phases_images[0] = res.getDrawable(R.drawable.moon0);
		moon_phases_images[1] = res.getDrawable(R.drawable.moon1);
		moon_phases_images[2] = res.getDrawable(R.drawable.moon2);
		moon_phases_images[3] = res.getDrawable(R.drawable.moon3);
		moon_phases_images[4] = res.getDrawable(R.drawable.moon4);
		moon_phases_images[5] = res.getDrawable(R.drawable.moon5);
		moon_phases_images[6] = res.getDrawable(R.drawable.moon6);
		moon_phases_images[7] = res.getDrawable(R.drawable.moon7);
		
		background = new ColorDrawable(res.getColor(android.R.color.white));
		arrow_up = res.getDrawable(R.drawable.day_arrow_up);
		arrow_down = res.getDrawable(R.drawable.day_arrow_down);
		sun_image = res.getDrawable(R.drawable.sun);
		circles = res.getDrawable(R.drawable.day_circle);
		
		paint = new Paint();
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setAntiAlias(true);
		font = Typeface.SANS_SERIF;
		
		moonSequence = new Vector<Long>();
		sunSequence = new Vector<Long>();
		moonPhases = new Vector<Integer>();
		
		internal_calendar = new GregorianCalendar();
	}
	
	/**
	 * Must run before drawing shows any span; until then the sequences are empty and only the
	 * background, circle and footer appear.
	 */
	public void init() {
		initData();
		initTimeInterval();
	}
	
	private void initData() {
		
		// Only hour and minute are reset, so the seconds and milliseconds of base_time carry into
		// every daily query instant.
		Calendar t = (Calendar) base_time.clone();
		t.set(Calendar.HOUR_OF_DAY, 0);
		t.set(Calendar.MINUTE, 0);
		
		boolean daylight;
		boolean moonlight;
		
		sunSequence.clear();
		moonSequence.clear();
		moonPhases.clear();
		// These flags record whether the last value added was a rise, which keeps rises and sets
		// alternating across days.
		daylight = false;
		moonlight = false;
		
		for (int i = 0; i < riseset_no; i++) {
			
			IStation.RiseAndSet rs = station.getSunsetAndSunrise(t.getTimeInMillis());
			// before is true when the rise falls at or after base_time, and after likewise for the
			// set; a null time counts as false.
			boolean before = rs.riseTime != null ? (rs.riseTime >= base_time.getTimeInMillis()) : false;
			boolean after = rs.setTime != null ? (rs.setTime >= base_time.getTimeInMillis()) : false;
			
			// Rise missing or earlier than base_time but set still to come: the span in progress
			// is kept, its rise added first if no span is open, then the set closes it. With no
			// rise and no open span nothing is added.
			if(!before) {
				if(after) {
					if(!daylight) {
						if(rs.riseTime != null) {
							sunSequence.add(rs.riseTime);
							daylight = true;
						}
					}
					if(daylight) {
						sunSequence.add(rs.setTime);
						daylight = false;
					}					
				}
			} else {
				if(!after) {
					if(i < riseset_no - 1) { // ignoro l'ultimo alba
						if(!daylight) {
							sunSequence.add(rs.riseTime);
							daylight = true;
						}						
					}
					if( daylight && (rs.setTime != null) && (rs.riseTime < rs.setTime)) {
						sunSequence.add(rs.setTime);
						daylight = false;
					}
				} else {
					// Both times at or after base_time. When the set comes first in the day, it
					// closes the span already open and the rise opens one that a later day closes;
					// otherwise the day adds a whole pair, its rise skipped if a span is already
					// open.
					if(rs.riseTime >= rs.setTime) {
						if(daylight)
							sunSequence.add(rs.setTime);
						sunSequence.add(rs.riseTime);
						daylight = true;
					} else {
						if(!daylight)
							sunSequence.add(rs.riseTime);
						sunSequence.add(rs.setTime);
						daylight = false;
					}
				}
			}
			
			// Same walk for the moon with moonlight as the open-span flag; every moonrise added
			// also records its phase so moonPhases stays aligned at half the index.
			rs = station._getMoonsetAndMoonrise(t.getTimeInMillis());
			before = rs.riseTime != null ? (rs.riseTime >= base_time.getTimeInMillis()) : false;
			after = rs.setTime != null ? (rs.setTime >= base_time.getTimeInMillis()) : false;
			
			if(!before) {
				if(after) {
					if(!moonlight) {
						if(rs.riseTime != null) {
							moonSequence.add(rs.riseTime);
							long rise = rs.riseTime;
							int phase = station.getMoonPhase(rise);							
							moonPhases.add(phase);
							moonlight = true;
						}
					}
					if(moonlight) {
						moonSequence.add(rs.setTime);
						moonlight = false;
					}					
				}
			} else {
				if(!after) {
					if(i < riseset_no - 1) { // ignoro l'ultimo alba (o la prima occorrenza oltre la fine)
						if(!moonlight) {
							moonSequence.add(rs.riseTime);
							long rise = rs.riseTime;
							int phase = station.getMoonPhase(rise);							
							moonPhases.add(phase);
							moonlight = true;
						}						
					}
					if( moonlight && (rs.setTime != null) && (rs.riseTime < rs.setTime)) {
						moonSequence.add(rs.setTime);
						moonlight = false;
					}
				} else {
					if(rs.riseTime >= rs.setTime) {
						// c'è una luna alta prima del tramonto
						if(moonlight) {
							moonSequence.add(rs.setTime);
						}
						moonSequence.add(rs.riseTime);
						long rise = rs.riseTime;
						int phase = station.getMoonPhase(rise);							
						moonPhases.add(phase);												
						moonlight = true;
					} else {
						if(!moonlight) {
							moonSequence.add(rs.riseTime);
							long rise = rs.riseTime;
							int phase = station.getMoonPhase(rise);							
							moonPhases.add(phase);
						}
						moonSequence.add(rs.setTime);
						moonlight = false;
					}
				}
			}
			
			// Adds 24 hours of elapsed time rather than one calendar day.
			t.add(Calendar.HOUR, 24);
			t.getTimeInMillis();
		} 
	}
	
	/**
	 * Centres a window of three minutes per pixel on curr_time; width 400 gives 1200 minutes, so
	 * time_min is ten hours before curr_time.
	 */
	private void initTimeInterval() {
		time_min = curr_time.getTimeInMillis() - (getWidth() * 3 * 60 * 1000) / 2;
		time_max = time_min + getWidth() * 3 * 60 * 1000;
	}
	
	/**
	 * Inverse of the window mapping: every 180000 ms past time_min is one pixel, so time_min maps
	 * to 0 and time_max to getWidth().
	 */
	private float timeToX(long time) {
		return (time - time_min) / (float)(3 * 60 * 1000);
	}
	
	public void onDraw(Canvas canvas) {
		
	    // Drawing order matters: background, day circle, moon arcs, sun arcs, then the footer
	    // gradient over the bottom 50 pixels.
	    paint.setStyle(Paint.Style.FILL);
	    
	    paint.setTextSize(font_size);
	    paint.setTypeface(font);
	    
	    // The circle is drawn at two thirds of its intrinsic size, centred horizontally and
	    // resting on the bottom edge; these bounds replace those set in onLayout.
	    int dc_w = (int)(circles.getIntrinsicWidth() / 1.5);
	    int dc_h = (int)(circles.getIntrinsicHeight() / 1.5);
	    int dc_x = (getWidth() - dc_w) / 2;
	    int dc_y = (getHeight() - dc_h);
		
	    drawBackground(canvas);
		
		circles.setBounds(dc_x, dc_y, dc_x + dc_w, dc_y + dc_h);
		circles.draw(canvas);
		
		drawMoonbar(canvas);
		
		drawSunbar(canvas);
		drawFooter(canvas);
	}
	
	private void drawFooter(Canvas canvas) {
		if(gradient == null)
			gradient = getContext().getResources().getDrawable(R.drawable.bottom_s_m);
		
		gradient.setBounds(0, getHeight() - 50, getWidth(), getHeight());
		gradient.draw(canvas);		
	}

	private void drawBackground(Canvas canvas) {
		background.setBounds(0, 0, getWidth(), getHeight());
		background.draw(canvas);		
	}

	private void drawMoonbar(Canvas canvas) {
		
		int i = 0;
		// Steps over pairs whose rise is before time_min, then backs up one pair so a span that
		// began before the window can still be drawn. With rises at indices 0 and 2 and r0 <
		// time_min <= r2, the scan stops at 2 and drawing starts at 0.
		while(i < moonSequence.size() && moonSequence.elementAt(i) < time_min) {
			i = i + 2;
		}
		
		if(i >= 2)
			i = i - 2;
		
		if(i < moonSequence.size()) {			
			
			float x1;
			float x2;
			
			// Stops at the first rise after time_max; the size - 1 bound leaves a final unmatched
			// rise undrawn.
			while (i < moonSequence.size() - 1 && moonSequence.elementAt(i) <= time_max) {
				x1 = timeToX(moonSequence.elementAt(i));
				x2 = timeToX(moonSequence.elementAt(i + 1));
				
				int phase = moonPhases.elementAt(i/2);
				drawMoonPhase(x1, x2, phase, canvas);
				
				drawMoonrise(x1, moonSequence.elementAt(i), canvas);
				drawMoonset(x2, moonSequence.elementAt(i + 1), canvas);
				
				i = i + 2;
			}
			
			paint.setShader(null);			
		}			
	}

	/**
	 * Phase MOON_ERROR draws nothing; other values index the eight phase images, so they must be in 0..7.
	 */
	private void drawMoonPhase(float x1, float x2, int phase, Canvas canvas) {
		
		if(phase == IStation.MOON_ERROR)
			return;
		
		int rect_y = moon_phases_images[phase].getIntrinsicHeight();
		int rect_w = moon_phases_images[phase].getIntrinsicWidth();
		
		int y = getHeight() - (int)(62 * factor);
		// The span's midpoint x, truncated to an int, maps linearly to an angle from -90 at the
		// left edge through 0 at the centre to 90 at the right; with width 480 and midpoint 360
		// the angle is 45 degrees.
		float a = (int)(x1 + x2) / 2;
		a = a * (180.0f / getWidth()) - 90;
		
		float rot_x = 0;
		// The pivot lies 169*factor below the anchor at 62*factor above the bottom, so the image
		// rides an arc centred 107*factor under the view's bottom edge.
		float rot_y = factor * 169.0f;
		
		canvas.save();
		canvas.translate((getWidth() / 2.0f), y);
		canvas.rotate(a, rot_x, rot_y);
		moon_phases_images[phase].setBounds(-rect_w / 2, -rect_y / 2, rect_w / 2, rect_y / 2);
		// Angles of 90 or more, which midpoints at or beyond the side edges produce, are not
		// drawn.
		if(Math.abs(a) < 90) 
			moon_phases_images[phase].draw(canvas);
		canvas.restore();		
	}

	private void drawMoonrise(float x, long time, Canvas canvas) {
		
		internal_calendar.setTimeInMillis(time);
		
		// Gives a 12-hour hour without padding, two-digit minutes and uppercase AM or PM, so 19:05
		// becomes 7:05PM.
		String tStr = String.format("%tl:%<tM%<Tp", internal_calendar);
		
		int rect_w = arrow_up.getIntrinsicWidth();
		int rect_h = arrow_up.getIntrinsicHeight();
		
		float a = (180.0f / getWidth()) * x - 90;
		float rot_x = 0;
		float rot_y = factor * 169.0f;
		
		canvas.save();
		// Uses the same 169*factor pivot as the moon image, so the arrows share its arc; the arrow
		// hangs down from the anchor and the label sits 3 density pixels above it, centred by the
		// paint's alignment.
		canvas.translate((getWidth() / 2), getHeight() - 63 * factor);
		canvas.rotate(a, rot_x, rot_y);
		arrow_up.setBounds(-rect_w / 2, 0, rect_w / 2, rect_h);
		if(Math.abs(a) < 90) 
			arrow_up.draw(canvas);
		
		paint.setARGB(255, 0, 0, 0);
		// Fake bold stays set on the shared paint, so once a moon label is drawn the later sun
		// labels are bold as well.
		paint.setFakeBoldText(true);
		float density = getContext().getResources().getDisplayMetrics().density;
		
		if(Math.abs(a) < 90) 
			canvas.drawText(tStr, 0, -3 * density, paint);
		canvas.restore();
		
	}
	
	private void drawMoonset(float x, long time, Canvas canvas) {
		
		internal_calendar.setTimeInMillis(time);
		String tStr = String.format("%tl:%<tM%<Tp", internal_calendar);
		
		int rect_w = arrow_down.getIntrinsicWidth();
		int rect_h = arrow_down.getIntrinsicHeight();
		
		float a = (180.0f / getWidth()) * x - 90;
		float rot_x = 0;
		float rot_y = factor * 169.0f;
		
		canvas.save();
		canvas.translate((getWidth() / 2), getHeight() - 63 * factor);
		canvas.rotate(a, rot_x, rot_y);
		arrow_down.setBounds(-rect_w / 2, 0, rect_w / 2, rect_h);
		if(Math.abs(a) < 90) 
			arrow_down.draw(canvas);
		
		paint.setARGB(255, 0, 0, 0);
		paint.setFakeBoldText(true);
		float density = getContext().getResources().getDisplayMetrics().density;
		
		if(Math.abs(a) < 90) 
			canvas.drawText(tStr, 0, -3 * density, paint);
		canvas.restore();
		
	}
	
	private void drawSunbar(Canvas canvas) {
		
		int i = 0;
		// Same pair selection as drawMoonbar, over the sun sequence.
		while(i < sunSequence.size() && sunSequence.elementAt(i) < time_min) {
			i = i + 2;
		}
		
		if(i >= 2)
			i = i - 2;
		
		if(i < sunSequence.size()) {			
			
			float x1;
			float x2;
			
			while (i < sunSequence.size() - 1 && sunSequence.elementAt(i) <= time_max) {
				x1 = timeToX(sunSequence.elementAt(i));
				x2 = timeToX(sunSequence.elementAt(i + 1));
				
				drawDaylight(x1, x2, canvas);
				
				drawSunrise(x1, sunSequence.elementAt(i), canvas);
				drawSunset(x2, sunSequence.elementAt(i + 1), canvas);
				
				i = i + 2;
			}
			
			paint.setShader(null);			
		}
	}

	private void drawSunrise(float x, long time, Canvas canvas) {
		
		internal_calendar.setTimeInMillis(time);
		String tStr = String.format("%tl:%<tM%<Tp", internal_calendar);
		
		int rect_w = arrow_up.getIntrinsicWidth();
		int rect_h = arrow_up.getIntrinsicHeight();
		
		float a = (180.0f / getWidth()) * x - 90;
		float rot_x = 0;
		// The sun arc is anchored 135*factor above the bottom with its pivot 245*factor below
		// that, centring it 110*factor under the bottom edge and above the moon arc.
		float rot_y = 245 * factor;
		
		canvas.save();
		canvas.translate((getWidth() / 2), getHeight() - 135 * factor);
		canvas.rotate(a, rot_x, rot_y);
		arrow_up.setBounds(-rect_w / 2, 0, rect_w / 2, rect_h);
		if(Math.abs(a) < 90) 
			arrow_up.draw(canvas);
		
		paint.setARGB(255, 0, 0, 0);
		float density = getContext().getResources().getDisplayMetrics().density;
		
		if(Math.abs(a) < 90) 
			canvas.drawText(tStr, 0, -3 * density, paint);
		canvas.restore();
		
	}
	
	private void drawSunset(float x, long time, Canvas canvas) {
		
		internal_calendar.setTimeInMillis(time);
		String tStr = String.format("%tl:%<tM%<Tp", internal_calendar);
		
		int rect_w = arrow_up.getIntrinsicWidth();
		int rect_h = arrow_up.getIntrinsicHeight();
		
		float a = (180.0f / getWidth()) * x - 90;
		float rot_x = 0;
		float rot_y = 245 * factor;
		
		canvas.save();
		canvas.translate((getWidth() / 2), getHeight() - 135 * factor);
		canvas.rotate(a, rot_x, rot_y);
		arrow_down.setBounds(-rect_w / 2, 0, rect_w / 2, rect_h);
		if(Math.abs(a) < 90) 
			arrow_down.draw(canvas);
		
		paint.setARGB(255, 0, 0, 0);
		float density = getContext().getResources().getDisplayMetrics().density;
		
		if(Math.abs(a) < 90) 
			canvas.drawText(tStr, 0, -3 * density, paint);
		canvas.restore();
		
	}

	private void drawDaylight(float x1, float x2,Canvas canvas) {
		
		int rect_y = sun_image.getIntrinsicHeight();
		int rect_w = sun_image.getIntrinsicWidth();
		
		// The pivot distance adds sun_image_y from onLayout to 245*factor, so the sun image's arc
		// depends on view height, while the sun arrows use 245*factor alone.
		float y = sun_image_y + 245 * factor;
		float a = (int)(x1 + x2) / 2;
		a = a * (180.0f / getWidth()) - 90;
		
		float rot_x = 0;
		float rot_y = y;
		
		canvas.save();
		canvas.translate(getWidth() / 2.0f, getHeight() - 130 * factor);
		canvas.rotate(a, rot_x, rot_y);
		sun_image.setBounds(-rect_w / 2, -rect_y / 2, rect_w / 2, rect_y / 2);
		if(Math.abs(a) < 90) 
			sun_image.draw(canvas);
		canvas.restore();

	}

	@Override
	public void onSampleChanged(Calendar curr_time, float target, float wl,
			int ll_index) {
		// Only the window moves; the sequences stay built from base_time, so sliding past the
		// scanned days shows no spans.
		this.curr_time = (Calendar) curr_time.clone();
		initTimeInterval();
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		
		super.onLayout(changed, left, top, right, bottom);
		
		// Recomputed only when bounds change. With height 400 at density 2: bar_height 50, margin
		// (400 - 100) / 3 = 100, sun_top 100, and sun_image_y 125 minus half the sun image's
		// height; font_size is 12 density-independent pixels.
		if(changed) {
			int h = bottom - top;
	    	bar_height = (int)(h/4.0f / density);
	    	margin = (h - bar_height * 2) / 3;
	    	sun_top = margin;
	    	sun_image_y = sun_top + bar_height / 2 - sun_image.getIntrinsicHeight() / 2;
	    	font_size = 12 * density;
	    	
			// First point where getWidth() is nonzero, so the window gets its real span here.
			initTimeInterval();
			setDayCircleBounds();
		}
	}
	
	private void setDayCircleBounds(){
		    int width = getWidth();
		    int height = getHeight();
		    circles.setBounds(0, 0, width, height);

	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		
		// Years of 2080 or later are ignored and the view keeps its current data.
		if(year < 2080) {
			
			// Starting from curr_time keeps the current time of day on the chosen date;
			// monthOfYear is zero-based like Calendar.MONTH.
			base_time = (Calendar) curr_time.clone();
			base_time.setTimeZone(TimeZone.getDefault());
			base_time.set(year, monthOfYear, dayOfMonth);

			// Reading a field makes the calendar resolve the new date to an instant in the default
			// zone, so switching to GMT next keeps that instant.
			int day = base_time.get(Calendar.DAY_OF_MONTH);
			 	
			base_time.setTimeZone(TimeZone.getTimeZone("GMT+0"));
				
			day = base_time.get(Calendar.DAY_OF_MONTH);
			
		  	// curr_time centres the window on the chosen date and time, while base_time moves 12
		  	// hours earlier so initData scans from midnight of that earlier instant's GMT day.
		  	curr_time = (Calendar) base_time.clone();
		  	curr_time.setTimeZone(TimeZone.getTimeZone("GMT+0"));
			
			day = curr_time.get(Calendar.DAY_OF_MONTH);
			
		  	base_time.setTimeInMillis(base_time.getTimeInMillis() - 12 * 60 * 60 * 1000);
		  	
		  	day = base_time.get(Calendar.DAY_OF_MONTH);
		  			 	
		  	initData();
			initTimeInterval();
			invalidate();
		}
	}

}
