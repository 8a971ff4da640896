/*
 * Loads program guide entries for a channel through StalkerAPI and shows them in a ListView. A
 * GetEPG overload stores the entries in epgcurarr. A Show method then copies them into one
 * adapter, created on first use and cleared on each call, and attaches it to the given list. The
 * date helpers turn a day offset from today into local midnight, either in epoch seconds or as a
 * readable label.
 */
package com.mironor.stb;

import android.content.Context;
import android.widget.ListView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class CustomEPG {

    EPGCustomAdapter epgcuradapter;
    ArrayList<StalkerAPI.RTVEPGItem> epgcurarr;
    Context mContext;
    int epgLayoutRes;
    StalkerAPI tvapi;

    CustomEPG(Context context, int aRes)
    {
        mContext = context;
        tvapi = new StalkerAPI();
        epgLayoutRes = aRes;
    }

    public void GetEPG(int channelID)
    {
        epgcurarr = tvapi.getCurEPG(channelID);
    }

    public void GetEPG(int channelID, long ts, long te)
    {
        epgcurarr = tvapi.getCurEPG(channelID, ts, te);
    }

    public void ShowCurrentEPG(ListView epgView)
    {
        // Created once and reused, so the earlier entries are cleared before the new ones are
        // added.
        if (epgcuradapter == null)
            epgcuradapter = new EPGCustomAdapter(mContext, epgLayoutRes);

        epgcuradapter.clear();

        if (epgcurarr!=null)
            epgcuradapter.addAll(epgcurarr);
        epgcuradapter.notifyDataSetChanged();
        epgcuradapter.notifyDataSetInvalidated();

        epgView.setAdapter(epgcuradapter);
    }

    public void ShowDayEPG(ListView epg, boolean inArchive)
    {
        if (epgcuradapter == null)
            epgcuradapter = new EPGCustomAdapter(mContext, epgLayoutRes);

        epgcuradapter.clear();

        // A failed load or no load at all leaves epgcurarr null, and the list then stays empty.
        if (epgcurarr!=null)
            epgcuradapter.addAll(epgcurarr);
        epgcuradapter.notifyDataSetChanged();
        epgcuradapter.notifyDataSetInvalidated();

        epg.setAdapter(epgcuradapter);
    }

    public long getEpochTimeShifted(int dayShift)
    {
        long curTime;
        SimpleDateFormat formatDay = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
        curTime = System.currentTimeMillis();
        // Formatting only the date drops the time of day, so parsing it back yields local
        // midnight; dayShift 1 gives tomorrow's midnight in seconds and -1 gives yesterday's.
        String curDate = formatDay.format(curTime + dayShift*86400000L);

        try {
            curTime = formatDay.parse(curDate).getTime() / 1000;
        } catch (ParseException e) {
            e.printStackTrace();
            // On a parse failure it returns the current time in seconds, without the day shift.
            curTime = curTime / 1000;
        }

        return curTime;
    }

    public String getDateShifted(int dayShift)
    {
        SimpleDateFormat formatDay = new SimpleDateFormat("MM/dd, EEEE", Locale.getDefault());
        // Seconds are turned back into milliseconds and shown as month/day plus the full weekday
        // name in the default locale.
        return formatDay.format(getEpochTimeShifted(dayShift)*1000);
    }

    public StalkerAPI.RTVEPGItem getCurrentProgram(int position)
    {
        StalkerAPI.RTVEPGItem curProgram = null;
        try {
            // A null list or an out-of-range position is printed and yields null.
            curProgram = epgcurarr.get(position);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        return  curProgram;
    }
}
