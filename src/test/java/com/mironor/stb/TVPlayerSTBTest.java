package com.mironor.stb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class TVPlayerSTBTest {

    TVPlayerSTB player;
    StalkerAPI.RTVEPGItem programme;

    @Before
    public void playYesterdaysFirstProgramme() throws Exception {
        Portal.login();
        CustomEPG epg = new CustomEPG(RuntimeEnvironment.getApplication(), 0);
        long day = epg.getEpochTimeShifted(-1);
        ArrayList<StalkerAPI.RTVEPGItem> list = new StalkerAPI().getCurEPG(11, day, day + 86400);
        programme = list.get(0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TVPlayerSTB.class)
                .putExtra("params", new Gson().toJson(programme));
        player = Robolectric.buildActivity(TVPlayerSTB.class, intent).setup().get();
    }

    CustomExoPlayer exo() {
        return (CustomExoPlayer) player.customMediaPlayer;
    }

    @Test
    public void playsTheLinkThePortalGaveForTheProgramme() throws Exception {
        String link = "/stalker_portal/archive/11/" + programme.start + "/mpegts";
        assertTrue(player.mediaUri.endsWith(link));
        Portal.pass(200);
        assertEquals(link, exo().emp.getCurrentMediaItem().playbackProperties.uri.getPath());
    }

    @Test
    public void seeksSumTheReadoutAndStayWithinTheProgramme() throws Exception {
        for (int i = 0; i < 100 && exo().emp.getPlaybackState() != Player.STATE_READY; i++) Portal.pass(50);
        Portal.key(player, KeyEvent.KEYCODE_DPAD_RIGHT);
        Portal.key(player, KeyEvent.KEYCODE_DPAD_RIGHT);
        Portal.key(player, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("+06:00", ((TextView) player.findViewById(R.id.tvPlayerControl)).getText().toString());
        assertEquals(exo().getDuration(), exo().getCurrentPosition());
        Portal.key(player, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(0, exo().getCurrentPosition());
    }

    @Test
    public void firstBackClosesThePanelThenThePlayer() throws Exception {
        Portal.key(player, KeyEvent.KEYCODE_INFO);
        View panel = player.findViewById(R.id.archiveInfoProgramLayout);
        assertEquals(View.VISIBLE, panel.getVisibility());
        Portal.key(player, KeyEvent.KEYCODE_BACK);
        Portal.pass(50);
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(player.isFinishing());
        Portal.key(player, KeyEvent.KEYCODE_BACK);
        assertTrue(player.isFinishing());
    }
}
