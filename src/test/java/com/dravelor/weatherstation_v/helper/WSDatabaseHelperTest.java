/*
 * Writes hourly history rows for two channels of one station and one channel of another, then
 * checks reading, the last sync time and deletion by time. Times count back from
 * Utilities.getCurrentTimeToHour in whole hours, and getNumberOfHourfromTime turns a stored time
 * back into that count.
 */
package com.dravelor.weatherstation_v.helper;

import android.text.format.Time;

import com.dravelor.weatherstation_v.AppRun;
import com.dravelor.weatherstation_v.data.History;
import com.dravelor.weatherstation_v.utilities.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The stored history rows and their times. */
@RunWith(RobolectricTestRunner.class)
public class WSDatabaseHelperTest {
    private static final String STATION = "3C:71:BF:00:21:8A";

    private static ArrayList<History> hours(String address, int channel, Time last, int count) {
        ArrayList<History> rows = new ArrayList<History>();
        // Counts down so rows go oldest first: with count 10 and last set two hours back, i = 9
        // gives eleven hours back and i = 0 gives two, the newest row, holding 20, 40 and 1000.
        for (int i = count - 1; i >= 0; i--) {
            rows.add(new History(address, channel, Utilities.getOffsetTime(last, Calendar.HOUR, -i), 20 + i, 40 + i, 1000 + i));
        }
        return rows;
    }

    @Test
    public void rowsKeepTheirTimesPerStationAndChannel() throws Exception {
        AppRun.phone(null);
        WSDatabaseHelper.initialize(AppRun.app());
        WSDatabaseHelper db = WSDatabaseHelper.getInstance();
        Time now = Utilities.getCurrentTimeToHour();
        // Before any insert, the channel has no last sync time.
        assertNull(db.getLastSynTime(STATION, 1));

        db.insertHistory(hours(STATION, 1, Utilities.getOffsetTime(now, Calendar.HOUR, -2), 10));
        db.insertHistory(hours(STATION, 2, now, 4));
        db.insertHistory(hours("other", 1, now, 4));

        assertEquals(2, Utilities.getNumberOfHourfromTime(db.getLastSynTime(STATION, 1)));
        ArrayList<History> rows = db.getHistory(STATION, 1);
        assertEquals(10, rows.size());
        History newest = rows.get(9);
        assertEquals(20f, newest.getTemperature(), 1e-4);
        assertEquals(40, newest.getHumidity());
        assertEquals(1000f, newest.getPressure(), 1e-4);
        assertEquals(11, Utilities.getNumberOfHourfromTime(rows.get(0).getTime()));

        // both cut-offs are inclusive, and touch only that station's channel
        db.deleteHistoryBeforeTime(Utilities.getOffsetTime(now, Calendar.HOUR, -9), STATION, 1);
        db.deleteHistoryAfterTime(Utilities.getOffsetTime(now, Calendar.HOUR, -3), STATION, 1);
        // Channel 1 held hours 11 to 2 back; the inclusive cuts remove 11 to 9 and 3 to 2, leaving
        // 8 to 4: five rows, the newest 4 hours back.
        assertEquals(5, db.getHistory(STATION, 1).size());
        assertEquals(4, Utilities.getNumberOfHourfromTime(db.getLastSynTime(STATION, 1)));
        assertEquals(4, db.getHistory(STATION, 2).size());
        assertEquals(4, db.getHistory("other", 1).size());
    }
}
