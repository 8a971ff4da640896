package com.mironor.stb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class TVActivitySTBTest {

    TVActivitySTB tv;

    @Before
    public void openTV() throws Exception {
        Portal.login();
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        GlobalVars.setPref(RuntimeEnvironment.getApplication(), "LastChannel", 21);
        tv = Robolectric.buildActivity(TVActivitySTB.class).setup().get();
        Portal.pass(1500);
    }

    String playing() {
        return ((CustomExoPlayer) tv.customPlayer).emp.getCurrentMediaItem().playbackProperties.uri.getPath();
    }

    void clickRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    String row(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.chName)).getText().toString();
    }

    @Test
    public void showsChannelsAndGenresAndPreviewsTheLastChannel() {
        ListView channels = tv.findViewById(R.id.tvChannelsList);
        assertEquals(6, channels.getCount());
        assertEquals("World News", row(channels, 0));
        assertEquals(4, ((ListView) tv.findViewById(R.id.tvGenreList)).getCount());
        assertEquals(2, channels.getSelectedItemPosition());
        assertEquals("Cinema One", ((TextView) tv.findViewById(R.id.tvChName)).getText().toString());
        assertEquals("/stalker_portal/media/tv/21/index.m3u8", playing());
    }

    @Test
    public void genreReloadsItsChannels() throws Exception {
        ListView genres = tv.findViewById(R.id.tvGenreList);
        clickRow(genres, 3);
        Portal.pass(500);
        ListView channels = tv.findViewById(R.id.tvChannelsList);
        assertEquals(2, channels.getCount());
        assertEquals("Toon Time", row(channels, 0));
        assertEquals("Kids Planet", row(channels, 1));
    }

    @Test
    public void aSlowerEarlierGenreLoadDoesNotReplaceTheChosenGenre() throws Exception {
        tv.tvapi = new StalkerAPI() {
            @Override
            public ArrayList GetTVList(String genre) {
                return genre.equals("1") ? Portal.late(super.GetTVList(genre)) : super.GetTVList(genre);
            }
        };
        ListView genres = tv.findViewById(R.id.tvGenreList);
        clickRow(genres, 1);
        clickRow(genres, 3);
        Portal.pass(1000);
        assertEquals("Toon Time", row(tv.findViewById(R.id.tvChannelsList), 0));
    }

    @Test
    public void clickOnAnotherChannelStartsItOnce() throws Exception {
        int[] links = {0};
        tv.tvapi = new StalkerAPI() {
            @Override
            public String GetTVURL(int channel) {
                links[0]++;
                return super.GetTVURL(channel);
            }
        };
        clickRow(tv.findViewById(R.id.tvChannelsList), 0);
        Portal.pass(1000);
        assertEquals("/stalker_portal/media/tv/11/index.m3u8", playing());
        assertEquals(1, links[0]);
    }

    @Test
    public void unreachablePortalClosesTheScreen() throws Exception {
        String portal = GlobalVars.portal;
        GlobalVars.portal = "http://127.0.0.1:1";
        try {
            TVActivitySTB down = Robolectric.buildActivity(TVActivitySTB.class).setup().get();
            Portal.pass(500);
            assertTrue(down.isFinishing());
        } finally {
            GlobalVars.portal = portal;
        }
    }

    @Test
    public void numberFieldSwitchesChannelAndIgnoresNumbersPastTheList() throws Exception {
        Portal.key(tv, KeyEvent.KEYCODE_5);
        assertEquals("5", ((TextView) tv.findViewById(R.id.inputNumber)).getText().toString());
        Portal.key(tv, KeyEvent.KEYCODE_ENTER);
        Portal.pass(500);
        assertEquals("/stalker_portal/media/tv/31/index.m3u8", playing());
        assertEquals(View.GONE, tv.findViewById(R.id.inputNumber).getVisibility());

        Portal.key(tv, KeyEvent.KEYCODE_9);
        Portal.key(tv, KeyEvent.KEYCODE_ENTER);
        assertEquals(View.GONE, tv.findViewById(R.id.inputNumber).getVisibility());
        assertEquals("", ((TextView) tv.findViewById(R.id.inputNumber)).getText().toString());
        assertEquals("/stalker_portal/media/tv/31/index.m3u8", playing());
    }

    @Test
    public void censoredChannelPlaysOnlyWithTheParentCode() throws Exception {
        clickRow(tv.findViewById(R.id.tvChannelsList), 3);
        assertEquals(View.VISIBLE, tv.findViewById(R.id.parentCodeLayout).getVisibility());
        assertTrue(tv.findViewById(R.id.btn00).isFocused());
        for (int id : new int[]{R.id.btn09, R.id.btnEnter}) tv.findViewById(id).performClick();
        Portal.pass(100);
        assertEquals(View.VISIBLE, tv.findViewById(R.id.parentCodeLayout).getVisibility());
        assertEquals("", ((TextView) tv.findViewById(R.id.inputParentCode)).getText().toString());

        for (int id : new int[]{R.id.btn01, R.id.btn02, R.id.btn03, R.id.btn05, R.id.btnBackSpace, R.id.btn04, R.id.btnEnter})
            tv.findViewById(id).performClick();
        Portal.pass(500);
        assertEquals(View.GONE, tv.findViewById(R.id.parentCodeLayout).getVisibility());
        assertEquals("/stalker_portal/media/tv/22/index.m3u8", playing());
    }

    @Test
    public void channelUpAndDownJumpByNineAndWrap() {
        ListView channels = tv.findViewById(R.id.tvChannelsList);
        Portal.key(tv, KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals(0, tv.selectedChannel);
        Portal.key(tv, KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertEquals(5, tv.selectedChannel);
        assertEquals(5, channels.getSelectedItemPosition());
    }

    @Test
    public void clickOnThePlayingChannelGoesFullScreenAndBackReturns() throws Exception {
        for (int i = 0; i < 100 && !tv.customPlayer.isPlaying(); i++) Portal.pass(50);
        clickRow(tv.findViewById(R.id.tvChannelsList), 2);
        Portal.pass(300);
        assertEquals(View.GONE, tv.findViewById(R.id.tvLinearChannels).getVisibility());
        assertEquals(View.VISIBLE, tv.findViewById(R.id.tvCurProgramLayout).getVisibility());
        assertEquals("Cinema One", ((TextView) tv.findViewById(R.id.tvInfoChName)).getText().toString());
        Portal.key(tv, KeyEvent.KEYCODE_BACK);
        assertEquals(View.VISIBLE, tv.findViewById(R.id.tvLinearChannels).getVisibility());

        clickRow(tv.findViewById(R.id.tvChannelsList), 2);
        Portal.key(tv, KeyEvent.KEYCODE_ESCAPE);
        assertEquals(View.VISIBLE, tv.findViewById(R.id.tvLinearChannels).getVisibility());
        assertFalse(tv.isFinishing());
    }
}
