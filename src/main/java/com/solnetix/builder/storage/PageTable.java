/*
 * Reads and writes page records in the Page table, where each row has a parent, a REAL sort key
 * order_, a sync_state number and text data. Each database method fetches the shared AppDatabase
 * and runs one query, insert, update or delete keyed by page_id, parent, ref or type.
 * Cursor-returning methods give an open Cursor that the caller must close; those that take a key
 * return null when the key is null. Most update methods return the number of rows changed.
 */
package com.solnetix.builder.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class PageTable {

    static void createTable(SQLiteDatabase db) {
        // order_ is REAL, so a value such as 1.5 sorts between siblings at 1 and 2 without
        // renumbering them. parent and ref are indexed below because the queries filter on them.
        String sql = "CREATE TABLE Page " +
                "(page_id TEXT PRIMARY KEY, " +
                "create_date INT NOT NULL, " +
                "timestamp INT NOT NULL, " +
                "type TEXT NOT NULL, " +
                "parent TEXT NOT NULL, " +
                "order_ REAL NOT NULL, " +
                "visibility INT NOT NULL, " +
                "data TEXT NOT NULL, " +
                "ref TEXT NOT NULL, " +
                "state TEXT NOT NULL," +
                "sync_state INT NOT NULL)";
        db.execSQL(sql);
        sql = "CREATE INDEX INDEX_PAGE_PARENT ON Page (parent)";
        db.execSQL(sql);
        sql = "CREATE INDEX INDEX_PAGE_REF ON Page (ref)";
        db.execSQL(sql);
    }

    /**
     * Indexes go with their table in SQLite, so the later DROP INDEX IF EXISTS statements find
     * nothing and do not fail.
     */
    static void dropTable(SQLiteDatabase db) {
        String sql = "DROP TABLE IF EXISTS Page";
        db.execSQL(sql);
        sql = "DROP INDEX IF EXISTS INDEX_PAGE_PARENT";
        db.execSQL(sql);
        sql = "DROP INDEX IF EXISTS INDEX_PAGE_REF";
        db.execSQL(sql);
    }

    /**
     * Looks up rows with this ref through queryByRef and closes the cursor in finally; returns
     * true when there is at least one.
     */
    public static boolean hasPageWithRef(Context context, String ref) {
        Cursor cursor = queryByRef(context, ref);
        try {
            return cursor.getCount()>0;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Selects APP pages whose sync_state is 1. The argument is bound as the text "1", but SQLite
     * applies the column's numeric affinity before comparing, so it matches rows stored as the
     * integer 1.
     */
    public static Cursor queryAppPages(Context context) {
        AppDatabase database = AppDatabase.getInstance(context);
        final String table = "Page";
        String[] projection = {"page_id", "create_date", "timestamp", "type", "parent", "order_", "visibility", "data", "ref", "state", "sync_state"};
        String selection = "type = ? AND sync_state = ? ";
        String[] selectionArgs = {"APP", String.valueOf(1)};
        return database.getReadableDatabase().query(table, projection, selection, selectionArgs, null, null, null);
    }

    /**
     * page_id is the primary key, so the Cursor holds zero or one row.
     */
    public static Cursor queryById(Context context, String pageId) {
        if (pageId != null) {
            AppDatabase database = AppDatabase.getInstance(context);
            final String table = "Page";
            String[] projection = {"page_id", "create_date", "timestamp", "type", "parent", "order_", "visibility", "data", "ref", "state", "sync_state"};
            String selection = "page_id = ?";
            String[] selectionArgs = {pageId};
            String groupBy = null;
            return database.getReadableDatabase().query(table, projection, selection, selectionArgs, groupBy, null, null);
        } else {
            return null;
        }
    }

    /**
     * Several pages may share a ref, and the newest timestamp comes first, so the first row is the
     * most recently stamped one.
     */
    public static Cursor queryByRef(Context context, String ref) {
        if (ref != null) {
            AppDatabase database = AppDatabase.getInstance(context);
            final String table = "Page";
            String[] projection = {"page_id", "create_date", "timestamp", "type", "parent", "order_", "visibility", "data", "ref", "state", "sync_state"};
            String selection = "ref = ?";
            String[] selectionArgs = {ref};
            String sortOrder = "timestamp DESC";
            return database.getReadableDatabase().query(table, projection, selection, selectionArgs, null, null, sortOrder);
        } else {
            return null;
        }
    }

    /**
     * Children come back ascending by order_, for example 0.5, then 1, then 2.
     */
    public static Cursor queryByParent(Context context, String parent) {
        if (parent != null) {
            AppDatabase database = AppDatabase.getInstance(context);
            final String table = "Page";
            String[] projection = {"page_id", "create_date", "timestamp", "type", "parent", "order_", "visibility", "data", "ref", "state", "sync_state"};
            String selection = "parent = ?";
            String[] selectionArgs = {parent};
            String groupBy = null;
            String sortOrder = "order_";
            return database.getReadableDatabase().query(table, projection, selection, selectionArgs, groupBy, null, sortOrder);
        } else {
            return null;
        }
    }

    /**
     * Works like queryByParent but keeps only children of one type; only parent is checked for
     * null.
     */
    public static Cursor queryByParentAndType(Context context, String parent, String type) {
        if (parent != null) {
            AppDatabase database = AppDatabase.getInstance(context);
            final String table = "Page";
            String[] projection = {"page_id", "create_date", "timestamp", "type", "parent", "order_", "visibility", "data", "ref", "state", "sync_state"};
            String selection = "parent = ? AND type = ? ";
            String[] selectionArgs = {parent, type};
            String groupBy = null;
            String sortOrder = "order_";
            return database.getReadableDatabase().query(table, projection, selection, selectionArgs, groupBy, null, sortOrder);
        } else {
            return null;
        }
    }

    /**
     * Returns only the page_id of children whose sync_state is anything but 0, in order_ order.
     * The "0" text argument compares as integer 0 through column affinity.
     */
    public static Cursor queryIdsByParent(Context context, String parent) {
        if (parent != null) {
            AppDatabase database = AppDatabase.getInstance(context);
            final String table = "Page";
            String[] projection = {"page_id"};
            String selection = "parent = ? AND sync_state != ?";
            String[] selectionArgs = {parent, String.valueOf(0)};
            String groupBy = null;
            String sortOrder = "order_";
            return database.getReadableDatabase().query(table, projection, selection, selectionArgs, groupBy, null, sortOrder);
        } else {
            return null;
        }
    }

    /**
     * Reads just parent and sync_state for one page into a PageRow, or returns null when no row
     * has this id. Because page_id is the primary key, moveToFirst lands on the only match. The
     * cursor is closed in finally on every path, including the early return.
     */
    public static PageRow getPageRow(Context context, String pageId) {
        Cursor cursor = null;
        try {
            AppDatabase database = AppDatabase.getInstance(context);
            final String table = "Page";
            String[] projection = {"parent", "sync_state"};
            String selection = "page_id = ?";
            String[] selectionArgs = {pageId};
            String groupBy = null;
            String sortOrder = null;
            cursor = database.getReadableDatabase().query(table, projection, selection, selectionArgs, groupBy, null, sortOrder);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                return new PageRow(
                        cursor.getInt(cursor.getColumnIndex("sync_state")),
                        cursor.getString(cursor.getColumnIndex("parent")));
            } else {
                return null;
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Writes every column of a new page. insert reports a duplicate page_id or a NOT NULL
     * violation by returning -1 instead of throwing; otherwise it returns the new row ID.
     */
    public static long insertPage(Context context, String pageId, long createDate, long timestamp, String type, String parent, float order, int visibility, String data, String ref, String state, int syncState) {
        AppDatabase appDatabase = AppDatabase.getInstance(context);
        SQLiteDatabase database = appDatabase.getWritableDatabase();
        final String table = "Page";
        ContentValues values = new ContentValues();
        values.put("page_id", pageId);
        values.put("create_date", createDate);
        values.put("timestamp", timestamp);
        values.put("type", type);
        values.put("parent", parent);
        values.put("order_", order);
        values.put("visibility", visibility);
        values.put("data", data);
        values.put("ref", ref);
        values.put("state", state);
        values.put("sync_state", syncState);
        return database.insert(table, null, values);
    }

    /**
     * Overwrites every column except create_date, which keeps its value from insertPage, and sets
     * page_id to itself. Returns the number of rows changed, which is 0 when the page does not
     * exist, so this never inserts a row.
     */
    public static long updatePage(Context context, String pageId, long timestamp, String type, String parent, float order, int visibility, String data, String ref, String state, int syncState) {
        AppDatabase appDatabase = AppDatabase.getInstance(context);
        SQLiteDatabase database = appDatabase.getWritableDatabase();
        final String table = "Page";
        ContentValues values = new ContentValues();
        values.put("page_id", pageId);
        values.put("timestamp", timestamp);
        values.put("type", type);
        values.put("parent", parent);
        values.put("order_", order);
        values.put("visibility", visibility);
        values.put("data", data);
        values.put("ref", ref);
        values.put("state", state);
        values.put("sync_state", syncState);
        String selection = "page_id = ?";
        String[] selectionArgs = {pageId};
        return database.update(table, values, selection, selectionArgs);
    }

    /**
     * Each update below changes only its listed columns of the row matching page_id and leaves the
     * rest as they were. The count returned is 0 or 1 because page_id is unique.
     */
    public static long updateDataAndSyncState(Context context, String pageId, String data, int syncState) {
        AppDatabase appDatabase = AppDatabase.getInstance(context);
        SQLiteDatabase database = appDatabase.getWritableDatabase();
        final String table = "Page";
        ContentValues values = new ContentValues();
        values.put("data", data);
        values.put("sync_state", syncState);
        String selection = "page_id = ?";
        String[] selectionArgs = {pageId};
        return database.update(table, values, selection, selectionArgs);
    }

    public static long updateDataVisibilityAndSyncState(Context context, String pageId, String data, int visibility, int syncState) {
        AppDatabase appDatabase = AppDatabase.getInstance(context);
        SQLiteDatabase database = appDatabase.getWritableDatabase();
        final String table = "Page";
        ContentValues values = new ContentValues();
        values.put("data", data);
        values.put("visibility", visibility);
        values.put("sync_state", syncState);
        String selection = "page_id = ?";
        String[] selectionArgs = {pageId};
        return database.update(table, values, selection, selectionArgs);
    }

    /**
     * Replaces the content fields at once while leaving parent, order_, timestamp and type as they
     * are.
     */
    public static long updateContent(Context context, String pageId, String data, int visibility, String ref, String state, int syncState) {
        AppDatabase appDatabase = AppDatabase.getInstance(context);
        SQLiteDatabase database = appDatabase.getWritableDatabase();
        final String table = "Page";
        ContentValues values = new ContentValues();
        values.put("data", data);
        values.put("visibility", visibility);
        values.put("ref", ref);
        values.put("state", state);
        values.put("sync_state", syncState);
        String selection = "page_id = ?";
        String[] selectionArgs = {pageId};
        return database.update(table, values, selection, selectionArgs);
    }

    /**
     * Moves a page under a new parent at a new position; an order_ between two siblings' values
     * places it between them in queryByParent results.
     */
    public static long updateParentAndOrder(Context context, String pageId, String parent, float order, int syncState) {
        AppDatabase appDatabase = AppDatabase.getInstance(context);
        SQLiteDatabase database = appDatabase.getWritableDatabase();
        final String table = "Page";
        ContentValues values = new ContentValues();
        values.put("parent", parent);
        values.put("order_", order);
        values.put("sync_state", syncState);
        String selection = "page_id = ?";
        String[] selectionArgs = {pageId};
        return database.update(table, values, selection, selectionArgs);
    }

    /**
     * Re-parents the page without touching order_, so it keeps its old sort value among its new
     * siblings.
     */
    public static long updateParentAndSyncState(Context context, String pageId, String parent, int syncState) {
        AppDatabase appDatabase = AppDatabase.getInstance(context);
        SQLiteDatabase database = appDatabase.getWritableDatabase();
        final String table = "Page";
        ContentValues values = new ContentValues();
        values.put("parent", parent);
        values.put("sync_state", syncState);
        String selection = "page_id = ?";
        String[] selectionArgs = {pageId};
        return database.update(table, values, selection, selectionArgs);
    }

    /**
     * Only state changes here; sync_state is left as it was.
     */
    public static long updateState(Context context, String pageId, String state) {
        AppDatabase appDatabase = AppDatabase.getInstance(context);
        SQLiteDatabase database = appDatabase.getWritableDatabase();
        final String table = "Page";
        ContentValues values = new ContentValues();
        values.put("state", state);
        String selection = "page_id = ?";
        String[] selectionArgs = {pageId};
        return database.update(table, values, selection, selectionArgs);
    }

    /**
     * This is the one-column way to move a page between the sync_state values that the queries
     * filter on: 1 for queryAppPages, and anything but 0 for queryIdsByParent.
     */
    public static long updateSyncState(Context context, String pageId, int syncState) {
        AppDatabase appDatabase = AppDatabase.getInstance(context);
        SQLiteDatabase database = appDatabase.getWritableDatabase();
        final String table = "Page";
        ContentValues values = new ContentValues();
        values.put("sync_state", syncState);
        String selection = "page_id = ?";
        String[] selectionArgs = {pageId};
        return database.update(table, values, selection, selectionArgs);
    }

    /**
     * Unlike the other update methods, this one discards the row count from update, so callers
     * cannot tell whether the page existed.
     */
    public static void updateTimestampAndSyncState(Context context, String pageId, int syncState, long timestamp) {
        AppDatabase appDatabase = AppDatabase.getInstance(context);
        SQLiteDatabase database = appDatabase.getWritableDatabase();
        final String table = "Page";
        ContentValues values = new ContentValues();
        values.put("timestamp", timestamp);
        values.put("sync_state", syncState);
        String selection = "page_id = ?";
        String[] selectionArgs = {pageId};
        database.update(table, values, selection, selectionArgs);
    }

    /**
     * Changes only timestamp, which sets the row's place in queryByRef's newest-first order.
     */
    public static long updateTimestamp(Context context, String pageId, long timestamp) {
        AppDatabase appDatabase = AppDatabase.getInstance(context);
        SQLiteDatabase database = appDatabase.getWritableDatabase();
        final String table = "Page";
        ContentValues values = new ContentValues();
        values.put("timestamp", timestamp);
        String selection = "page_id = ?";
        String[] selectionArgs = {pageId};
        return database.update(table, values, selection, selectionArgs);
    }

    /**
     * Changes type alone, which decides whether queryAppPages (type APP) and queryByParentAndType
     * pick the row up.
     */
    public static long updateType(Context context, String pageId, String type) {
        AppDatabase appDatabase = AppDatabase.getInstance(context);
        SQLiteDatabase database = appDatabase.getWritableDatabase();
        final String table = "Page";
        ContentValues values = new ContentValues();
        values.put("type", type);
        String selection = "page_id = ?";
        String[] selectionArgs = {pageId};
        return database.update(table, values, selection, selectionArgs);
    }

    /**
     * Removes only this row; children whose parent names this page stay in the table. Returns the
     * number of rows deleted, 0 or 1.
     */
    public static long deletePage(Context context, String pageId) {
        AppDatabase appDatabase = AppDatabase.getInstance(context);
        SQLiteDatabase database = appDatabase.getWritableDatabase();
        final String table = "Page";
        String whereClause = "page_id = ?";
        String[] whereArgs = {pageId};
        return database.delete(table, whereClause, whereArgs);
    }

    /**
     * A pure check with no database access: it returns true only for 1, 5 or 7, so 6 or 0 gives
     * false.
     */
    public static boolean isSyncableType(int state) {
        return state == 1 || state == 7 || state == 5;
    }

    /**
     * Immutable pair of a page's sync_state and parent as read by getPageRow; the constructor is
     * package-private, so only this package builds it.
     */
    public static class PageRow {

        public final int syncState;
        public final String parent;

        PageRow(int syncState, String parent) {
            this.syncState = syncState;
            this.parent = parent;
        }
    }
}
