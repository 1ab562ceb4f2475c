/*
 * Wraps the log table with row-level operations: rows are inserted with a state and priority, read
 * back as LogEntity objects, moved between states, and deleted by id. getInstance keeps one
 * instance built from the first Context it is given, and all later calls through it use that
 * writable database; the public constructor takes any open database instead. Callers filter on the
 * state column; for example, IxriZaLogger.saveLogError inserts with state 1, and queryByState or
 * queryHead then fetch at most length rows of a given state. An id of -1 marks a row that was
 * never stored, and update and delete skip it.
 */
package com.ixriza.sdk.component.logger.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.ixriza.sdk.component.logger.LogBean;
import com.ixriza.sdk.component.logger.LogEntity;
import com.ixriza.sdk.component.logger.Priority;
import com.ixriza.sdk.component.util.LogUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class LoggerDao {
    private SQLiteDatabase db;
    private DateFormat dateFormat;

    private LoggerDao(Context context) {
        this(new LoggerDBHelper(context).getWritableDatabase());
    }

    /**
     * Created on the first getInstance call; later calls return it and ignore their Context
     * argument.
     */
    private static LoggerDao INSTANCE;

    public static LoggerDao getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new LoggerDao(context);
        }
        return INSTANCE;
    }

    public LoggerDao(SQLiteDatabase db) {
        this.db = db;
        if (dateFormat == null) {
            // Stored as text in yyyy-MM-dd HH:mm:ss form, in Asia/Shanghai time whatever the
            // device zone is; Locale.US keeps the digits and separators fixed.
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        }
    }

    public long getCount() {
        // Counts rows of every state; the 0 fallback only applies if the cursor has no row.
        Cursor cursor = db.rawQuery("select count(_id) from log", null);
        try {
            if (cursor.moveToNext()) {
                return cursor.getLong(0);
            }
            return 0;
        } finally {
            cursor.close();
        }
    }

    public long getCountByState(int state) {
        Cursor cursor = db.rawQuery("select count(_id) from log where state = ? ", new String[]{String.valueOf(state)});
        try {
            if (cursor.moveToNext()) {
                return cursor.getLong(0);
            }
            return 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns the new row id, or -1 when SQLiteDatabase.insert fails, which callers check. A null
     * priority leaves the column NULL, and assembleLogEntity then leaves the entity's priority
     * unset.
     */
    public long insert(String content, int state, Priority priority) {
        ContentValues values = new ContentValues();
        values.put("content", content);
        values.put("create_datetime", dateFormat.format(new Date()));
        values.put("state", state);
        if (priority != null) {
            values.put("priority", priority.name());
        }
        return db.insert("log", null, values);
    }

    public LogEntity query() {
        // An empty selection string adds no WHERE clause, so this returns the first row SQLite
        // yields, of any state, or null when the table is empty.
        Cursor cursor = db.query("log", null, "", null, null, null, null);
        LogEntity logEntity = null;
        if (cursor.moveToNext()) {
            logEntity = assembleLogEntity(cursor);
        }
        cursor.close();
        return logEntity;
    }

    public List<LogEntity> queryAll() {
        Cursor cursor = db.query("log", null, null, null, null, null, null);
        List<LogEntity> logEntities = new ArrayList<>();
        while (cursor.moveToNext()) {
            logEntities.add(assembleLogEntity(cursor));
        }
        cursor.close();
        return logEntities;
    }

    public LogEntity queryById(long id) {
        Cursor cursor = db.query("log", null, "_id = ?", new String[]{String.valueOf(id)}, null, null, null);
        LogEntity logEntity = null;
        if (cursor.moveToNext()) {
            logEntity = assembleLogEntity(cursor);
        }
        cursor.close();
        return logEntity;
    }

    /**
     * length becomes the SQL LIMIT; with no ORDER BY given, the rows come back in whatever order
     * SQLite returns them.
     */
    public List<LogEntity> queryByState(int state, int length) {
        Cursor cursor = db.query("log", null, " state = ? ", new String[]{String.valueOf(state)}, null, null, null,String.valueOf(length));
        List<LogEntity> logEntities = new ArrayList<>();
        while (cursor.moveToNext()) {
            logEntities.add(assembleLogEntity(cursor));
        }
        cursor.close();
        return logEntities;
    }

    /**
     * A null priority filters by state alone and returns rows of every priority; otherwise the
     * stored name must equal priority.name(), such as HIGH, so rows saved without a priority never
     * match that branch.
     */
    public List<LogEntity> queryHead(int state, Priority priority, int length) {
        Cursor cursor;
        if (priority == null) {
            cursor = db.query("log", null, " state = ? ", new String[]{String.valueOf(state)}, null, null, null, String.valueOf(length));
        } else {
            cursor = db.query("log", null, "state = ? and priority = ? ", new String[]{String.valueOf(state),priority.name()}, null, null, null, String.valueOf(length));
        }
        List<LogEntity> logEntities = new ArrayList<>();
        while (cursor.moveToNext()) {
            logEntities.add(assembleLogEntity(cursor));
        }
        cursor.close();
        return logEntities;
    }

    /**
     * Reads columns by name, so column order in the table does not matter; state is not read back.
     * Priority.valueOf throws if the stored text is not a Priority constant name.
     */
    private LogEntity assembleLogEntity(Cursor cursor) {
        int id = cursor.getInt(cursor.getColumnIndex("_id"));
        String content = cursor.getString(cursor.getColumnIndex("content"));
        String createTime = cursor.getString(cursor.getColumnIndex("create_datetime"));
        String priorityStr = cursor.getString(cursor.getColumnIndex("priority"));
        LogEntity logEntity = new LogEntity();
        logEntity.setId(id);
        logEntity.setContent(content);
        logEntity.setCreateTime(createTime);
        if (!TextUtils.isEmpty(priorityStr)) {
            logEntity.setPriority(Priority.valueOf(priorityStr));
        }
        return logEntity;
    }

    /**
     * Each bean goes through the single-bean overload, which catches its own errors, so one failed
     * delete does not stop the rest.
     */
    public void removeFromLogBean(List<LogBean> list) {
        try {
            for (LogBean logBean : list) {
                removeFromLogBean(logBean);
            }
        } catch (Exception e) {
            LogUtil.e(Log.getStackTraceString(e));
        }
    }

    public void removeFromLogBean(LogBean logBean) {
        try {
            if (logBean == null) return;
            long id = logBean.id;
            // An id of -1 marks a bean with no stored row, so there is nothing to delete.
            if (id != -1) {
                db.delete("log", "_id = ?", new String[]{String.valueOf(id)});
            }
        } catch (Exception e) {
            LogUtil.e(Log.getStackTraceString(e));
        }
    }

    /**
     * Null entries are skipped; because the try wraps the whole loop, an exception from one delete
     * ends it for the remaining entries.
     */
    public void removeFromLogEntity(List<LogEntity> list) {
        try {
            for (LogEntity logEntity : list) {
                if (logEntity == null) continue;
                if (logEntity.getId() != -1) {
                    db.delete("log", "_id = ?", new String[]{String.valueOf(logEntity.getId())});
                }
            }
        } catch (Exception e) {
            LogUtil.e(Log.getStackTraceString(e));
        }
    }


    /**
     * Changes only the state column of the bean's row and leaves a bean with id -1 alone. Unlike
     * the remove methods, this method does not catch errors.
     */
    public void updateDBFromLogBean(LogBean logBean, int state) {
        ContentValues values = new ContentValues();
        values.put("state", state);
        long id = logBean.id;
        if (id != -1) {
            db.update("log", values, "_id = ?", new String[]{String.valueOf(id)});
        }
    }

    public void updateDBFromLogEntity(List<LogEntity> logEntities, int state) {
        // One ContentValues holding just the new state is reused for every row in the list.
        ContentValues values = new ContentValues();
        values.put("state", state);
        for (LogEntity logEntity : logEntities) {
            if (logEntity.getId() != -1) {
                db.update("log", values, "_id = ?", new String[]{String.valueOf(logEntity.getId())});
            }
        }
    }

    /**
     * Moves every row in oldState to newState in one statement and returns how many rows changed,
     * for example 0 when no row had oldState.
     */
    public int updateState(int oldState, int newState) {
        ContentValues values = new ContentValues();
        values.put("state", newState);
        return db.update("log", values, "state = ? ", new String[]{String.valueOf(oldState)});
    }
}
