/*
 * Pairs a view with its layout params; AdContainer fills entries and AdViewAdder attaches them.
 */
package cn.obtevel.android.ad;

import android.view.View;
import android.widget.RelativeLayout;

final class ViewEntry{

    public View view = null;
    public RelativeLayout.LayoutParams layoutParams = null;
    
    ViewEntry(){
    	
    }
}
