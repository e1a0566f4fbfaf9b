/*
 * Keeps received notices in a single SQLite table, tblMessage, through one process-wide instance
 * whose database is opened for writing at init. loadMessages reads rows newest first into Notice
 * objects. saveMessage inserts a notice unless a row with the same userid and msgid already
 * exists. deleteTypedMessages removes every row whose type is not 0. init must be called before
 * getInstance, which returns null until then. The nested helper creates the table and, on a
 * version change, adds the msgid column.
 */
package com.torraren.bicyclexa.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torraren.bicyclexa.model.Notice;

import app.update.DateUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息列表数据
 */
public class MessageDatabase {


    DatabaseHelper helper;
    private SQLiteDatabase database;
    private static MessageDatabase instance = null;

    private MessageDatabase(Context context) {
        helper = new DatabaseHelper(context);
        database = helper.getWritableDatabase();
    }

    /**
     * Returns null until init has run, so init must be called first.
     */
    public static MessageDatabase getInstance() {
        return instance;
    }

    /**
     * Later calls are ignored, so the database is opened once per process.
     */
    public static void init(Context application) {
        if (instance == null) {
            instance = new MessageDatabase(application);
        }
    }

    public boolean deleteTypedMessages() {
        // delete returns the number of removed rows; false means no row had a non-zero type.
        if (database.delete("tblMessage", "type<>0", null) > 0) {

            return true;
        }
        return false;
    }

    public List<Notice> loadMessages () {
        String[] columns = {"msgid","type", "title", "detail", "time", "keep"};
        List<Notice> noticeList = new ArrayList<>();
        // Only rows whose userid is "0" are read, ordered by time descending. The index passed to
        // each getter in the loop follows the order of the columns array.
        Cursor cursor = database.query("tblMessage", columns, "userid=?", new String[]{"0"}, null, null, "time desc");
        if (cursor == null) {
            return noticeList;
        }
        while (cursor.moveToNext()) {
            Notice notice = new Notice();
            notice.setId(cursor.getInt(0));
            notice.setType(cursor.getInt(1));
            notice.setTitle(cursor.getString(2));
            notice.setContent(cursor.getString(3));
            notice.setSendTime(cursor.getString(4));
            // The keep column becomes the read flag; saveMessage never writes keep.
            notice.setReadFlag(cursor.getInt(5));
            noticeList.add(notice);
        }
        cursor.close();
        return noticeList;
    }

    public boolean saveMessage(Notice notice) {
        // The notice's read flag is used as the userid in this lookup and in the insert below. A
        // matching row means the notice is already stored, and false is returned without
        // inserting.
        String sql = "select id from tblMessage where userid=" + notice.getReadFlag() + " and msgid=" + notice.getId();
        Cursor cursor = database.rawQuery(sql, null);
        if ((cursor != null) && cursor.moveToNext()) {
            cursor.close();
            return false;
        }
        if (cursor != null) {
            cursor.close();
        }

        ContentValues values = new ContentValues();
        values.put("msgid", notice.getId());
        values.put("type", notice.getType());
        values.put("title", notice.getTitle());
        values.put("detail", notice.getContent());
        values.put("userid", notice.getReadFlag());
        // The send time is reformatted by DateUtils.formatDisplay before it is stored, while
        // loadMessages hands back the stored text unchanged.
        values.put("time", DateUtils.formatDisplay(notice.getSendTime()));
        // insert returns -1 on failure, which maps to false.
        long _new_row_id = database.insert("tblMessage", "null", values);
        if (_new_row_id != -1) {
            return true;
        }
        return false;
    }



    private static class DatabaseHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "umbrella.db";
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade on a database created with a
         * lower version.
         */
        private static final int DATABASE_VERSION = 20210826;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // id is the row key and msgid holds the notice's own id. time takes the insert time
            // when no value is supplied.
            String CREATE_TABLE_MESSAGE = "CREATE TABLE tblMessage (id INTEGER primary key autoincrement"
                    + ",type INTEGER"
                    + ",title TEXT"
                    + ",detail TEXT"
                    + ",userid Text"
                    + ",msgid INTEGER"
                    + ",time DATETIME DEFAULT CURRENT_TIMESTAMP,keep INTEGER" + ");";
            db.execSQL(CREATE_TABLE_MESSAGE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The same statement runs for every version step, and no other schema change is
            // applied.
            String alterSql = "alter table tblMessage add msgid integer";
            db.execSQL(alterSql);
        }
    }

}
