/*
 * Attaches the ViewEntry list that AdContainer.init queued. With more than one entry, every view
 * goes into one AdViewFlipper that slides each view in from 100 pixels to the right over one
 * second. Otherwise the single view is added directly. The list is emptied after each run, so a
 * second run adds nothing.
 */
package cn.obtevel.android.ad;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import cn.obtevel.android.ad.util.AdUtils;

import java.util.Vector;

final class AdViewAdder implements Runnable{

	private AdContainer container;
	/**
	 * Package-visible so AdContainer.init can append ViewEntry objects before run.
	 */
	Vector views;
	private AdContainer layout = null;
	
	public AdViewAdder(AdContainer container, AdContainer layout){
		
		this.container = container;
		this.views = new Vector();
		this.layout = layout;
		this.views = new Vector();
	}
	
	@Override
	public final void run() {

		try {
			AdUtils.logDebug(this.container, "AddViewThread run");
			
			if (layout != null) {
				
				this.layout.setPadding( 0,0,0,0 );
			
				RelativeLayout.LayoutParams lp = null;
				AdViewFlipper flipper = null;
				for( Object obj : this.views )  {
					ViewEntry viewEntry = ( ViewEntry ) obj;
					if((viewEntry.view != null) && (viewEntry.layoutParams!=null)){
						// Counts every entry, including skipped ones with a null view, so a
						// flipper may end up with only one child.
						if (this.views.size() > 1) {
							if(flipper == null) {
								flipper = new AdViewFlipper(AdContainer.contextOf(this.container));
								AnimationSet set = new AnimationSet(true);
								TranslateAnimation animation = new TranslateAnimation( 100f, 0f,
										0f, 0f);
								animation.setDuration(1000);
								animation.setInterpolator(new AccelerateInterpolator());
								animation.setFillAfter(true);
								set.addAnimation(animation);
								flipper.setInAnimation( set );
							}
							flipper.addView(viewEntry.view, viewEntry.layoutParams);
							lp = viewEntry.layoutParams;
						} else {
							layout.addView(viewEntry.view, viewEntry.layoutParams);
						}
					}else {
						AdUtils.logVerbose(this.container, "Basic View element is null, continue.");
					}
				}
				
				if (flipper != null){
					
					// Ten seconds between flips when there are several children; with one child
					// the interval is 60000*160 ms, which is 160 minutes.
					if( flipper.getChildCount() > 1 ){
						flipper.setFlipInterval(10000);
					}else{
						flipper.setFlipInterval(60000*160);
					}
					flipper.startFlipping();
					// The flipper takes the layout params of the last entry added to it.
					layout.addView( flipper, lp );
				}
				layout.invalidate();
				layout.requestLayout();
				
			}
			
		} catch (Exception e) {
			AdUtils.logError(this.container, "Failed to add view into builder!");
			AdUtils.logException(e);

			this.container.clearResources();
		}
		

		if (this.views != null) {
			this.views.clear();
		}
	}

}
