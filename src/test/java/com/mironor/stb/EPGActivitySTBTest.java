/*
 * Tests the programme guide screen, opened for a channel id and an archive flag passed as intent
 * extras. Clicking calendar row d asks for the day shifted back d days, and the day list then
 * shows that day's programmes. Rows of an archive channel carry a visible R mark, and only a
 * marked row starts TVPlayerSTB with the programme as JSON. Every click is followed by
 * Portal.pass, so the request thread can finish and the main looper can post the result.
 */
package com.mironor.stb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class EPGActivitySTBTest {

    /**
     * Logs in before building the activity, then allows 500 ms of app time for the first load.
     */
    EPGActivitySTB open(int channel, int archive) throws Exception {
        Portal.login();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EPGActivitySTB.class)
                .putExtra("prg_id", channel).putExtra("archive", archive);
        EPGActivitySTB epg = Robolectric.buildActivity(EPGActivitySTB.class, intent).setup().get();
        Portal.pass(500);
        return epg;
    }

    /**
     * Builds the row view from the adapter, so the test does not depend on which rows the list has
     * laid out.
     */
    View showDay(EPGActivitySTB epg, int day, int row) throws Exception {
        ListView calendar = epg.findViewById(R.id.epgCalendarList);
        calendar.performItemClick(null, day, day);
        Portal.pass(500);
        ListView list = epg.findViewById(R.id.epgDayList);
        return list.getAdapter().getView(row, null, list);
    }

    @Test
    public void yesterdaysProgrammesOfAnArchiveChannelCarryTheRMark() throws Exception {
        EPGActivitySTB epg = open(11, 1);
        View first = showDay(epg, 1, 0);
        assertEquals(4, ((ListView) epg.findViewById(R.id.epgDayList)).getCount());
        assertEquals("Night News", ((TextView) first.findViewById(R.id.cur_epg_program)).getText().toString());
        assertEquals("00:00", ((TextView) first.findViewById(R.id.cur_epg_time)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.R_symbol).getVisibility());

        ListView list = epg.findViewById(R.id.epgDayList);
        list.performItemClick(first, 0, 0);
        Intent player = shadowOf(epg).getNextStartedActivity();
        assertEquals(TVPlayerSTB.class.getName(), player.getComponent().getClassName());
        // The player receives the programme as a JSON string in the params extra; decoding it back
        // into RTVEPGItem shows which programme was chosen.
        assertEquals("Night News", new Gson().fromJson(player.getStringExtra("params"), StalkerAPI.RTVEPGItem.class).name);
    }

    @Test
    public void calendarListsSevenDaysAndAsksTheChosenDaysWindow() throws Exception {
        EPGActivitySTB epg = open(11, 1);
        ListView calendar = epg.findViewById(R.id.epgCalendarList);
        assertEquals(7, calendar.getCount());
        // Row 0 is today and row 6 is six days back, so the calendar runs from newest to oldest.
        assertEquals(epg.dayepg.getDateShifted(0), calendar.getItemAtPosition(0));
        assertEquals(epg.dayepg.getDateShifted(-6), calendar.getItemAtPosition(6));
        showDay(epg, 3, 0);
        // Row 3 shows the day three days back. Every start must fall within 86400 seconds of that
        // day's start: from + 86399 passes, from + 86400 fails.
        long from = epg.dayepg.getEpochTimeShifted(-3);
        for (int i = 0; i < 4; i++) {
            long start = epg.dayepg.getCurrentProgram(i).start;
            assertTrue(start >= from && start < from + 86400);
        }
    }

    @Test
    public void unmarkedProgrammeOpensNothing() throws Exception {
        EPGActivitySTB epg = open(12, 0);
        View first = showDay(epg, 1, 0);
        assertEquals(View.INVISIBLE, first.findViewById(R.id.R_symbol).getVisibility());
        ((ListView) epg.findViewById(R.id.epgDayList)).performItemClick(first, 0, 0);
        assertNull(shadowOf(epg).getNextStartedActivity());
    }

    @Test
    public void aSlowerEarlierDayDoesNotReplaceTheChosenDay() throws Exception {
        EPGActivitySTB epg = open(11, 1);
        long slowDay = epg.dayepg.getEpochTimeShifted(-1);
        // The subclass delays only the request for day −1, by 300 ms through Portal.late, so its
        // answer arrives after the one for day −2. The list must still show day −2, so a late
        // answer to an earlier click is dropped.
        epg.dayepg.tvapi = new StalkerAPI() {
            @Override
            public ArrayList getCurEPG(int channel, long from, long to) {
                ArrayList programmes = super.getCurEPG(channel, from, to);
                return from == slowDay ? Portal.late(programmes) : programmes;
            }
        };
        ListView calendar = epg.findViewById(R.id.epgCalendarList);
        calendar.performItemClick(null, 1, 1);
        calendar.performItemClick(null, 2, 2);
        // 1000 ms covers both requests, the delayed one included, before the list is read.
        Portal.pass(1000);
        ListView list = epg.findViewById(R.id.epgDayList);
        assertEquals(epg.dayepg.getEpochTimeShifted(-2), ((StalkerAPI.RTVEPGItem) list.getItemAtPosition(0)).start);
    }

    @Test
    public void dayOfAChannelThePortalDoesNotKnowStaysEmpty() throws Exception {
        // The portal returns no programmes for channel 99, and the list stays empty instead of
        // failing.
        EPGActivitySTB epg = open(99, 0);
        assertEquals(0, ((ListView) epg.findViewById(R.id.epgDayList)).getCount());
    }
}
