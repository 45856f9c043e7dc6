/*
 * Runnable that gives the view's download container a fixed width and height, plus a placeholder
 * background drawn for that same size.
 */
package cn.obtevel.android.ad;

import android.widget.RelativeLayout;

/**
 * Layout update runnable.
 */
final class AdLayoutRunnable implements Runnable
{
    private  UMOBAdView adView = null;
    private final int width;
    private final int height;
    
    /**
     * The size is fixed at construction; each new size needs a new runnable.
     */
    AdLayoutRunnable(UMOBAdView adView, final int width, final int height)
    {
        this.adView = adView;
        this.width = width;
        this.height = height;
    }
    
    @Override
    public final void run()
    {
        this.adView.downloadContainer.setLayoutParams(new RelativeLayout.LayoutParams(this.width, this.height));
        this.adView.downloadContainer.setBackgroundDrawable(UMOBAdView.getPlaceholderDrawable(
            this.width, this.height));
    }
}
