/*
 * Wraps an ExoPlayer SimpleExoPlayer behind CustomPlayerInterface and reports its state to the
 * owner only as empty Handler messages with codes 0 to 4. initEMP builds the player with a
 * DefaultTrackSelector. It also registers a listener that turns playback events into those codes
 * and rebuilds mediaTracks, the language lists read back through getMediaTracks. prepare picks an
 * HLS or progressive source from the URL and starts playback. setTrack feeds audio and subtitle
 * choices into the same track selector, whose next selection comes back through onTracksChanged.
 * Methods that touch emp need initEMP to have run first.
 */
package com.mironor.stb;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.View;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.Locale;

/**
 * <p>Define methods that are substituted for Exoplayer
 */
public class CustomExoPlayer implements CustomPlayerInterface{

    BandwidthMeter bandwidthMeter;

    SimpleExoPlayer emp;
    public DefaultTrackSelector trackSelector;
    /**
     * Refreshed from the track selector on every tracks change; null until the first one, or while
     * the selector has no mapping yet.
     */
    public MappingTrackSelector.MappedTrackInfo mappedTrackInfo;

    SubtitleView subtitleView;

    /**
     * Replaced by a new object on each tracks change that has mapped info, so an older reference
     * keeps its old lists; null before the first such event.
     */
    public CustomPlayerInterface.MediaTracks mediaTracks;
    /**
     * These two are recorded only by setTrack calls whose subtitle language is not GlobalVars.OFF.
     */
    String preferredAudioLang = null;
    String preferredTextLang = null;

    //other vars
    final String TAG = "CUSTOM_EXO_PLAYER";
    Handler mHandler;
    Context mContext;
    SurfaceHolder sh;
    int channel_id;

    /**
     * Builds no player; initEMP must run before any method that uses emp.
     */
    CustomExoPlayer(){}

    CustomExoPlayer(Context ctx, Handler hnd,SurfaceHolder surfaceHolder){
        mContext = ctx;
        mHandler = hnd;
        sh = surfaceHolder;

        // Runs after the context and handler are stored, since the builder needs the context and
        // the listener registered inside sends to mHandler.
        initEMP();
    }


    public void initEMP(){

        bandwidthMeter = new DefaultBandwidthMeter();
        // Lets ExoPlayer extension renderers be used when present, ranked after the built-in
        // renderers.
        DefaultRenderersFactory rf = new DefaultRenderersFactory(mContext).setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
        this.trackSelector = new DefaultTrackSelector();

        emp = new SimpleExoPlayer.Builder(mContext, rf).setTrackSelector(this.trackSelector).build();
        // The activities prepare the player from their worker threads.
        emp.setThrowsWhenUsingWrongThread(false);
        // Sets the device language, e.g. "en", as the preferred audio language before any media
        // loads. The OFF branch of setTrack only touches subtitleView inside a
        // NullPointerException guard and never reads mediaTracks, so this works before either
        // exists.
        setTrack(Locale.getDefault().getLanguage(), GlobalVars.OFF);
        emp.addListener(new Player.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

                //current track selections
                mappedTrackInfo = CustomExoPlayer.this.trackSelector.getCurrentMappedTrackInfo();
                // With no mapped info the previous mediaTracks is kept and no message 4 is sent.
                if (mappedTrackInfo == null) {
                    return;
                }

                mediaTracks = new CustomPlayerInterface.MediaTracks();
                //some Arrays Init
                mediaTracks.renderers = new ArrayList<>();
                mediaTracks.audioLanguages = new ArrayList<>();
                mediaTracks.textLanguages = new ArrayList<>();


                // Walks renderer i, track group j, track k, keeping only tracks the renderer
                // reports as FORMAT_HANDLED.
                for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
                    TrackGroupArray trackGroupArray = mappedTrackInfo.getTrackGroups(i);
                    if (trackGroupArray.length == 0) {
                        continue;
                    }

                    TrackSelection trackSelection = trackSelections.get(i);
                    // Reset for each renderer, then set once a handled track in that renderer's
                    // current selection is reached; it stays set for the renderer's later tracks.
                    String preferredTrackLang = null;

                    for (int j = 0; j < trackGroupArray.length; j++) {
                        TrackGroup trackGroup = trackGroupArray.get(j);

                        if (trackGroup.length == 0) continue;

                        for (int k = 0; k < trackGroup.length; k++) {

                            if (mappedTrackInfo.getTrackSupport(i, j, k) == C.FORMAT_HANDLED) {

                                String trackLang = trackGroup.getFormat(k).language;

                                //get current selected audio or video language using TrackSelector
                                if (trackSelection != null && (trackSelection.getTrackGroup() == trackGroup) && (trackSelection.indexOf(k) != -1))
                                    preferredTrackLang = trackLang;

                                // Audio and text languages are collected once each, in first-seen
                                // order; video tracks add nothing. The preferred field is
                                // overwritten on every handled track, so it ends as the selected
                                // language of the last renderer of that type, or null. Example:
                                // audio tracks en, de with de selected give k=0: add en, preferred
                                // null; k=1: preferred de, add de, so the list is [en, de] and the
                                // preference is de.
                                switch (emp.getRendererType(i)) {
                                    case C.TRACK_TYPE_VIDEO:{
                                        break;
                                    } case C.TRACK_TYPE_AUDIO: {
                                        mediaTracks.preferredAudioLanguages = preferredTrackLang;
                                        if(!mediaTracks.audioLanguages.contains(trackLang))
                                            mediaTracks.audioLanguages.add(trackLang);
                                        break;
                                    }
                                    case C.TRACK_TYPE_TEXT: {
                                        mediaTracks.preferredTextLanguages = preferredTrackLang;
                                        if(!mediaTracks.textLanguages.contains(trackLang))
                                            mediaTracks.textLanguages.add(trackLang);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                // Message 4 is sent only after mediaTracks has been fully rebuilt.
                mHandler.sendEmptyMessage(4);
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
                // Code 0 is sent when loading stops, the same code as for playback becoming ready.
                if(!isLoading)
                    mHandler.sendEmptyMessage(0);
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // Ready with play requested sends 0, ended sends 2, buffering sends 1; ready while
                // paused, and idle, send nothing.
                if(playWhenReady && playbackState == Player.STATE_READY){
                    mHandler.sendEmptyMessage(0);
                } else if(playbackState == Player.STATE_ENDED){
                    mHandler.sendEmptyMessage(2);
                } else if(playbackState == Player.STATE_BUFFERING){
                    mHandler.sendEmptyMessage(1);
                }
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                // Any player error becomes code 3; the exception itself is not passed on.
                mHandler.sendEmptyMessage(3);
            }

            @Override
            public void onPositionDiscontinuity(int reason) {

            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

            }

            @Override
            public void onSeekProcessed() {

            }
        });


    }

    private MediaSource buildMediaSource(Uri uri){
        // The type is inferred from the URI path, e.g. a path ending in .m3u8 is HLS. Types other
        // than HLS and TYPE_OTHER, such as DASH, throw here, and prepare catches that.
        int type = Util.inferContentType(uri);
        // The second argument is the user agent sent with each request.
        DefaultDataSourceFactory factory = new DefaultDataSourceFactory(mContext , "ua");
        switch (type) {
            case C.TYPE_HLS:
                HlsMediaSource.Factory hlsFac = new HlsMediaSource.Factory(factory);
                // Raises the minimum retry count for failed loads to 10; the progressive branch
                // does the same.
                hlsFac.setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(10));
                HlsMediaSource t = hlsFac.createMediaSource(uri);
                // Code 0 goes out here for HLS sources, just before prepare sends code 1.
                mHandler.sendEmptyMessage(0);
                return t;

            case C.TYPE_OTHER:
                ProgressiveMediaSource.Factory extFac = new ProgressiveMediaSource.Factory(factory);
                extFac.setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(10));
                return extFac.createMediaSource(uri);

            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }

    @Override
    public void setSubtitleView(SubtitleView view){
        // A null view is ignored. Each non-null call registers one more text output, and the field
        // keeps only the latest view for setTrack.
        if(view != null){
            subtitleView = view;
            emp.addTextOutput(view);
        }
    }

    /**
     * Failures here, including an unsupported stream type, are printed only. No message 3 is sent
     * for them. Synchronized: the players' worker threads and onResume may prepare at once, and
     * ExoPlayer 2.14 takes a second concurrent prepare from IDLE as an error.
     */
    @Override
    public synchronized void prepare(String url) {
        try {
            Uri mediaUri = Uri.parse(url);
            MediaSource mediaSource = buildMediaSource(mediaUri);

            mHandler.sendEmptyMessage(1);
            // Resets the position to the start of the new source but keeps the player's state,
            // including the track selector parameters.
            emp.prepare(mediaSource, true, false);
            emp.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
            emp.setPlayWhenReady(true);

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    @Override
    public void start() {
        try {emp.setPlayWhenReady(true);} catch (Exception e){e.printStackTrace();}

    }

    @Override
    public void stop() {
        // stop leaves the player idle with its media released, so start alone does not resume it
        // and prepare must run again.
        try {emp.setPlayWhenReady(false); emp.stop();} catch (Exception e){e.printStackTrace();}

    }

    @Override
    public boolean isPlaying() {
        // False while buffering or paused, even with media loaded.
        return emp.getPlaybackState() == Player.STATE_READY && emp.getPlayWhenReady();
    }

    @Override
    public int getDuration() {
        // Narrowed from long milliseconds to int, so values above 2,147,483,647 ms lose their high
        // bits.
        return (int) emp.getDuration();
    }

    @Override
    public void seekTo(int mils) {
        try {
            emp.seekTo(mils);
            // A seek also resumes playback, even from a paused state.
            emp.setPlayWhenReady(true);
        } catch (Exception e){e.printStackTrace();}
    }

    @Override
    public void pause() {
        emp.setPlayWhenReady(false);
    }

    @Override
    public int getCurrentPosition() {
        return (int) emp.getCurrentPosition();
    }

    @Override
    public void release() {
        try {
            // Only release checks emp for null. A released player can't be used again; only
            // initEMP would build a new one.
            if(emp != null) emp.release();
        } catch (Exception e){e.printStackTrace();}

    }

    @Override
    public void setSurfaceHolder(SurfaceHolder sh) {
        // Only stores the holder; setDisplay also attaches it to the player.
        this.sh = sh;
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        setSurfaceHolder(holder);
        try {emp.setVideoSurfaceHolder(holder);} catch (Exception e ){e.printStackTrace();}

    }

    @Override
    public void setSize(int x, int y) {

    }

    @Override
    public int getVideoWidth() {
        return 0;
    }

    @Override
    public int getVideoHeight() {
        return 0;
    }

    @Override
    public void setTrack(String preferredAudioLanguage, String textLanguage) {
        DefaultTrackSelector.Parameters params = null;

        // textLanguage must be non-null. The builder starts from the current parameters, so with
        // OFF the earlier preferred text language stays in effect and subtitles are hidden only
        // through the view. The NullPointerException guard covers calls made before
        // setSubtitleView, and the finally block still builds params.
        if(textLanguage.equals(GlobalVars.OFF)){
            try {subtitleView.setVisibility(View.INVISIBLE);} catch (NullPointerException e){} finally {
                DefaultTrackSelector.ParametersBuilder paramsBuilder = trackSelector.getParameters().buildUpon();
                paramsBuilder.setPreferredAudioLanguage(preferredAudioLanguage);
                params = paramsBuilder.build();
            }
        } else {
            try {subtitleView.setVisibility(View.VISIBLE);} catch (NullPointerException e){} finally {
                DefaultTrackSelector.ParametersBuilder paramsBuilder = trackSelector.getParameters().buildUpon();
                paramsBuilder.setPreferredAudioLanguage(preferredAudioLanguage);
                paramsBuilder.setPreferredTextLanguage(textLanguage);
                params = paramsBuilder.build();
            }
            // Writes the choice into mediaTracks at once; the next onTracksChanged then rebuilds
            // it from the actual selection.
            mediaTracks.preferredTextLanguages = textLanguage;
            mediaTracks.preferredAudioLanguages = preferredAudioLanguage;
            preferredAudioLang = preferredAudioLanguage;
            preferredTextLang = textLanguage;
        }

        trackSelector.setParameters(params);

    }

    @Override
    public void setAspect(int pos) {
        // pos goes to the player unchanged, so it must be one of ExoPlayer's C.VIDEO_SCALING_MODE
        // values; each prepare resets it to scale-to-fit-with-cropping.
        emp.setVideoScalingMode(pos);
    }

    @Override
    public int getAspect() {
        return emp.getVideoScalingMode();
    }

    @Override
    public MediaTracks getMediaTracks() {
        // Returns the live object, which is null until the first tracks change with mapped info.
        return mediaTracks;
    }

    public int getAudioSessionId() {
        return emp.getAudioSessionId();
    }

    public void setChannelID(int id){
        channel_id = id;
    }

    public int getChannelID(){
        return channel_id;
    }
}
