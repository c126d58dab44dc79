/*
 * Opens the app's SQLite database through one shared helper and defines its four tables for
 * groups, titles, memos and settings. getInstance builds the helper on first use and opens a
 * readable and a writable handle at once, which the two accessors then hand out. onCreate makes
 * the tables from the DbSchema names, and a version change in either direction drops them all and
 * makes them again.
 */
package com.dranoro.alpha.memoing.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dranoro.alpha.memoing.database.DbSchema.GroupEntry;
import com.dranoro.alpha.memoing.database.DbSchema.MemoEntry;
import com.dranoro.alpha.memoing.database.DbSchema.SettingEntry;
import com.dranoro.alpha.memoing.database.DbSchema.TitleEntry;

public class DbHelper extends SQLiteOpenHelper {
    /**
     * Any change to this number makes the next open run onUpgrade or onDowngrade, both of which
     * drop every table, so stored groups, titles, memos and settings are lost.
     */
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "Memo.db";

    /**
     * Set once by getInstance together with the two database handles below; the private
     * constructor leaves getInstance as the only way to get a helper.
     */
    private static DbHelper sInstance = null;
    private static SQLiteDatabase sReadableDb = null;
    private static SQLiteDatabase sWritableDb = null;

    private static final String TEXT_TYPE = " TEXT";
    private static final String INTEGER_TYPE = " INTEGER";
    private static final String COMMA_SEP = ", ";

    /**
     * Each _ID column is INTEGER PRIMARY KEY, which in SQLite aliases the rowid, so an insert
     * without an id gets one assigned. Flags such as expanded are stored as INTEGER.
     */
    private static final String SQL_CREATE_GROUP_TABLE =
            "CREATE TABLE " + GroupEntry.TABLE + " ("+
                    GroupEntry._ID + INTEGER_TYPE + " PRIMARY KEY" + COMMA_SEP +
                    GroupEntry.COLUMN_NAME + TEXT_TYPE + COMMA_SEP +
                    GroupEntry.COLUMN_EXPANDED + INTEGER_TYPE + COMMA_SEP +
                    GroupEntry.COLUMN_NEXT + INTEGER_TYPE + COMMA_SEP +
                    GroupEntry.COLUMN_FK_FIRST_TITLE_ID + INTEGER_TYPE +
                    ")";

    private static final String SQL_CREATE_TITLE_TABLE =
            "CREATE TABLE " + TitleEntry.TABLE + " ("+
                    TitleEntry._ID + INTEGER_TYPE + " PRIMARY KEY" + COMMA_SEP +
                    TitleEntry.COLUMN_NAME + TEXT_TYPE + COMMA_SEP +
                    TitleEntry.COLUMN_OPENED + INTEGER_TYPE + COMMA_SEP +
                    TitleEntry.COLUMN_NEXT + INTEGER_TYPE + COMMA_SEP +
                    TitleEntry.COLUMN_FK_PARENT_GROUP_ID + INTEGER_TYPE + COMMA_SEP +
                    TitleEntry.COLUMN_FK_FIRST_MEMO_ID + INTEGER_TYPE +
                    ")";

    /**
     * The time column holds the memo's creation time in milliseconds as an INTEGER.
     */
    private static final String SQL_CREATE_MEMO_TABLE =
            "CREATE TABLE " + MemoEntry.TABLE + " ("+
                    MemoEntry._ID + INTEGER_TYPE + " PRIMARY KEY" + COMMA_SEP +
                    MemoEntry.COLUMN_CONTENT + TEXT_TYPE + COMMA_SEP +
                    MemoEntry.COLUMN_TIME + INTEGER_TYPE + COMMA_SEP +
                    MemoEntry.COLUMN_DONE + INTEGER_TYPE + COMMA_SEP +
                    MemoEntry.COLUMN_NEXT + INTEGER_TYPE + COMMA_SEP +
                    MemoEntry.COLUMN_FK_PARENT_TITLE_ID + INTEGER_TYPE + " " +
                    ")";

    private static final String SQL_CREATE_SETTING_TABLE =
            "CREATE TABLE " + SettingEntry.TABLE + " ("+
                    SettingEntry._ID + INTEGER_TYPE + " PRIMARY KEY" + COMMA_SEP +
                    SettingEntry.COLUMN_KEY + TEXT_TYPE + COMMA_SEP +
                    SettingEntry.COLUMN_LONG_VALUE + INTEGER_TYPE + COMMA_SEP +
                    SettingEntry.COLUMN_TEXT_VALUE + TEXT_TYPE +
                    ")";

    private static final String SQL_DROP_GROUP_TABLE =
            "DROP TABLE IF EXISTS " + GroupEntry.TABLE;

    private static final String SQL_DROP_TITLE_TABLE =
            "DROP TABLE IF EXISTS " + TitleEntry.TABLE;

    private static final String SQL_DROP_MEMO_ENTRIES =
            "DROP TABLE IF EXISTS " + MemoEntry.TABLE;

    private static final String SQL_DROP_SETTING_TABLE =
            "DROP TABLE IF EXISTS " + SettingEntry.TABLE;

    public static DbHelper getInstance(Context context) {
        if (sInstance == null) {
            // The application context is kept rather than the caller's, because the helper lives
            // in a static field for the life of the process.
            sInstance = new DbHelper(context.getApplicationContext());
            // Opening the handles here, the first time, makes onCreate or onUpgrade run during
            // this call when the file is new or has another version.
            sReadableDb = sInstance.getReadableDatabase();
            sWritableDb = sInstance.getWritableDatabase();
        }

        return sInstance;
    }

    public SQLiteDatabase getReadableDbInstance() {
        return sReadableDb;
    }

    public SQLiteDatabase getWritableDbInstance() {
        return sWritableDb;
    }

    private DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_GROUP_TABLE);
        db.execSQL(SQL_CREATE_TITLE_TABLE);
        db.execSQL(SQL_CREATE_MEMO_TABLE);
        db.execSQL(SQL_CREATE_SETTING_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(SQL_DROP_GROUP_TABLE);
        db.execSQL(SQL_DROP_TITLE_TABLE);
        db.execSQL(SQL_DROP_MEMO_ENTRIES);
        db.execSQL(SQL_DROP_SETTING_TABLE);

        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }
}
