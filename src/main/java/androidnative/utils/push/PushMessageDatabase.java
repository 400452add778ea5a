/*
 * Keeps push channel records in the SQLite table t_push_message through one shared helper and one
 * writable connection. saveMessages parses a server response, turns each entry of data.list into a
 * PushMessage and passes it to saveMessage. saveMessage uses push_mark as the key: it inserts when
 * no row has that mark, updates when the stored push_id differs, and writes nothing when the id is
 * the same. findPushIdByMark reads the stored push_id back for a mark. Only saveMessages is
 * synchronized; saveMessage and writeMessage can still be called directly without that lock.
 */
package androidnative.utils.push;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import androidnative.App;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushMessageDatabase extends SQLiteOpenHelper {

    private static final String TAG = PushMessageDatabase.class.getSimpleName();

    /**
     * Declared volatile so the double-checked locking in getInstance never hands another thread a
     * reference to a half-built helper.
     */
    private static volatile PushMessageDatabase instance = null;

    private SQLiteDatabase database;

    public static PushMessageDatabase getInstance(){
        if(instance == null){
            synchronized (PushMessageDatabase.class){
                if(instance == null){
                    instance = new PushMessageDatabase();
                }
            }
        }
        return instance;
    }

    private PushMessageDatabase() {
        // Uses the application context, so the helper does not hold on to any Activity. The
        // database is named "push_message_db" at version 1; raising that number makes onUpgrade
        // run.
        super(App.getInstance(), "push_message_db", null, 1);
        // The connection is opened once here and reused by every query, so onCreate or onUpgrade
        // runs inside the first getInstance call.
        database = this.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // 创建表;
        String sql = "CREATE TABLE t_push_message(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "push_id TEXT NOT NULL," +
                "push_name TEXT ," +
                "device_mark TEXT," +
                "push_type TEXT ," +
                "push_sort TEXT ," +
                "push_mark TEXT )" ;
        // push_mark has no unique constraint. Only the check in saveMessage keeps one row per
        // mark, and push_sort is declared TEXT, so the integer sort is stored with text affinity.
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version increase drops every stored row and rebuilds the empty table; nothing is
        // migrated.
        if (oldVersion < newVersion) {
            db.execSQL("DROP TABLE IF EXISTS t_push_message");
            onCreate(db);
        }
    }

    /**
     * There is no transaction, so if one entry fails, the entries before it stay saved and the
     * rest of the list is skipped. A malformed document or a missing data or list key is only
     * logged.
     */
    public synchronized void saveMessages(String json){
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONObject data = jsonObject.getJSONObject("data");
            JSONArray lists = data.getJSONArray("list");
            for (int i = 0; i< lists.length(); i++){
                JSONObject obj = lists.getJSONObject(i);
                // optString and optInt return "" and 0 for missing keys, so absent fields are
                // stored as empty strings and sort 0, never null.
                String id = obj.optString("id");
                String push_name = obj.optString("push_name");
                String push_remark = obj.optString("push_remark");
                String channel_type = obj.optString("channel_type");
                String remark = obj.optString("remark");
                int sort = obj.optInt("sort");
                PushMessage message = new PushMessage();
                message.setPushId(id);
                message.setPushName(push_name);
                message.setDeviceMark(push_remark);
                message.setPushType(channel_type);
                message.setSort(sort);
                message.setPushMark(remark);
                saveMessage(message);
            }

        } catch (Exception e){
            Log.i(TAG, "" + e.getMessage());
            e.printStackTrace();
        }
    }

    public void saveMessage(PushMessage message){
        String sql = "push_mark" + "=?";
        // Selects every row whose push_mark equals the incoming mark; only the first row is
        // examined below.
        Cursor cursor = this.database.query("t_push_message", null, sql, new String[]{message.getPushMark()}, null, null, null);
        // With no cursor, nothing can be compared, so the message is inserted as new.
        if (cursor == null) {
            this.writeMessage(message, false);
            return;
        }
        if (!cursor.moveToFirst()){
            this.writeMessage(message, false);
        } else {
            String channel_id = cursor.getString(cursor.getColumnIndex("push_id"));
            // TextUtils.equals counts two nulls as equal. When the ids match, nothing is written,
            // even if the name, type or sort changed; for example, stored id "7" and incoming id
            // "7" with a new name leave the old name in place.
            if (TextUtils.equals(message.getPushId(), channel_id)){
                Log.i("Catch", "channel id is new , not update");
            } else {
                // Reached only when a row with this mark exists under a different id; every row
                // with that mark is rewritten.
                this.writeMessage(message, true);
            }
        }
        cursor.close();
    }

    public void writeMessage(PushMessage message, boolean isUpdate) {
        ContentValues values = new ContentValues();
        // The update leaves push_mark out of the values because it is the WHERE key and stays the
        // same.
        if(isUpdate){
            values.put("push_id", message.getPushId());
            values.put("push_name", message.getPushName());
            values.put("push_type", message.getPushType());
            values.put("push_sort", message.getSort());
            values.put("device_mark", message.getDeviceMark());
            // 更新
            String updateSql = "push_mark" + "=?";
            this.database.update("t_push_message", values, updateSql, new String[]{message.getPushMark()});
        } else {
            // 存入
            values.put("push_id", message.getPushId());
            values.put("push_name", message.getPushName());
            values.put("push_mark", message.getPushMark());
            values.put("push_type", message.getPushType());
            values.put("push_sort", message.getSort());
            values.put("device_mark", message.getDeviceMark());
            // "push_mark" is the null-column hack, which is used only for an empty ContentValues;
            // here the values always hold six columns.
            this.database.insert("t_push_message", "push_mark", values);
        }
    }

    /**
     * Returns null when the query yields no cursor or no rows. Otherwise the loop keeps
     * overwriting pushId, so with duplicate marks the last row's push_id wins.
     */
    public String findPushIdByMark(String mark){
        String pushId = null;
        String sql = "push_mark" + "=?";
        Cursor cursor = this.database.query("t_push_message", null, sql, new String[]{mark}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                try {
                    do {
                        pushId = cursor.getString(cursor.getColumnIndex("push_id"));
                    } while (cursor.moveToNext());
                } catch (Exception e){
                    // If reading a row fails, the push_id from the previous row, or null, is
                    // returned; the cursor is still closed in finally.
                    e.printStackTrace();
                } finally {
                    cursor.close();
                }
            } else {
                cursor.close();
            }
        }
        return pushId;
    }
}
