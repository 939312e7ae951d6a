/*
 * Keeps two local SQLite tables through SQLiteOpenHelper: a history of seller codes with titles
 * and a last-reviewed time, and a key-value cache with a creation time. Each method opens the
 * helper's readable or writable database when it needs it, so callers only supply a Context. Both
 * add paths first count matching rows, then update the existing row or insert a new one. Times are
 * stored as local-time text in yyyy-MM-dd HH:mm:ss form, so string order matches time order.
 */
package com.valdazo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DbHelper extends SQLiteOpenHelper {

    /**
     * Raising this number makes SQLiteOpenHelper run onUpgrade on existing databases, which drops
     * both tables.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "valdazo.db";
    private static final String TABLE_CACHE = "cache";
    private static final String TABLE_NAME = "reviewedhistory";
    public static final String FIELD_ID = "_id";
    public static final String FIELD_SELLERCODE = "SellerCode";
    public static final String FIELD_TITLE = "Title";
    /**
     * The column is named ModifiedOn and holds the last review time as formatted text; rows
     * created through insert leave it null.
     */
    public static final String FIELD_REVIEW_DATE = "ModifiedOn";

    public static final String CACHE_FIELD_ID = "_id";
    public static final String CACHE_FIELD_KEY = "key";
    public static final String CACHE_FIELD_VALUE = "value";
    public static final String CACHE_FIELD_CREATED_ON = "createdon";
    /**
     * Neither insertCache nor updateCache sets this column, so rows they write leave it null.
     */
    public static final String CACHE_FIELD_MODIFIED_ON = "modifiedon";

    public DbHelper(Context context) {
        // 调用父类SQLiteOpenHelper的构造函数
        // 參数factory为 SQLiteDatabase.CursorFactory类。一个接口用于当有查询被提交时返回一个自定义的游标。
        // 传入null则表示使用默认的工厂类
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Placeholders fill in order with table, id, seller code, title and review date; SQLite
        // does not enforce the varchar lengths.
        String sql = "Create table %s(%s integer primary key autoincrement,%s varchar(50) ,%s varchar(50),%s datetime)";
        sql += ";";
        sql = String.format(sql, TABLE_NAME, FIELD_ID, FIELD_SELLERCODE, FIELD_TITLE, FIELD_REVIEW_DATE);
        db.execSQL(sql);

        // The cache value is declared as text, while the key keeps the same varchar(50)
        // declaration as the history columns.
        sql = "Create table %s(%s integer primary key autoincrement,%s varchar(50) ,%s text,%s datetime,%s datetime)";
        sql += ";";
        sql = String.format(sql, TABLE_CACHE, CACHE_FIELD_ID, CACHE_FIELD_KEY, CACHE_FIELD_VALUE, CACHE_FIELD_CREATED_ON, CACHE_FIELD_MODIFIED_ON);
        db.execSQL(sql);
    }

    /**
     * Both tables are dropped before onCreate runs, so the create statements never meet a table
     * that already exists.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 数据库升级，先删除，再創建，這樣會丟掉原有數據
        String sql = " DROP TABLE IF EXISTS " + TABLE_NAME;
        db.execSQL(sql);

        sql = " DROP TABLE IF EXISTS " + TABLE_CACHE;
        db.execSQL(sql);

        // 重新创建数据库表
        onCreate(db);
    }

    /**
     * Returns every history row, newest review first; the caller owns the cursor and must close
     * it. In SQLite's descending order, rows with a null date come after dated ones.
     */
    public Cursor selectReviewedHistory() {
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = " %s desc";
        sql = String.format(sql, FIELD_REVIEW_DATE);
        return db.query(TABLE_NAME, null, null, null, null, null, sql);
    }

    /**
     * count(*) always yields exactly one row, so moveToFirst and getInt(0) need no empty check.
     * Two duplicate rows give a count of 2 and still return true. A null code is bound as the text
     * null by String.valueOf.
     */
    public Boolean ifReviewHistoryExist(String sellerCode) {
        Boolean result = false;

        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "select count(*) from %s where %s = ?";
        sql = String.format(sql, TABLE_NAME, FIELD_SELLERCODE);
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(sellerCode)});
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();

        if (count > 0) {
            result = true;
        }

        return result;
    }

    /**
     * Upsert keyed on seller code. For an existing code only the review time moves to now and the
     * old title stays: addHistory A1 with title X, then A1 with title Y, leaves Title X.
     */
    public void addHistory(String sellerCode, String Title) {
        if (ifReviewHistoryExist(sellerCode)) {
            updateHistory(sellerCode);
        } else {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put(FIELD_TITLE, Title);
            cv.put(FIELD_SELLERCODE, sellerCode);
            // 格式化为相应格式
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
            String formattedDate = formatter.format(curDate);
            cv.put(FIELD_REVIEW_DATE, formattedDate);
            db.insert(TABLE_NAME, null, cv);
        }
    }

    /**
     * Updates every row matching the code, duplicates included; when no row matches, nothing is
     * created.
     */
    public void updateHistory(String sellerCode) {
        SQLiteDatabase db = this.getWritableDatabase();
        String where = FIELD_SELLERCODE + "=?";
        String[] whereValue = {sellerCode};
        ContentValues cv = new ContentValues();
        // 格式化为相应格式
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
        String formattedDate = formatter.format(curDate);
        cv.put(FIELD_REVIEW_DATE, formattedDate);
        db.update(TABLE_NAME, cv, where, whereValue);
    }

    /**
     * Writes no review date and does not check for the code first, so repeated calls add duplicate
     * rows; returns the row id, or -1 if the insert fails.
     */
    public long insert(String sellerCode, String Title) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(FIELD_TITLE, Title);
        cv.put(FIELD_SELLERCODE, sellerCode);
        return db.insert(TABLE_NAME, null, cv);
    }

    public void deleteAll() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_NAME, null, null);
    }

    public void delete(String sellercode) {
        SQLiteDatabase db = this.getWritableDatabase();
        String where = FIELD_SELLERCODE + "=?";
        String[] whereValue = {sellercode};
        db.delete(TABLE_NAME, where, whereValue);
    }


    /**
     * Each call builds a new DbHelper from the Context and hands off to the instance method.
     */
    public static void addCache(Context context, String key, String value) {
        DbHelper db = new DbHelper(context);
        db.addCache(key, value);
    }

    /**
     * Returns null when the key is absent.
     */
    public static String getCache(Context context, String key) {
        DbHelper db = new DbHelper(context);
        return db.getCache(key);
    }

    /**
     * The count and the write are separate statements, not one transaction.
     */
    public void addCache(String key, String value) {
        if (ifCacheExist(key)) {
            updateCache(key, value);
        } else {
            insertCache(key, value);
        }
    }

    /**
     * Runs two queries, first the count in ifCacheExist and then the row select. If several rows
     * share the key, the first row returned supplies the value. The column is looked up by name,
     * so column order does not matter.
     */
    public String getCache(String key) {
        String ret = null;
        if (ifCacheExist(key)) {
            SQLiteDatabase db = this.getReadableDatabase();
            String sql = "select * from %s where %s = ?";
            sql = String.format(sql, TABLE_CACHE, CACHE_FIELD_KEY);
            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(key)});
            cursor.moveToFirst();
            int valueIndex = cursor.getColumnIndex(CACHE_FIELD_VALUE);
            ret = cursor.getString(valueIndex);
        }

        return ret;
    }

    /**
     * Uses the same count(*) pattern as ifReviewHistoryExist, on the cache key column.
     */
    private Boolean ifCacheExist(String key) {
        Boolean result = false;

        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "select count(*) from %s where %s = ?";
        sql = String.format(sql, TABLE_CACHE, CACHE_FIELD_KEY);
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(key)});
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();

        if (count > 0) {
            result = true;
        }

        return result;
    }

    /**
     * Returns the new row id, or -1 on failure.
     */
    private long insertCache(String key, String value) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(CACHE_FIELD_KEY, key);
        cv.put(CACHE_FIELD_VALUE, value);
        // 格式化为相应格式
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
        String formattedDate = formatter.format(curDate);
        cv.put(CACHE_FIELD_CREATED_ON, formattedDate);
        return db.insert(TABLE_CACHE, null, cv);
    }

    public void deleteAllCache() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_CACHE, null, null);
    }

    public void deleteCache(String key) {
        SQLiteDatabase db = this.getWritableDatabase();
        String where = CACHE_FIELD_KEY + "=?";
        String[] whereValue = {key};
        db.delete(TABLE_CACHE, where, whereValue);
    }

    /**
     * Replaces only the value, in every row with this key; the creation time is kept, and a
     * missing key changes nothing.
     */
    public void updateCache(String key, String value) {
        SQLiteDatabase db = this.getWritableDatabase();
        String where = CACHE_FIELD_KEY + "=?";
        String[] whereValue = {key};
        ContentValues cv = new ContentValues();
        cv.put(CACHE_FIELD_VALUE, value);
        db.update(TABLE_CACHE, cv, where, whereValue);
    }
}
