/*
 * Square gauge for the tide height delivered through TideView.OnSampleChanged; each callback
 * stores the height, fill percent and direction and then redraws. onMeasure forces a square of the
 * smaller given side. onLayout derives the borders, fill area, text sizes and the two triangle
 * paths from the width, so onDraw needs a layout to have run first. onDraw then paints the
 * borders, a gradient whose dark part rises with percent, an up or down triangle, and the height
 * in metres.
 */
package com.weltevo.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import java.util.Calendar;
import java.util.Locale;

public class TideHeightView extends View implements TideView.OnSampleChanged {

	private int text_max_size;
	private int text_min_size;
	private float area_bottom;
	private float area_left;
	private float area_right;
	private float area_top;
	private RectF outer_border;
	private RectF inner_border;
	private RectF area;
	private final float border_radius = 20;
	private float tide_height;
	private float percent;
	/**
	 * Two light stops and then dark blue, matching the three positions built in onDraw.
	 */
	private int[] gradient_colors = {
			Color.argb(255, 230, 229, 254),
			Color.argb(255, 230, 229, 254),
			Color.argb(255, 17, 51, 158)
	};
	private Paint paint;
	private Path triangle_up;
	private Path triangle_down;
	private Typeface font_bold;
	private Typeface font_normal;
	/**
	 * A value of 1 selects the up triangle; any other value selects the down triangle.
	 */
	private int direction;
	
	public TideHeightView(Context context, AttributeSet attr) {

		super(context, attr);
		paint = new Paint();
		triangle_up = new Path();
		triangle_down = new Path();
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setTextAlign(Paint.Align.CENTER);		
		
		font_bold = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
		font_normal = Typeface.SANS_SERIF;

	}

	@Override
	public void onSampleChanged(Calendar atTime, float value, float percent, int direction) {
		this.tide_height = value;
		this.percent = percent;
		this.direction = direction;
		invalidate();
	}

	@Override
    protected void onMeasure(int  w, int h) {

        int width = MeasureSpec.getSize(w);
        int height = MeasureSpec.getSize(h);
        
    	// Only the sizes are used and the MeasureSpec modes are ignored.
    	int min = (width < height) ? width : height;
    	

        // we always want a square drawing
        setMeasuredDimension(min, min);
	}	
	
	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {    
		super.onLayout(changed, left, top, right, bottom);

		if (changed != true) {
			return;
		}
		
		float w = right - left;
		// Example with w=400: border 12, margin 20, area 32..368. Below about 34 px wide the
		// border would be under 1 px, so it is fixed at 1 with a margin of 2.
		float border_width = w * 0.03f;
		float margin = w * 0.05f;
		
		if (border_width < 1) {
			border_width = 1;
			margin = 2;
		}
		
		area_left = area_top = border_width + margin;
		area_right = area_bottom = w - (border_width + margin);
		
		area = new RectF(area_left, area_top, area_right, area_bottom);
		
		// This rect is inset by the border width and painted lighter on top of the outer one,
		// leaving a dark ring border_width wide.
		inner_border = new RectF(border_width,
				border_width,
				getWidth() - border_width,
				getHeight() - border_width);
		
		outer_border = new RectF(0, 0, getWidth(), getHeight());
		
		// For a width of 400 these sizes are 100 and 66.
		text_max_size = getWidth() / 4;
		text_min_size = getWidth() / 6;
		
		// initializing triangles
		float triangle_width = getWidth() / 3.0f;
		float triangle_height = getHeight() * 0.25f; 
		float triangle_margin = getWidth() / 2.0f;
		
		// Both triangles share this baseline, 336 for a width of 400, and are a third of the width
		// wide, a quarter of the height tall, and centred. The up triangle has its base here and
		// its apex above; the down triangle has its apex here and its base above.
		float top_bar_bottom = area_bottom - margin - border_width; 
		
		triangle_up.reset();
		triangle_up.moveTo(triangle_margin - triangle_width/2, top_bar_bottom);
		triangle_up.lineTo(triangle_margin + triangle_width/2, top_bar_bottom);
		triangle_up.lineTo(triangle_margin, top_bar_bottom - triangle_height);
		triangle_up.lineTo(triangle_margin - triangle_width/2, top_bar_bottom);
		
		triangle_down.reset();
		triangle_down.moveTo(triangle_margin, top_bar_bottom);
		triangle_down.lineTo(triangle_margin + triangle_width/2, top_bar_bottom - triangle_height);
		triangle_down.lineTo(triangle_margin - triangle_width/2, top_bar_bottom - triangle_height);
		triangle_down.lineTo(triangle_margin, top_bar_bottom);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		
		paint.setStrokeWidth(5);
		paint.setARGB(255, 34, 71, 126);

		canvas.drawRoundRect(outer_border, border_radius, border_radius, paint);
		
		paint.setStrokeWidth(10);
		paint.setARGB(255, 65, 150, 207);

		canvas.drawRoundRect(inner_border, border_radius, border_radius, paint);
		
		// create gradient
		Shader shader = new LinearGradient(area_left, area_top, area_left, area_bottom,
				gradient_colors,
				new float[] {0.0f, 0.9f - percent, 1.0f - percent},
				Shader.TileMode.CLAMP);
		
		// draw the main area
		paint.setStyle(Paint.Style.FILL);
		paint.setShader(shader);
		canvas.drawRoundRect(area, border_radius, border_radius, paint);
		// Clearing the shader lets the triangle and text use plain colours.
		paint.setShader(null);
		
		// draw the triangle
		if (direction == 1) {
			paint.setARGB(255, 127, 198, 240);
			canvas.drawPath(triangle_up, paint);
		}
		else {
			paint.setARGB(255, 181, 29, 28);
			canvas.drawPath(triangle_down, paint);
		}
		
		// drawing text
		paint.setARGB(255, 0, 0, 0);
		paint.setTextSize(text_max_size);
		paint.setTypeface(font_bold);

		// Locale.US keeps '.' as the decimal mark with two decimals, e.g. 1.234 is shown as
		// "1.23"; the "m" unit goes below it.
		canvas.drawText(String.format(Locale.US,"%4.2f", tide_height), getWidth() / 2.0f, text_max_size + 10, paint);

		paint.setTextSize(text_min_size);
		paint.setTypeface(font_normal);
		
		canvas.drawText("m", getWidth() / 2.0f, text_max_size + 15 + text_min_size, paint);
		
	}
}
