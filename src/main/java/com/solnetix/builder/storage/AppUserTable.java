/*
 * Stores app and user pairs in the AppUser table and reads them back by either side of the pair.
 * Each method gets the shared AppDatabase. The query methods hand an open Cursor to the caller,
 * who must close it, while hasAppUsers closes its own.
 */
package com.solnetix.builder.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class AppUserTable {

    static void createTable(SQLiteDatabase db) {
        // The composite primary key lets a user belong to many apps and an app have many users,
        // but allows each pair only once.
        String sql = "CREATE TABLE AppUser " +
                "(appId TEXT NOT NULL, " +
                "userId TEXT NOT NULL, " +
                "PRIMARY KEY (appId,userId))";
        db.execSQL(sql);
    }

    public static Cursor queryByUserId(Context context, String userId) {
        AppDatabase database = AppDatabase.getInstance(context);
        final String table = "AppUser";
        String[] projection = {"appId", "userId"};
        String selection = "userId = ? ";
        String[] selectionArgs = {userId};
        return database.getReadableDatabase().query(table, projection, selection, selectionArgs, null, null, null);
    }

    public static Cursor queryByAppId(Context context, String appId) {
        AppDatabase database = AppDatabase.getInstance(context);
        final String table = "AppUser";
        String[] projection = {"appId", "userId"};
        String selection = "appId = ? ";
        String[] selectionArgs = {appId};
        return database.getReadableDatabase().query(table, projection, selection, selectionArgs, null, null, null);
    }

    /**
     * Returns true when at least one row has this appId; the cursor is closed in finally even if
     * getCount throws.
     */
    public static boolean hasAppUsers(Context context, String appId) {
        Cursor cursor = queryByAppId(context, appId);
        try {
            return cursor.getCount()>0;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    public static long insertAppUser(Context context, String appId, String userId) {
        AppDatabase appDatabase = AppDatabase.getInstance(context);
        SQLiteDatabase database = appDatabase.getWritableDatabase();
        final String table = "AppUser";
        ContentValues values = new ContentValues();
        values.put("appId", appId);
        values.put("userId", userId);
        // A repeated (appId, userId) pair violates the primary key, and insert then returns -1
        // instead of throwing.
        return database.insert(table, null, values);
    }
}
