/*
 * Opens or creates the SQLite file logdog_db and, on first creation, builds the single log table
 * that LoggerDao uses: autoincrement id, JSON text content, a timestamp string, an integer state
 * and a priority name.
 */
package com.ixriza.sdk.component.logger.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LoggerDBHelper extends SQLiteOpenHelper {
    private static final String TAG = LoggerDBHelper.class.getSimpleName();
    private Context context;

    public LoggerDBHelper(Context context) {
        this(context, "logdog_db");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = "create table if not exists log(_id integer primary key autoincrement,content text, create_datetime varchar(30), state int, priority varchar(30));";
        db.execSQL(sql);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * The schema version is fixed at 1, so onCreate runs only when the database file does not yet
     * exist.
     */
    public LoggerDBHelper(Context context, String name) {
        super(context, name, null, 1);
        this.context = context;
    }
}
