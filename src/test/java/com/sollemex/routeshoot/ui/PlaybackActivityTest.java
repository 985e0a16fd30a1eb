package com.sollemex.routeshoot.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.VideoView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.jjoe64.graphview.GraphViewDataInterface;
import com.jjoe64.graphview.GraphViewSeries;
import com.sollemex.routeshoot.R;
import com.sollemex.routeshoot.util.Config;
import device.Device;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** J17 playback: a video tapped in the file list, with its route map, bookmarks and graph. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackActivityTest {

    private static final LatLng S0 = new LatLng(51.5, -0.1), S1 = new LatLng(51.501, -0.1), S2 = new LatLng(51.502, -0.1);

    @Before
    public void setUp() {
        Device.install(RuntimeEnvironment.getApplication());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private PlaybackActivity play(double[][] fixes, boolean bookmarks) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Recordings.record(new File(Config.getMovieFolder(), "iGV_20240101100000.mp4"), Files.readAllBytes(LoopRecordingTest.CLIP6.toPath()),
                System.currentTimeMillis(), fixes, bookmarks);
        FileListActivity list = Recordings.openList(main).get();
        ListView lv = list.getListView();
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        PlaybackActivity playback = Robolectric.buildActivity(PlaybackActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        return playback;
    }

    private static double[] values(GraphViewSeries series, boolean x) {
        GraphViewDataInterface[] data = series.getValues();
        double[] result = new double[data.length];
        for (int i = 0; i < data.length; i++) {
            result[i] = x ? data[i].getX() : data[i].getY();
        }
        return result;
    }

    private static int visibility(PlaybackActivity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    @Test
    public void playsVideoWithRouteBookmarksMovingMarkerGraphAndTabs() throws Exception {
        PlaybackActivity playback = play(Recordings.ROUTE, true);
        GoogleMap map = ReflectionHelpers.getField(playback, "mMap");
        List<Marker> markers = ReflectionHelpers.getField(map, "mMarkers");
        assertEquals(4, markers.size());
        assertEquals(S0, markers.get(0).getPosition());
        assertEquals(S2, markers.get(1).getPosition());
        assertEquals(S1, markers.get(3).getPosition());
        List<Polyline> lines = ReflectionHelpers.getField(map, "mPolylines");
        assertEquals(2, lines.size());
        assertEquals(Arrays.asList(S1, S2), lines.get(0).getPoints());
        assertEquals(Arrays.asList(S1, S2), lines.get(1).getPoints());
        assertEquals(6f, lines.get(1).getWidth(), 0);
        // The KML colours aabbggrr 7f4000cd (route) and ff09fcff (linear bookmark 1) as ARGB.
        assertEquals(0x7fcd0040, (int) ReflectionHelpers.getField(lines.get(0), "mColor"));
        assertEquals(0xfffffc09, (int) ReflectionHelpers.getField(lines.get(1), "mColor"));

        VideoView video = playback.findViewById(R.id.videoView1);
        assertTrue(video.isPlaying());
        Marker current = markers.get(2);
        assertEquals(new LatLng(0, 0), current.getPosition());
        video.seekTo(1000);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(S1, current.getPosition());
        video.seekTo(2000);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(S2, current.getPosition());

        List<GraphViewSeries> series = ReflectionHelpers.getField(ReflectionHelpers.getField(playback, "graphView"), "series");
        assertEquals(3, series.size());
        assertEquals("[30.0, 25.0]", Arrays.toString(values(series.get(0), false)));
        assertEquals("[10.0, 8.0]", Arrays.toString(values(series.get(1), false)));
        assertEquals("[2.0, 2.0]", Arrays.toString(values(series.get(2), true)));
        assertEquals("[0.0, 30.0]", Arrays.toString(values(series.get(2), false)));

        assertEquals(View.VISIBLE, visibility(playback, R.id.btnGraph));
        playback.findViewById(R.id.btnGraph).performClick();
        assertEquals(View.VISIBLE, visibility(playback, R.id.tableRow3));
        assertEquals(View.GONE, visibility(playback, R.id.tableRow2));
        playback.findViewById(R.id.btnTrim).performClick();
        assertEquals(View.VISIBLE, visibility(playback, R.id.tableRow4));
        assertEquals(View.GONE, visibility(playback, R.id.tableRow3));
        playback.findViewById(R.id.btnMap).performClick();
        assertEquals(View.VISIBLE, visibility(playback, R.id.tableRow2));
        assertEquals(View.GONE, visibility(playback, R.id.tableRow4));
    }

    @Test
    public void routeWithoutSamplesHidesTheGraphButton() throws Exception {
        PlaybackActivity playback = play(new double[][] { Recordings.ROUTE[0] }, false);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        assertEquals(View.GONE, visibility(playback, R.id.btnGraph));
        List<Marker> markers = ReflectionHelpers.getField(ReflectionHelpers.getField(playback, "mMap"), "mMarkers");
        assertEquals(S0, markers.get(0).getPosition());
        assertEquals(S0, markers.get(1).getPosition());
    }
}
