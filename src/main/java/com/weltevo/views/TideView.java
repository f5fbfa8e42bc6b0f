/*
 * Draws a scrollable tide chart over a span of days: a filled, gradient-shaded curve of
 * water-level predictions, with labelled high-tide times and heights above it and low-tide times
 * and heights in a dark band below it. The constructor stores the tide source and the day count;
 * init() must run before anything is drawn, because it loads the prediction array, collects the
 * daily high and low events, and sets the min, max and range that drawCurve, setMinute and the
 * listener use to scale values. Moving the cursor through setMinute reports the value at that
 * sample, its scaled height and its trend to an optional OnSampleChanged listener.
 */
package com.weltevo.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.widget.DatePicker;

import com.zenreno.app.R;
import com.weltevo.library.ITide;

import java.time.Instant;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

public class TideView extends TCBaseView
{
	public interface OnSampleChanged
	{
		/**
		 * Gets the sample's time, its raw height, its height scaled to 0..1 between the lowest and
		 * highest event seen, and -1 for falling or flat or +1 for rising.
		 */
		void onSampleChanged(Calendar time, float sample_prediction, float sample_normalized, int trend);
	}
	
	/**
	 * A value of 0 shows heights in feet and any other value shows them in metres; it is read from
	 * preferences with a default of 1.
	 */
	private int unit;
	
	private float[] prediction;
	
	/**
	 * Low and high tide events for every loaded day, appended day by day; init() refills them.
	 */
	private Vector<ITide.TideSample> min_events; 
	private Vector<ITide.TideSample> max_events; 
	
	private OnSampleChanged          listener;
	
	private int			previsionDaysNumber;
	private ITide		tide;
	
	private LinearGradient gradient;
	
	public TideView(Context context, Calendar time, ITide tide, int days) throws IllegalArgumentException
	{
		super(context, time, days);
		
		setWillNotDraw(false);

		this.unit		= context.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE).getInt("UNITS", 1);
		this.tide 		= tide;
		this.previsionDaysNumber = days;
		// For example, 7 days gives 3360 samples.
		this.samples_no  = this.previsionDaysNumber* 480;  // one sample every 3 minutes: 20 per hour * 24 hours
		this.listener	 = null;
		min_events = new Vector<ITide.TideSample>();
		max_events = new Vector<ITide.TideSample>();
	}
	
	public void init(int unit)
	{
		this.unit=unit;
		init();
	}

	public void init()
	{
		// A copy is used, so reading the prediction never moves base_time.
		Calendar temp = (Calendar) this.base_time.clone();

		if(previsionDaysNumber == 7)
		{
			this.prediction = this.tide._getWeekTidePrediction(temp.getTimeInMillis());
		}

		else
		{
			this.prediction = this.tide.getArbitraryDaysTidePrediction(temp.getTimeInMillis(), previsionDaysNumber);
		}

		min_events.clear(); max_events.clear();

		// The range starts from the first sample and is then widened only by event heights, so
		// curve points between events can fall slightly outside it.
		maxvalue = prediction[0]; minvalue = prediction[0];

		// Builds a fixed zone from the default zone's standard offset, so the day steps below
		// ignore daylight-saving changes.
		String tz_id = TimeZone.getDefault().toZoneId().getRules().getStandardOffset(Instant.now()).getId();

		Calendar today = new GregorianCalendar(TimeZone.getTimeZone("GMT" + tz_id));
		today.setTimeInMillis(this.base_time.getTimeInMillis());
		today.set(Calendar.HOUR_OF_DAY, 0); today.set(Calendar.MINUTE, 0);

		// Events are fetched for one day more than are shown, so the end of the last visible day
		// still has its labels.
		for(int i = 0; i < previsionDaysNumber +1; i++)
		{
			ITide.TideSample [][] events = this.tide._getDailyEvents(today.getTimeInMillis());

			ITide.TideSample [] max_day_events = events[ITide.HIGH_LEVEL_EVENTS];
			ITide.TideSample [] min_day_events = events[ITide.LOW_LEVEL_EVENTS];

			for(ITide.TideSample tidesample : max_day_events)
			{
				if(tidesample.value > maxvalue)
					maxvalue = tidesample.value;

				this.max_events.add(tidesample);

			}

			for(ITide.TideSample tidesample : min_day_events)
			{
				if(tidesample.value < minvalue)
				{
					minvalue = tidesample.value;
				}

				this.min_events.add(tidesample);									
			}

			today.setTimeInMillis(today.getTimeInMillis() + 86400000L);
		}

		// For example, with a min of -0.5 and a max of 2.5 the range is 3, and a height of 1.0
		// scales to 0.5.
		this.normvalue = this.maxvalue-this.minvalue;
	}
	
	@Override
	public void setMinute(float new_minute)
	{
		super.setMinute(new_minute);

		if (prediction == null) return;

		int m = (int) new_minute;

		// The listener is called only while the sample index is inside the loaded range.
		if (listener != null && m >= 0 && m < samples_no)
		{
			float sample_normalized = (prediction[m]-minvalue)/normvalue;

			// At the last sample there is no next value, so the trend is taken from the previous
			// sample instead.
			int trend = (m < prediction.length - 1) ? (prediction[m] >= prediction[m + 1] ? -1 : +1) : (prediction[m - 1] > prediction[m] ? -1 : +1);

			Calendar sample_time    = (Calendar) this.base_time.clone();
			sample_time.add(Calendar.MINUTE, m * minutespersample);

			this.listener.onSampleChanged(sample_time, this.prediction[m], sample_normalized, trend);
		}
	}
	
	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		
		if (changed)
		{
			// The gradient is rebuilt only when the layout changes, and starts below the top
			// margin of the wave area.
			float offset = (wave_bottom-wave_top)*wave_margin_proportion;
			gradient = new LinearGradient(0, wave_top+offset, 0, wave_bottom,
					new int[]{Color.rgb(81, 180, 225), Color.rgb(0, 180, 255)}, new float[]{0.3f, 0.7f},
					Shader.TileMode.CLAMP);
		}
	}
	
	@Override
	public void onDraw(Canvas canvas)
	{
		if (prediction == null) return;
		
		drawCurve(canvas);
		
		paint.setARGB(255, 11, 28, 40);
		canvas.drawRect(0, wave_bottom, getWidth(), wave_bottom+local_min_height, paint);
		
		long base_ms     = base_time.getTimeInMillis();
		// Events after the last loaded day are not labelled, even if they fall inside the visible
		// window.
		long days_end_ms = previsionDaysNumber*24L*3600*1000+base_ms;
		
		// time span of the visible samples
		long start_ms = base_ms+sample_start*3L*60*1000;
		long end_ms   = base_ms+sample_end*3L*60*1000;
		
		paint.setARGB(255, 0, 0, 0);
		
		float x, y;
		
		for(int i=0; i<max_events.size(); i++)
		{
			ITide.TideSample tidesample = max_events.elementAt(i);
			
			// Events before the window or before base_time are skipped, and the loop stops at the
			// first event past the window.
			if (tidesample.time >= start_ms && tidesample.time >= base_ms) 
			{
				if (tidesample.time > end_ms || tidesample.time > days_end_ms) break;
				
				// Converts the time offset to samples and then to pixels; at 3 minutes per sample,
				// an event 30 minutes after start_ms lands at 10 samples times pixelspersample.
				x =    (tidesample.time-start_ms)/(float) (minutespersample*60*1000)*pixelspersample;
				y = 	text_margin+max_text_size;
				
				paint.setTextSize(max_text_size);
				paint.setTypeface(font_bold);
				
				Calendar sample_time = new GregorianCalendar();
				sample_time.setTimeZone(Calendar.getInstance().getTimeZone());
				sample_time.setTimeInMillis(tidesample.time);
				
				canvas.drawText(String.format("%tl:%<tM%<Tp", sample_time), x, y, paint);
				
				y += text_margin + min_text_size;
				paint.setTextSize(min_text_size);
				paint.setTypeface(font_normal);
				
				canvas.drawText(formatPrediction(tidesample.value), x, y, paint);
			}
		}
		
		paint.setARGB(255, 255, 255, 255);
		
		for(int i=0; i<min_events.size(); i++)
		{
			ITide.TideSample tidesample = min_events.elementAt(i);
			
			if (tidesample.time >= start_ms && tidesample.time >= base_ms)
			{
				if (tidesample.time > end_ms || tidesample.time > days_end_ms) break;
				
				x =  (tidesample.time-start_ms)/(float) (minutespersample*60*1000)*pixelspersample;
				// Low-tide labels go below the curve, with the time at the top of the dark band
				// and the height near its bottom.
				y =  wave_bottom+text_margin+max_text_size;
								
				paint.setTextSize(max_text_size);
				paint.setTypeface(font_bold);
				
				Calendar sample_time = new GregorianCalendar();
				sample_time.setTimeZone(Calendar.getInstance().getTimeZone());
				sample_time.setTimeInMillis(tidesample.time);
				
				canvas.drawText(String.format("%tl:%<tM%<Tp", sample_time), x, y-4, paint);
				
				y = wave_bottom+local_min_height-text_margin;
				paint.setTextSize(min_text_size);
				paint.setTypeface(font_normal);
				
				canvas.drawText(formatPrediction(tidesample.value), x, y-4, paint);
			}
		}

		drawCurrentTime(start_ms, end_ms, canvas); 
		
		drawTimeBar(start_ms, end_ms, canvas);

		drawTarget(canvas, prediction[(int) minute]);
	}
	
	private void drawCurve(Canvas canvas)
	{
		int 	m 	   = 	sample_start;
		// The curve keeps a margin of wave_margin_proportion of the wave height at both top and
		// bottom, so the minimum value sits at minshow and the maximum sits waveheight above it.
		float 	wheight= 	wave_bottom	 -	wave_top;
		float 	factor = 	wave_margin_proportion;
		float 	minshow= 	wave_bottom  -	factor*wheight;
		float 	waveheight= wheight	 -	factor*wheight*2;
		float 	lowline= 	minshow	 -	wheight*0.05f;
		float x=0, y=0; 
		
		path.reset();
		
		paint.setShader(gradient);
		
		x=0;
		path.moveTo(0, wave_bottom);
		
		// if the start of the first sample in the chart is at negative offset
		if (m < 0)
		{
			path.lineTo(0, lowline);
			x=-m*pixelspersample;
			path.lineTo(x, lowline);
			m=0;
		}
		
		y=lowline;
		
		for(; m <= sample_end; m++)
		{
			if (m >= prediction.length) break;
			
			y=minshow-(prediction[m]-minvalue)/normvalue*waveheight;
			path.lineTo(x, y);
			x+=pixelspersample;
		}
		
		// If the data runs out first, the outline drops back to the low line and runs flat to the
		// end, so the fill closes cleanly.
		if (m < sample_end)
		{
			// prediction ended before the visible end: drop back to the low line
			path.lineTo(x-pixelspersample, lowline);
			path.lineTo(sample_end*pixelspersample, lowline);
		}else
		{
			path.lineTo(getWidth(), y);
		}
		
		path.lineTo(getWidth(),wave_bottom );
		path.lineTo(0, wave_bottom);
		
		canvas.drawPath(path, paint);
				
		paint.setShader(null);
		
		// The same path is stroked again without the shader, which gives the filled shape a solid
		// outline.
		Paint paint2 = new Paint();
				
		paint2.setStyle(Paint.Style.STROKE);
		paint2.setAntiAlias(true);
		paint2.setColor(Color.rgb(0, 140, 225)); 
		paint2.setStrokeWidth(2*scale);
		canvas.drawPath(path, paint2);
	}

	public void setOnSampleChangeListener(OnSampleChanged listener)
	{
		this.listener = listener;
		
		// A new listener gets the current sample at once, so it does not have to wait for the next
		// cursor move.
		if (prediction != null)
		{
			float sample_normalized = (prediction[(int) minute]-minvalue)/normvalue;
			// The first callback always reports trend -1, at the time of the current minute.
			Calendar sample_time = (Calendar) this.base_time.clone();
			sample_time.add(Calendar.MINUTE, (int) minute * minutespersample);
			listener.onSampleChanged(sample_time, this.prediction[(int) minute], sample_normalized, -1);
		}
	}
	
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
	{
		// Dates outside 2010–2080 only show an alert and leave the chart as it was.
		if (year < 2010 || year > 2080)
		{	
			AlertDialog.Builder alert_dialog = new AlertDialog.Builder(this.getContext());
			 
			alert_dialog.setTitle(this.getResources().getString(R.string.error));  
			alert_dialog.setMessage(this.getResources().getString(R.string.alert_prev_date));        
			alert_dialog.setPositiveButton(this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {  
			@Override
		    public void onClick(DialogInterface dialog,int id) 
		    {
		    	dialog.cancel();
		    }});  
			
			alert_dialog.show();
		}else
		{
			// add the elapsed time here
			this.base_time.setTimeInMillis(this.base_time.getTimeInMillis() + ((int) getMinute()*60*1000)*minutespersample);
			
			this.base_time.setTimeZone(TimeZone.getDefault());
			
			// get() forces the calendar fields to be recomputed
			this.base_time.get(Calendar.DAY_OF_MONTH);
			
			this.base_time.set(year, monthOfYear, dayOfMonth);
			
			this.base_time.get(Calendar.DAY_OF_MONTH);
			
			// Force the new day as GMT+0
			this.base_time.setTimeZone(TimeZone.getTimeZone("GMT+0"));
			
			this.base_time.get(Calendar.DAY_OF_MONTH);
						
			// Starts the chart 12 hours before the chosen moment; setMinute(240) below then puts
			// the cursor back at that moment, at 3 minutes per sample.
			this.base_time.setTimeInMillis(this.base_time.getTimeInMillis()-12*3600*1000);
			
			this.base_time.get(Calendar.DAY_OF_MONTH);
						
			this.prediction = this.tide._getWeekTidePrediction(this.base_time.getTimeInMillis());
			
			// The sample count follows the returned array, so the bounds checks in setMinute match
			// the new data.
			this.samples_no=this.prediction.length;
			
			this.setMinute(240);
		}
	}
	
	public void setDrawingWidget(boolean drawingWidget)
	{
		this.drawingWidget = drawingWidget;
	}
	
	public void setDrawingHome(boolean drawingHome)
	{
		this.drawingHome = drawingHome;
		this.baloon=getResources().getDrawable(R.drawable.info_baloon_home);
	}
	
	public String formatPrediction(float prediction)
	{
		String unit_string;
		
		if (unit == 0)
		{
			// Converts metres to feet, so 1.5 becomes "4.92ft", while unit 1 would print "1.50m".
			prediction = (float) (prediction * 3.2808399);
			unit_string = "ft";
		}else
		{
			unit_string = "m";
		}
		
		return String.format(Locale.US, "%4.2f%s", prediction, unit_string);
	}
	
	public Vector<ITide.TideSample> getMinEvents()
	{
		return min_events;
	}
	
	public Vector<ITide.TideSample> getMaxEvents()
	{
		return max_events;
	}
	
}
