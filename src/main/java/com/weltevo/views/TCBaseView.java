/*
 * Abstract scrollable time-axis view. It keeps a position counted in 3-minute samples in minute,
 * clamped to the dayCount days that start at base_time, and derives a visible sample range around
 * that position from the view width and pixelspersample. onLayout splits the height into a top
 * band, the wave area, a lower band and a time bar, and the draw helpers read those bands. Touch
 * drags and flings both end in moveByDelta, which shifts the position and redraws. A fling runs as
 * a Runnable that the view reposts each frame until its Scroller finishes.
 */
package com.weltevo.views;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.zenreno.app.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.TimeZone;

public abstract class TCBaseView extends View implements
		GestureDetector.OnGestureListener,
		DatePickerDialog.OnDateSetListener {
	
	/**
	 * Length of one sample in minutes; minute, samples_no and every time conversion below count in
	 * these units.
	 */
	protected final int  minutespersample = 3;
	/**
	 * Fraction of the wave area's height that drawTarget leaves empty above and below the plotted
	 * range.
	 */
	protected final float wave_margin_proportion = 0.1f;

	protected boolean drawingWidget = false;
	protected boolean drawingHome = false;
	
	protected long gmt_offset; // in milliseconds
	protected long current_millis; 
	protected float scale;
	protected Paint paint;
	protected float action_start_x;
	protected float action_start_y;
	/**
	 * Current position as a sample index, not a clock minute; setMinute keeps it within
	 * 0..samples_no-1.
	 */
	protected float minute;

	protected float maxvalue;
	protected float minvalue;
	protected float normvalue;
	/**
	 * Horizontal pixels per sample (0.75 dp); it stays zero until the first layout.
	 */
	protected float pixelspersample;
	protected int time_height;
	protected int wave_top;
	protected int wave_bottom;
	protected int local_min_height;
	protected int local_max_height;
	protected int text_margin;
	protected int max_text_size;
	protected int min_text_size;
    protected Calendar base_time;
	protected int samples_no;
	protected int sample_start;
	protected int sample_end;
	protected Path path;
	protected Drawable target;
	protected float density;
	protected Typeface font_bold;
	protected Typeface font_normal;
    
    private FlingRunnable mFlingRunnable;
    protected Drawable baloon;

	private GestureDetector mGestureDetector;	
	
	public TCBaseView(Context context, Calendar dateFrom, int dayCount) {
		super(context);
		
		scale = context.getResources().getDisplayMetrics().density;	
		
		baloon = context.getResources().getDrawable(R.drawable.info_baloon);
		
        mFlingRunnable = new FlingRunnable();

		mGestureDetector = new GestureDetector(this);
		
		// getting a time is tricky since we need current gmt time
		Calendar gtime = Calendar.getInstance();
		// getOffset at the current instant includes any daylight saving in effect. Setting GMT on
		// the next line does not change the instant, so current_millis is the epoch time at
		// construction and stays fixed for the life of the view.
		gmt_offset = gtime.getTimeZone().getOffset(gtime.getTimeInMillis());
		gtime.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		current_millis = gtime.getTimeInMillis();
		
        // keep base time
		base_time = (Calendar)dateFrom.clone();
		// One sample covers minutespersample minutes, so each day of 1440 minutes gives 480
		// samples, i.e. whole days at 3 minutes each.
		samples_no = 24 * 60 / minutespersample * dayCount;
		// This call also runs initSampleRange. Before layout, width and pixelspersample are 0, and
		// 0/0f is NaN, which casts to 0, so both range ends equal minute until onLayout recomputes
		// them.
		setMinute(0);
		
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setTypeface(Typeface.MONOSPACE);
		paint.setTextAlign(Paint.Align.CENTER);

		path = new Path();
		
		font_bold = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
		font_normal = Typeface.SANS_SERIF;
		
		target = context.getResources().getDrawable(R.drawable.target);
		
		density = context.getResources().getDisplayMetrics().density;

		
		// use a software layer if the api level supports layer types
		try {
		    // Reflection lets this run on API levels without layer types; there the lookup throws,
		    // and the empty catch keeps the default layer.
		    Field field = View.class.getField("LAYER_TYPE_SOFTWARE");
		    int value = field.getInt(this);
		    Method method = View.class.getDeclaredMethod("setLayerType", int.class, Paint.class);
		    method.invoke(this, value, null);
		} catch (Exception e) {
		    
		}				
		
	}
	
	/**
	 * Upper-cases the first character and lower-cases the rest, e.g. "MONDAY" becomes "Monday"; an
	 * empty string is returned unchanged, and null throws from length().
	 */
	public static String capitalize(String s) {
		if (s.length() == 0) return s;
		return s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
		}
	
	//
	// work with time index
	//
	
	public float getMinute() {
		return minute;
	}

	/**
	 * The clamps compare the truncated value, so -0.5 becomes 0, and for one day (480 samples)
	 * anything whose integer part is at least 479 becomes 479. Fractional positions inside the
	 * range are kept.
	 */
	public void setMinute(float m) {
		minute = m;
		if ((int)minute <= 0) minute = 0; 
		if ((int)minute >= samples_no - 1) minute = samples_no - 1;
		initSampleRange();
		invalidate();
	}
	

    /**
     * Only the horizontal velocity is used; returning true makes onTouchEvent skip its own switch
     * for this event.
     */
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        mFlingRunnable.startUsingVelocity((int)velocityX);
        return true;
    }
	
	protected void initSampleRange() {
		// Half the width in samples on each side of minute, e.g. width 720 at 1.5 px per sample
		// gives 240, so minute 300 shows samples 60..540. The ends are not clamped to 0 or
		// samples_no.
		int samples = (int)(getWidth() / 2 / pixelspersample);
		sample_start = (int)minute - samples;
		sample_end   = (int)minute + samples;
	}

	/**
	 * deltaX is in pixels but is subtracted straight from the sample index, so one pixel moves one
	 * sample; dragging right by 10 px moves minute 10 samples earlier.
	 */
	public void moveByDelta(float deltaX) {
		float m = minute;
		m -= deltaX;
		setMinute(m);
	}
	

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {    
		super.onLayout(changed, left, top, right, bottom);

		// The bands are recomputed only when the size or position changed.
		if (changed != true) {
			return;
		}
		
		int h = bottom - top;
		
		// Example with h=800 and scale 2: each band is 100 (the time bar at least 20 dp, the top
		// and lower bands at least 30 dp), so the wave area spans 100..600, text_margin is 3 and
		// max_text_size is 45, with a cap of 50.
		local_max_height = h / 8;
		local_min_height = local_max_height;

		time_height = local_max_height;
		if (time_height < 20 * scale) time_height = (int) (20 * scale);		
		
		if (local_max_height < 30 * scale) {
			local_max_height = (int) (30 * scale);
			local_min_height = local_max_height;
		}
		
		wave_top = local_max_height;
		wave_bottom = h - time_height - local_min_height; 
		
		text_margin = (int) (local_min_height / (15 * scale)); 
		max_text_size = (int) ((local_min_height - text_margin * 3) * 0.5f);
		max_text_size = Math.min(50, max_text_size);
		min_text_size = max_text_size;
		
		pixelspersample = scale * 0.75f;
		initSampleRange();
	}
	

	public void drawTarget(Canvas canvas, float value) {
		float h = wave_bottom - wave_top;
		float margin = h * wave_margin_proportion;
		// Maps value linearly so that minvalue lands margin above wave_bottom and
		// minvalue+normvalue lands margin below wave_top, and subtracting half the icon height
		// centres it. With the wave area at 100..600, h is 500, margin is 50, and a value of
		// minvalue gives y = 550 minus half the icon.
		float targetY = wave_top + h - margin - (value - minvalue) / normvalue * (h - margin * 2) - target.getIntrinsicHeight() / 2;
		
		Log.d("MYLOG", " minvalue " + Float.toString(minvalue) + " normvalue " + Float.toString(normvalue));
		
        // The target is centred horizontally, matching the middle of the visible sample range.
        float targetX = getWidth() / 2 - target.getIntrinsicWidth() / 2;
        target.setBounds((int)targetX, (int)targetY,  (int)(targetX + target.getIntrinsicWidth()), (int)(targetY + target.getIntrinsicHeight()));       
        
        target.draw(canvas);
		
		float baloonY;
		baloonY =  targetY - baloon.getIntrinsicHeight();
		
		// In home mode the balloon sits to the right of the target with the same top; otherwise it
		// sits directly above the target, left-aligned with it.
		if (drawingHome)
			baloonY =  targetY;

		baloon.setAlpha(180);

		if (drawingHome) {		
			baloon.setBounds((int)(targetX + target.getIntrinsicWidth()), (int)baloonY, 
					(int)(targetX + target.getIntrinsicWidth() + baloon.getIntrinsicWidth()), (int)(baloonY + baloon.getIntrinsicHeight()));
		}
		else {
			baloon.setBounds((int)(targetX), (int)baloonY, 
					(int)(targetX + baloon.getIntrinsicWidth()), (int)(baloonY + baloon.getIntrinsicHeight()));
		}
			
			
		// Widget mode still draws the target but draws neither the balloon nor the time label.
		if (!drawingWidget)
			baloon.draw(canvas);
		
		Calendar currentDate = (Calendar)base_time.clone();
		currentDate.setTimeZone(TimeZone.getDefault());
		// The sample index is truncated, then multiplied by 3 to give minutes after base_time,
		// shown in the default zone.
		currentDate.add(Calendar.MINUTE, (int)minute * minutespersample);
		
		// Formats a 12-hour hour without padding, two-digit minutes and upper-case AM/PM, e.g.
		// "3:06PM".
		String timeString = String.format("%tl:%<tM%<Tp", currentDate);
		
		paint.setColor(Color.BLACK);
		paint.setTextSize(scale * 14);
		paint.setFakeBoldText(true);
		
		if (!drawingWidget) {
			if (drawingHome) {
				canvas.drawText(timeString, targetX + target.getIntrinsicWidth() + scale * 3 + baloon.getIntrinsicWidth()/2 , baloonY + baloon.getIntrinsicHeight()/2 + scale * 5, paint);
		    	
			}
			else {
			    canvas.drawText(timeString, targetX + baloon.getIntrinsicWidth()/2, baloonY + baloon.getIntrinsicHeight()/2 + scale * 2, paint);
		    	
			}
		}
		
	}

	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		
		return false;
	}
	
	private boolean mShouldStopFling;
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		
		// The GestureDetector sees every event first. Only onFling consumes one, and in that case
		// the switch is skipped and true is returned.
		if (!mGestureDetector.onTouchEvent(event))
            
            switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				
                // User is touching the view, so stop any running fling
                mFlingRunnable.stop(false);
	
				action_start_x = event.getX();
				action_start_y = event.getY();
				break;
			}

			case MotionEvent.ACTION_MOVE: {
				// Movement is measured from the previous event, not from ACTION_DOWN, because the
				// start point is reset after each move.
				float movement = event.getX() - action_start_x;
				
				moveByDelta(movement);
				action_start_x = event.getX();
				action_start_y = event.getY();
				break;
			}

			// Other actions, including ACTION_UP, report unhandled unless the detector took them.
			default:
				return false;
			}
		
		return true;
	}

    private class FlingRunnable implements Runnable {
        private Scroller mScroller;
        private int mLastFlingX;

        public FlingRunnable() {
            mScroller = new Scroller(getContext());
        }

        private void startCommon() {
            // Remove any pending flings
            removeCallbacks(this);
        }

        public void startUsingVelocity(int initialVelocity) {
            if (initialVelocity == 0) return;

            startCommon();
            
            // Negative velocities start at the top of 0..MAX_VALUE so the scroller has room to
            // move down; positive ones start at 0.
            int initialX = initialVelocity < 0 ? Integer.MAX_VALUE : 0;
            
            mLastFlingX = initialX;
            mScroller.fling(initialX, 0, initialVelocity, 0, 0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE);
            // run() then executes on the UI thread and reposts itself while the scroller is still
            // moving.
            post(this);
        }

       

        /**
         * Drops any queued frame and finishes the scroller, so a fling in progress stops at its
         * current position.
         */
        public void stop(boolean scrollIntoSlots) {
            removeCallbacks(this);
            endFling(scrollIntoSlots);
        }

        private void endFling(boolean scrollIntoSlots) {
        	
            mScroller.forceFinished(true);       
        }

        public void run() {
            mShouldStopFling = false;

            final Scroller scroller = mScroller;
            boolean more = scroller.computeScrollOffset();
            
            final int x = scroller.getCurrX();

            // Flip sign to convert the scroller position change into a time delta
            int delta = mLastFlingX - x;

            // Pretend that each frame of a fling scroll is a touch scroll
            moveByDelta(-delta);

            // mLastFlingX is updated before reposting so that each frame's delta covers only that
            // frame.
            if (more && !mShouldStopFling) {
                mLastFlingX = x;
                post(this);
            } else {
                endFling(true);
            }
        }
    }	
	
	//
	// time functions
	//
	
	protected String sampleToTime(int sample) {
		String timeString = new String();
		
		// Converts a sample to a zero-padded time of day that wraps every 24 hours, e.g. sample
		// 485 is 1455 minutes, which gives "00:15".
		int totalMinutes = sample * minutespersample;
		int minute = totalMinutes % 60;
		int hour = (totalMinutes / 60) % 24;
		
		if (hour < 10) timeString += "0" + hour + ":";
		else timeString += hour + ":";
		
		if (minute < 10) timeString += "0" + minute;
		else timeString += minute;
		
		return timeString;
	}
	
	protected String hourToString(int hour) {
		String timeString = new String();
		
		// Converts an hour to a 12-hour label: 0 gives "12AM", 12 gives "12PM", 9 gives "9AM" and
		// 15 gives "3PM".
		if (hour == 0) return "12AM";
		if (hour == 12) return "12PM";
		 
		if (hour / 12 == 0)
			timeString = hour % 12 + "AM";
		else 
			timeString = hour % 12 + "PM";
		
		return timeString;
	}
	
	public int getMinutePerSample() {
		return minutespersample;
	}

	public void drawTimeBar(long start_millis, long end_millis, Canvas canvas) {
		int bar_top = wave_bottom + local_min_height;
		// Centres a line max_text_size tall inside the bar, e.g. bar_top 700, time_height 100 and
		// size 45 give 700+27+45 = 772. The labels themselves are drawn at 18 × scale.
		float textY = bar_top + (time_height - max_text_size) / 2 + max_text_size;
		float margin = scale * 5;
		
		paint.setColor(Color.LTGRAY);
		canvas.drawRect(0, wave_bottom + local_min_height, getWidth(), wave_bottom + local_min_height + time_height, paint);
		
		if (!drawingWidget) {
			TextPaint textPaint = new TextPaint();
			textPaint.setTextSize(scale * 18);
			textPaint.setFakeBoldText(true);
			
			Calendar currentDate = (Calendar)base_time.clone();
			currentDate.add(Calendar.MINUTE, (int)(minute * minutespersample));
			currentDate.setTimeZone(TimeZone.getDefault());
			
			String dayString = String.format("%1$tA", currentDate);
			String dateString = String.format("%1$tB %1$te, %1$tY", currentDate);
			
			textPaint.setTextAlign(Paint.Align.LEFT);
			canvas.drawText(capitalize(dayString), margin, textY, textPaint);
			
			float rightX = getWidth() - scale * 5;
			textPaint.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(capitalize(dateString), rightX, textY, textPaint);
		}
	}
	
	public void drawCurrentTime(long start_millis, long end_millis, Canvas canvas) {
		if (current_millis >= start_millis && current_millis <= end_millis) {
			// one sample covers minutespersample minutes
			float x = (current_millis - start_millis) / (minutespersample * 60 * 1000.0f) * pixelspersample;
			
			paint.setARGB(255, 0, 0, 0);
			paint.setStrokeWidth(3);
			canvas.drawLine(x, wave_top, x, wave_bottom, paint);
		}
	}

}
