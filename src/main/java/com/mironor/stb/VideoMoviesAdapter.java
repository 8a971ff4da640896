/*
 * Renders each movie as a row showing its name. Recycled rows are reused through a ViewHolder kept
 * in the view tag, so the text view lookup happens only once per inflated row. If building a row
 * throws, the failure is printed and ArrayAdapter's default getView builds the row instead.
 */
package com.mironor.stb;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class VideoMoviesAdapter extends ArrayAdapter<StalkerAPI.RVideoMovie> {
    int layoutRes;
    Context mContext;

    VideoMoviesAdapter(Context context, int layoutResourceId) {
        super(context, layoutResourceId);

        mContext=context;
        layoutRes=layoutResourceId;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {

        ViewHolder holder = null;
        StalkerAPI.RVideoMovie movie = null;

        try {
            movie = getItem(position);
            if (row != null) {
                // A recycled row already carries its holder from when it was inflated, so only the
                // name text changes.
                holder = (ViewHolder)row.getTag();
            }
            else {
                LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(layoutRes, parent, false);
                holder = new ViewHolder();
                holder.movieName = row.findViewById(R.id.videoMovieName);
                row.setTag(holder);
            }
            holder.movieName.setText(movie.name);
            return row;
        } catch (Exception e) {
            e.printStackTrace();
        }


        return super.getView(position,row,parent);
    }

    static class ViewHolder {
        TextView movieName;
    }



}
