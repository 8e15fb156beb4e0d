/*
 * Reads every row of the EVENTS table, oldest creattime first, into a JSONArray of objects that
 * hold each row's creattime and clickdata as strings. The create and upgrade hooks do nothing, so
 * the table and both columns must already exist in the named database file.
 */
package cn.thinkingdata.analytics.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public final class EventDbHelper extends SQLiteOpenHelper {

    public final JSONArray queryEvents() {
        Cursor cursor = null;
        JSONArray events = new JSONArray();

        try {
            SQLiteDatabase database = this.getReadableDatabase();
            cursor = database.rawQuery("SELECT * FROM EVENTS ORDER BY creattime", null);

            while (cursor.moveToNext()) {
                JSONObject event = new JSONObject();
                event.put("creattime", cursor.getString(cursor.getColumnIndex("creattime")));
                event.put("clickdata", cursor.getString(cursor.getColumnIndex("clickdata")));
                events.put(event);
            }

            // If anything throws, the catch falls through to the return below with whatever rows
            // were added so far, which may be none.
            return events;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing the helper closes its database after every query, and the next
            // getReadableDatabase call opens it again.
            this.close();
            if (null != cursor) {
                cursor.close();
            }
        }
        return events;
    }

    @Override
    public final void onCreate(SQLiteDatabase database) {

    }

    @Override
    public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

    }

    public EventDbHelper(Context context, String name,
                         SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }
}
