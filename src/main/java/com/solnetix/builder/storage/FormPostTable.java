/*
 * Keeps at most one form post per page in the FormPost table, with its app id, time and data. It
 * lists an app's posts through a Cursor that the caller must close.
 */
package com.solnetix.builder.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class FormPostTable {

    static void createTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE FormPost " +
                "(pageId TEXT PRIMARY KEY, " +
                "appId TEXT NOT NULL, " +
                "timestamp INT NOT NULL, " +
                "data TEXT NOT NULL)";
        db.execSQL(sql);
        // The index on (appId, timestamp DESC) serves lookups by app such as queryByAppId.
        sql = "CREATE INDEX INDEX_1 ON FormPost (appId, timestamp DESC)";
        db.execSQL(sql);
    }

    static void dropTable(SQLiteDatabase db) {
        String sql = "DROP TABLE IF EXISTS FormPost";
        db.execSQL(sql);
        // SQLite drops a table's indexes together with the table, so IF EXISTS keeps this second
        // step from failing.
        sql = "DROP INDEX IF EXISTS INDEX_1";
        db.execSQL(sql);
    }

    public static Cursor queryByAppId(Context context, String appId) {
        AppDatabase database = AppDatabase.getInstance(context);
        final String table = "FormPost";
        String[] projection = {"pageId", "timestamp", "data"};
        String selection = "appId = ?";
        String[] selectionArgs = {appId};
        // No sort order is given, so rows come back in whatever order SQLite picks, even with the
        // index.
        return database.getReadableDatabase().query(table, projection, selection, selectionArgs, null, null, null);
    }

    public static long insertFormPost(Context context, String pageId, String appId, long timestamp, String data) {
        AppDatabase appDatabase = AppDatabase.getInstance(context);
        SQLiteDatabase database = appDatabase.getWritableDatabase();
        final String table = "FormPost";
        ContentValues values = new ContentValues();
        values.put("pageId", pageId);
        values.put("appId", appId);
        values.put("timestamp", timestamp);
        values.put("data", data);
        // With CONFLICT_IGNORE, a second post for the same pageId leaves the first row unchanged.
        return database.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }
}
