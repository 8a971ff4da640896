/*
 * Renders each video category as a row showing its title. Recycled rows are reused through a
 * ViewHolder kept in the view tag, so the text view lookup happens only once per inflated row. If
 * building a row throws, the failure is printed and ArrayAdapter's default getView builds the row
 * instead.
 */
package com.mironor.stb;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class VideoGenresAdapter extends ArrayAdapter<StalkerAPI.RVideoCategory> {
    int layoutRes;
    Context mContext;

    VideoGenresAdapter(Context context, int layoutResourceId) {
        super(context, layoutResourceId);

        mContext=context;
        layoutRes=layoutResourceId;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {

        ViewHolder holder = null;
        StalkerAPI.RVideoCategory cat = null;

        try {
            cat = getItem(position);
            if (row != null) {
                // A recycled row already carries its holder from when it was inflated, so only the
                // text changes.
                holder = (ViewHolder)row.getTag();
            }
            else {
                LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(layoutRes, parent, false);
                holder = new ViewHolder();
                holder.catname = row.findViewById(R.id.categoryName);
                row.setTag(holder);
            }
            holder.catname.setText(cat.title);
            return row;
        } catch (Exception e) {
            e.printStackTrace();
        }


        return super.getView(position,row,parent);
    }

        static class ViewHolder {
            TextView catname;
        }



}
