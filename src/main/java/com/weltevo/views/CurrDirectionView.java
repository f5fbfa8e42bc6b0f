/*
 * Shows the current at the chart cursor as a rotated arrow with a speed label under it.
 * CurrentView pushes each new sample through onSampleChanged, which stores the speed, direction
 * and trend and then asks for a redraw. onLayout sizes the arrow box and the text, and onDraw
 * rotates the canvas by the direction and draws the red bitmap while speed is rising, the blue one
 * otherwise. The unit comes from shared preferences at construction and can be replaced by
 * setUnit; formatPrediction builds the same label for the screen and for getFormatedSpeed.
 */
package com.weltevo.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.zenreno.app.R;
import com.weltevo.library.ICurrent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Locale;

public class CurrDirectionView extends View implements CurrentView.OnSampleChanged {
    private boolean isWidget = false;
    private Paint paint;
    private Bitmap arrowblue;
    private Bitmap arrowred;
    private RectF arrow_box;
    private float current_direction;
    private float current_speed;
    private boolean current_speed_increasing;
    /**
     * 0 selects knots and any other value selects metres per second; 1 is used when no preference
     * is stored.
     */
    private int unit;
    private Typeface font_bold;
    private int text_max_size;

    public CurrDirectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        SharedPreferences sp = context.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);
        unit = sp.getInt("UNITS", 1);
        paint = new Paint();
        arrowblue = BitmapFactory.decodeResource(context.getResources(), R.drawable.currentarrowblue);
        arrowred = BitmapFactory.decodeResource(context.getResources(), R.drawable.currentarrowred);
        arrow_box = new RectF();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);
        font_bold = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);

        // Reflection looks up LAYER_TYPE_SOFTWARE and setLayerType at run time so the view is
        // rendered in a software layer; any exception, such as a missing field or method, is
        // swallowed and the default layer type is kept.
        try {
            Field field_LAYER_TYPE_SOFTWARE = View.class.getField("LAYER_TYPE_SOFTWARE");
            int layer_type_software = field_LAYER_TYPE_SOFTWARE.getInt(this);

            Method method_setLayerType = View.class.getDeclaredMethod("setLayerType", int.class, Paint.class);
            method_setLayerType.invoke(this, layer_type_software, null);

        } catch (Exception e) {
        }
    }

    @Override
    public void onSampleChanged(Calendar time, ICurrent.CurrentSample sample, boolean is_speed_increasing) {
        current_speed = (float) sample.speed;
        current_direction = (float) sample.direction;
        current_speed_increasing = is_speed_increasing;

        invalidate();
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();

            // Converts 35 dp to pixels, e.g. density 2.0 gives 70 px.
            text_max_size = (int) (35.0f * metrics.density);

            float margin = 10.0f * metrics.density;
            arrow_box.top = margin;
            arrow_box.left = margin;
            // The box is a square whose side is derived from the view's height less the
            // margin; right and bottom are set equal so the bitmap is not stretched.
            arrow_box.right = bottom - top - margin;
            arrow_box.bottom = arrow_box.right;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.save();
        // The pivot is the horizontal centre of the arrow box and the vertical centre of the view,
        // e.g. left 20 and right 180 give pivot x 100; Canvas.rotate takes degrees clockwise.
        canvas.rotate(current_direction, arrow_box.left + (arrow_box.right - arrow_box.left) / 2.0f, getHeight() / 2.0f);
        if (current_speed_increasing)
            canvas.drawBitmap(arrowred, null, arrow_box, paint);
        else
            canvas.drawBitmap(arrowblue, null, arrow_box, paint);
        // Restoring here keeps the speed text below from being rotated with the arrow.
        canvas.restore();

        paint.setARGB(255, 0, 0, 0);

        paint.setTextSize(text_max_size);

        paint.setTypeface(font_bold);
        paint.setTextAlign(Paint.Align.LEFT);
        String formatedSpeed;
        // The sign is dropped, so negative speeds are labelled by their magnitude.
        float speed = Math.abs(current_speed);
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        formatedSpeed = formatPrediction(speed);
        // In widget mode no label is painted; the text is still available through
        // getFormatedSpeed.
        if (!isWidget)
            canvas.drawText(formatedSpeed, getWidth() / 2.0f, getHeight() - 15.0f * metrics.density, paint);
    }

    private String formatPrediction(float speed) {
        String measureUnit;
        if (unit != 0) {
            // knots to metres per second
            speed *= 0.5144444444444445;
            measureUnit = "m/s";
        } else {
            measureUnit = "kts";
        }
        // Example: 2 knots with unit 1 gives 1.0289, printed as "1.03m/s"; with unit 0 it prints
        // "2.00kts". Locale.US keeps a dot as the decimal separator.
        String formatedSpeed = String.format(Locale.US, "%4.2f%s", speed, measureUnit);
        return formatedSpeed;
    }

    public void setIsWidget(boolean isWidget) {
        this.isWidget = isWidget;
        // Only turning widget mode on loads the widget bitmaps; turning it off keeps whichever
        // bitmaps were loaded last.
        if (isWidget){
            arrowblue = BitmapFactory.decodeResource(getResources(), R.drawable.widget_currentarrowblue);
            arrowred = BitmapFactory.decodeResource(getResources(), R.drawable.widget_currentarrowred);
        }
    }

    public String getFormatedSpeed() {
        return formatPrediction(Math.abs(current_speed));
    }

    public void setUnit(int unit) {
        // No redraw is requested, so the new unit appears on the next onDraw or getFormatedSpeed
        // call.
        this.unit = unit;
    }
}
