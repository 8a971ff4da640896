package com.mironor.stb;

import android.content.Context;

import com.squareup.picasso.Picasso;

/**
 * Holds the one Picasso instance that the app's screens share.
 */
public class PicassoCache {

    private static Picasso picassoInstance;

    public static synchronized Picasso getPicassoInstance(Context context) {
        if (picassoInstance == null) {
            picassoInstance = new Picasso.Builder(context.getApplicationContext()).build();
        }
        return picassoInstance;
    }
}
