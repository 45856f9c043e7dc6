/*
 * Looks for a finished file, or a partial ".temp" file, first on external storage and then in
 * app-private storage, and reports what it finds through AdSession.onFileReady. If neither exists,
 * it sends a HEAD request to learn the size and picks a directory with enough free space. It then
 * reports the new save path, or a failure through AdSession.notifyError or ErrorReporter. The
 * session reached through ErrorReporter supplies the tag and callback and receives savePath, which
 * this class writes. getFilePath runs the same lookup and returns a path only for a complete file.
 */
package cn.obtevel.android.download;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import cn.obtevel.android.ad.util.AdUtils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

final class DownloadThread extends Thread {
    /**
     * The route to the AdSession; prepareDownload and run need it non-null, while checkLocalFile
     * tolerates null and then only returns its answer.
     */
    private ErrorReporter errorReporter = null;
    private Context context = null;
    /**
     * Content-Length from the HEAD reply, or -1 for a non-2xx status; getContentLength also gives
     * -1 when the header is absent, leaving only the fixed margins in the space checks.
     */
    private long fileSize = 0;
    private String fileName = null;
    /**
     * Last candidate path tried by resolveFilePath; after a miss it holds the app-private path.
     */
    private String filePath = "";
    /**
     * Set when a .temp file is found and never cleared, so getFilePath returns null for a partial
     * download from then on.
     */
    private boolean resuming = false;
    private String url = null;

    /**
     * A complete file takes precedence: if both exist only it is reported, with 0 bytes. A lone
     * .temp file is reported with its length so the download can resume from there. savePath is
     * assigned inside the argument list, so the session holds the path before onFileReady runs.
     */
    private boolean checkLocalFile(String filePath) {
        boolean fileExists = false;
        File f = new File( filePath );

        File tmpFile = new File( filePath + ".temp" );
        if ( f.exists() ) {
            fileExists = true;
            if ( null != errorReporter ) {
                AdUtils.logVerbose( AdSession.class.getSimpleName(), errorReporter.downloader.tag + " already exists in " + filePath );
                AdSession.onFileReady( errorReporter.downloader, errorReporter.downloader.savePath = filePath, 0 );
            }
        }
        else if ( tmpFile.exists() ) {
            if ( Log.isLoggable( "UMOBSDK", Log.DEBUG ) ) 
                Log.d( "UMOBSDK", filePath + "　download size=" + tmpFile.length()  + " softSize:" + fileSize );

            fileExists = true;
            resuming = true;
            if ( null != errorReporter ) {
                AdUtils.logVerbose( AdSession.class.getSimpleName(), errorReporter.downloader.tag + " 发现临时文件: " + filePath + ".temp" );
                AdSession.onFileReady( errorReporter.downloader, errorReporter.downloader.savePath = filePath + ".temp", tmpFile.length() );
            }
        }

        return fileExists;
    }

    /**
     * Returns the mkdirs result only when the directory is missing, and true when it already
     * exists.
     */
    private static boolean ensureDirectory(String dir) {	
        File f = new File( dir );
        if(!f.exists()) return f.mkdirs();
        return true;	 
    }

    /**
     * Returns false once an error has been reported; on true, savePath names a fresh .temp file in
     * the chosen directory and onFileReady was told 0 bytes exist.
     */
    private boolean prepareDownload() {
        HttpURLConnection conn = null;
        String state = null;
        URL contentUrl;
        try {
            contentUrl = new URL( this.url );
            Proxy proxy = null;
            proxy = ProxyResolver.resolveProxy( this.context );
            if ( null != proxy )
                conn = (HttpURLConnection)contentUrl.openConnection( proxy );
            else
                conn = (HttpURLConnection)contentUrl.openConnection();

            // HEAD returns headers only, which is enough to learn the size without transferring
            // the body.
            conn.setRequestMethod( "HEAD" );

            int responseCode = conn.getResponseCode();
            fileSize = ( responseCode >= 200 && responseCode < 300 )  ? conn.getContentLength() : -1;
        }
        catch ( Exception  e ) {
            e.printStackTrace();
            errorReporter.reportConnectError( "连接下载地址错误");
            return false;
        }
        finally {
            if ( null != conn )
                conn.disconnect();
        }

        state = Environment.getExternalStorageState();
        long sdCardCapacity = 0;		
        boolean sdCardEnabled = false;
        String directory = null;
        if(state.equals(Environment.MEDIA_MOUNTED)){
            File sdcard = Environment.getExternalStorageDirectory();
            StatFs fileStats = new StatFs(sdcard.getPath());
            // The cast to long makes the multiplication 64-bit; e.g. 4096-byte blocks × 1,000,000
            // blocks is 4,096,000,000, beyond int range.
            sdCardCapacity = (long )fileStats.getBlockSize() *fileStats.getAvailableBlocks();
            if( Log.isLoggable( "UMOBSDK", Log.DEBUG ) )
                Log.d( "UMOBSDK", "sdcard capacity ="+ sdCardCapacity + "softsize=" + fileSize ) ;
            // External storage needs 2 MB (2,097,152 bytes) spare beyond the file; e.g. a 10 MB
            // file needs more than 12 MB free, otherwise internal storage is tried.
            if(sdCardCapacity  > fileSize + 2 * 1024 * 1024){ 			
                directory = Environment.getExternalStorageDirectory() + "/UMOBAppDownloads/";	
                ensureDirectory(directory);
                sdCardEnabled = true;
            }
        }		

        if(!sdCardEnabled){
            File file = Environment.getDataDirectory();
            StatFs statFs = new StatFs(file.getPath());
            long blockSize = statFs.getBlockSize();
            long availableBlocks = statFs.getAvailableBlocks();		
            long deviceCapacity = blockSize * availableBlocks;
            if(Log.isLoggable( "UMOBSDK", Log.DEBUG ))
                Log.d( "UMOBSDK", "device capacity" + deviceCapacity);
            // Internal storage demands a larger 5 MB margin; with fileSize at -1 the check needs
            // about 5 MB free.
            if(deviceCapacity < (fileSize + 5 * 1024 * 1024)){
                Log.e( "UMOBSDK",  errorReporter.downloader.tag + "手机空间不足，" + "SD卡空间为：" + sdCardCapacity + " 手机内存空间为:" + deviceCapacity );
                if ( null != errorReporter.downloader.callback ) {
                    DownloadCallback callback = errorReporter.downloader.callback;
                }
                AdSession.notifyError( errorReporter.downloader, "存储空间不足" );
                return false;
            }			
            directory = context.getFilesDir().getAbsolutePath() + "/UMOBAppDownloads/";			
            ensureDirectory(directory);//create file directory
            // Mode 755 makes the directory readable and traversable by other processes. A nonzero
            // exit status aborts setup, while an exec failure or interrupt is only logged and
            // setup continues.
            String cmd = "chmod" + " "+  "755" + " " + new File(directory).getAbsolutePath();//change file'attribute
            Runtime runtime = Runtime.getRuntime();	
            try{			
                Process proc = runtime.exec(cmd);
                int status = proc.waitFor();
                if(status != 0){
                    Log.e( "UMOBSDK", errorReporter.downloader.tag + "不能修改手机存储空间权限" );
                    if( null != errorReporter.downloader.callback ) {
                        DownloadCallback callback = errorReporter.downloader.callback;
                    }
                    AdSession.notifyError( errorReporter.downloader, "SD卡不存在，应用没有权限写到手机存储空间中" );
                    return false;
                }
            } catch (IOException e ) {
                AdUtils.logException( e );
            } catch (InterruptedException e ) {
                AdUtils.logException( e );
            }
        }
        AdUtils.logVerbose( AdSession.class.getSimpleName(), errorReporter.downloader.tag + " 开始下载文件，将保存到： " + directory + fileName + ".temp" );	
        // 0 bytes tells the session this is a fresh download, unlike the resume case in
        // checkLocalFile.
        AdSession.onFileReady( errorReporter.downloader, errorReporter.downloader.savePath = directory + fileName + ".temp", 0 );
        return true;
    }

    /**
     * Tries external storage first, then app-private storage, returning true if either holds a
     * complete or partial file.
     */
    private boolean resolveFilePath() 
    {
        boolean alreadyDownloaded = false; 

        filePath = Environment.getExternalStorageDirectory() + "/UMOBAppDownloads/" + fileName;
        AdUtils.logVerbose(this, "downloadPath: " + filePath);
        if( checkLocalFile(filePath) )
        {
            alreadyDownloaded = true;
        }
        else
        {
            filePath = 	this.context.getFilesDir().getAbsolutePath() + "/UMOBAppDownloads/" + fileName;
            if(checkLocalFile(filePath))
                alreadyDownloaded = true; 
        }

        return alreadyDownloaded;
    }

    /**
     * The name always gets ".apk" appended; an empty name gives ".apk", whose dot at index 0 fails
     * the check in run.
     */
    protected DownloadThread(Context context, String name, String url, ErrorReporter errorReporter) {
        this.errorReporter = errorReporter;
        this.context = context;
        this.url = url;
        this.fileName = name + ".apk";
    } 

    /**
     * Runs the lookup on the calling thread, with the same onFileReady side effects. It returns
     * the path only for a complete file; a .temp find, a miss or any exception yields null.
     */
    protected final String getFilePath() {
        try {                
            return resolveFilePath() == true && resuming == false ? filePath : null;
        }
        catch ( Exception e ) {
        }
        return null;
    }

    @Override
    public final void run() {
        try {
            // Requires a dot after the first character: "a.apk" passes and ".apk" fails.
            if( null == fileName || fileName.length() <= 0 || fileName.indexOf(".") <= 0 ) {
                errorReporter.reportConnectError( "文件名未获取");
                return;
            }

            // Setup runs only when nothing was found locally; the boolean from prepareDownload is
            // not used here.
            if ( !resolveFilePath() ) {
                prepareDownload();
            }
        }
        catch ( Exception e ) {
            AdUtils.logException( e );
        }
    }
}
