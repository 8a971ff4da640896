/*
 * Turns guide entries into list rows showing the start time, the programme name and an archive
 * marker. getView reuses recycled rows through a ViewHolder kept in each row's tag, so lookups by
 * id run only when a row is first inflated.
 */
package com.mironor.stb;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class EPGCustomAdapter extends ArrayAdapter<StalkerAPI.RTVEPGItem> {
    int resource;
    Context mContext;

    EPGCustomAdapter(Context context, int resource) {
        super(context, resource);
        this.mContext = context;
        this.resource = resource;
    }

    static class ViewHolder {
        TextView cur_epg_time;
        TextView cur_epg_program;
        TextView R_symbol;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder viewHolder;
        StalkerAPI.RTVEPGItem rowItem;
        try {
            rowItem = getItem(position);
            if (row != null) {
                viewHolder = (ViewHolder) row.getTag();
            } else {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(resource, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.R_symbol = row.findViewById(R.id.R_symbol);
                viewHolder.cur_epg_time = row.findViewById(R.id.cur_epg_time);
                viewHolder.cur_epg_program = row.findViewById(R.id.cur_epg_program);
                row.setTag(viewHolder);
            }
            // Visibility is set in both branches because a recycled row may still carry the
            // previous item's state; INVISIBLE, unlike GONE, keeps the marker's space.
            if (rowItem.in_archive == 1)
                viewHolder.R_symbol.setVisibility(View.VISIBLE);
            else
                viewHolder.R_symbol.setVisibility(View.INVISIBLE);

            viewHolder.cur_epg_time.setText(getTimeFromEpoch(rowItem.start));
            viewHolder.cur_epg_program.setText(rowItem.name);
            return row;
        } catch (Exception any) {
            any.printStackTrace();
        }
        return row;
    }

    /**
     * start is taken as seconds since the epoch, and the 1000L makes the product a long, since
     * 1,700,000,000 * 1000 would overflow an int. The time uses the default time zone, so 3600
     * shows as 01:00 where that zone is UTC.
     */
    public String getTimeFromEpoch(int epoch) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
        return format.format(epoch * 1000L);
    }
}
