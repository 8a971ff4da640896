/*
 * Wraps one player instance together with the info panel views that describe what it plays. The
 * activity passes in the panel, surface holder and progress handler, then drives playback through
 * prepare, setSurfaceHolder, setSize and seekDelta. updateDuration copies the player's position
 * and length into the panel's time labels and progress bar.
 */
package com.mironor.stb;

import android.content.Context;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

public class TVPlayerTemplate {

    public CustomPlayerInterface player;
    TextView chname, chdesc, curPrgName;
    Context mContext;
    ImageView chlogo;
    TextView textDuration, textCurDuration;
    String name, desc, logopath, prgName;
    SurfaceHolder sh;
    Handler mHandler;

    /**
     * The player is created here with the given handler. The player field is public, so the owning
     * activity can swap in a new instance later.
     */
    TVPlayerTemplate(Context context, LinearLayout infoLayout, SurfaceHolder surfaceHolder, Handler handler) {
        // init
        mContext = context;
        sh = surfaceHolder;
        mHandler = handler;

        //Initialize info layout
        chname = infoLayout.findViewById(R.id.tvInfoChName);
        curPrgName = infoLayout.findViewById(R.id.tvCurName);
        chdesc = infoLayout.findViewById(R.id.tvCurDescr);
        chlogo = infoLayout.findViewById(R.id.tvInfoChLogo);

        // Init player
        player = new CustomMediaPlayerNew(mContext, mHandler).getPlayer();

        //init views
        chprogress = infoLayout.findViewById(R.id.tvCurDuration);
        textCurDuration = infoLayout.findViewById(R.id.tvTextCurDuration);
        textDuration = infoLayout.findViewById(R.id.tvTextDuration);
    }

    /**
     * Declared after the constructor but assigned inside it, like the other panel views.
     */
    ProgressBar chprogress;

    public void setPrgName(String prgname) {
        prgName = prgname;
        curPrgName.setText(prgname);
    }

    public void setName(String prgname) {
        name = prgname;
        chname.setText(prgname);
    }

    public void setDesc(String mdesc) {
        desc = mdesc;
        chdesc.setText(mdesc);
    }

    public void setLogopath(String logo) {
        logopath = logo;
        // An empty path skips the load. A null path throws a NullPointerException at length().
        if (logopath.length() > 0) {
            PicassoCache.getPicassoInstance(mContext).load(GlobalVars.portal + logopath).into(chlogo);
        }
    }

    public void setSurfaceHolder(SurfaceHolder surface) {
        sh = surface;
        player.setDisplay(sh);
    }

    public void prepare(String URL) {
        player.prepare(URL);
    }

    public void setSize(int width, int height) {
        player.setSize(width, height);
    }

    /**
     * The target is clamped to [0, duration]. For example, position 10000 with delta -30000 gives
     * -20000, which seeks to 0.
     */
    public void seekDelta(int delta) {
        final int duration = player.getDuration();
        final int pos = player.getCurrentPosition() + delta;

        if (pos <= 0) {
            player.seekTo(0);
        } else if (pos > duration) {
            player.seekTo(duration);
        } else {
            player.seekTo(pos);
        }
    }

    public void updateDuration() {
        Integer position = player.getCurrentPosition();
        Integer duration = player.getDuration();
        updateDuration(position.longValue(), duration.longValue());
    }

    public void updateDuration(Long position, Long duration) {
        textCurDuration.setText(long2time(position));
        textDuration.setText(long2time(duration));
        // Max and progress both use milliseconds, so the bar fill is position over duration.
        chprogress.setMax(duration.intValue());
        chprogress.setProgress(position.intValue());
    }

    /**
     * Shows hours and minutes, not minutes and seconds: 5,400,000 ms is 90 minutes, which gives
     * "01:30".
     */
    public String long2time(long position) {
        return String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(position) / 60, TimeUnit.MILLISECONDS.toMinutes(position) % 60);
    }
}
