/*
 * Manages a SQLite database with three tables: a log of GPS fixes (time, position, accuracy,
 * speed, direction), a list of live tracker keys stamped with their insert time, and a set of
 * ignored integer ids. Fixes are written by insertTimeLogEntry, read back as TimeLogItem lists by
 * getTimes, rewritten by id through saveNewItems, and pruned by time. Live tracker keys expire
 * after one minute: inserting a key first removes any earlier copy of it and all expired keys, and
 * getLiveTrackers returns the keys left as a JSON array. addRemoveIgnore toggles an id in the
 * ignore set.
 */
package dc.gpstracker.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import dc.gpstracker.items.TimeLogItem;
import dc.gpstracker.utils.DebugLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

public class AppDbHelper extends SQLiteOpenHelper {

    /**
     * Raising this makes onUpgrade run on existing databases; onCreate runs only when the database
     * is first created.
     */
    static final int DB_VERSION = 3;
    static final String DB_NAME = "gps_tracker_db";

    public final static String TIME_LOG_TABLE = "time_log";
    public final static String LIVE_TRACKERS_TABLE = "live_trackers_table";
    public final static String IGNORE_TABLE = "ignore_table";

    public final static String TIME_LOG_ID = "id";
    public final static String TIME_LOG_TIME = "time";
    public final static String TIME_LOG_LAT = "lat";
    public final static String TIME_LOG_LON = "lon";
    public final static String TIME_LOG_ACU = "acu";
    public final static String TIME_LOG_SPD = "spd";
    public final static String TIME_LOG_DIR = "dir";

    /**
     * The column order here (id, time, lat, lon, acu, spd, dir) is what getTimes relies on when it
     * reads the cursor by index 0 to 6.
     */
    private static final String CREATE_TIME_LOG_TABLE = "CREATE TABLE IF NOT EXISTS "
            + TIME_LOG_TABLE + " (`" + TIME_LOG_ID + "` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, `" + TIME_LOG_TIME
            + "` INTEGER,`" + TIME_LOG_LAT + "` REAL, `" + TIME_LOG_LON + "` REAL, `" + TIME_LOG_ACU + "` REAL, `" + TIME_LOG_SPD + "` REAL, `" + TIME_LOG_DIR + "` REAL)";
    /**
     * There is no key constraint, so one row per key is kept only because insertLiveTracker
     * deletes the key before inserting it.
     */
    private static final String CREATE_LIVE_TRACKERS_TABLE = "CREATE TABLE IF NOT EXISTS "
            + LIVE_TRACKERS_TABLE + " (`key` TEXT,`time` INTEGER)";
    public static final String CREATE_IGNORE_TABLE = "CREATE TABLE IF NOT EXISTS "
            + IGNORE_TABLE + " (`id` INTEGER NOT NULL PRIMARY KEY)";


    final static String TAG = "AppDbHelper";
    Context context;

    public AppDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TIME_LOG_TABLE);
        db.execSQL(CREATE_LIVE_TRACKERS_TABLE);
        db.execSQL(CREATE_IGNORE_TABLE);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Both statements use IF NOT EXISTS, so running them on any upgrade only adds the live
        // tracker and ignore tables where they are missing; the time log table is left unchanged.
        db.execSQL(CREATE_LIVE_TRACKERS_TABLE);
        db.execSQL(CREATE_IGNORE_TABLE);
    }

    /**
     * Synchronized on this helper so concurrent inserts do not interleave their open, insert and
     * close; the debug line formats the time in the device's default time zone.
     */
    public synchronized void insertTimeLogEntry(long time, double lat, double lon, float acu, float spd, float dir) {

        ContentValues values = new ContentValues();
        values.put(TIME_LOG_TIME, time);
        values.put(TIME_LOG_LAT, lat);
        values.put(TIME_LOG_LON, lon);
        values.put(TIME_LOG_ACU, acu);
        values.put(TIME_LOG_SPD, spd);
        values.put(TIME_LOG_DIR, dir);

        SQLiteDatabase db = this.getWritableDatabase();
        long id = db.insert(TIME_LOG_TABLE, null, values);
        new DebugLogger(context,"Inserting to db. ID:"+id+"\n\t\t\t\t\ttime:"+time+" "+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time))+" lat/lng:"+lat+","+lon+" acu:"+acu+" spd:"+spd+" dir:"+dir);
        db.close();
    }


    /**
     * With negative true, only rows whose time is below zero are returned, the same rows
     * deleteNegativeTimes removes; with false, every row is returned. An empty table gives an
     * empty list, because isAfterLast is true for a cursor with no rows.
     */
    public List<TimeLogItem> getTimes(boolean negative) {
        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery;
        if (negative) {
            selectQuery = "SELECT * FROM `" + TIME_LOG_TABLE + "` WHERE `" + TIME_LOG_TIME + "` < 0";
        } else {
            selectQuery = "SELECT * FROM `" + TIME_LOG_TABLE + "`";
        }
        Cursor c = db.rawQuery(selectQuery, null);
        c.moveToFirst();

        List<TimeLogItem> timeLogItems = new ArrayList<>();
        while (!c.isAfterLast()) {
            TimeLogItem item = new TimeLogItem();

            item.setId(c.getInt(0));
            item.setTime(c.getLong(1));
            item.setLat(c.getDouble(2));
            item.setLon(c.getDouble(3));
            item.setAcu(c.getFloat(4));
            item.setSpd(c.getFloat(5));
            item.setDir(c.getFloat(6));

            timeLogItems.add(item);
            c.moveToNext();
        }
        c.close();
        db.close();
        return timeLogItems;

    }

    public void saveNewItems(List<TimeLogItem> timeLogItems) {
        SQLiteDatabase db = this.getWritableDatabase();
        for (TimeLogItem timeLogItem : timeLogItems) {
            ContentValues values = new ContentValues();
            values.put(TIME_LOG_TIME, timeLogItem.getTime());
            values.put(TIME_LOG_LAT, timeLogItem.getLat());
            values.put(TIME_LOG_LON, timeLogItem.getLon());
            values.put(TIME_LOG_ACU, timeLogItem.getAcu());
            values.put(TIME_LOG_SPD, timeLogItem.getSpd());
            values.put(TIME_LOG_DIR, timeLogItem.getDir());

            // Each item updates only the row with its id; an id that matches no row changes
            // nothing, and no rows are added.
            String selection = TIME_LOG_ID + " = " + timeLogItem.getId();
            db.update(TIME_LOG_TABLE, values, selection, null);
        }
        db.close();
    }

    public void deleteNegativeTimes() {
        SQLiteDatabase db = this.getWritableDatabase();
        String deleteQuery = "DELETE FROM `" + TIME_LOG_TABLE + "` WHERE `" + TIME_LOG_TIME + "` < 0";
        db.execSQL(deleteQuery);
        db.close();
    }

    public void clearOldEntries() {
        // 24 * 60 * 30 * 1000 = 43,200,000 ms: entries logged longer ago than this, counted back
        // from the current time, are deleted.
        long timeDiff = 24 * 60 * 30 * 1000;
        SQLiteDatabase db = this.getWritableDatabase();
        String deleteQuery = "DELETE FROM `" + TIME_LOG_TABLE + "` WHERE `" + TIME_LOG_TIME + "` < ?";
        db.execSQL(deleteQuery, new Object[]{System.currentTimeMillis() - timeDiff});
        db.close();
    }

    public void clearTimes() {
        SQLiteDatabase db = this.getWritableDatabase();
        // An empty where clause deletes every row; resetting SQLITE_SEQUENCE makes the next
        // AUTOINCREMENT id start again at 1.
        db.delete(TIME_LOG_TABLE, "", null);
        db.execSQL("UPDATE SQLITE_SEQUENCE SET SEQ=0 WHERE NAME='" + TIME_LOG_TABLE + "'");
        db.close();
    }

    public synchronized void insertLiveTracker(String key) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deleting first leaves at most one row for this key, so the fresh time stamp below
        // restarts the key's one-minute window.
        removeFcmKey(key);
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("time", System.currentTimeMillis());
        db.insert(LIVE_TRACKERS_TABLE, null, values);
        db.close();
    }

    // Removes the given key together with all trackers older than one minute
    public void removeFcmKey(String fcmId) {
        SQLiteDatabase db = this.getWritableDatabase();
        long timeLimit = System.currentTimeMillis() - 60000L;
        String deleteQuery = "DELETE FROM `" + LIVE_TRACKERS_TABLE + "` WHERE `key` = ? OR `time` < " + timeLimit;
        db.execSQL(deleteQuery, new Object[]{fcmId});
    }

    public void removeTimedOutFcmKeys() {
        SQLiteDatabase db = this.getWritableDatabase();

        // 60000 ms is one minute: at now = 1,000,000, every row with a time below 940,000 is
        // removed.
        long timeLimit = System.currentTimeMillis() - 60000L;
        String deleteQuery = "DELETE FROM `" + LIVE_TRACKERS_TABLE + "` WHERE `time` < " + timeLimit;

        db.execSQL(deleteQuery);
    }

    /**
     * Returns the key of each stored row in cursor order; expired keys are still included unless a
     * removal has run before this call.
     */
    public JSONArray getLiveTrackers() {
        String selectQuery = "SELECT `key` FROM `" + LIVE_TRACKERS_TABLE + "`";
        Cursor c = getReadableDatabase().rawQuery(selectQuery, null);
        c.moveToFirst();
        JSONArray array = new JSONArray();
        while (!c.isAfterLast()) {
            array.put(c.getString(0));
            c.moveToNext();
        }
        c.close();
        return array;
    }

    public int countLiveTrackers() {
        SQLiteDatabase db = this.getWritableDatabase();
        int counter=0;

        // COUNT(*) always yields exactly one row, so the loop sets counter once; an empty table
        // gives 0.
        String countQuery = "SELECT  COUNT(*) FROM " + LIVE_TRACKERS_TABLE ;
        Cursor cursor = db.rawQuery(countQuery, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            counter = cursor.getInt(0);
            cursor.moveToNext();
        }

        cursor.close();
        db.close();
        return counter;
    }

    /**
     * Toggles membership: an id already in the list is deleted, otherwise it is inserted, so two
     * calls with the same id leave the table as it was.
     */
    public void addRemoveIgnore(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        if (getIgnoreList().contains(id)) {
            String deleteQuery = "DELETE FROM " + IGNORE_TABLE + " WHERE `id` = " + id;
            db.execSQL(deleteQuery);
        } else {
            ContentValues values = new ContentValues();
            values.put("id", id);
            db.insert(IGNORE_TABLE, null, values);
        }
    }

    public List<Integer> getIgnoreList() {
        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery = "SELECT * FROM `" + IGNORE_TABLE + "`";
        List<Integer> idList = new ArrayList<>();
        Cursor c = db.rawQuery(selectQuery, null);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            // Column 0 is the table's only column, id.
            idList.add(c.getInt(0));
            c.moveToNext();
        }
        c.close();
        return idList;
    }

}
