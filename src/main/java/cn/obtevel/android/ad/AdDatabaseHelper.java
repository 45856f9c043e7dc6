/*
 * Keeps the ad SDK's local data in one SQLite database and reaches each table through a
 * content-style Uri, which a static UriMatcher turns into a table name. The public and protected
 * operations build where clauses and pass them to queryRows, updateRows, deleteRows or insertRow,
 * which all use the one writable handle opened in the constructor. Callers get the shared object
 * from getInstance; the constructor opens the database, which runs onCreate or onUpgrade, and then
 * seeds key_value_conf. tmp_res holds per-ad counters written by addTmpRecord and summed by
 * getTmpCount, adbuf_res holds one buffered ad per spot type, and conf holds one settings row
 * created by initConf.
 */
package cn.obtevel.android.ad;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import cn.obtevel.android.ad.util.AdUtils;
import cn.obtevel.android.ad.util.PayloadCodec;

import java.util.Hashtable;
import java.util.Iterator;

public final class AdDatabaseHelper extends SQLiteOpenHelper
{
    private static Uri confUri;

    private static Uri keyValueConfUri;

    private static Uri tmpResUri;

    private static Uri adbufResUri;

    public static Uri cacheResUri = Uri.parse("content://umob/cache_res");

    /**
     * Built lazily in getInstance under the class lock, so the Context passed on the first call is
     * the one kept; contexts passed later are ignored.
     */
    private static AdDatabaseHelper instance = null;

    private Context context = null;

    /**
     * Writable handle opened once in the constructor and used by every query, insert, update and
     * delete in this class; nothing here closes it.
     */
    private SQLiteDatabase database = null;

    private AdDatabaseHelper(Context context)
    {
        // Database file umob_ad.db at schema version 5; raising the version makes onUpgrade drop
        // and recreate the five tables that onCreate builds.
        super(context, "umob_ad.db", null, 5);

        // Opening the writable database runs onCreate on first use or onUpgrade on a version
        // change, before key_value_conf is seeded below; context is set before that call because
        // initKeyValueConf logs its errors with it.
        database = getWritableDatabase();
        this.context = context;

        // 初始化广告Key-value配置数据
        initKeyValueConf(database);
    }

    /**
     * Maps each umob path to a code from 1 to 6; any other Uri gives NO_MATCH, and the
     * table-routing methods then throw UnsupportedOperationException.
     */
    private static final UriMatcher uriMatcher;

    static
    {
        Uri.parse("content://umob/def_res");
        cacheResUri = Uri.parse("content://umob/cache_res");
        confUri = Uri.parse("content://umob/conf");
        keyValueConfUri = Uri.parse("content://umob/key_value_conf");
        tmpResUri = Uri.parse("content://umob/tmp_res");
        adbufResUri = Uri.parse("content://umob/adbuf_res");

        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("umob", "def_res", 1);
        uriMatcher.addURI("umob", "cache_res", 2);
        uriMatcher.addURI("umob", "conf", 3);
        uriMatcher.addURI("umob", "key_value_conf", 4);
        uriMatcher.addURI("umob", "tmp_res", 5);
        uriMatcher.addURI("umob", "adbuf_res", 6);
    }

    /**
     * synchronized so that two threads making the first call at once still build only one helper.
     */
    public static synchronized AdDatabaseHelper getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new AdDatabaseHelper(context);
        }

        return instance;
    }

    /**
     * Resolves the table from the Uri code and updates the rows matching where, with no bound
     * arguments; a null where updates every row of the table. Returns the number of rows changed.
     */
    private int updateRows(Uri uri, ContentValues values, String where)
    {
        String table = null;

        switch (uriMatcher.match(uri))
        {
            case 1:
                table = "def_res";
                break;
            case 2:
                table = "cache_res";
                break;
            case 3:
                table = "conf";
                break;
            case 4:
                table = "key_value_conf";
                break;
            case 5:
                table = "tmp_res";
                break;
            case 6:
                table = "adbuf_res";
                break;
            default:
                throw new UnsupportedOperationException("Query not supported for "
                        + uri);
        }

        return database.update(table, values, where, null);
    }

    private int deleteRows(Uri uri, String where)
    {
        return deleteRows(uri, where, null);
    }

    /**
     * A null where deletes every row of the table, which deleteTmpRes and deleteAdBuffer(null)
     * rely on. Returns the number of rows deleted.
     */
    private int deleteRows(Uri uri, String where, String[] whereArgs)
    {
        String table = null;

        switch (uriMatcher.match(uri))
        {
            case 1:
                table = "def_res";
                break;
            case 2:
                table = "cache_res";
                break;
            case 3:
                table = "conf";
                break;
            case 4:
                table = "key_value_conf";
                break;
            case 5:
                table = "tmp_res";
                break;
            case 6:
                table = "adbuf_res";
                break;
            default:
                throw new UnsupportedOperationException("Query not supported for "
                        + uri);
        }

        return database.delete(table, where, whereArgs);
    }

    private Cursor queryRows(Uri uri, String[] projection, String where,
            String sortOrder)
    {
        return queryRows(uri, projection, where, null, sortOrder);
    }

    /**
     * Builds the query with SQLiteQueryBuilder on the matched table, with no grouping or having;
     * the caller owns the returned cursor and must close it.
     */
    private Cursor queryRows(Uri uri, String[] projection, String where,
            String[] whereArgs, String sortOrder)
    {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (uriMatcher.match(uri))
        {
            case 1:
                qb.setTables("def_res");
                break;
            case 2:
                qb.setTables("cache_res");
                break;
            case 3:
                qb.setTables("conf");
                break;
            case 5:
                qb.setTables("tmp_res");
                break;
            case 6:
                qb.setTables("adbuf_res");
                break;
            case 4:
                qb.setTables("key_value_conf");
                break;
            default:
                throw new UnsupportedOperationException("Query not supported for "
                        + uri);
        }

        return qb.query(database, projection, where, whereArgs, null, null,
                sortOrder);
    }

    /**
     * 初始化字典配置表
     */
    private void initKeyValueConf(SQLiteDatabase db)
    {
        Cursor cur = null;

        // key_value_conf is created here rather than in onCreate, so onUpgrade, which drops only
        // the other five tables, leaves it and its request_no counter in place.
        try
        {
            // create table
            db.execSQL("CREATE TABLE IF NOT EXISTS key_value_conf(key_column VARCHAR NOT NULL PRIMARY KEY,value_column INTEGER );");
            // Default rows to seed; a key is written only when it has no row yet, so an existing
            // counter is never reset at start-up.
            Hashtable<String, Integer> kvMap = new Hashtable<String, Integer>();
            kvMap.put("request_no", 1); // 用户自增请求编号

            String currentKey = null;

            for (Iterator<String> iterator = kvMap.keySet().iterator(); iterator.hasNext();)
            {
                currentKey = iterator.next();
                // A null cursor, which getKvConfig returns after logging a failure, is treated the
                // same as a missing row.
                cur = getKvConfig(currentKey);

                // 如果没保存，则直接添加
                if (cur == null || cur.getCount() == 0)
                {
                    addKvConf(currentKey, kvMap.get(currentKey));
                }
            }
        }
        catch (Exception e)
        {
            AdUtils.logError(context, "createOrUpdateKvConf出现错误："
                    + e.getMessage());
        }
        finally
        {
            if (cur != null)
                cur.close();
        }
    }

    /**
     * 增加Key-value 配置记录
     *
     * @param key
     * @param value
     */
    private void addKvConf(String key, int value)
    {
        // Goes through insertRow, so a failed insert, such as a duplicate key rejected by the
        // primary key, is only logged and no exception reaches the caller.
        try
        {
            ContentValues args = new ContentValues();
            args.put("key_column", key);
            args.put("value_column", value);

            insertRow(keyValueConfUri, args);
        }
        catch (Exception e)
        {
            AdUtils.logError(context, "kvConfAdd has an exception "
                    + e.getMessage());
        }

    }

    /**
     * 更新Key-Value配置值
     *
     * @param key
     * @param newValue
     * @return
     */
    private int updateKvConf(String key, int newValue)
    {
        // Returns -1 when an exception was caught, otherwise the number of rows updated, which is
        // 0 when the key has no row.
        int rowsUpdated = -1;
        try
        {
            String where = "key_column=\"" + key + "\"";

            ContentValues args = new ContentValues();

            args.put("key_column", key);
            args.put("value_column", newValue);

            rowsUpdated = database.update("key_value_conf", args, where, null);
        }
        catch (Exception e)
        {
            AdUtils.logError(context, "kvConfUpdate has an exception "
                    + e.getMessage());
        }

        return rowsUpdated;
    }

    /**
     * 根据key获得一条Key-Value记录
     *
     * @param key
     * @return
     */
    private Cursor getKvConfig(String key)
    {
        // Returns null for a null key or after a failure; otherwise a cursor with at most one row,
        // because key_column is the primary key. The caller closes it.
        Cursor c = null;

        try
        {
            if (key != null)
            {
                String where = "key_column=\"" + key + "\"";
                c = queryRows(keyValueConfUri, null, where, null);
            }

        }
        catch (Exception e)
        {
            AdUtils.logError(context, "getKvConfig has an exception "
                    + e.getMessage());
        }
        return c;
    }

    /**
     * 清理过期的广告缓存
     *
     * @param adCacheKeepDay
     */
    public final int clearOldAdCache(int adCacheKeepDay)
    {
        // Deletes adbuf_res rows whose _tm is older than now minus adCacheKeepDay days; 3 days
        // gives 3 * 86,400,000 = 259,200,000 ms. The 24L keeps the product in long arithmetic so
        // it does not overflow int. Returns -1 on failure.
        long currentTs = System.currentTimeMillis();
        long adCacheKeepAging = adCacheKeepDay * 24L * 60 * 60 * 1000;

        String where = null;
        int rowCount = -1;

        try
        {
            // 计算过期时间点
            long expiredTs = currentTs - adCacheKeepAging;

            // 拼接语句
            where = "_tm < " + expiredTs;

            // 执行整个列的删除
            rowCount = deleteRows(adbufResUri, where);
            AdUtils.logDebugText("删除" + rowCount + "条广告缓存");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return rowCount;
    }

    /**
     * Writes only when conf already has a row, so initConf must have run first; with no where
     * clause every conf row gets the values. Returns the row count, or -1 when conf is empty or an
     * exception was caught.
     */
    protected synchronized final int updateConfData(ContentValues values)
    {
        Cursor c = null;
        int rowsUpdated = -1;

        try
        {
            // 查询conf表
            c = queryConf();

            if (c != null && c.getCount() != 0)
            {
                if (Log.isLoggable("UMOBSDK", Log.DEBUG))
                {
                    Log.d("UMOBSDK", "update data in conf db.");
                }

                c.moveToFirst();
                rowsUpdated = updateRows(AdDatabaseHelper.confUri, values, null);
            }
            else if (Log.isLoggable("UMOBSDK", Log.DEBUG))
                Log.d("UMOBSDK", "conf db is empty!");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }

        return rowsUpdated;
    }

    // 删除过期的整行数据
    public final int deleteExpiredRows(Uri uri, int expiredAge)
    {
        // Filters on the _date column, which only def_res and cache_res have. An expiredAge of 7
        // removes rows older than now minus 604,800,000 ms. Returns -1 on any failure, including
        // an unknown Uri, whose exception is caught here.
        int rowCount = -1;

        // 当前时间戳
        long currentTs = System.currentTimeMillis();

        // 过期时长（毫秒）
        long expiredInterval = expiredAge * 24L * 60 * 60 * 1000;

        try
        {
            // 计算过期时间戳
            long expiredTs = currentTs - expiredInterval;
            // 根据时间戳拼接sql语句
            String where = "_date < " + expiredTs;

            // 根据整行数据删除过期数据
            rowCount = deleteRows(uri, where);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return rowCount;
    }

    protected final Uri insertRow(Uri uri, ContentValues values)
    {
        String table = null;

        switch (uriMatcher.match(uri))
        {
            case 1:
                table = "def_res";
                break;
            case 2:
                table = "cache_res";
                break;
            case 3:
                table = "conf";
                break;
            case 4:
                table = "key_value_conf";
                break;
            case 5:
                table = "tmp_res";
                break;
            case 6:
                table = "adbuf_res";
                break;
            default:
                throw new UnsupportedOperationException("Query not supported for "
                        + uri);
        }

        long result = database.insert(table, null, values);

        if (result <= 0L)
        {
            Log.e("UMOBSDK", "Insert: failed! " + values.toString());

            return null;
        }

        return ContentUris.withAppendedId(uri, result);
    }

    /**
     * Keeps one tmp_res row for each combination of the six encoded fields and counts calls in its
     * encrypted _cc column. A first call inserts a count of 1; a second call finds the row,
     * decrypts 1 and writes 2. The fields are encoded before the where clause is built, so they
     * match the stored encoded text.
     */
    protected synchronized final void addTmpRecord(int planId, int matId,
            int vType, int controlType, int spotType,
            int orientationType)
    {
        String ci = PayloadCodec.encode(Integer.toString(matId));
        String pi = PayloadCodec.encode(Integer.toString(planId));
        String t = PayloadCodec.encode(Integer.toString(vType));
        String ct = PayloadCodec.encode(Integer.toString(controlType));
        String st = PayloadCodec
                .encode(Integer.toString(spotType));
        String ot = PayloadCodec.encode(Integer.toString(orientationType));

        String where = "_ci=\"" + ci + "\" and _pi=\"" + pi + "\" and _t=\""
                + t + "\" and _ct=\"" + ct + "\" and _st=\"" + st
                + "\" and _ot=\"" + ot + "\"";

        Cursor tmpCur = queryRows(AdDatabaseHelper.tmpResUri, null, where, null);

        // 相应的记录加1
        String count = PayloadCodec.encrypt(Integer.toString(1));

        ContentValues tmpValues = new ContentValues();
        tmpValues.put("_ci", ci);
        tmpValues.put("_pi", pi);
        tmpValues.put("_t", t);
        tmpValues.put("_ct", ct);
        tmpValues.put("_st", st);
        tmpValues.put("_ot", ot);
        tmpValues.put("_cc", count);

        // No matching row yet, so the values built above, with a count of 1, become a new row.
        if (tmpCur == null || tmpCur.getCount() == 0)
        {
            insertRow(AdDatabaseHelper.tmpResUri, tmpValues);
        }
        else
        {
            tmpCur.moveToFirst();
            String oldCountStr = tmpCur.getString(tmpCur
                    .getColumnIndex("_cc"));
            oldCountStr = PayloadCodec.decrypt(oldCountStr);
            // A counter that cannot be decrypted leaves the row unchanged and ends the call.
            if (oldCountStr == null)
            {
                Log.e("UMOBSDK", "count字段解密失败");
                tmpCur.close();
                return;
            }
            int oldCount = Integer.parseInt(oldCountStr);

            oldCount += 1;
            count = PayloadCodec.encrypt(Integer.toString(oldCount));
            tmpValues.put("_cc", count);

            // Rewrites all seven columns of the matching row; only _cc actually changes.
            updateRows(AdDatabaseHelper.tmpResUri, tmpValues, where);
        }

        if (tmpCur != null)
        {
            tmpCur.close();
        }
    }

    /*
     * adBuffer特定广告位缓存操作
     */
    protected synchronized final void saveAdBuffer(int spotType, String adData,
            String appName)
    {
        // Saves one row per spot type: an existing row is updated, otherwise one is inserted. _tm
        // is set to the current time, so clearOldAdCache measures age from the last save.
        String where = "_spot_type=\"" + spotType + "\"";
        ContentValues values = new ContentValues();
        values.put("_spot_type", spotType);
        values.put("_data", adData);
        values.put("_app_name", appName);
        values.put("_tm", System.currentTimeMillis());

        Cursor c = queryRows(adbufResUri, null, where, null);

        if (c == null || c.getCount() == 0)
        {// SQL insert
            insertRow(adbufResUri, values);
        }
        else
        {
            // SQL update
            updateRows(adbufResUri, values, where);
        }
        if (c != null) c.close();

    }

    /**
     * A null spotType removes every buffered ad; otherwise only the row for that spot type is
     * deleted.
     */
    protected synchronized final void deleteAdBuffer(Integer spotType)
    {
        String where;

        if (spotType != null)
        {
            where = "_spot_type=" + spotType;

        }
        else
            where = null;

        deleteRows(adbufResUri, where);

    }

    /**
     * Once the table holds 40 or more rows, deletes the rows sharing the name of the oldest row by
     * _date, so 40 rows with distinct names drop to 39. Returns -1 when below the limit or on
     * failure.
     */
    protected final int trimCache(Uri uri)
    {
        Cursor c = null;
        int rowCount = -1;

        try
        {
            c = queryRows(uri, new String[]
                    { "_name" }, null, "_date ASC");

            if (c != null)
            {
                if (c.getCount() >= 40)
                {
                    c.moveToFirst();
                    String name = c.getString(c.getColumnIndexOrThrow("_name"));

                    String where = "_name=?";
                    if (Log.isLoggable("UMOBSDK", Log.DEBUG))
                    {
                        Log.d("UMOBSDK", "到达最大缓存数量，删除最初的缓存" + "_name=\"" + name + "\"");
                    }
                    rowCount = deleteRows(uri, where, new String[]
                            { name });
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }

        return rowCount;
    }

    /**
     * Returns null when either argument is null; the name is passed as a bound argument. The
     * caller closes the cursor.
     */
    protected final Cursor queryByName(Uri uri, String name)
    {
        Cursor c = null;

        if ((uri != null) && (name != null))
        {
            String selection = "_name=?";

            c = queryRows(uri, null, selection, new String[]
                    { name }, null);
        }

        return c;
    }

    /**
     * Returns every tmp_res row with its fields still encoded and its counter still encrypted; the
     * caller decodes them and closes the cursor.
     */
    protected final Cursor queryTmpRes()
    {
        PayloadCodec.encode(Integer
                .toString(-1));
        String[] projection = new String[]
        { "_pi", "_ci", "_ct", "_st", "_ot", "_cc", "_t" };
        return queryRows(AdDatabaseHelper.tmpResUri, projection, null,
                null);
    }

    /**
     * Empties tmp_res, which resets every counter that addTmpRecord keeps.
     */
    protected final int deleteTmpRes()
    {
        return deleteRows(AdDatabaseHelper.tmpResUri, null);
    }

    /**
     * Cursor over all conf columns; the caller closes it.
     */
    public final Cursor queryConf()
    {
        return queryRows(AdDatabaseHelper.confUri, null, null, null);
    }

    /**
     * Inserts the default settings row only when conf is empty, so repeated calls keep stored
     * values; updateConfData needs this row to exist.
     */
    public synchronized final void initConf()
    {
        Cursor c = null;

        try
        {
            c = queryConf();

            if ((c == null) || (c.getCount() == 0))
            {
                ContentValues values = new ContentValues();
                values.put("_dis_flag", false);
                values.put("_interval", 1);
                values.put("_test_flag", false);
                values.put("_avg_time", 0);
                values.put("_img_max_age", 7);
                values.put("_show_threshold", 20);
                values.put("_spot_threshold", 1);
                values.put("_spot_show_duration",
                        5);
                values.put("_open_watermark", 1);
                values.put("_mode", 0);
                values.put("_transparent", -1);
                values.put("_preload", 1);
                values.put("_noad_interval", 20);

                insertRow(AdDatabaseHelper.confUri, values);
            }
            else if (Log.isLoggable("UMOBSDK", Log.DEBUG))
                Log.d("UMOBSDK", "配置数据库已经初始化...");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (c != null)
                c.close();
        }
    }

    /**
     * 取得自增的请求流水号
     */
    public synchronized final int nextRequestNo()
    {
        // Returns the stored sequence number and stores the next one: a stored 5 returns 5 and
        // stores 6. With no row it returns 1 and stores 2. At 9999999 or more it returns that
        // value and stores 1, so numbering starts again. Any caught failure returns 1.
        Cursor c = null;

        try
        {
            // 从字典表查询用户自增流水编号记录
            c = getKvConfig("request_no");

            // 如果没有相关记录, 则初始化并从插入新纪录加载默认值
            if (c == null || c.getCount() == 0)
            {
                addKvConf("request_no",
                        2);
                return 1;
            }

            // 如果有，则从数据库加载值
            c.moveToFirst();
            // Index 1 is value_column, because the query has a null projection and the table's
            // columns are key_column then value_column.
            int value = c.getInt(1);

            AdUtils.logDebug(this, "取得request_no:" + value);
            if (value >= 9999999)
            {
                // 如果超过约定范围，则重置
                updateKvConf("request_no",
                        1);
                return value;
            }

            // 写回数据库
            updateKvConf("request_no", (value + 1));
            // 返回当前值
            return value;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (c != null)
                c.close();

        }

        return 1;
    }

    @Override
    public final void onCreate(SQLiteDatabase db)
    {
        // Creates five of the six tables; key_value_conf is created by initKeyValueConf instead.
        // The _date and _tm columns hold millisecond timestamps that the expiry methods compare
        // against.
        db.execSQL("CREATE TABLE IF NOT EXISTS def_res(_id INTEGER NOT NULL PRIMARY KEY,_name TEXT ,_image BLOB ,_date LONG );");
        db.execSQL("CREATE TABLE IF NOT EXISTS cache_res(_id INTEGER NOT NULL PRIMARY KEY,_name TEXT ,_image BLOB ,_date LONG );");
        db.execSQL("CREATE TABLE IF NOT EXISTS conf(_id INTEGER NOT NULL PRIMARY KEY, _slot_host TEXT, _stat_host TEXT, _preload INTEGER, _img_max_age INTEGER, _show_threshold INTEGER, _spot_threshold INTEGER, _spot_show_duration INTEGER, _open_watermark INTEGER, _bg_color TEXT, _text_color TEXT, _transparent INTEGER, _prov TEXT, _city TEXT, _isp TEXT, _ac TEXT, _ic TEXT, _tm LONG, _ad_cache_count INTEGER, _interval INTEGER, _noad_interval INTEGER, _test_flag BOOLEAN, _dis_flag BOOLEAN, _aid TEXT, _mode INTEGER, _avg_time LONG);");
        db.execSQL("CREATE TABLE IF NOT EXISTS tmp_res(_id INTEGER NOT NULL PRIMARY KEY, _pi TEXT, _ci TEXT, _ct TEXT, _st TEXT, _ot TEXT, _cc TEXT, _t TEXT);");
        db.execSQL("CREATE TABLE IF NOT EXISTS adbuf_res(_id INTEGER NOT NULL PRIMARY KEY, _spot_type INTEGER, _data TEXT, _app_name TEXT, _tm LONG);");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Any version change drops these five tables and recreates them, discarding cached images,
        // settings, counters and buffered ads; key_value_conf is left in place.
        db.execSQL("DROP TABLE IF EXISTS def_res;");
        db.execSQL("DROP TABLE IF EXISTS cache_res;");
        db.execSQL("DROP TABLE IF EXISTS conf;");
        db.execSQL("DROP TABLE IF EXISTS tmp_res;");
        db.execSQL("DROP TABLE IF EXISTS adbuf_res;");

        onCreate(db);
    }

    protected synchronized final String getAdData(int spotType)
    {
        // Returns the _data of the buffered row for spotType, or null when none has been saved.
        String where = "_spot_type=\"" + spotType + "\"";

        String data = null;

        Cursor c = queryRows(adbufResUri, null, where, null);

        if (c != null && c.getCount() != 0)
        {

            c.moveToFirst();
            data = c.getString(c.getColumnIndex("_data"));

        }
        if (c != null) c.close();

        return data;
    }

    protected synchronized final String getAdAppName(int spotType)
    {
        // Returns the _app_name of the buffered row for spotType, or null when none has been
        // saved.
        String where = "_spot_type=\"" + spotType + "\"";

        String appName = null;

        Cursor c = queryRows(adbufResUri, null, where, null);

        if (c != null && c.getCount() != 0)
        {

            c.moveToFirst();
            appName = c.getString(c.getColumnIndex("_app_name"));

        }
        if (c != null) c.close();

        return appName;
    }

    /**
     * Sums the decrypted _cc counters of tmp_res rows whose _t matches the encoded value of 1 and
     * whose _ct matches the encoded controlType; two rows holding 3 and 4 give 7. Rows whose
     * counter fails to decrypt are skipped, and any exception makes the result 0.
     */
    protected final int getTmpCount(int controlType)
    {
        int totalShowCount = 0;

        Cursor c = null;
        try
        {
            String presentationType = PayloadCodec
                    .encode(Integer.toString(1));

            String encodedControlType = PayloadCodec
                    .encode(Integer.toString(controlType));

            String sql = "select _cc from tmp_res where _t=? and _ct=?";

            c = database.rawQuery(sql,
                    new String[]
                    { presentationType, encodedControlType });

            while (c.moveToNext())
            {
                String countStr = c.getString(c.getColumnIndex("_cc"));
                countStr = PayloadCodec.decrypt(countStr);
                if (countStr != null)
                {
                    int count = Integer.parseInt(countStr);
                    totalShowCount += count;
                }
            }
        }
        catch (Exception e)
        {
            return 0;
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }

        return totalShowCount;
    }

}
