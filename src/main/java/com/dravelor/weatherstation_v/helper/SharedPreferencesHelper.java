/*
 * Stores last-sync times in an app-private preferences file as epoch milliseconds: one global
 * timestamp and one per channel id. initialize must run first, because getInstance returns the
 * shared instance only once a context is stored. Getters turn a missing key into null.
 */
package com.dravelor.weatherstation_v.helper;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SharedPreferencesHelper {

    private static Context context;
    private static SharedPreferences mUserPrefs;
    private static SharedPreferencesHelper instance;

    /**
     * Only the first call takes effect; later calls keep the first context and preferences file.
     */
    public static void initialize(Context sContext) {
        if (mUserPrefs != null) return;
        context = sContext;
        mUserPrefs = context.getSharedPreferences("com.dravelor.weatherstation",
                Context.MODE_PRIVATE);
    }

    public synchronized static SharedPreferencesHelper getInstance() {
        // Returns null until initialize has stored a context.
        if (context == null) return null;
        if (instance == null) {
            instance = new SharedPreferencesHelper();
        }
        return instance;
    }

    private Context getContext() {
        if (context != null) return context;
        return null;
    }

    private static final SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm");

    private SharedPreferencesHelper() {
    }


    private final static String KEY_LAST_SYNC_TIMESTAMP = "pref_last_sync_timestamp";

    public Date getLastSyncTimestamp() {
        // -1 marks a missing key, so an absent timestamp comes back as null rather than as the
        // epoch.
        long timeMillSeconds = mUserPrefs.getLong(KEY_LAST_SYNC_TIMESTAMP, -1);
        return timeMillSeconds == -1 ? null : new Date(timeMillSeconds);
    }

    public void setLastSyncTimestamp(Date date) {
        setPreferenceValue(KEY_LAST_SYNC_TIMESTAMP,
                date.getTime());
    }

    private final static String KEY_LAST_SYNC_TIMESTAMP_OF_CHANNEL = "pref_last_sync_timestamp_of_channel";

    public Date getLastSyncTimestampOfChannel(int id) {
        long timeMillSeconds = mUserPrefs.getLong(
                KEY_LAST_SYNC_TIMESTAMP_OF_CHANNEL + id, -1);
        return timeMillSeconds == -1 ? null : new Date(timeMillSeconds);
    }

    public void setLastSyncTimestampOfChannel(int id, Date date) {
        setPreferenceValue(
                KEY_LAST_SYNC_TIMESTAMP_OF_CHANNEL + id,
                date.getTime());
    }

    private void setPreferenceValue(final String key, final long value) {
        final SharedPreferences.Editor editor = mUserPrefs.edit();
        editor.putLong(key, value);
        // commit writes to disk before returning; its boolean result is not checked.
        editor.commit();
    }
}
