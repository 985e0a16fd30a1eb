/*
 * Builds new MP4 files with the mp4parser library and writes a matching KML beside each one. main
 * joins whole clips and renumbers their KML samples onto one running time line and distance, while
 * trimVideo crops one clip to a range aligned on a key frame and keeps only the samples inside it.
 * Both write the movie first, close the source tracks, then stream the KML through KMLFile in a
 * fixed order (start placemark, placemarks, end placemark, close). Last, they hand the files to
 * MainActivity's media scan and MD5 store.
 */
package com.sollemex.routeshoot.util;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.sollemex.routeshoot.io.KMLFile;
import com.sollemex.routeshoot.ui.MainActivity;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Merges loop clips and trims a clip, each with its KML.
 */
public class MergeVideos {

    /**
     * Appends the clips' tracks in order into one new video and copies every clip's samples into
     * its KML. Sample ids (seconds) and distances are carried on from the clips before, so the
     * merged route runs on one time line.
     */
    public static void main(List<File> clips, List<File> kmls) throws IOException {
        // Tracks are grouped by handler type in first-seen order, so all video tracks share one
        // list and all sound tracks another, ready to be appended.
        Map<String, List<Track>> tracks = new LinkedHashMap<String, List<Track>>();
        double[] clipSeconds = new double[clips.size()];
        for (int i = 0; i < clips.size(); i++) {
            for (Track track : MovieCreator.build(clips.get(i).getAbsolutePath()).getTracks()) {
                if (!tracks.containsKey(track.getHandler())) {
                    tracks.put(track.getHandler(), new ArrayList<Track>());
                }
                tracks.get(track.getHandler()).add(track);
                // A clip lasts as long as its longest track; durations are in timescale ticks, so
                // 90000 ticks at timescale 30000 give 3.0 s. These lengths later offset the next
                // clip's KML ids.
                clipSeconds[i] = Math.max(clipSeconds[i], (double) track.getDuration() / track.getTrackMetaData().getTimescale());
            }
        }
        Movie movie = new Movie();
        for (List<Track> list : tracks.values()) {
            // AppendTrack plays the tracks of one handler back to back in clip order.
            movie.addTrack(new AppendTrack(list.toArray(new Track[list.size()])));
        }
        File video = new File(Config.getMovieFolder(), String.format(Formats.VIDEOFILE_FULL_NAME, Formats.DATE_MEDIAFILE_NAME.format(new Date())));
        write(movie, video);
        // Source tracks are closed only after write, because the builder reads their samples from
        // the clip files while writing.
        for (List<Track> list : tracks.values()) {
            for (Track track : list) {
                track.close();
            }
        }

        KMLFile kml = new KMLFile(video.getAbsolutePath() + ".kml");
        if (!kml.isValid()) {
            throw new IOException("Can't write " + kml.getFilePath());
        }
        boolean started = false;
        double seconds = 0.0;
        double distance = 0.0;
        // kmls pair with clips by index: clip i's length shifts the ids of the KML after it, and
        // clipSeconds has one slot per clip, so there can be no more kmls than clips.
        for (int i = 0; i < kmls.size(); i++) {
            // last ends as the clip's final raw distance; with no placemarks it stays 0 and the
            // distance offset does not grow, though the time offset still does.
            double last = 0.0;
            for (Element placemark : new KMLFile(kmls.get(i).getAbsolutePath(), false, false).getPlacemarks()) {
                // Ids are seconds, and the running offset is truncated to int: after a 60.4 s
                // clip, id 5 of the next clip becomes 65.
                placemark.setAttribute("id", String.valueOf(Integer.parseInt(placemark.getAttribute("id")) + (int) seconds));
                last = Double.parseDouble(simpleData(placemark, "Distance").getTextContent());
                // Distance becomes offset plus its own value: if clip one ends at 1200 m, a 300 m
                // sample of clip two becomes 1500 m.
                simpleData(placemark, "Distance").setTextContent(String.valueOf(last + distance));
                // Only the first placemark of the whole merge opens the KML; it is then added like
                // every other one.
                if (!started) {
                    kml.writeStartPlaceMark(placemark);
                    started = true;
                }
                kml.addPlaceMark(placemark);
            }
            distance += last;
            seconds += clipSeconds[i];
        }
        close(kml);

        MainActivity.lastSaved = video.getAbsolutePath();
        scan(video);
    }

    /**
     * Cuts every track to [startSec, endSec] into iGV_<name>.mp4 with a KML holding the samples
     * whose id (second) lies in that range, counted from the new start. The start moves back to
     * the video's sync sample before it, so the clip begins on a key frame.
     */
    public static void trimVideo(int startSec, int endSec, File clip, String name) {
        try {
            Movie source = MovieCreator.build(clip.getAbsolutePath());
            // start begins at the requested second and can only move earlier.
            double start = startSec;
            for (Track track : source.getTracks()) {
                // Tracks with no sync sample table are skipped and do not move the start.
                if (track.getSyncSamples() != null && track.getSyncSamples().length > 0) {
                    double[] times = sampleTimes(track);
                    long[] sync = track.getSyncSamples();
                    // Sync sample numbers are 1-based, hence the -1; scanning from the end finds
                    // the latest key frame at or before startSec. With key frames at 0, 4, 8 and
                    // 12 s and startSec 10, start becomes 8; across tracks the smallest value
                    // wins.
                    for (int i = sync.length - 1; i >= 0; i--) {
                        if (times[(int) sync[i] - 1] <= startSec) {
                            start = Math.min(start, times[(int) sync[i] - 1]);
                            break;
                        }
                    }
                }
            }
            Movie movie = new Movie();
            for (Track track : source.getTracks()) {
                double[] times = sampleTimes(track);
                int from = 0;
                int to = 0;
                // from ends as the last sample starting at or before start, and to as one past the
                // last sample starting before endSec. With 1 s samples, start 8 and endSec 15,
                // from is 8 and to is 15, so CroppedTrack keeps samples 8 to 14.
                for (int i = 0; i < times.length - 1; i++) {
                    if (times[i] <= start) {
                        from = i;
                    }
                    if (times[i] < endSec) {
                        to = i + 1;
                    }
                }
                movie.addTrack(new CroppedTrack(track, from, to));
            }
            File video = new File(Config.getMovieFolder(), String.format(Formats.VIDEOFILE_FULL_NAME, name));
            write(movie, video);
            for (Track track : source.getTracks()) {
                track.close();
            }

            KMLFile kml = new KMLFile(video.getAbsolutePath() + ".kml");
            if (!kml.isValid()) {
                throw new IOException("Can't write " + kml.getFilePath());
            }
            boolean started = false;
            for (Element placemark : new KMLFile(clip.getAbsolutePath() + ".kml", false, false).getPlacemarks()) {
                int id = Integer.parseInt(placemark.getAttribute("id"));
                // The filter uses startSec while ids shift by the earlier key-frame start: with
                // start 8 and startSec 10, id 10 becomes 2, its second in the new video.
                if (id >= startSec && id <= endSec) {
                    placemark.setAttribute("id", String.valueOf(id - (int) start));
                    if (!started) {
                        kml.writeStartPlaceMark(placemark);
                        started = true;
                    }
                    kml.addPlaceMark(placemark);
                }
            }
            close(kml);
            scan(video);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Start time in seconds of every sample of the track, plus its end as the last entry. */
    private static double[] sampleTimes(Track track) {
        // Ticks are summed as a long and each entry divided on its own, so rounding does not build
        // up; times[0] stays 0. Durations of 3000 at timescale 90000 give 0, 0.0333 and 0.0667 s.
        long[] durations = track.getSampleDurations();
        double[] times = new double[durations.length + 1];
        long ticks = 0;
        for (int i = 0; i < durations.length; i++) {
            ticks += durations[i];
            times[i + 1] = (double) ticks / track.getTrackMetaData().getTimescale();
        }
        return times;
    }

    private static void write(Movie movie, File video) throws IOException {
        Container container = new DefaultMp4Builder().build(movie);
        FileOutputStream out = new FileOutputStream(video);
        // The stream is closed in finally, so a failed write still releases the file.
        try {
            container.writeContainer(out.getChannel());
        } finally {
            out.close();
        }
    }

    /**
     * Returns the first SimpleData under the placemark whose name attribute matches, ignoring
     * case, or null when none does.
     */
    private static Element simpleData(Element placemark, String name) {
        NodeList data = placemark.getElementsByTagName("SimpleData");
        for (int i = 0; i < data.getLength(); i++) {
            if (((Element) data.item(i)).getAttribute("name").equalsIgnoreCase(name)) {
                return (Element) data.item(i);
            }
        }
        return null;
    }

    private static void close(KMLFile kml) throws IOException {
        // The end placemark must be written before the file is closed; its ParseException is
        // rethrown as IOException so callers handle one type.
        try {
            kml.writeNewEndPlaceMark();
        } catch (ParseException e) {
            throw new IOException(e);
        }
        kml.closeNewFile();
    }

    /**
     * Registers the video and its KML with the media scan through the running MainActivity, then
     * stores the video's MD5 via saveMD5.
     */
    private static void scan(File video) {
        ((MainActivity) MainActivity.Context).scanMedia(video.getAbsolutePath());
        ((MainActivity) MainActivity.Context).scanMedia(video.getAbsolutePath() + ".kml");
        ((MainActivity) MainActivity.Context).saveMD5(video);
    }
}
