/*
 * Turns each radio channel into a list row by inflating the layout given to the constructor,
 * showing the channel's number and name. A newly inflated row gets a ViewHolder stored as its tag,
 * so recycled rows skip the child-view lookups; RadioActivity creates the adapter, fills it with
 * addAll and attaches it to its list.
 */
package com.mironor.stb;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class RadioListAdapter extends ArrayAdapter<StalkerAPI.RRadioChannel> {

    private static LayoutInflater inflater = null;

    private Context mContext;
    int resource;

    /**
     * resource is both handed to ArrayAdapter and kept for inflating rows in getView.
     */
    public RadioListAdapter(Context context, int resource) {
        super(context, resource);
        mContext = context;
        this.resource = resource;
    }

    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        try {
            StalkerAPI.RRadioChannel curRadioItem = getItem(position);

            View listViewRow;
            ViewHolder holder;

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                listViewRow = inflater.inflate(resource, parent, false);

                holder = new ViewHolder();

                holder.chNumber = listViewRow.findViewById(R.id.chNumber);
                holder.chName = listViewRow.findViewById(R.id.chName);
                holder.chLogo = listViewRow.findViewById(R.id.chImage);

                listViewRow.setTag(holder);
            } else {
                listViewRow = convertView;
                holder = (ViewHolder) listViewRow.getTag();
            }

            // number is an int and is turned into text first, because TextView.setText with an int
            // reads it as a string resource id.
            holder.chNumber.setText(String.valueOf(curRadioItem.number));
            holder.chName.setText(curRadioItem.name);

            return listViewRow;
        } catch (Exception e) {

            e.printStackTrace();

            return null;
        }
    }

    /**
     * Caches a row's child views so they are found once per inflated row.
     */
    static class ViewHolder {
        TextView chNumber, chName;
        ImageView chLogo;
    }

}
