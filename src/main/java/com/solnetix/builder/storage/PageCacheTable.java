/*
 * Caches one copy of each page's data, with its timestamp and alias, in the PageCache table.
 * savePage writes a copy and queryById reads it back through a Cursor that the caller must close.
 */
package com.solnetix.builder.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class PageCacheTable {

    static void createTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE PageCache " +
                "(pageId TEXT PRIMARY KEY, " +
                "timestamp INT NOT NULL, " +
                "data TEXT NOT NULL, " +
                "alias TEXT NOT NULL)";
        db.execSQL(sql);
        // Aliases are indexed but not unique, so several pages may share one.
        sql = "CREATE INDEX INDEX_ALIAS ON PageCache (alias)";
        db.execSQL(sql);
    }

    static void dropTable(SQLiteDatabase db) {
        String sql = "DROP TABLE IF EXISTS PageCache";
        db.execSQL(sql);
        sql = "DROP INDEX IF EXISTS INDEX_ALIAS";
        db.execSQL(sql);
    }

    /**
     * A null pageId returns null instead of a Cursor, so callers must check before reading; an
     * unknown id gives an empty Cursor.
     */
    public static Cursor queryById(Context context, String pageId) {
        if (pageId != null) {
            AppDatabase database = AppDatabase.getInstance(context);
            final String table = "PageCache";
            String[] projection = {"pageId", "timestamp", "data", "alias"};
            String selection = "pageId = ?";
            String[] selectionArgs = {pageId};
            String groupBy = null;
            return database.getReadableDatabase().query(table, projection, selection, selectionArgs, groupBy, null, null);
        } else {
            return null;
        }
    }

    public static long savePage(Context context, String pageId, long timestamp, String data, String alias) {
        AppDatabase appDatabase = AppDatabase.getInstance(context);
        SQLiteDatabase database = appDatabase.getWritableDatabase();
        final String table = "PageCache";
        ContentValues values = new ContentValues();
        values.put("pageId", pageId);
        values.put("timestamp", timestamp);
        values.put("data", data);
        values.put("alias", alias);
        // replace runs INSERT OR REPLACE: any row with the same pageId is deleted and the new one
        // inserted, so saving a page twice keeps only the newer copy. It returns the new row ID,
        // or -1 on error.
        return database.replace(table, null, values);
    }
}
