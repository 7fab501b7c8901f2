package com.selvinia.batterysaver.lockstore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

/**
 * The apps to lock and the app's int settings (paid marker, discount marker, app limit, unlock
 * count), kept in SQLite. Every call opens the database and closes it again.
 */
public class LockStore extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "lockstore.db";
    private static final int DATABASE_VERSION = 1;

    public LockStore(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // One row per package: a second insert for the same package replaces the first.
        db.execSQL("CREATE TABLE lock_entries (package_name TEXT PRIMARY KEY, locked INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE settings (setting_key TEXT PRIMARY KEY, setting_value INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Every stored entry: package name to locked.
     */
    public HashMap<String, Boolean> getLockStates() {
        HashMap<String, Boolean> lockStates = new HashMap<>();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT package_name, locked FROM lock_entries", null)) {
            while (cursor.moveToNext()) {
                // Stored as 1 or 0; any value but 1 reads as unlocked.
                lockStates.put(cursor.getString(0), cursor.getInt(1) == 1);
            }
        } finally {
            // Every call closes the database, so the next call opens it again.
            close();
        }
        return lockStates;
    }

    public HashMap<String, Boolean> getLockedApps() {
        return getLockStates();
    }

    public int getLockedAppCount() {
        // Counts only locked rows: entries stored with locked 0 are left out.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM lock_entries WHERE locked = ?", new String[]{"1"})) {
            // COUNT always yields one row, so moveToFirst succeeds and an empty table gives 0.
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            close();
        }
    }

    public void addLockEntry(LockEntry entry) {
        ContentValues values = new ContentValues();
        values.put("package_name", entry.getPackageName());
        values.put("locked", entry.isLocked() ? 1 : 0);
        try {
            // Re-adding a package overwrites its flag instead of failing on the key.
            getWritableDatabase().insertWithOnConflict("lock_entries", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            close();
        }
    }

    public void removeLockEntry(String packageName) {
        try {
            // Removing a package that is not stored deletes nothing.
            getWritableDatabase().delete("lock_entries", "package_name = ?", new String[]{packageName});
        } finally {
            close();
        }
    }

    /**
     * A setting never written reads -1.
     */
    public int getInt(String key) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT setting_value FROM settings WHERE setting_key = ?", new String[]{key})) {
            // A stored -1 cannot be told from a missing setting.
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        } finally {
            close();
        }
    }

    public int getValue(String key) {
        return getInt(key);
    }

    public int getSettingValue(String key) {
        return getInt(key);
    }

    public void putInt(String key, int value) {
        ContentValues values = new ContentValues();
        values.put("setting_key", key);
        values.put("setting_value", value);
        try {
            // A second write to the same key replaces the value.
            getWritableDatabase().insertWithOnConflict("settings", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            close();
        }
    }

    public void setValue(String key, int value) {
        putInt(key, value);
    }
}
