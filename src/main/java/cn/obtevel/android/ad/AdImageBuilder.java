/*
 * Renders banner ad bitmaps at the ad width and height that DeviceInfo reports for the context: a
 * stretched background, a background with an icon and text, or a background with text only, each
 * finished by AdContainer.roundCorners. Layout numbers depend on the ad height, with separate
 * values for 38, 50 and 75 pixels and one shared set for every other height. Ad text is split into
 * rows by a width count where ASCII characters weigh 1 and all others weigh 2, and at most two
 * rows are drawn. Static helpers also load asset images, stamp a watermark near the lower right
 * corner when AdSettings enables it, and check installed non-system packages for two package
 * names.
 */
package cn.obtevel.android.ad;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class AdImageBuilder {
    /**
     * Created empty by the constructor and handed out by getCache; nothing else in this class
     * reads or writes it.
     */
    private HashMap cache = null;

    public AdImageBuilder() {
        cache = new HashMap();
    }

    /**
     * Vertical offset for the first of two text rows: half of what the ad height leaves over a
     * fixed block per height. For height 38 this is (38-26)/2 = 6, and for any other height such
     * as 100 it is (100-68)/2 = 16.
     */
    private static int baselineOffset(int curPx) {
        if (curPx == 38) return (curPx - 26) / 2;
        if (curPx == 50) return (curPx - 33) / 2;
        if (curPx == 75) return (curPx - 50) / 2;
        return (curPx - 68) / 2;
    }

    /**
     * Text size used when the text splits into two rows; it is smaller than the single-row size in
     * buildIconAd (15 against 16 at height 50).
     */
    private static float textSizeFor(int curPx) {
        if (curPx == 38) return 12.0F;
        if (curPx == 50) return 15.0F;
        if (curPx == 75) return 22.0F;
        return 30.0F;
    }

    /**
     * Distance between the baselines of the first and second text rows.
     */
    private static int lineSpacing(int curPx) {
        if (curPx == 38) return 14;
        if (curPx == 50) return 18;
        if (curPx == 75) return 26;
        return 36;
    }

    /**
     * Stretches the background to the ad size without filtering and rounds its corners; any
     * exception yields null instead of being thrown, so callers must check the result.
     */
    protected static Bitmap scaleToScreen(Bitmap bgMap, Context context) {
        try {
            Bitmap b = Bitmap.createScaledBitmap(bgMap, DeviceInfo.getInstance().getAdWidth(context), DeviceInfo.getInstance().getAdHeight(context), false);
            // roundCorners gets a mutable ARGB_8888 copy rather than the scaled bitmap itself.
            b = b.copy(Bitmap.Config.ARGB_8888, true);
            return AdContainer.roundCorners(b);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Throws when the background, the icon or the text is missing or empty; any failure while
     * drawing is rethrown as a new Exception without the original cause.
     */
    protected static Bitmap buildIconAd(Bitmap bgMap, Bitmap iconMap, String adText, long fontColor, Context context) throws Exception {
        if (bgMap == null || iconMap == null || adText == null || adText.length() <= 0) {
            throw new Exception("广告信息不完整");
        }

        int curWidth = DeviceInfo.getInstance().getAdWidth(context);
        int curPx = DeviceInfo.getInstance().getAdHeight(context);

        Bitmap dstMap = Bitmap.createBitmap(curWidth, curPx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dstMap);

        // The background is drawn at its own size from the top-left corner; parts beyond the ad
        // size are cut off.
        canvas.drawBitmap(bgMap, 0, 0, null);

        int dspTxtLen = adText.length();

        try {
            float icRightOff;
            float txRightOff;
            int p;
            float novel_font_size;

            Paint pt = new Paint();
            pt.setColor((int) fontColor);
            pt.setAlpha(255);
            pt.setAntiAlias(true);

            // Each height sets the icon's left margin, the gap between icon and text, the square
            // icon size and the single-row font size. At height 50 the icon is 38×38 at x = 6, its
            // top is (50-38-1)/2 = 5, and text starts at 6+38+8 = 52.
            if (curPx == 38) {
                icRightOff = 5;
                txRightOff = 5;
                p = 1;
                iconMap = Bitmap.createScaledBitmap(iconMap, 30, 30, false);
                int iconTop = (curPx - iconMap.getHeight() - p) / 2;
                novel_font_size = 12;
                canvas.drawBitmap(iconMap, icRightOff, iconTop, null);
            } else if (curPx == 50) {
                icRightOff = 6;
                txRightOff = 8;
                p = 1;
                iconMap = Bitmap.createScaledBitmap(iconMap, 38, 38, false);
                int iconTop = (curPx - iconMap.getHeight() - p) / 2;
                novel_font_size = 16;
                canvas.drawBitmap(iconMap, icRightOff, iconTop, null);
            } else if (curPx == 75) {
                icRightOff = 8;
                txRightOff = 12;
                p = 1;
                iconMap = Bitmap.createScaledBitmap(iconMap, 60, 60, false);
                int iconTop = (curPx - iconMap.getHeight() - p) / 2;
                novel_font_size = 24;
                canvas.drawBitmap(iconMap, icRightOff, iconTop, null);
            } else {
                icRightOff = 8;
                txRightOff = 15;
                p = 1;
                iconMap = Bitmap.createScaledBitmap(iconMap, 84, 84, false);
                int iconTop = (curPx - iconMap.getHeight() - p) / 2;
                novel_font_size = 32;
                canvas.drawBitmap(iconMap, icRightOff, iconTop, null);
            }

            pt.setTextSize(novel_font_size);
            pt.setTypeface(Typeface.create("宋体", Typeface.NORMAL));

            Vector RowText = new Vector();
            String tempStr = "";
            int i = 0;
            int len = 0;

            // Splits the text into rows: '\r' is skipped, and '\n' ends the current row only when
            // that row is non-empty; a '\n' at the start of a row is counted and kept like an
            // ASCII character. A row closes once its count would pass 30.
            for (i = 0; i < dspTxtLen; i++) {
                char ch = adText.charAt(i);
                if (ch != '\r') {
                    if ((ch == '\n') && tempStr.length() > 0) {
                        RowText.add(tempStr);
                        tempStr = "";
                        len = 0;
                    } else {
                        if (ch >= 0 && ch <= 127) {
                            len += 1;
                        } else {
                            len += 2;
                        }

                        // The character that overflows starts the next row with the excess carried
                        // over: a row at 29 followed by a 2-unit character closes, and len becomes
                        // 1.
                        if (len > 30) {
                            RowText.add(tempStr);
                            tempStr = "";
                            len -= 30;
                        }

                        // Characters before the last are only appended; the last one is appended
                        // and its row closed in the next check.
                        if ((len <= 30) && (i < dspTxtLen - 1)) {
                            tempStr += ch;
                        }
                        if ((len <= 30) && (i == dspTxtLen - 1)) {
                            tempStr += ch;
                            RowText.add(tempStr);
                        }

                    }
                }
            }

            // With two or more rows only the first two are drawn, at the smaller two-row size; a
            // single row draws the whole adText as one line.
            if (RowText.size() > 1) {
                float twoLineTextSize = textSizeFor(curPx);
                pt.setTextSize(twoLineTextSize);
                // At height 50 the first baseline is 15-2+8 = 21 and the second is 21+18 = 39.
                canvas.drawText((String) RowText.get(0), icRightOff + iconMap.getWidth() + txRightOff, twoLineTextSize - 2 + baselineOffset(curPx), pt);
                if (RowText.size() > 1) {
                    canvas.drawText((String) RowText.get(1), icRightOff + iconMap.getWidth() + txRightOff,
                            twoLineTextSize - 2 + baselineOffset(curPx) + lineSpacing(curPx), pt);
                }
            } else {
                // At height 50 the baseline is 25+8-4 = 29, with curPx/2 using integer division.
                canvas.drawText(adText, icRightOff + iconMap.getWidth() + txRightOff, curPx / 2 + novel_font_size / 2 - 4, pt);
            }
            dstMap = AdContainer.roundCorners(dstMap);
        } catch (Exception e) {
            throw new Exception("icontext广告组装失败");
        }
        return dstMap;
    }

    /**
     * Draws the text from a left margin with no icon. The row width comes from the ad width: at
     * width 320 and height 50, rLen = floor((320-8-16)/16) = 18, so a row holds 2*18 = 36 units.
     */
    protected static Bitmap buildTextAd(Bitmap bgMap, String adText, long fontColor, Context context) throws Exception {
        if (bgMap == null || adText == null || adText.length() <= 0) {
            throw new Exception("广告信息不完整");
        }

        try {

            int curWidth = DeviceInfo.getInstance().getAdWidth(context);
            int curPx = DeviceInfo.getInstance().getAdHeight(context);
            // This bitmap has no alpha channel, so any transparent parts of the background come
            // out opaque.
            Bitmap dstMap = Bitmap.createBitmap(curWidth, curPx, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(dstMap);
            canvas.drawBitmap(bgMap, 0, 0, null);

            int dspTxtLen = adText.length();
            Paint pt = new Paint();
            pt.setColor((int) fontColor);
            pt.setAlpha(255);
            pt.setAntiAlias(true);

            float novel_font_size;
            float novel_lmargin;
            int rLen;
            if (curPx == 38) {
                rLen = (int) Math.floor((curWidth - 5 - 12) / 12.0);
                novel_lmargin = 5.0F;
                novel_font_size = 12.0F;
            } else if (curPx == 50) {
                rLen = (int) Math.floor((curWidth - 8 - 16) / 16.0);
                novel_lmargin = 8.0F;
                novel_font_size = 16.0F;
            } else if (curPx == 75) {
                rLen = (int) Math.floor((curWidth - 12 - 24) / 24.0);
                novel_lmargin = 12.0F;
                novel_font_size = 24.0F;
            } else {
                rLen = (int) Math.floor((curWidth - 15 - 32) / 32.0);
                novel_lmargin = 15.0F;
                novel_font_size = 32.0F;
            }
            pt.setTextSize(novel_font_size);
            pt.setTypeface(Typeface.create("宋体", Typeface.NORMAL));

            Vector RowText = new Vector();
            String tempStr = "";
            int i = 0;
            int len = 0;

            for (i = 0; i < dspTxtLen; i++) {
                char ch = adText.charAt(i);
                if (ch != '\r') {
                    if ((ch == '\n') && tempStr.length() > 0) {
                        RowText.add(tempStr);
                        tempStr = "";
                        len = 0;
                    } else {
                        if (ch >= 0 && ch <= 127) {
                            len += 1;
                        } else {
                            len += 2;
                        }

                        // rLen << 1 is twice rLen, the unit limit per row.
                        if (len > rLen << 1) {
                            RowText.add(tempStr);
                            tempStr = "";
                            len -= rLen << 1;
                        }

                        if ((len <= (rLen << 1)) && (i < dspTxtLen - 1)) {
                            tempStr += ch;
                        }
                        if ((len <= (rLen << 1)) && (i == dspTxtLen - 1)) {
                            tempStr += ch;
                            RowText.add(tempStr);
                        }

                    }
                }
            }


            if (RowText.size() > 1) {
                float twoLineTextSize = textSizeFor(curPx);

                pt.setTextSize(twoLineTextSize);
                // At height 75 the first baseline is 22-1+12 = 33 and the second is 33+26 = 59.
                canvas.drawText((String) RowText.get(0), novel_lmargin, twoLineTextSize - 1 + baselineOffset(curPx), pt);
                if (RowText.size() > 1) {
                    canvas.drawText((String) RowText.get(1), novel_lmargin,
                            twoLineTextSize - 1 + baselineOffset(curPx) + lineSpacing(curPx), pt);
                }
            } else {
                // At height 50 the baseline is 25+8-2 = 31.
                canvas.drawText(adText, novel_lmargin, curPx / 2 + novel_font_size / 2 - 2, pt);
            }
            dstMap = AdContainer.roundCorners(dstMap);
            return dstMap;
        } catch (Exception e) {
            throw new Exception("text广告组装失败");
        }
    }

    /**
     * Decodes an image from the app's assets and returns null when opening or decoding fails. If
     * open throws, is stays null, and the exception from the close call is caught and logged as
     * well.
     */
    private static Bitmap loadAssetBitmap(String name, Context context) {
        Bitmap resultImg = null;

        AssetManager am = context.getAssets();
        InputStream is = null;

        try {
            is = am.open(name);
            resultImg = BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            Log.d("UMOBSDK", "load " + name + " error");
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (Exception e) {
                Log.d("UMOBSDK", "asset stream close error");
            }
        }
        return resultImg;
    }

    /**
     * Keeps the packages whose application flags lack FLAG_SYSTEM; flags 0 asks for no extra
     * package details.
     */
    public static List getInstalledUserApps(Context ct) {
        PackageManager pm = ct.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        List<PackageInfo> userApps = new ArrayList<PackageInfo>();

        for (PackageInfo pkg : packages) {
            if ((pkg.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                userApps.add(pkg);
            }
        }
        return userApps;
    }

    /**
     * Returns a bit set over the user-installed packages: 1 when the first checked name is
     * present, 2 for the second, and 3 for both, at which point the scan stops early.
     */
    public static int getUcBrowserFlags(Context c) {
        List apps = getInstalledUserApps(c);
        int ucFlags = 0;
        Iterator it = apps.iterator();

        while (it.hasNext()) {
            PackageInfo packageInfo = (PackageInfo) it.next();
            String packageName = packageInfo.packageName;

            if (packageName.equals("com.uc.browser")) {
                ucFlags += 1;
            }

            if (packageName.equals("com.UCMobile")) {
                ucFlags += 2;
            }

            if (ucFlags == 3) {
                break;
            }
        }

        return ucFlags;
    }

    /**
     * Does nothing unless getOpenWatermark is non-zero. The bitmap must be mutable for the Canvas,
     * and the logo asset is loaded again on every call with no caching.
     */
    protected static void drawWatermark(Bitmap bitmap, int w, int h, Context context) {
        if (AdSettings.getInstance().getOpenWatermark() != 0) {
            if (bitmap == null) {
                return;
            }
            Canvas mCanvas = new Canvas(bitmap);

            String logoName;
            // The asset is picked by ad width: up to 240 uses the 240 file, 300 falls into the 320
            // file, and anything above 480 uses the 640 file.
            if (DeviceInfo.getInstance().getAdWidth(context) <= 240) {
                logoName = "umob_watermark_240.png";
            } else if (DeviceInfo.getInstance().getAdWidth(context) <= 320) {
                logoName = "umob_watermark_320.png";
            } else if (DeviceInfo.getInstance().getAdWidth(context) <= 480) {
                logoName = "umob_watermark_480.png";
            } else {
                logoName = "umob_watermark_640.png";
            }
            Bitmap logoUsing = loadAssetBitmap(logoName, context);
            if (logoUsing == null) {
                return;
            }

            // Places the logo 2 pixels in from the right and bottom edges of the w×h area: a
            // 40-pixel-wide logo at w = 320 starts at x = 278.
            mCanvas.drawBitmap(logoUsing, w - logoUsing.getWidth() - 2, h - logoUsing.getHeight() - 2, null);
        }
    }

    /**
     * Same placement as drawWatermark, but with an image the caller supplies, so no asset is
     * loaded.
     */
    protected static void drawWatermarkBitmap(Bitmap bitmap, int w, int h, Bitmap waterMarkImg) {
        if (AdSettings.getInstance().getOpenWatermark() != 0) {
            if (bitmap == null) {
                return;
            }

            if (waterMarkImg == null) {
                return;
            }

            Canvas mCanvas = new Canvas(bitmap);
            mCanvas.drawBitmap(waterMarkImg, w - waterMarkImg.getWidth() - 2, h - waterMarkImg.getHeight() - 2, null);
        }
    }

    /**
     * Returns the live map itself, so changes made by callers stay in this instance.
     */
    public final HashMap getCache() {
        return cache;
    }
}
