package com.mironor.stb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class VideoActivitySTBTest {

    String text(VideoActivitySTB v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void showsCategoriesMoviesAndThePreview() throws Exception {
        Portal.login();
        VideoActivitySTB video = Robolectric.buildActivity(VideoActivitySTB.class).setup().get();
        Portal.pass(500);
        assertEquals(2, ((ListView) video.findViewById(R.id.videoGenreList)).getCount());
        assertEquals(2, ((ListView) video.findViewById(R.id.videoMoviesList)).getCount());
        assertEquals("The Long Road", text(video, R.id.videoName));
        assertEquals("Two friends cross the country.", text(video, R.id.videoShortDesc));
        assertEquals("Ann Ford, Tim Holt", text(video, R.id.videoStars));
        assertEquals("M. Grant", text(video, R.id.videoDirector));
        assertEquals("2019", text(video, R.id.videoYear));

        Portal.key(video, KeyEvent.KEYCODE_DPAD_DOWN);
        Portal.pass(500);
        assertEquals("Station Nine", text(video, R.id.videoName));
    }

    @Test
    public void seriesAsksForTheEpisodeThatThePlayerThenPlays() throws Exception {
        Portal.login();
        VideoActivitySTB video = Robolectric.buildActivity(VideoActivitySTB.class).setup().get();
        Portal.pass(500);
        ((ListView) video.findViewById(R.id.videoGenreList)).setSelection(1);
        Portal.pass(500);
        ListView movies = video.findViewById(R.id.videoMoviesList);
        movies.performItemClick(null, 0, 0);
        ListView episodes = ShadowDialog.getLatestDialog().findViewById(R.id.menuListView);
        assertEquals(10, episodes.getCount());
        episodes.performItemClick(null, 2, 2);
        Intent intent = shadowOf(video).getNextStartedActivity();
        assertEquals("3", new Gson().fromJson(intent.getStringExtra("object"), StalkerAPI.RVideoMovie.class).episode);

        VideoPlayerSTB player = Robolectric.buildActivity(VideoPlayerSTB.class, intent).setup().get();
        Portal.pass(500);
        assertEquals("Station Nine (3 from 10)", ((TextView) player.findViewById(R.id.tvCurDescr)).getText().toString());
        assertTrue(player.mediaUri.endsWith("/stalker_portal/media/video/601/3/stream.ts"));
        assertEquals("/stalker_portal/media/video/601/3/stream.ts",
                ((CustomExoPlayer) player.customMediaPlayer).emp.getCurrentMediaItem().playbackProperties.uri.getPath());
    }

    @Test
    public void aSlowerEarlierCategoryDoesNotReplaceTheChosenOne() throws Exception {
        Portal.login();
        VideoActivitySTB video = Robolectric.buildActivity(VideoActivitySTB.class).setup().get();
        Portal.pass(500);
        video.tvapi = new StalkerAPI() {
            @Override
            public ArrayList GetVideoMoviesInCategory(String category) {
                ArrayList movies = super.GetVideoMoviesInCategory(category);
                return category.equals("2") ? Portal.late(movies) : movies;
            }
        };
        ListView categories = video.findViewById(R.id.videoGenreList);
        categories.setSelection(1);
        Portal.pass(50);
        categories.setSelection(0);
        Portal.pass(1000);
        assertEquals(2, ((ListView) video.findViewById(R.id.videoMoviesList)).getCount());
        assertEquals("The Long Road", text(video, R.id.videoName));
    }
}
