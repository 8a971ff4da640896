package com.mironor.stb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerSTBTest {

    VideoPlayerSTB play(String movie) throws Exception {
        Portal.login();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerSTB.class).putExtra("object", movie);
        VideoPlayerSTB player = Robolectric.buildActivity(VideoPlayerSTB.class, intent).setup().get();
        Portal.pass(500);
        return player;
    }

    String link(VideoPlayerSTB player) {
        return ((CustomExoPlayer) player.customMediaPlayer).emp.getCurrentMediaItem().playbackProperties.uri.toString();
    }

    @Test
    public void movieLinkIsAskedWhenItsUrlIsEmptyElseTheUrlPlays() throws Exception {
        VideoPlayerSTB asked = play("{\"id\":\"501\",\"name\":\"The Long Road\",\"url\":\"\",\"series\":[]}");
        assertTrue(link(asked).endsWith("/stalker_portal/media/video/501/stream.ts"));
        assertEquals("The Long Road", ((TextView) asked.findViewById(R.id.tvCurDescr)).getText().toString());
        VideoPlayerSTB direct = play("{\"id\":\"502\",\"name\":\"Blue Harbour\",\"url\":\"" + GlobalVars.portal
                + "/stalker_portal/media/video/502/index.m3u8\",\"series\":[]}");
        assertEquals(GlobalVars.portal + "/stalker_portal/media/video/502/index.m3u8", link(direct));
        VideoPlayerSTB without = play("{\"id\":\"501\",\"name\":\"The Long Road\",\"series\":[]}");
        assertTrue(link(without).endsWith("/stalker_portal/media/video/501/stream.ts"));
    }

    @Test
    public void returningAfterTheScreenStoppedPlaysAgain() throws Exception {
        Portal.login();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerSTB.class)
                .putExtra("object", "{\"id\":\"501\",\"name\":\"The Long Road\",\"url\":\"\",\"series\":[]}");
        ActivityController<VideoPlayerSTB> screen = Robolectric.buildActivity(VideoPlayerSTB.class, intent).setup();
        Portal.pass(500);
        screen.pause().stop().restart().start().resume();
        CustomExoPlayer player = (CustomExoPlayer) screen.get().customMediaPlayer;
        for (int i = 0; i < 100 && player.emp.getPlaybackState() != Player.STATE_READY; i++) Portal.pass(50);
        assertEquals(Player.STATE_READY, player.emp.getPlaybackState());
        assertTrue(link(screen.get()).endsWith("/stalker_portal/media/video/501/stream.ts"));
    }

    @Test
    public void languagesCycleAndWrapAndCcTogglesSubtitles() throws Exception {
        VideoPlayerSTB player = play("{\"id\":\"501\",\"name\":\"The Long Road\",\"url\":\"\",\"series\":[]}");
        CustomPlayerInterface.MediaTracks tracks = new CustomPlayerInterface.MediaTracks();
        tracks.audioLanguages = new ArrayList<>(Arrays.asList("en", "fr"));
        tracks.textLanguages = new ArrayList<>(Arrays.asList("de", "es"));
        tracks.preferredAudioLanguages = "en";
        tracks.preferredTextLanguages = "es";
        ((CustomExoPlayer) player.customMediaPlayer).mediaTracks = tracks;
        player.playBackProgress(0);
        assertEquals(View.VISIBLE, player.findViewById(R.id.btnLang).getVisibility());
        assertEquals(View.VISIBLE, player.findViewById(R.id.btnCC).getVisibility());

        player.findViewById(R.id.btnLang).performClick();
        assertEquals("fr", ((TextView) player.findViewById(R.id.textAudioLanguage)).getText().toString());
        player.findViewById(R.id.btnLang).performClick();
        assertEquals("en", ((TextView) player.findViewById(R.id.textAudioLanguage)).getText().toString());
        player.findViewById(R.id.textSubtitleLanguage).performClick();
        assertEquals("de", ((TextView) player.findViewById(R.id.textSubtitleLanguage)).getText().toString());
        assertEquals("de", ((CustomExoPlayer) player.customMediaPlayer).trackSelector.getParameters().preferredTextLanguages.get(0));

        player.findViewById(R.id.btnCC).performClick();
        assertEquals(View.VISIBLE, player.findViewById(R.id.textSubtitleLanguage).getVisibility());
        assertEquals(View.VISIBLE, player.subtitleView.getVisibility());
        player.findViewById(R.id.btnCC).performClick();
        assertEquals(View.INVISIBLE, player.subtitleView.getVisibility());
    }

    @Test
    public void aspectTogglesAndBackClosesTheOverlayFirst() throws Exception {
        VideoPlayerSTB player = play("{\"id\":\"501\",\"name\":\"The Long Road\",\"url\":\"\",\"series\":[]}");
        assertEquals(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING, player.customMediaPlayer.getAspect());
        player.findViewById(R.id.btnAspect).performClick();
        assertEquals(C.VIDEO_SCALING_MODE_SCALE_TO_FIT, player.customMediaPlayer.getAspect());

        Portal.key(player, KeyEvent.KEYCODE_INFO);
        assertEquals(View.VISIBLE, player.findViewById(R.id.archiveInfoProgramLayout).getVisibility());
        Portal.key(player, KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, player.findViewById(R.id.archiveInfoProgramLayout).getVisibility());
        assertFalse(player.isFinishing());
        Portal.key(player, KeyEvent.KEYCODE_BACK);
        assertTrue(player.isFinishing());
    }
}
