/*
 * Stores local order records in one SQLite table, each row tagged with a kind. saveOrder and
 * addTrans both go through the synchronized insert, which copies the data's server fields into
 * same-named columns and stamps the row with the current time. deleteTrans removes only rows of
 * the trans kind, so an order row with the same id is never touched. getInstance hands out one
 * process-wide helper built on the application context.
 */
package com.dh.platform.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dh.logsdk.log.Log;
import com.dh.platform.entities.DHTransData;

import java.util.Map;

/**
 * The local order records. kind "order" = an order the server gave an id (kept), kind "trans" = a
 * transaction being sent (deleted once the server has answered).
 */
public class TransDbHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "dh_trans.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "trans";
    private static final String KIND_ORDER = "order";
    private static final String KIND_TRANS = "trans";

    private static TransDbHelper instance;

    /**
     * Lazily creates the single helper under the class lock; once it exists, the Context passed by
     * later calls is ignored.
     */
    public static synchronized TransDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new TransDbHelper(context.getApplicationContext());
        }
        return instance;
    }

    private TransDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT NOT NULL,"
                + " dh_order TEXT, gameid TEXT, areaid TEXT, userid TEXT, username TEXT, roleid TEXT, proid TEXT,"
                + " proname TEXT, pronum TEXT, price TEXT, channel TEXT, memo TEXT, sdkmemo TEXT, currency TEXT,"
                + " remark TEXT, region TEXT, sdk_client_order TEXT, payurl TEXT, ori_pay_info TEXT, created INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Keeps an order the server has given an id. Returns the row id, -1 on failure.
     */
    public long saveOrder(DHTransData data) {
        return insert(KIND_ORDER, data);
    }

    /**
     * Keeps a transaction before it is sent. Returns the row id, -1 on failure.
     */
    public long addTrans(DHTransData data) {
        return insert(KIND_TRANS, data);
    }

    /**
     * Returns the number of rows removed: 1 for a matching trans row, 0 when the id is unknown,
     * belongs to an order row, or the database call throws.
     */
    public int deleteTrans(long id) {
        try {
            return getWritableDatabase().delete(TABLE, "id = ? AND kind = ?",
                    new String[]{String.valueOf(id), KIND_TRANS});
        } catch (Exception e) {
            Log.e("deleteTrans failed: " + e);
            return 0;
        }
    }

    private synchronized long insert(String kind, DHTransData data) {
        ContentValues values = new ContentValues();
        // Each server-data key becomes a column name, so keys must match the columns created in
        // onCreate; SQLiteDatabase.insert reports a failed insert, such as an unknown column, by
        // returning -1.
        for (Map.Entry<String, String> entry : data.getServerData().entrySet()) {
            values.put(entry.getKey(), entry.getValue());
        }
        // These four values are put after the loop, so they override any server-data entries with
        // the same names.
        values.put("kind", kind);
        values.put("payurl", data.getPayurl());
        values.put("ori_pay_info", data.getOriPayInfo());
        values.put("created", System.currentTimeMillis());
        try {
            // getWritableDatabase can throw when the database cannot be opened; that case is
            // caught below and also returns -1.
            long rowId = getWritableDatabase().insert(TABLE, null, values);
            Log.d("trans db insert " + kind + ": " + rowId);
            return rowId;
        } catch (Exception e) {
            Log.e("trans db insert failed: " + e);
            return -1;
        }
    }
}
