package cn.obtevel.android.download;

/**
 * Receives the outcome of a download: an error message, or completion.
 */
public interface DownloadCallback 
{
	void onError(String msg);
    
    void onFinish();
}
