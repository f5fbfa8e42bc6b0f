/*
 * Lets a vertical scroll view pass mostly horizontal drags through to its children instead of
 * taking them as scrolling. Each gesture adds up how far the finger has moved horizontally and
 * vertically since it went down.
 */
package com.weltevo.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class VerticalScrollView extends ScrollView {
    private float xDistance, yDistance, lastX, lastY;

    public VerticalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
           case MotionEvent.ACTION_DOWN:
                xDistance = yDistance = 0f;
                lastX = ev.getX();
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                final float curX = ev.getX();
                final float curY = ev.getY();
                xDistance += Math.abs(curX - lastX);
                yDistance += Math.abs(curY - lastY);
                lastX = curX;
                lastY = curY;
                // Once horizontal travel is larger than vertical travel, the event is not
                // intercepted, so the child under the finger gets the swipe.
                if(xDistance > yDistance)
                	return false;
        }
        return super.onInterceptTouchEvent(ev);
    }
    
    
}
