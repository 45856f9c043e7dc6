/*
 * Holds one mutable boolean flag, off by default, that only code in its own package can create.
 */
package cn.obtevel.android.download;

public final class FlagHolder {
    protected boolean enabled = false;
    
    protected FlagHolder(){
        
    }
}
