package cn.obtevel.android.download;

/**
 * Receives the end of a download: completion, then the path of the finished file.
 */
public interface DownloadCallback 
{
	void onDownloaded(String filePath);
    
    void onFinish();
}
