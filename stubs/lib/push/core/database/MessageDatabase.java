// Stand-in for the push SDK core's lib.push.core.database.MessageDatabase: the received messages
// (by msgId, with read/click flags) in SQLite, so a message is shown once and can be marked read.
package lib.push.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import lib.push.core.model.MessageRecord;

public class MessageDatabase extends SQLiteOpenHelper {
    private static MessageDatabase instance;
    private final Context context;

    private MessageDatabase(Context context) {
        super(context, "push_message.db", null, 1);
        this.context = context;
    }

    public static synchronized MessageDatabase getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new MessageDatabase(appContext);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE message (msg_id TEXT PRIMARY KEY, read_flag TEXT, click_flag TEXT,"
                + " expire_time TEXT, status TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The stored message with this msgId, or null. */
    public MessageRecord selectMessage(String msgId) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT msg_id, read_flag, click_flag, expire_time, status FROM message WHERE msg_id = ?",
                new String[]{msgId})) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            MessageRecord record = new MessageRecord();
            record.msgId = cursor.getString(0);
            record.readFlag = cursor.getString(1);
            record.clickFlag = cursor.getString(2);
            record.expireTime = cursor.getString(3);
            record.status = cursor.getString(4);
            return record;
        }
    }

    public long insertMessage(MessageRecord record) {
        ContentValues values = new ContentValues();
        values.put("msg_id", record.msgId);
        values.put("read_flag", record.readFlag);
        values.put("click_flag", record.clickFlag);
        values.put("expire_time", record.expireTime);
        values.put("status", record.status);
        return getWritableDatabase().insert("message", null, values);
    }

    public int updateReadFlag(String msgId, String readFlag) {
        ContentValues values = new ContentValues();
        values.put("read_flag", readFlag);
        return getWritableDatabase().update("message", values, "msg_id = ?", new String[]{msgId});
    }
}
