/*
 * Keeps sensor readings in a local SQLite table keyed by device address, channel and time, so that
 * one device channel can be synced, trimmed and read back. initialize stores a context once and
 * getInstance builds the single helper from it, so initialize must run first. Times are written as
 * yyyy-MM-dd HH:mm:ss text, a fixed-width form whose string order matches time order. The
 * newest-time lookup, the range deletes and the parse on read all rely on that. Each method opens
 * the database, does its work and closes it again.
 */
package com.dravelor.weatherstation_v.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.Time;

import com.dravelor.weatherstation_v.data.History;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WSDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "weather_station";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_HISTORY = "history";
    private static final String KEY_DEVICE_ADDRESS = "device_address";
    private static final String KEY_CHANNEL = "channel";
    private static final String KEY_TIME = "time";
    private static final String KEY_TEMPERATURE = "temperature";
    private static final String KEY_PRESSURE = "pressure";
    private static final String KEY_HUMIDITY = "humidity";


    /**
     * Must match the %Y-%m-%d %H:%M:%S pattern used when writing, or rows read back will not
     * parse.
     */
    private static final SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private static Context context;
    private static WSDatabaseHelper instance;

    public static void initialize(Context sContext) {
        // The first context wins; later calls do nothing.
        if (context != null) return;
        context = sContext;
    }

    public synchronized static WSDatabaseHelper getInstance() {
        if (instance == null) {
            instance = new WSDatabaseHelper(context);
        }
        return instance;
    }

    private WSDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        String queryHistory = "CREATE TABLE " + TABLE_HISTORY + "("
                + KEY_DEVICE_ADDRESS + " TEXT NOT NULL,"
                + KEY_CHANNEL + " INTEGER NOT NULL,"
                + KEY_TIME + " DATETIME NOT NULL,"
                + KEY_TEMPERATURE + " DOUBLE NOT NULL,"
                + KEY_PRESSURE + " DOUBLE NOT NULL,"
                + KEY_HUMIDITY + " INTEGER NOT NULL,"
                + "CONSTRAINT pk_history PRIMARY KEY (" +
                KEY_DEVICE_ADDRESS + ", " +
                KEY_CHANNEL + ", " + KEY_TIME +
                ")" + ")";
        db.execSQL(queryHistory);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }

    public Time getLastSynTime(String deviceAddress, int channel) {
        Time time = null;

        SQLiteDatabase db = getReadableDatabase();
        // Sorting the time text in descending order with limit 1 returns the newest row; the text
        // is fixed-width, so 10:05:00 sorts after 09:59:59 on the same day.
        Cursor cursor = db.query(
                TABLE_HISTORY,
                null,
                KEY_DEVICE_ADDRESS + "=? AND " + KEY_CHANNEL + "=?",
                new String[]{deviceAddress, String.valueOf(channel)},
                null,
                null,
                KEY_TIME + " DESC",
                "1");
        if (cursor.moveToFirst()) {
            // The loop runs at most once because of the limit; with no matching rows the method
            // returns null.
            do {
                time = new Time();
                // On a parse failure the Time keeps the value that new Time() gave it.
                try {
                    time.set(dateTimeFormatter.parse(cursor.getString(cursor.getColumnIndex(KEY_TIME))).getTime());
                } catch (ParseException e) {
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return time;
    }

    public void insertHistory(List<History> histories) {
        if (histories == null || histories.size() == 0) return;
        SQLiteDatabase db = getWritableDatabase();

        StringBuilder sb = new StringBuilder();
        // Builds one multi-row INSERT so all readings go in with a single statement; if any row
        // breaks the primary key, the statement fails and none of its rows are stored.
        sb.append("INSERT INTO " + TABLE_HISTORY + " VALUES ");

        // Locale.ENGLISH keeps a dot as the decimal separator in %f, which prints six decimals, so
        // 21.5 becomes 21.500000.
        for (History history : histories) {
            // The device address is quoted and escaped as an SQL string literal
            sb.append(String.format(Locale.ENGLISH, "(%s,%d,'%s',%f,%f,%d),",
                    DatabaseUtils.sqlEscapeString(String.valueOf(history.getDeviceAddress())),
                    history.getChannel(),
                    history.getTime().format("%Y-%m-%d %H:%M:%S"),
                    history.getTemperature(),
                    history.getPressure(),
                    history.getHumidity()));
        }
        // Removes the comma after the last row tuple; two readings give (...),(...), before this
        // step and (...),(...) after it.
        sb.deleteCharAt(sb.lastIndexOf(","));
        db.execSQL(sb.toString());
        db.close();
    }

    public void deleteHistoryBeforeTime(Time time, String deviceAddress, int channel) {
        SQLiteDatabase db = getWritableDatabase();
        // The bound is inclusive, so a row exactly at the given time is deleted too; the time is
        // formatted like the stored values so that the string comparison follows time order.
        db.delete(TABLE_HISTORY,
                KEY_TIME + "<=? AND " + KEY_DEVICE_ADDRESS + "=? AND " + KEY_CHANNEL + "=?",
                new String[]{time.format("%Y-%m-%d %H:%M:%S"), deviceAddress, String.valueOf(channel)});
        db.close();
    }

    public void deleteHistoryAfterTime(Time time, String deviceAddress, int channel) {
        SQLiteDatabase db = getWritableDatabase();
        // Also inclusive, so with the same time argument both deletes remove the row at that exact
        // second.
        db.delete(TABLE_HISTORY,
                KEY_TIME + ">=? AND " + KEY_DEVICE_ADDRESS + "=? AND " + KEY_CHANNEL + "=?",
                new String[]{time.format("%Y-%m-%d %H:%M:%S"), deviceAddress, String.valueOf(channel)});
        db.close();
    }

    public ArrayList<History> getHistory(String deviceAddress, int channel) {
        ArrayList<History> histories = new ArrayList<History>();
        SQLiteDatabase database = getReadableDatabase();
        // No order is requested, so rows come back in whatever order SQLite returns them.
        Cursor cursor = database.query(
                TABLE_HISTORY,
                null,
                KEY_DEVICE_ADDRESS + "=? AND " + KEY_CHANNEL + "=?",
                new String[]{
                        deviceAddress
                        , String.valueOf(channel)},
                null,
                null,
                null,
                null);
        if (cursor.moveToFirst()) {
            do {
                Time time = new Time();
                try {
                    time.set(dateTimeFormatter.parse(cursor.getString(cursor.getColumnIndex(KEY_TIME))).getTime());
                } catch (ParseException e) {
                }
                // Numeric columns are read with getFloat and getInt, so stored DOUBLE values are
                // narrowed to float.
                histories.add(new History(
                        cursor.getString(cursor.getColumnIndex(KEY_DEVICE_ADDRESS)),
                        cursor.getInt(cursor.getColumnIndex(KEY_CHANNEL)),
                        time,
                        cursor.getFloat(cursor.getColumnIndex(KEY_TEMPERATURE)),
                        cursor.getInt(cursor.getColumnIndex(KEY_HUMIDITY)),
                        cursor.getFloat(cursor.getColumnIndex(KEY_PRESSURE))
                ));
            } while (cursor.moveToNext());
        }
        cursor.close();
        database.close();
        return histories;
    }


}
