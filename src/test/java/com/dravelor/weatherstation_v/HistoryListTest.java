/*
 * Opens channel 1's temperature history from a paired home screen, then its days list. It checks
 * the rows and what each way out of the list does to the history screen. The three exits are a
 * tapped day, the all-days button and a refresh, and each is returned to the history screen
 * through AppRun.back.
 */
package com.dravelor.weatherstation_v;

import android.app.Activity;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dravelor.weatherstation_v.ui.activity.HistoryListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The days list and what choosing a day shows. */
@RunWith(RobolectricTestRunner.class)
public class HistoryListTest {
    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void daysListShowsEachDayAndChoosesTheGraph() throws Exception {
        Activity main = AppRun.paired();
        Activity history = HistoryTest.openHistory(main, 2, R.id.temperature_tv);
        shadowOf(history).clickMenuItem(R.id.history_menu_item);
        Activity days = AppRun.next(history);
        assertTrue(days instanceof HistoryListActivity);

        ListView list = days.findViewById(R.id.history_list);
        // There are seven rows. Row d covers hours 24d to 24d+24, counted back from this hour, so
        // row 0 is today.
        assertEquals(7, list.getAdapter().getCount());
        for (int day = 0; day < 7; day++) {
            View row = list.getAdapter().getView(day, null, list);
            float[] range = HistoryTest.range("history.ch1.temperature", 24 * day, 24 * day + 24);
            assertEquals(String.format("%.1f", range[0]), text(row, R.id.high_degree_tv));
            assertEquals(String.format("%.1f", range[1]), text(row, R.id.low_degree_tv));
        }

        // Row 2 is two days back, which the history screen then shows as a single date.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        AppRun.back(days, history);
        Calendar twoDaysAgo = Calendar.getInstance();
        twoDaysAgo.add(Calendar.DAY_OF_YEAR, -2);
        assertEquals(DateFormat.format("yyyy/MM/dd", twoDaysAgo).toString(), HistoryTest.text(history, R.id.dateTextView));

        shadowOf(history).clickMenuItem(R.id.history_menu_item);
        days = AppRun.next(history);
        days.findViewById(R.id.btn_show_all_day).performClick();
        AppRun.back(days, history);
        Calendar weekAgo = Calendar.getInstance();
        weekAgo.add(Calendar.DAY_OF_YEAR, -6);
        // All days shows a range from six days ago to today, seven days in all.
        assertEquals(DateFormat.format("MM/dd", weekAgo) + " - " + DateFormat.format("MM/dd", Calendar.getInstance()),
                HistoryTest.text(history, R.id.dateTextView));

        shadowOf(history).clickMenuItem(R.id.history_menu_item);
        days = AppRun.next(history);
        shadowOf(days).clickMenuItem(R.id.historyRefresh);
        AppRun.back(days, history);
        AppRun.idle(10);
        // The refresh adds a second command to the station after the one sent when the history
        // first opened.
        assertEquals(2, AppRun.station.getCommands().size());
    }
}
