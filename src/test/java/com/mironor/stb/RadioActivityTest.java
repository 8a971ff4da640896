/*
 * Tests the radio screen after login and an initial 500 ms for the channel list. Clicking a row
 * must replace customMediaPlayer with a new CustomExoPlayer that plays that channel's stream. The
 * visualizer, read by reflection from mVisualizer, must be enabled once playback is ready,
 * disabled after it ends and released when the next channel starts. Touch mode is turned off, so
 * the list can hold focus as it would with a remote.
 */
package com.mironor.stb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.media.audiofx.Visualizer;
import android.view.KeyEvent;
import android.widget.ListView;

import com.google.android.exoplayer2.Player;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class RadioActivityTest {

    RadioActivity radio;
    ListView list;

    @Before
    public void openRadio() throws Exception {
        Portal.login();
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        radio = Robolectric.buildActivity(RadioActivity.class).setup().get();
        Portal.pass(500);
        list = radio.findViewById(R.id.radioChannelsList);
    }

    /**
     * assertNotSame proves a new player object was made rather than the old one reused.
     */
    CustomExoPlayer play(int position) throws Exception {
        CustomPlayerInterface before = radio.customMediaPlayer;
        list.performItemClick(null, position, position);
        Portal.pass(200);
        assertNotSame(before, radio.customMediaPlayer);
        return (CustomExoPlayer) radio.customMediaPlayer;
    }

    @Test
    public void clickPlaysTheChannelInANewPlayer() throws Exception {
        assertEquals(3, list.getCount());
        assertEquals("Rock Wave", ((StalkerAPI.RRadioChannel) list.getItemAtPosition(1)).name);
        assertTrue(list.isFocused());
        CustomExoPlayer player = play(1);
        assertTrue(player.emp.getCurrentMediaItem().playbackProperties.uri.toString().endsWith("/stalker_portal/media/radio/2/stream.ts"));
    }

    @Test
    public void visualizerRunsFromReadyToTheEnd() throws Exception {
        CustomExoPlayer player = play(0);
        // Polls up to 100 times at 20 ms, about two seconds, for STATE_READY; the loop ends
        // quietly at that bound and the assertion below reports the failure.
        for (int i = 0; i < 100 && player.emp.getPlaybackState() != Player.STATE_READY; i++) Portal.pass(20);
        Field field = RadioActivity.class.getDeclaredField("mVisualizer");
        field.setAccessible(true);
        assertTrue(((Visualizer) field.get(radio)).getEnabled());
        // Up to 200 passes of 50 ms wait for the stream to end. The extra 50 ms lets the end-state
        // callback run on the main looper before the check.
        for (int i = 0; i < 200 && player.emp.getPlaybackState() != Player.STATE_ENDED; i++) Portal.pass(50);
        Portal.pass(50);
        assertFalse(((Visualizer) field.get(radio)).getEnabled());
    }

    @Test
    public void theNextChannelReleasesTheEarlierVisualizer() throws Exception {
        Field field = RadioActivity.class.getDeclaredField("mVisualizer");
        field.setAccessible(true);
        CustomExoPlayer player = play(0);
        for (int i = 0; i < 100 && player.emp.getPlaybackState() != Player.STATE_READY; i++) Portal.pass(20);
        Visualizer first = (Visualizer) field.get(radio);
        play(1);
        for (int i = 0; i < 100 && field.get(radio) == first; i++) Portal.pass(20);
        // A released Visualizer throws IllegalStateException from getEnabled, so this shows the
        // first one was released and not merely disabled.
        assertThrows(IllegalStateException.class, first::getEnabled);
    }

    @Test
    public void leftAndRightMoveBetweenListAndPowerButton() {
        // Only key-down events are sent, so the activity's own dispatch must move the focus.
        radio.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertTrue(radio.findViewById(R.id.radioPowerBtn).isFocused());
        radio.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertTrue(list.isFocused());
    }
}
