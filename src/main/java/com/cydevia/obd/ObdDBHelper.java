package com.cydevia.obd;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Opens the vehicle database file (obd_db.db3) directly by its path; it is not an
 * SQLiteOpenHelper and creates nothing. The open keeps Android's localized collators, so queries
 * may use COLLATE LOCALIZED.
 */
public class ObdDBHelper {
    private static final String TAG = "hud ObdDBHelper";

    public enum SQLITEMODE {
        SQLITEMODE_READ
    }

    private String mDbFullPath;
    private SQLiteDatabase mDb = null;

    public ObdDBHelper(String dbFullPath) {
        mDbFullPath = dbFullPath;
    }

    public void setDbFileFullName(String dbFullPath) {
        mDbFullPath = dbFullPath;
    }

    public String getDBFullPath() {
        return mDbFullPath;
    }

    /**
     * Opens the given file (closing any database still open) and makes it the current path.
     * Returns false if it cannot be opened.
     */
    public boolean OpenEx(String dbFullPath, SQLITEMODE mode) {
        CloseEx();
        mDbFullPath = dbFullPath;
        try {
            // Read-only: Android registers the LOCALIZED collator without writing android_metadata.
            mDb = SQLiteDatabase.openDatabase(dbFullPath, null, SQLiteDatabase.OPEN_READONLY);
        } catch (SQLException e) {
            Log.e(TAG, "cannot open " + dbFullPath + " : " + e.getMessage());
            mDb = null;
        }
        return mDb != null;
    }

    public boolean OpenEx(SQLITEMODE mode) {
        return OpenEx(mDbFullPath, mode);
    }

    public void CloseEx() {
        if (mDb != null) {
            mDb.close();
            mDb = null;
        }
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return mDb.rawQuery(sql, selectionArgs);
    }

    /**
     * Returns column col of the first row of the query, or def when there is no row. A NULL value
     * gives null.
     */
    public String GetText(String sql, int col, String def) {
        String value = def;
        Cursor cursor = null;
        try {
            cursor = mDb.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                value = cursor.getString(col);
            }
        } catch (SQLException e) {
            Log.e(TAG, "GetText failed : " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return value;
    }
}
