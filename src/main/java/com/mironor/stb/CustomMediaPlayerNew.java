/*
 * Chooses a player backend from the stored PLAYER setting and forwards the playback calls to the
 * player that getPlayer builds. The constructor maps the setting to a PlayerEnum. getPlayer turns
 * that into a CustomExoPlayer using the stored context, handler and surface holder, and the
 * delegating methods then act on that instance. getPlayer must be called before any forwarding
 * method, because player stays null until then.
 */
package com.mironor.stb;

import android.content.Context;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.ui.SubtitleView;

/**
 * This is a wrapper
 */

public class CustomMediaPlayerNew implements CustomPlayerInterface{

    private PlayerEnum curPlayer = PlayerEnum.EMP;

    final String TAG = "EasyBox PLAYER";
    Context mContext;
    Handler mHandler;
    CustomPlayerInterface player;
    SurfaceHolder sh;
    /**
     * Kept on this wrapper and not passed to the inner player, which keeps its own channel id.
     */
    int channel_id;

    @Override
    public void setChannelID(int ch){channel_id = ch;}

    @Override
    public int getChannelID(){return channel_id;}


    enum PlayerEnum {MP, FMP, EMP, FFMP, VLC}

    public CustomMediaPlayerNew(Context ctx){
        mContext = ctx;

        // Setting 0 gives EMP, 1 MP, 3 FFMP and 4 VLC; any other value, e.g. 2, gives FMP.
        switch (GlobalVars.getInt(mContext, "PLAYER")){
            case 0:{curPlayer = PlayerEnum.EMP ; break;}
            case 3:{curPlayer = PlayerEnum.FFMP ; break;}
            case 1:{curPlayer = PlayerEnum.MP ; break;}
            case 4:{curPlayer = PlayerEnum.VLC ; break;}
            default:{curPlayer = PlayerEnum.FMP ; break;}
        }

    }

    /**
     * Only this constructor sets mHandler; with the one-argument constructor, getPlayer hands a
     * null handler to the player it builds.
     */
    protected CustomMediaPlayerNew(Context cxt, Handler hnd){
        this(cxt);
        mHandler = hnd;
    }

    /**
     * EMP is the only backend built here, so the other settings fall back to it. Each call creates
     * a new player and replaces the field without releasing the old one.
     */
    public CustomPlayerInterface getPlayer(){
        switch (curPlayer){
            case EMP:
            default:{
                player = new CustomExoPlayer(mContext, mHandler, sh);
                break;
            }
        }

        return player;
    }

    @Override
    public void setSubtitleView(SubtitleView view) {
        player.setSubtitleView(view);
    }

    @Override
    public void prepare(String url) {
        player.prepare(url);
    }

    @Override
    public void start() {
        player.start();
    }

    @Override
    public void stop() {
        player.stop();
    }

    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }

    @Override
    public int getDuration() {
        return player.getDuration();
    }

    @Override
    public void seekTo(int mils) {
        player.seekTo(mils);
    }

    @Override
    public void pause() {
        player.pause();
    }

    @Override
    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public void release() {
        player.release();
    }

    @Override
    public void setSurfaceHolder(SurfaceHolder sh) {
        player.setSurfaceHolder(sh);
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        player.setDisplay(holder);
    }

    @Override
    public void setSize(int x, int y) {
        player.setSize(x,y);
    }

    @Override
    public int getVideoWidth() {
        return player.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return player.getVideoHeight();
    }

    @Override
    public void setAspect(int pos) {player.setAspect(pos);}

    @Override
    public int getAspect() {return player.getAspect();}

    @Override
    public void setTrack(String preferredAudioLanguage, String textLanguage) {player.setTrack(preferredAudioLanguage, textLanguage);}

    @Override
    public MediaTracks getMediaTracks() {
        return player.getMediaTracks();
    }

    @Override
    public int getAudioSessionId() {return player.getAudioSessionId();}
}
