/*
 * Common contract for the app's media player wrappers, with MediaTracks carrying the audio and
 * subtitle languages a player reports.
 */
package com.mironor.stb;

import android.view.SurfaceHolder;

import com.google.android.exoplayer2.ui.SubtitleView;

import java.util.ArrayList;

public interface CustomPlayerInterface {

    /**
     * In CustomExoPlayer the preferred fields hold the currently selected language and the lists
     * hold each available language once, in first-seen order.
     */
    class MediaTracks{
        public String preferredTextLanguages;
        public String preferredAudioLanguages;

        public ArrayList<String> textLanguages;
        public ArrayList<String> audioLanguages;
        public ArrayList<Integer> renderers;
    }

    void setSubtitleView(SubtitleView view);
    void prepare(String url);
    void start();
    void stop();
    boolean isPlaying();
    int getDuration();
    void seekTo(int mils);
    void pause();
    int getCurrentPosition();
    void release();
    void setSurfaceHolder(SurfaceHolder sh);
    void setDisplay(SurfaceHolder holder);
    void setSize(int x, int y);
    int getVideoWidth();
    int getVideoHeight();
    void setAspect(int pos);
    int getAspect();
    void setTrack(String preferredAudioLanguage, String textLanguage);
    MediaTracks getMediaTracks();
    int getAudioSessionId();
    void setChannelID(int ch);
    int getChannelID();

}
