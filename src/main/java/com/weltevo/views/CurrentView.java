/*
 * Draws a multi-day chart of predicted current speed on top of TCBaseView, which supplies
 * base_time, the visible sample range, the scaling fields and the paint. The constructor stores
 * the ICurrent source and the sample count, and init must run before drawing: it loads the
 * prediction array, collects flood and ebb events day by day and sets a vertical scale symmetric
 * about zero. onDraw strokes the speed curve, labels flood events above it and ebb events in a
 * dark band below, puts a direction arrow at each event's speed height, then calls
 * drawCurrentTime, drawTimeBar and drawTarget. setMinute and setOnSampleChangeListener pass the
 * sample under the cursor to an OnSampleChanged listener, and onDateSet moves base_time to a
 * picked date and reloads.
 */
package com.weltevo.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.widget.DatePicker;

import com.zenreno.app.R;
import com.weltevo.library.ICurrent;

import java.time.Instant;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

public class CurrentView extends TCBaseView {


    /**
     * Colours of the vertical gradient built in onLayout.
     */
    private final int gradient_colors[] = new int[]{Color.rgb(81, 180, 225),
            Color.rgb(0, 180, 255), Color.rgb(81, 180, 225)};

    private Bitmap direction;

    /**
     * One sample per minutespersample step starting at base_time; the cursor minute is used
     * directly as the index.
     */
    private ICurrent.CurrentSample[] prediction;
    private ICurrent current;
    private LinearGradient gradient;
    /**
     * onDraw stops at the first event past the visible window, so both vectors must hold events in
     * ascending time, as they are appended day by day in init.
     */
    private Vector<ICurrent.CurrentSample> flood_events;
    private Vector<ICurrent.CurrentSample> ebb_events;
    private OnSampleChanged listener;
    private int unit;
    private int previsionDaysNumber;

    /**
     * Instantiate this view for display data about prediction.
     *
     * @param ctx           Android context.
     * @param base_time     the moment in time we considered as the starting point for the chart.
     * @param current       ICurrent interface.
     * @param prediction_days # of prediction of days
     */
    public CurrentView(Context ctx, Calendar base_time, ICurrent current, int prediction_days)
            throws IllegalArgumentException {
        super(ctx, base_time, 7);

        unit = ctx.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE).getInt("UNITS", 1);
        previsionDaysNumber = prediction_days;
        this.current = current;
        // Example: 7 days with 10 minutes per sample gives 7 * 24 * 60 / 10 = 1008 samples.
        samples_no = prediction_days * 24 * 60 / minutespersample;
        listener = null;

        flood_events = new Vector<ICurrent.CurrentSample>();
        ebb_events = new Vector<ICurrent.CurrentSample>();

        direction = BitmapFactory.decodeResource(getResources(), R.drawable.direction);
    }

    /**
     * The unit is replaced before reloading so labels use it; neither init call requests a redraw.
     */
    public void init(int unit) {
        this.unit = unit;
        init();
    }

    public void init() {
        // Seven days uses the week-specific call; any other count uses the call that takes the
        // number of days.
        if (previsionDaysNumber == 7)
            prediction = current._getWeekCurrentPrediction(base_time.getTimeInMillis());
        else
            prediction = current.getArbitraryDaysCurrentPrediction(base_time.getTimeInMillis(), previsionDaysNumber);

        flood_events.clear();
        ebb_events.clear();

        maxvalue = Float.MIN_VALUE;
        minvalue = Float.MAX_VALUE;

        ICurrent.CurrentSample[] local_flood_events;
        ICurrent.CurrentSample[] local_ebb_events;

        // The zone uses the standard offset only, so daylight saving is ignored when day
        // boundaries are stepped. Days are counted from the day of base_time.
        Calendar time = new GregorianCalendar(TimeZone.getTimeZone(
                "GMT" + TimeZone.getDefault().toZoneId().getRules().getStandardOffset(Instant.now()).getId()));
        time.setTimeInMillis(base_time.getTimeInMillis());

        // Only hour and minute are cleared, so the day start keeps the seconds and milliseconds of
        // base_time.
        time.set(Calendar.HOUR_OF_DAY, 0);
        time.set(Calendar.MINUTE, 0);

        // One day more than the prediction length is fetched so events on the partial last day
        // after a base_time past midnight are included.
        for (int i = 0; i < previsionDaysNumber + 1; i++) {
            ICurrent.CurrentSample[][] local_events = current._getDailyEvents(time.getTimeInMillis());

            local_flood_events = local_events[ICurrent.FLOOD_EVENTS];
            local_ebb_events = local_events[ICurrent.EBB_EVENTS];

            for (ICurrent.CurrentSample event : local_flood_events) {
                flood_events.add(event);
                if (event.speed > maxvalue)
                    maxvalue = (float) event.speed;
            }

            for (ICurrent.CurrentSample event : local_ebb_events) {
                ebb_events.add(event);
                if (event.speed < minvalue)
                    minvalue = (float) event.speed;
            }

            // A fixed 24-hour step matches the zone above, which has no daylight saving changes.
            time.setTimeInMillis(time.getTimeInMillis() + 24 * 60 * 60 * 1000);
        }

        // The scale is made symmetric: a top flood speed of 3.0 and a lowest ebb speed of -4.5
        // give maxvalue 4.5, minvalue -4.5 and normvalue 9.0, so zero speed falls at mid height.
        maxvalue = Math.abs(maxvalue);
        minvalue = Math.abs(minvalue);

        maxvalue = maxvalue > minvalue ? maxvalue : minvalue;
        minvalue = -maxvalue;

        normvalue = maxvalue * 2;
    }

    @Override
    public void setMinute(float minute) {
        super.setMinute(minute);

        int abs_minute = (int) minute;
        if (listener != null) {
            // The listener hears only about a cursor inside the prediction; the sample time is
            // base_time plus index times minutespersample minutes.
            if (abs_minute >= 0 && abs_minute < samples_no) {
                Calendar time = (Calendar) base_time.clone();
                time.add(Calendar.MINUTE, abs_minute * minutespersample);
                listener.onSampleChanged(time, prediction[abs_minute], isSpeedIncreasing(abs_minute));
            }
        }
    }

    /**
     * Compares magnitudes with the next sample, or with the previous one at the last index, so ebb
     * speeds are judged by absolute value too.
     */
    private boolean isSpeedIncreasing(int minute) {
        if (minute < samples_no - 1) {
            return Math.abs(prediction[minute].speed) < Math.abs(prediction[minute + 1].speed);
        } else {
            return Math.abs(prediction[minute - 1].speed) < Math.abs(prediction[minute].speed);
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The gradient spans wave_top to wave_bottom and is rebuilt only when layout changes.
        if (changed)
            gradient = new LinearGradient(0, wave_top, 0, wave_bottom,
                    gradient_colors, new float[]{0, 0.5f, 1},
                    Shader.TileMode.CLAMP);

    }

    @Override
    public void onDraw(Canvas canvas) {
        if (prediction == null)
            return;

        // Speed maps to y as current_min_y - (speed - minvalue) / normvalue * wave_y_space; with
        // minvalue -4.5 and normvalue 9, speed 0 lands mid band and 4.5 at the top of the inner
        // band.
        float verticalMargin = (wave_bottom - wave_top) * wave_margin_proportion;
        float wave_y_space = wave_bottom - wave_top - 2 * verticalMargin;
        float current_min_y = wave_bottom - verticalMargin;

        paint.setShader(gradient);
        paint.setShader(null);

        drawCurve(canvas);

        paint.setARGB(255, 11, 48, 90);
        // Dark band of height local_min_height under the wave area, where the ebb labels are
        // written in white.
        canvas.drawRect(0, wave_bottom, getWidth(), wave_bottom + local_min_height, paint);

        long time_start = base_time.getTimeInMillis();
        // time_stop ends the prediction period; time_left and time_right bound the visible window
        // derived from sample_start and sample_end.
        long time_stop = time_start + previsionDaysNumber * 24L * 60 * 60 * 1000;
        long time_left = time_start + sample_start * minutespersample * 60 * 1000;
        long time_right = time_start + sample_end * minutespersample * 60 * 1000;

        float rightMostSampleTime = 0;

        float left_top_text_y;
        float left_bottom_text_y;
        float right_top_text_y;
        float right_bottom_text_y;
        float left_x;
        float right_x;

        paint.setARGB(255, 0, 0, 0);

        for (int i = 0; i < flood_events.size(); i++) {
            ICurrent.CurrentSample event = flood_events.elementAt(i);

            // Events before the window or before base_time are skipped; the first one past the
            // right edge or the prediction end stops the loop.
            if (event.time >= time_left && event.time >= time_start) {
                if (event.time > time_right || event.time > time_stop) {
                    break;
                }

                left_top_text_y = text_margin + max_text_size;

                // Milliseconds from the left edge divided by milliseconds per sample, times pixels
                // per sample: 30 minutes with 10-minute samples and 6 px per sample gives x = 18.
                left_x = (event.time - time_left) / (minutespersample * 60 * 1000f) * pixelspersample;
                paint.setTextSize(max_text_size);
                paint.setTypeface(font_bold);

                boolean skipSpeed = false;

                // The time is set as UTC and then moved to the default zone, so the formatted hour
                // and minute are local.
                Calendar time = new GregorianCalendar(TimeZone.getTimeZone("GMT+0"));
                time.setTimeInMillis(event.time);
                time.setTimeZone(Calendar.getInstance().getTimeZone());
                // labels closer than 150 px to the previous one are skipped
                if (left_x - rightMostSampleTime > 150) {
                    canvas.drawText(String.format("%tH:%<tM", time), left_x,
                            left_top_text_y, paint);
                    skipSpeed = false;
                    rightMostSampleTime = left_x;
                } else {
                    skipSpeed = true;
                }

                // The speed line sits under the time and is dropped along with it when the label
                // is too close to the previous one.
                left_bottom_text_y = left_top_text_y + text_margin + min_text_size;

                paint.setTextSize(min_text_size);
                paint.setTypeface(font_normal);
                if (!skipSpeed)
                    canvas.drawText(formatPrediction((float) event.speed), left_x,
                            left_bottom_text_y, paint);

                canvas.save();
                // The arrow is centred on the curve height for the event speed and turned by the
                // event direction in degrees.
                canvas.translate(left_x,
                        current_min_y - ((float) event.speed - minvalue) / normvalue * wave_y_space);
                canvas.rotate((float) event.direction, 0, 0);
                canvas.drawBitmap(direction, null,
                        new Rect(-direction.getWidth() / 2, -direction.getHeight() / 2,
                                direction.getWidth() / 2, direction.getHeight() / 2), paint);

                canvas.restore();
            }
        }

        paint.setARGB(255, 255, 255, 255);
        for (int i = 0; i < ebb_events.size(); i++) {
            ICurrent.CurrentSample event = ebb_events.elementAt(i);

            if (event.time >= time_left && event.time >= time_start) {
                if (event.time > time_right || event.time > time_stop) {
                    break;
                }

                // Ebb labels are drawn in white inside the dark band and, unlike the flood labels,
                // without any spacing check.
                right_top_text_y = wave_bottom + text_margin + max_text_size;

                right_x = (event.time - time_left) / (minutespersample * 60 * 1000f) * pixelspersample;
                paint.setTextSize(max_text_size);
                paint.setTypeface(font_bold);
                Calendar time = new GregorianCalendar(TimeZone.getTimeZone("GMT+0"));
                time.setTimeInMillis(event.time);
                time.setTimeZone(Calendar.getInstance().getTimeZone());
                canvas.drawText(String.format("%tH:%<tM", time), right_x,
                        right_top_text_y - 4, paint);

                right_bottom_text_y = wave_bottom + local_min_height - text_margin;

                paint.setTextSize(min_text_size);
                paint.setTypeface(font_normal);
                canvas.drawText(formatPrediction((float) event.speed), right_x,
                        right_bottom_text_y - 4, paint);

                canvas.save();
                canvas.translate(right_x,
                        current_min_y - ((float) event.speed - minvalue) / normvalue * wave_y_space);
                canvas.rotate((float) event.direction, 0, 0);
                canvas.drawBitmap(direction, null,
                        new Rect(-direction.getWidth() / 2, -direction.getHeight() / 2,
                                direction.getWidth() / 2, direction.getHeight() / 2), paint);

                canvas.restore();
            }
        }

        drawCurrentTime(time_left, time_right, canvas);

        drawTimeBar(time_left, time_right, canvas);

        // The target uses the speed at the cursor, with the minute truncated to a sample index.
        drawTarget(canvas, (float) prediction[(int) minute].speed);
    }

    /**
     * Same conversion and format as the label in CurrDirectionView, e.g. -1.5 knots with unit 1
     * gives "-0.77m/s".
     */
    public String formatPrediction(float speed) {
        String measureUnit;
        if (unit != 0) {
            // knots to metres per second
            speed *= 0.5144444444444445;
            measureUnit = "m/s";
        } else {
            measureUnit = "kts";
        }
        String formatedSpeed = String.format(Locale.US, "%4.2f%s", speed, measureUnit);
        return formatedSpeed;
    }

    /**
     * Draw the zero-speed line and the speed curve as a stroked path.
     *
     * @param canvas Canvas on which the curve has to be drawn.
     */
    private void drawCurve(Canvas canvas) {
        int i;
        float y;
        float next_x;
        float verticalMargin = (wave_bottom - wave_top) * wave_margin_proportion;
        float wave_y_space = wave_bottom - wave_top - 2 * verticalMargin;
        float current_min_y = wave_bottom - verticalMargin;

        // Vertical middle of the inner band, where zero speed falls because the scale is
        // symmetric.
        float sea_level = wave_top + wave_y_space / 2 + verticalMargin;

        path.reset();
        paint.setStyle(Paint.Style.STROKE);
        int lineWidth = (int) (2 * density);
        paint.setStrokeWidth(lineWidth);
        paint.setAntiAlias(true);
        paint.setARGB(255, 30, 30, 30);
        canvas.drawLine(0, sea_level, getWidth(), sea_level, paint);
        paint.setARGB(255, 30, 30, 30);

        // A negative sample_start means the window begins before base_time, so a flat line at sea
        // level fills those pixels: -5 samples at 6 px each gives 30 px, then drawing starts at
        // index 0.
        if (sample_start < 0) {
            path.moveTo(0, sea_level);
            next_x = (-sample_start * pixelspersample);
            path.lineTo(next_x, sea_level);

            i = 0;
        } else {
            // Otherwise the path starts at x 0 at the first visible sample and continues from the
            // next one.
            y = current_min_y - ((float) prediction[sample_start].speed - minvalue) / normvalue * wave_y_space;
            path.moveTo(0, y);
            next_x = 0 + pixelspersample;

            i = sample_start + 1;
        }

        int last_x = 0;
        // The loop also ends at the end of the prediction array when the window reaches past it.
        for (; i <= sample_end; i++) {
            if (i >= prediction.length)
                break;

            y = current_min_y - ((float) prediction[i].speed - minvalue) / normvalue * wave_y_space;
            path.lineTo(next_x, y);

            next_x += pixelspersample;
        }

        // When the data ran out before sample_end, the path drops to sea level and runs flat
        // toward the right.
        if (i < sample_end) {
            last_x = sample_end;

            path.lineTo(next_x - pixelspersample, sea_level);
            path.lineTo(last_x * pixelspersample, sea_level);
        }

        canvas.drawPath(path, paint);

        // Fill style is left set for the rectangles and text that onDraw draws next.
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Set a callback triggered when the user changes the cursor position on
     * the chart.
     *
     * @param listener Callback.
     */
    public void setOnSampleChangeListener(OnSampleChanged listener) {
        // The listener is called at once with the sample under the cursor, so init must have
        // loaded the prediction and the listener must not be null.
        this.listener = listener;
        Calendar time = (Calendar) base_time.clone();
        time.add(Calendar.MINUTE, (int) minute * minutespersample);
        listener.onSampleChanged(time, prediction[(int) minute], isSpeedIncreasing((int) minute));
    }

    public interface OnSampleChanged {
        void onSampleChanged(Calendar time, ICurrent.CurrentSample sample, boolean is_speed_increasing);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Years after 2080 get an alert dialog and leave the chart unchanged; no lower bound is
        // checked here.
        if (year <= 2080) {
            // we hold the current minute on the other prediction,
            base_time.setTimeInMillis(base_time.getTimeInMillis() + ((int) getMinute() * 60 * 1000) * minutespersample);
            // Calendar.set recomputes fields lazily, so the get calls force recalculation before
            // each time zone switch; the date is set in the local zone and keeps the time of day.
            base_time.setTimeZone(TimeZone.getDefault());
            base_time.get(Calendar.DAY_OF_MONTH);
            base_time.set(year, month, day);
            base_time.get(Calendar.DAY_OF_MONTH);
            base_time.setTimeZone(TimeZone.getTimeZone("GMT+0"));
            base_time.get(Calendar.DAY_OF_MONTH);

            // move 12 hours back in time
            base_time.setTimeInMillis(base_time.getTimeInMillis() - 12 * 60 * 60 * 1000);

            base_time.get(Calendar.DAY_OF_MONTH);

            // init loads the prediction according to previsionDaysNumber, and samples_no follows
            // its length.
            init();
            samples_no = prediction.length;

            // The cursor is set to sample index 240 and the listener is told about that sample.
            setMinute(4 * 60);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getResources().getString(R.string.error));
            builder.setMessage(getResources().getString(R.string.alert_prev_date));
            builder.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            builder.show();
        }
    }

    public void setDrawingWidget(boolean drawingWidget) {
        this.drawingWidget = drawingWidget;
    }

    public void setDrawingHome(boolean drawingHome) {
        this.drawingHome = drawingHome;
        // baloon is replaced only here; switching drawingHome off keeps this drawable.
        baloon = getResources().getDrawable(R.drawable.info_baloon_home);
    }

    /**
     * Returns the live vector, which each init call clears and refills.
     */
    public Vector<ICurrent.CurrentSample> getFloodEvents() {
        return flood_events;
    }

    public Vector<ICurrent.CurrentSample> getEbbEvents() {
        return ebb_events;
    }
}
