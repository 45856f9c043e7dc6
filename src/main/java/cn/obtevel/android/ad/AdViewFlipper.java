/*
 * A ViewFlipper whose automatic flipping follows the window's state. It starts flipping when the
 * window gains focus or becomes visible while the view itself is VISIBLE, stops otherwise, then
 * passes the event to the framework. On detach, an IllegalArgumentException from the framework is
 * caught and flipping is stopped.
 */
package cn.obtevel.android.ad;

import android.content.Context;
import android.view.View;
import android.widget.ViewFlipper;

import cn.obtevel.android.ad.util.AdUtils;

/**
 * <p>
 * Description:<br>
 * 用于广告翻滚效果
 * </p>
 * 
 */
public final class AdViewFlipper extends android.widget.ViewFlipper
{
    public AdViewFlipper(Context context)
    {
        super(context);
    }

    @Override
    protected final void onDetachedFromWindow()
    {
        // If the superclass throws IllegalArgumentException while detaching, stopFlipping is
        // called so no flip stays scheduled.
        try
        {
            super.onDetachedFromWindow();
            return;
        }
        catch (IllegalArgumentException e)
        {
            stopFlipping();
        }
    }

    @Override
    public final void onWindowFocusChanged(boolean hasWindowFocus)
    {
        // Losing focus or being hidden stops flipping; gaining focus while visible starts it again.
        if ((hasWindowFocus) && (super.getVisibility() == View.VISIBLE))
        {
            AdUtils.logVerbose(this, "onWindowFocusChanged, start flipping.");
            startFlipping();
        }
        else
        {
            AdUtils.logVerbose(this, "onWindowFocusChanged, stop flipping.");
            stopFlipping();
        }
        super.onWindowFocusChanged(hasWindowFocus);
    }

    @Override
    protected final void onWindowVisibilityChanged(int visibility)
    {
        // Both the window and this view must be VISIBLE; a hidden window or an INVISIBLE or GONE
        // view stops flipping.
        if ((visibility == View.VISIBLE) && (super.getVisibility() == View.VISIBLE))
        {
            AdUtils.logVerbose(this, "onWindowFocusChanged, start flipping.");
            startFlipping();
        }
        else
        {
            AdUtils.logVerbose(this, "onWindowFocusChanged, stop flipping.");
            stopFlipping();
        }
        super.onWindowVisibilityChanged(visibility);
    }
}
