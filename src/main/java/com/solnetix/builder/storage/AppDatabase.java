/*
 * Opens one shared SQLite database through a cached AppDatabase instance and creates or migrates
 * the Page, PageCache, FormPost and AppUser tables; the table classes call getInstance and then
 * ask it for a readable or writable database.
 */
package com.solnetix.builder.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AppDatabase extends SQLiteOpenHelper {

    private static AppDatabase instance;

    private AppDatabase(Context context) {
        super(context, "Dual.db ", null, 35);
    }

    public static AppDatabase getInstance(Context context) {
        if (instance == null) {
            // The application context keeps the cached instance from holding on to a caller's
            // activity.
            instance = new AppDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        PageTable.createTable(db);
        PageCacheTable.createTable(db);
        FormPostTable.createTable(db);
        AppUserTable.createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // These are separate ifs, not else-if: from version 32 all three steps run in order, and
        // from 33 only the last two. Tables rebuilt here lose their rows, so the later sync_state
        // update finds an empty Page table.
        if (oldVersion < 33) {
            PageTable.dropTable(db);
            PageCacheTable.dropTable(db);
            FormPostTable.dropTable(db);
            PageTable.createTable(db);
            PageCacheTable.createTable(db);
            FormPostTable.createTable(db);
        }
        if (oldVersion < 34) {
            AppUserTable.createTable(db);
        }
        if (oldVersion < 35) {
            ContentValues values = new ContentValues();
            values.put("sync_state", 0);
            String whereClause = "sync_state = ?";
            String[] whereArgs = {"6"};
            db.update("Page", values, whereClause, whereArgs);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
