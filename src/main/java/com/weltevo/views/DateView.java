/*
 * Shows a stored date and time as two centred lines, the time large above and weekday, month and
 * day small below, and lets the user change the date by tapping it. A click opens a
 * DatePickerDialog preset to the stored date. onDateSet rejects years before 2008 or after 2080
 * with an alert; otherwise it updates the calendar, redraws and passes the picked date to every
 * registered listener in registration order.
 */
package com.weltevo.views;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

import com.zenreno.app.R;

import java.util.Calendar;
import java.util.Vector;

public class DateView extends View implements View.OnClickListener, DatePickerDialog.OnDateSetListener {
	/**
	 * %tl is the 12-hour hour without a leading zero and %Tp the upper-case marker, so 14:05
	 * prints as "2:05PM".
	 */
	public static final String TIME_SHOW_FORMAT= "%tl:%<tM%<Tp";
	
	private float min_text_size;
	private float max_text_size;
	private Calendar calendar;
	private Paint paint;
	private Vector<DatePickerDialog.OnDateSetListener> listeners;
	
	public DateView(Context context)
	{
		this(context, null, 0);
	}
	
	public DateView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public DateView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		calendar = Calendar.getInstance();
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTypeface(Typeface.MONOSPACE); //set the typeface to the Monospace type
		paint.setColor(Color.BLACK); //set the color to be displayed
		paint.setTextAlign(Paint.Align.CENTER); //align the text in the center
		
		//enable selection
		setOnClickListener(this);
		
		listeners = new Vector<DatePickerDialog.OnDateSetListener>();
	}
	
	public void setDate(long date)
	{
		calendar.setTimeInMillis(date);
		invalidate();
	}
	
	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) 
	{
		super.onLayout(changed, left, top, right, bottom);
		float height = getHeight();
		
		// Text sizes follow the height: 210 px gives 70 px for the time and 30 px for the date.
		max_text_size = height / 3.0f;
		min_text_size = height / 7.0f;
	}
	
	@Override
	public void onDraw(Canvas canvas)
	{
		int width = getWidth();
		int height = getHeight();
		
		String text_top = String.format(TIME_SHOW_FORMAT, calendar);
		String text_bottom = String.format("%1$ta, %1$tb %1$te", calendar);
		
		paint.setTextSize(max_text_size); //draw at this size
        // The time's baseline is at mid height, and the date's baseline sits one large text size
        // below it.
        canvas.drawText(text_top, width / 2.0f, height / 2.0f, paint);
        
        paint.setTextSize(min_text_size); //draw at this size
        canvas.drawText(text_bottom, width / 2.0f, (height / 2.0f + max_text_size), paint);
	}
	
	@Override
	public void onClick(View v) 
	{
		DatePickerDialog dialog;
		int d = calendar.get(Calendar.DAY_OF_MONTH);
	    int m = calendar.get(Calendar.MONTH);
	    int y = calendar.get(Calendar.YEAR);
	    
	    dialog = new DatePickerDialog(getContext(), this, y, m, d);
	    dialog.show();
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
	{
		if (year < 2008 || year > 2080)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			
			String alert_mess = year < 2008 ? getResources().getString(R.string.alert_prev_date_min) : getResources().getString(R.string.alert_prev_date_max);
			builder.setTitle(getResources().getString(R.string.error));
			builder.setMessage(alert_mess);
			builder.setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
			
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			builder.show();
		}
		else
		{
			// Only the date changes; the time of day that was set stays.
			calendar.set(year, monthOfYear, dayOfMonth);
			// getTime forces the calendar to recompute its fields after set, so the redraw and
			// later reads see the new date.
			calendar.getTime();
			invalidate();
			
			// Listeners are told only about accepted dates and receive the same arguments as this
			// method.
			for (int i = 0; i < listeners.size(); i++)
				listeners.elementAt(i).onDateSet(view, year, monthOfYear, dayOfMonth);
		}
	}
	
	public void addOnDateSetListener(DatePickerDialog.OnDateSetListener listener)
	{
		listeners.add(listener);
	}
}
