/*
 * Touch listener that restyles a button on press and release. On ACTION_DOWN it applies the first
 * drawable passed to the constructor with black text; on ACTION_UP it applies the second with
 * white text. Other actions, such as ACTION_CANCEL, leave the current style in place.
 */
package cn.obtevel.android.ad;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

/**
 * Default implementation for button's response of touch event.
 */
final class ButtonStateTouchListener implements View.OnTouchListener
{
    private final GradientDrawable normalBackground;
    private final GradientDrawable pressedBackground;
    
    ButtonStateTouchListener(GradientDrawable normalBackground,
        GradientDrawable pressedBackground)
    {
        this.normalBackground = normalBackground;
        this.pressedBackground = pressedBackground;
    }    
    
    @Override
    public final boolean onTouch(View v, MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            // The touched view must be a Button, or the cast on the next line throws.
            v.setBackgroundDrawable(this.normalBackground);
            ((Button) v).setTextColor(Color.BLACK);
        }
        else if (event.getAction() == MotionEvent.ACTION_UP)
        {
            v.setBackgroundDrawable(this.pressedBackground);
            ((Button) v).setTextColor(Color.WHITE);
        }
        
        // Returning false leaves the event to the button's own handling, so its clicks still
        // happen.
        return false;
    }
}
