/*
 * Checks PlaybackActivity on a video written by Recordings with the three ROUTE fixes. It covers
 * the map's markers and polylines, the current-position marker following the video, the graph
 * series and the tab buttons. It also covers surviving a stop and restart, a route without
 * altitudes, and a map animation stopped while loading. play reaches playback through the file
 * list, while open starts it directly from a file URI. Both rely on setUp running AsyncTask work
 * inline and on idling the main looper before map objects are read. Markers and lines are read
 * from GoogleMap's private mMarkers and mPolylines lists through reflection.
 */
package com.sollemex.routeshoot.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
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
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** Playback: a video tapped in the file list, with its route map, bookmarks and graph. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackActivityTest {

    /**
     * The latitude and longitude of the three ROUTE fixes, the positions that markers and lines
     * are compared against.
     */
    private static final LatLng S0 = new LatLng(51.5, -0.1), S1 = new LatLng(51.501, -0.1), S2 = new LatLng(51.502, -0.1);

    @Before
    public void setUp() {
        Device.install(RuntimeEnvironment.getApplication());
        // AsyncTask work runs on the calling thread, so background work started this way is
        // finished before the starting call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private PlaybackActivity play(double[][] fixes, boolean bookmarks) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The media bytes are taken from LoopRecordingTest.CLIP6, and the KML gets the given
        // fixes, plus the pin and line bookmarks when bookmarks is true.
        Recordings.record(new File(Config.getMovieFolder(), "iGV_20240101100000.mp4"), Files.readAllBytes(LoopRecordingTest.CLIP6.toPath()),
                System.currentTimeMillis(), fixes, bookmarks);
        FileListActivity list = Recordings.openList(main).get();
        ListView lv = list.getListView();
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        PlaybackActivity playback = Robolectric.buildActivity(PlaybackActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        // The map is filled only once the main looper runs, so markers and lines can be read only
        // after this idle.
        ShadowLooper.idleMainLooper();
        return playback;
    }

    private static File recording() throws Exception {
        // MainActivity must be set up first because Recordings.record sends its scan broadcast
        // through MainActivity.Context.
        Robolectric.buildActivity(MainActivity.class).setup();
        return Recordings.record(new File(Config.getMovieFolder(), "iGV_20240101100000.mp4"), Files.readAllBytes(LoopRecordingTest.CLIP6.toPath()),
                System.currentTimeMillis(), Recordings.ROUTE, true);
    }

    /** Playback of the video, resumed; the map loads once the main looper runs. */
    private static ActivityController<PlaybackActivity> open(File video) {
        return Robolectric.buildActivity(PlaybackActivity.class, new Intent().putExtra(FileListActivity.VIDEO_URI, Uri.fromFile(video)))
                .create().start().postCreate(null).resume();
    }

    /** Seeks the video to each second and lets the sync loop tick once: the current marker goes along the route. */
    private static void assertMarkerFollows(PlaybackActivity playback) {
        VideoView video = playback.findViewById(R.id.videoView1);
        List<Marker> markers = ReflectionHelpers.getField(ReflectionHelpers.getField(playback, "mMap"), "mMarkers");
        for (int s = 1; s <= 2; s++) {
            video.seekTo(s * 1000);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            // Marker 2 is the one that follows the video, and the fixes are a second apart, so
            // second 1 lands on S1 and second 2 on S2.
            assertEquals(s == 1 ? S1 : S2, markers.get(2).getPosition());
        }
    }

    private static double[] values(GraphViewSeries series, boolean x) {
        GraphViewDataInterface[] data = series.getValues();
        double[] result = new double[data.length];
        for (int i = 0; i < data.length; i++) {
            // When x is true this collects each point's X value, otherwise its Y value, in series
            // order.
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
        // Marker 0 is at the first fix and marker 1 at the last. Marker 2 follows the video, and
        // marker 3 is the pin bookmarked at fix 1.
        assertEquals(4, markers.size());
        assertEquals(S0, markers.get(0).getPosition());
        assertEquals(S2, markers.get(1).getPosition());
        assertEquals(S1, markers.get(3).getPosition());
        List<Polyline> lines = ReflectionHelpers.getField(map, "mPolylines");
        // There are two polylines, the route and the linear bookmark, and both are expected to run
        // from S1 to S2; only the bookmark line is checked for width 6.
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
        // Until the sync loop has ticked, the current marker sits at 0,0.
        assertEquals(new LatLng(0, 0), current.getPosition());
        video.seekTo(1000);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(S1, current.getPosition());
        video.seekTo(2000);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(S2, current.getPosition());

        List<GraphViewSeries> series = ReflectionHelpers.getField(ReflectionHelpers.getField(playback, "graphView"), "series");
        // ROUTE's altitudes are 20, 30, 25 and its speeds 5, 10, 8. Series 0 holds altitudes 30
        // and 25 and series 1 speeds 10 and 8, both without the first fix. Series 2 is a vertical
        // segment at x 2 running from 0 up to 30, the highest altitude.
        assertEquals(3, series.size());
        assertEquals("[30.0, 25.0]", Arrays.toString(values(series.get(0), false)));
        assertEquals("[10.0, 8.0]", Arrays.toString(values(series.get(1), false)));
        assertEquals("[2.0, 2.0]", Arrays.toString(values(series.get(2), true)));
        assertEquals("[0.0, 30.0]", Arrays.toString(values(series.get(2), false)));

        // Each tab button shows its own table row and hides the row shown before it: graph shows
        // row 3, trim row 4 and map row 2.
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
        // A single fix gives the graph nothing to plot, so its button is gone, and the start and
        // end markers both sit at S0.
        PlaybackActivity playback = play(new double[][] { Recordings.ROUTE[0] }, false);
        // Two seconds of main-looper time let delayed work run before the graph button is checked.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        assertEquals(View.GONE, visibility(playback, R.id.btnGraph));
        List<Marker> markers = ReflectionHelpers.getField(ReflectionHelpers.getField(playback, "mMap"), "mMarkers");
        assertEquals(S0, markers.get(0).getPosition());
        assertEquals(S0, markers.get(1).getPosition());
    }

    @Test
    public void leavingAndComingBackRestoresVideoRouteMarkersAndGraph() throws Exception {
        ActivityController<PlaybackActivity> controller = open(recording());
        ShadowLooper.idleMainLooper();
        // A full stop and restart must rebuild the screen without doubling anything: still four
        // markers, two lines and one graph view, with the video playing.
        controller.pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper();

        PlaybackActivity playback = controller.get();
        GoogleMap map = ReflectionHelpers.getField(playback, "mMap");
        assertEquals(4, ((List<?>) ReflectionHelpers.getField(map, "mMarkers")).size());
        assertEquals(2, ((List<?>) ReflectionHelpers.getField(map, "mPolylines")).size());
        // A single child in graphPlayback shows the graph was not added a second time on restart.
        assertEquals(1, ((LinearLayout) playback.findViewById(R.id.graphPlayback)).getChildCount());
        assertTrue(((VideoView) playback.findViewById(R.id.videoView1)).isPlaying());
        assertMarkerFollows(playback);
    }

    @Test
    public void markerFollowsTheVideoOnARouteWithoutAltitudes() throws Exception {
        File video = recording();
        Path kml = new File(video.getPath() + ".kml").toPath();
        // Every Altitude value is removed from the KML, which leaves no graph, but the marker must
        // still follow the video.
        Files.write(kml, new String(Files.readAllBytes(kml)).replaceAll("<SimpleData name=\"Altitude\">[^<]*</SimpleData>", "").getBytes());
        PlaybackActivity playback = open(video).get();
        ShadowLooper.idleMainLooper();

        assertEquals(View.GONE, visibility(playback, R.id.btnGraph));
        assertMarkerFollows(playback);
    }

    @Test
    public void touchingTheMapDuringTheFirstZoomStillStartsVideoAndMarker() throws Exception {
        PlaybackActivity playback = open(recording()).get();
        // Tasks run one at a time only until the KML is loaded, so the first zoom over the route
        // is still animating at this point.
        while (ReflectionHelpers.getField(playback, "mKMLFile") == null) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        ((GoogleMap) ReflectionHelpers.getField(playback, "mMap")).stopAnimation();
        ShadowLooper.idleMainLooper();

        assertTrue(((VideoView) playback.findViewById(R.id.videoView1)).isPlaying());
        assertMarkerFollows(playback);
    }
}
