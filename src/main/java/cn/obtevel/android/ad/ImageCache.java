package cn.obtevel.android.ad;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.util.Log;

import cn.obtevel.android.ad.util.AdUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * 此类用于图片缓存的保存恢复相关
 */
public final class ImageCache {

    /**
     * Used to find the app's files directory and to get the database helper.
     */
    private Context context;

    public ImageCache(Context ct) {
        context = ct;
    }

    /**
     * Inserts only when no row has this name, so new bytes for an existing name are dropped;
     * trimCache runs before each insert, and _date is the time in milliseconds.
     */
    public static void saveToDbCache(AdDatabaseHelper dbHelper, String resName, byte[] imgData) {
        Cursor c = null;
        try {
            c = dbHelper.queryByName(AdDatabaseHelper.cacheResUri, resName);
            if (c == null || c.getCount() == 0) {
                dbHelper.trimCache(AdDatabaseHelper.cacheResUri);
                if (Log.isLoggable("UMOBSDK", Log.DEBUG)) {
                    Log.d("UMOBSDK", "save image:" + resName + " to cache!");
                }

                ContentValues cv = new ContentValues();
                cv.put("_name", resName);
                cv.put("_image", imgData);
                cv.put("_date", System.currentTimeMillis());

                dbHelper.insertRow(AdDatabaseHelper.cacheResUri, cv);
            } else {
                if (Log.isLoggable("UMOBSDK", Log.DEBUG)) {
                    Log.d("UMOBSDK", resName + " is already in cache.");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Looks up the row by cacheKey but stores its bytes in imgCache under resourceName, so the two
     * keys may differ. Returns true only when the first matching row has non-null image bytes.
     */
    public static boolean loadFromDbCache(AdDatabaseHelper dbHelper, String resourceName, String cacheKey, Hashtable imgCache) {
        boolean returnValue = false;
        Cursor c = null;
        try {
            c = dbHelper.queryByName(AdDatabaseHelper.cacheResUri, cacheKey);
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                byte[] data = c.getBlob(c.getColumnIndexOrThrow("_image"));
                if (data != null) {
                    if (Log.isLoggable("UMOBSDK", Log.DEBUG)) {
                        Log.d("UMOBSDK", "从缓存中读取图片:" + cacheKey);
                    }
                    imgCache.put(resourceName, data);
                    returnValue = true;
                }
            } else {
                if (Log.isLoggable("UMOBSDK", Log.DEBUG)) {
                    Log.d("UMOBSDK", "从缓存读取图片失败:" + cacheKey);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return returnValue;
    }

    /**
     * Any state other than MEDIA_MOUNTED, including a read-only mount, falls back to the app's
     * files directory.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    /**
     * Returns true when the file is written or already exists; an existing file is kept even if
     * data differs. Returns false when the directory cannot be created or the write fails. The
     * storage root is chosen again on each call.
     */
    public final boolean saveToFileCache(String name, byte[] data) {
        String cacheRoot = "";

        if (isExternalStorageMounted()) {
            cacheRoot = Environment.getExternalStorageDirectory() + "/UMOBAppDownloads/.cache/";
        } else {
            cacheRoot = context.getFilesDir().getAbsolutePath() + "/UMOBAppDownloads/.cache/";
        }

        File folderFile = new File(cacheRoot);
        boolean createRet = true;
        try {
            if (!folderFile.exists()) {
                // 创建目录
                createRet = folderFile.mkdirs();
            }
            if (!createRet) {
                AdUtils.logDebugText("创建缓存目录失败");
                return false;
            }

            File saveFile = new File(cacheRoot + name);
            if (saveFile.exists()) {
                AdUtils.logDebugText("图片缓存文件已存在: " + cacheRoot + name);
                return true;
            }

            AdUtils.logDebugText("写入图片缓存文件: " + cacheRoot + name);

            // The stream is closed even when the write fails; that IOException then reaches the
            // outer catch, and the method returns false.
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(new File(cacheRoot + name)));
            try {
                bos.write(data);
                bos.flush();
            } finally {
                bos.close();
            }

        } catch (IOException ioe) {
            AdUtils.logDebugText("写入缓存文件失败: " + ioe.getMessage());
            return false;
        }
        return true;
    }

    /**
     * 清理文件缓存图片
     */
    public final void clearExpiredCache() {
        String cacheRoot = "";

        if (isExternalStorageMounted()) {
            cacheRoot = Environment.getExternalStorageDirectory() + "/UMOBAppDownloads/.cache/";
        } else {
            cacheRoot = context.getFilesDir().getAbsolutePath() + "/UMOBAppDownloads/.cache/";
        }

        File folderFile = new File(cacheRoot);

        if (!folderFile.exists() || (!folderFile.isDirectory())) {
            return;
        }

        // 24L makes the product long: a 30-day age is 2,592,000,000 ms, more than an int can hold.
        final long EXPIRE_TIMEOUT = AdSettings.getInstance().getImgMaxAge() * 24L * 60 * 60 * 1000;
        long timeNow = System.currentTimeMillis();

        File[] cachedFiles = folderFile.listFiles();
        boolean delRet = false;
        // Subdirectories are skipped, not searched; a file is deleted only when its age is
        // strictly greater than the limit.
        for (File file : cachedFiles) {
            if (!file.isDirectory()) {
                if (timeNow - file.lastModified() > EXPIRE_TIMEOUT) {
                    delRet = file.delete();
                    if (delRet) {
                        AdUtils.logDebugText("删除文件缓存:" + file.getAbsolutePath() + "成功");
                    } else {
                        AdUtils.logDebugText("删除文件缓存:" + file.getAbsolutePath() + "失败");
                    }
                }
            }
        }
    }

    /**
     * The database row and the file are both named by the MD5 of sourceUrl, so this finds only
     * entries saved under that hash; resourceTag serves only as the key in the temporary map.
     * Returns false when nothing is cached, otherwise the result of saveToFileCache.
     */
    public final boolean restoreFromDbCache(String resourceTag, String sourceUrl) {
        if (resourceTag == null || sourceUrl == null) {
            AdUtils.logDebugText("从dbcache恢复缓存图片失败: resourceTag或sourceUrl为空");
            return false;
        }

        String fileName = AdUtils.md5(sourceUrl);
        Hashtable memCache = new Hashtable();// 临时，方便使用loadFromDbCache
        AdDatabaseHelper dbHelper = AdDatabaseHelper.getInstance(context);
        ImageCache imgCache = new ImageCache(context);
        loadFromDbCache(dbHelper, resourceTag, fileName, memCache);

        byte[] imageData = (byte[]) memCache.get(resourceTag);
        if (imageData == null) {
            AdUtils.logDebugText("从dbcache恢复缓存图片失败: 根据resourceTag获取到的缓存为空");
            return false;
        }

        return imgCache.saveToFileCache(fileName, imageData);
    }

    /**
     * Builds the url without checking that the file exists; it matches a file from saveToFileCache
     * only if the storage state has not changed since the save.
     */
    public final String getCacheFileUrl(String url) {
        String fileName = AdUtils.md5(url);
        String fileUrl = null;
        if (isExternalStorageMounted()) {
            fileUrl = "file://" + Environment.getExternalStorageDirectory() + "/UMOBAppDownloads/.cache/" + fileName;
        } else {
            fileUrl = "file://" + context.getFilesDir().getAbsolutePath() + "/UMOBAppDownloads/.cache/" + fileName;
        }

        return fileUrl;
    }
}
