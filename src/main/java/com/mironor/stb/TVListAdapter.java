/*
 * Fills a list with channel rows showing number, name and logo, and reuses recycled rows together
 * with their child views cached in a ViewHolder.
 */
package com.mironor.stb;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class TVListAdapter extends ArrayAdapter<StalkerAPI.RTVChannel>
{

    private static LayoutInflater inflater=null;
    int resource;
    private Context mContext;

    public TVListAdapter(Context context, int resource){
        super(context, resource);

        mContext = context;
        this.resource = resource;
    }


    /**
     * A new row is inflated from resource, and its child views are cached in a ViewHolder stored
     * as the row's tag; a recycled row reuses that tag. Any exception is printed, and the row is
     * returned as it stands.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        View row = convertView;
        ViewHolder holder;

        try{
            StalkerAPI.RTVChannel channel = getItem(position);

            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(resource, parent, false);

                holder = new ViewHolder();
                holder.chNumber = row.findViewById(R.id.chNumber);
                holder.chName = row.findViewById(R.id.chName);
                holder.chLogo= row.findViewById(R.id.chImage);

                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            // The logo is a path appended to the portal's host. An empty path loads nothing, which
            // cancels a recycled row's pending load and clears its logo.
            if (!channel.logo.isEmpty())
                PicassoCache.getPicassoInstance(mContext).load(GlobalVars.portal + channel.logo).into(holder.chLogo);
            else
                PicassoCache.getPicassoInstance(mContext).load((String) null).into(holder.chLogo);

            holder.chNumber.setText(String.valueOf(channel.number));
            holder.chName.setText(channel.name);

            return row;
        }
        catch (Exception e){
            e.printStackTrace();
            return row;
        }
    }


    /**
     * Keeps a row's child views, so getView looks them up only once per inflated row.
     */
    static  class  ViewHolder{
        ImageView chLogo;
        TextView chNumber;
        TextView chName;
    }

}
