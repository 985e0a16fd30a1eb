/*
 * Reads and writes the app's KML track files, which pair a recorded route with start and end
 * markers, bookmarks and route statistics. To write a live recording, the constructor opens a
 * PrintWriter and emits the header, schema and styles. After that, addPlaceMark(Location) and the
 * bookmark methods append placemarks, and closeFile writes the end placemark and closes the
 * document. A second writing path copies placemarks from a parsed file: one writeStartPlaceMark
 * overload, then addPlaceMark(Element) for each placemark, then writeNewEndPlaceMark and
 * closeNewFile, all sharing prevLat, prevLon, startDist, startTime and prevDist. To read,
 * parseFile loads a DOM and builds either the full route with bookmarks or only the end
 * placemark's statistics, while static helpers scan lines for statistics or rewrite Document
 * attributes.
 */
package com.sollemex.routeshoot.io;

import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.sollemex.routeshoot.ui.MainActivity;
import com.sollemex.routeshoot.util.Config;
import com.sollemex.routeshoot.util.Formats;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * An instance built with newFile true holds an open writer and the running totals of a recording.
 * One built with newFile false holds the parsed DOM lists and whatever parseFile took from them.
 * Getters for data the chosen mode never filled return null or zero.
 */
public class KMLFile {
    /**
     * Maps each field name to its KML type for the GeoVideo schema that writeSchema emits.
     * Iteration over a Hashtable has no fixed order, so the SimpleField elements may come out in
     * any order. The names match the SimpleData names that addPlaceMark writes, and the extract
     * methods match them case-insensitively.
     */
    private static final Hashtable<String, String> SCHEMA;
    /**
     * Filled only by full parsing, in placemark order. It gets one entry per route placemark that
     * carries an Altitude value.
     */
    private List<Double> mAltitude;
    /**
     * Computed when an end placemark is written, or replaced by the AverageSpeed value when an end
     * placemark is parsed.
     */
    private double mAverageSpeed;
    /**
     * Line colour and width for linear bookmark slots 1 to 3, as Android colour ints after
     * parseColour. Each stays zero until a bookmark of that slot is parsed.
     */
    private int mBMLineColor;
    private int mBMLineColor2;
    private int mBMLineColor3;
    private int mBMLineWidth;
    private int mBMLineWidth2;
    private int mBMLineWidth3;
    /**
     * Icon links per static bookmark slot, taken from the icon style that each bookmark's styleUrl
     * names. A later bookmark in the same slot overwrites the earlier link.
     */
    private String mBookmarkIconURL;
    private String mBookmarkIconURL2;
    private String mBookmarkIconURL3;
    /**
     * Bookmark lists per slot. buildRoute creates them and they are null otherwise, so the slot
     * setters can only run during full parsing.
     */
    private List<LatLng> mBookmarkPoint;
    private List<LatLng> mBookmarkPoint2;
    private List<LatLng> mBookmarkPoint3;
    private List<List<LatLng>> mBookmarkRoute;
    private List<List<LatLng>> mBookmarkRoute2;
    private List<List<LatLng>> mBookmarkRoute3;
    /**
     * Set by full parsing only, from the route points and the start and end markers.
     */
    private LatLngBounds mBounds;
    /**
     * Set when the instance is made; writeDescription formats it into the header.
     */
    private Date mCreationDate = new Date();
    /**
     * While recording, this is the sum in metres of Location.distanceTo between consecutive fixes.
     * While reading, it is the ElapsedDistance stored in the end placemark.
     */
    private double mElapsedDistance = 0.0;
    /**
     * Seconds, read back from the end placemark's ElapsedTime value.
     */
    private double mElapsedTime = 0.0;
    private String mEndIconURL;
    private LatLng mEndPoint;
    private String mFilePath;
    /**
     * Colour and width of the wpmRedLine style, read by parseFile.
     */
    private int mLineColour;
    private int mLineWidth;
    /**
     * Running maxima that both addPlaceMark variants update with Math.max. When a file is read,
     * the end placemark's RouteMaxAlt and RouteMaxSpeed replace them.
     */
    private double mMaxAltitude = Double.MIN_VALUE;
    private double mMaxSpeed = Double.MIN_VALUE;
    /**
     * Copy of the last live fix, null before the first one. addPlaceMark uses that null to decide
     * to write the start marker, and writeEndPlaceMark uses it to write 0.0,0.0.
     */
    private Location mPreviousLocation;
    /**
     * Open only when the constructor ran with newFile true and the path could be opened. Every
     * write method uses it without a null check, and closeFile or closeNewFile closes it.
     */
    private PrintWriter mPrinter;
    /**
     * Route points in document order; full parsing only.
     */
    private List<LatLng> mRoute;
    private List<Double> mSpeed;
    private String mStartIconURL;
    private LatLng mStartPoint;
    /**
     * Set by each writeStartPlaceMark overload, so that the end-placemark writers add a start
     * marker only when none was written.
     */
    private boolean mStartPlacemarkWritten = false;
    private long mStartTime;
    /**
     * Shared formatters from Formats, used for the UTC_Date and UTC_Time values of live
     * placemarks.
     */
    private SimpleDateFormat mTimeFormat = Formats.UTC_TIME;
    private SimpleDateFormat mDateFormat = Formats.UTC_DATE;
    private List<Integer> mTime;
    /**
     * Cleared when the writer can't be opened or when the file fails with a parser configuration,
     * SAX or IO error. Other exceptions thrown during parsing don't change it.
     */
    private boolean mValid = true;
    /**
     * The Document id attribute as read. DOM getAttribute gives an empty string when the attribute
     * is absent.
     */
    private String mUploadID = null;

    long firstPlacemarkTime;
    boolean firstPlacemark = true;
    /**
     * End of the previous copied segment; the next addPlaceMark(Element) starts its LineString
     * here.
     */
    private double prevLat;
    private double prevLon;

    /**
     * Maps a route placemark id to its element, for getPlacemarkLocation. When an id repeats, only
     * the later element is kept.
     */
    private Hashtable<String, Element> mPlacemarkDictionary;

    /**
     * All Placemark elements of the parsed file in document order, including the endpoints and
     * bookmarks.
     */
    private NodeList mPlacemarks;
    /**
     * The Document title and description attributes. They are empty strings when the attributes
     * are absent and null before a successful parse.
     */
    private String mTitle = null;
    private String mDescription = null;

    /**
     * State for the copy path. prevDist is the last rebased distance and becomes ElapsedDistance.
     * prevTime and startTime are UTC_Time strings whose difference writeNewEndPlaceMark turns into
     * seconds. startDist is subtracted from the Distance of every copied placemark.
     */
    private double prevDist;
    private String prevTime;
    private String startTime;
    private double startDist;
    /**
     * Style elements of the parsed file, searched by getStyle.
     */
    private NodeList mStyles;

    /**
     * Summary that getStats fills from a file without building a DOM. Each field keeps its default
     * when its value is missing or a read fails.
     */
    public static class Statistics {
        public double maxSpeed = 0.0;
        public double maxElevation = 0.0;
        public UploadStatus uploadStatus = UploadStatus.NEVER;
        public double elapsedTime = 0.0;
        public double elapsedDistance = 0.0;

        public enum UploadStatus {
            NEVER,
            INCOMPLETE,
            UPLOADED
        }

        /**
         * The upload status is printed only as true for UPLOADED, so NEVER and INCOMPLETE both
         * print false.
         */
        public String toString() {
            return String.format(Locale.US, "Elapsed time: %f Max speed: %f Max alt: %f Uploaded: %s", this.elapsedTime, this.maxSpeed, this.maxElevation, this.uploadStatus == UploadStatus.UPLOADED);
        }
    }

    static {
        SCHEMA = new Hashtable<>();
        SCHEMA.put("FID", "int");
        SCHEMA.put("Lat", "double");
        SCHEMA.put("Lon", "double");
        SCHEMA.put("Bearing", "double");
        SCHEMA.put("Speed", "double");
        SCHEMA.put("UID", "double");
        SCHEMA.put("Altitude", "double");
        SCHEMA.put("UTC_Date", "string");
        SCHEMA.put("UTC_Time", "string");
        SCHEMA.put("Distance", "double");
        SCHEMA.put("X", "float");
        SCHEMA.put("Y", "float");
        SCHEMA.put("Z", "float");
    }

    public String getFilePath() {
        return this.mFilePath;
    }

    /**
     * Changes only the stored path; a writer that is already open keeps writing to the file it
     * opened.
     */
    public void setFilePath(String filePath) {
        this.mFilePath = filePath;
    }

    /**
     * Creates a new file at the path and starts writing its header. PrintWriter truncates the file
     * if it already exists.
     */
    public KMLFile(String filePath) {
        this(filePath, true, false);
    }

    /**
     * With newFile true the path is opened for writing and doFullParsing is ignored. With newFile
     * false the existing file is parsed, in full when doFullParsing is true and only for its end
     * placemark otherwise.
     */
    public KMLFile(String filePath, boolean newFile, boolean doFullParsing) {
        this.mFilePath = filePath;
        if (newFile) {
            this.mStartTime = System.currentTimeMillis();
            try {
                startFile();
                return;
            } catch (IOException e) {
                // A file that cannot be opened leaves mPrinter null and mValid false, which the
                // caller reads through isValid before writing.
                e.printStackTrace();
                this.mValid = false;
                return;
            }
        }
        parseFile(doFullParsing);
    }

    /**
     * Null unless the file was parsed with doFullParsing true.
     */
    public List<LatLng> getRoute() {
        return this.mRoute;
    }

    public String getStartIconURL() {
        return this.mStartIconURL;
    }

    private void setStartIconURL(String iconURL) {
        this.mStartIconURL = iconURL;
    }

    /**
     * Returns a new 0,0 point instead of null when no start placemark was parsed.
     */
    public LatLng getStartPoint() {
        if (this.mStartPoint == null) {
            return new LatLng(0.0d, 0.0d);
        }
        return this.mStartPoint;
    }

    private void setStartPoint(LatLng point) {
        this.mStartPoint = point;
    }

    /**
     * Slot numbers 1 to 3 select the list, and any other number drops the point.
     */
    private void setBookmarkPoint(LatLng point, int bookmarkColor) {
        switch (bookmarkColor) {
            case 1:
                this.mBookmarkPoint.add(point);
                return;
            case 2:
                this.mBookmarkPoint2.add(point);
                return;
            case 3:
                this.mBookmarkPoint3.add(point);
                return;
            default:
                return;
        }
    }

    /**
     * Any slot outside 1 to 3 is ignored.
     */
    private void setBookmarkIconURL(String iconURL, int bookmarkColor) {
        switch (bookmarkColor) {
            case 1:
                this.mBookmarkIconURL = iconURL;
                return;
            case 2:
                this.mBookmarkIconURL2 = iconURL;
                return;
            case 3:
                this.mBookmarkIconURL3 = iconURL;
                return;
            default:
                return;
        }
    }

    /**
     * Any slot outside 1 to 3 is ignored; each entry added is one whole polyline.
     */
    private void setBookmarkRoute(List<LatLng> route, int bookmarkColor) {
        switch (bookmarkColor) {
            case 1:
                this.mBookmarkRoute.add(route);
                return;
            case 2:
                this.mBookmarkRoute2.add(route);
                return;
            case 3:
                this.mBookmarkRoute3.add(route);
                return;
            default:
                return;
        }
    }

    /**
     * A slot outside 1 to 3 falls back to slot 1, while the setters ignore such slots.
     */
    public String getBookmarkIconURL(int bookmarkColor) {
        switch (bookmarkColor) {
            case 1:
                return this.mBookmarkIconURL;
            case 2:
                return this.mBookmarkIconURL2;
            case 3:
                return this.mBookmarkIconURL3;
            default:
                return this.mBookmarkIconURL;
        }
    }

    /**
     * A slot outside 1 to 3 falls back to slot 1. The list is null unless the file was fully
     * parsed.
     */
    public List<LatLng> getBookmarkPoint(int bookmarkColor) {
        switch (bookmarkColor) {
            case 1:
                return this.mBookmarkPoint;
            case 2:
                return this.mBookmarkPoint2;
            case 3:
                return this.mBookmarkPoint3;
            default:
                return this.mBookmarkPoint;
        }
    }

    /**
     * During parsing, processLinearBookmark is what fills these values. A slot outside 1 to 3
     * changes nothing.
     */
    public void setBookmarkLineWidth(int lineWidth, int bookmarkColor) {
        switch (bookmarkColor) {
            case 1:
                this.mBMLineWidth = lineWidth;
                return;
            case 2:
                this.mBMLineWidth2 = lineWidth;
                return;
            case 3:
                this.mBMLineWidth3 = lineWidth;
                return;
            default:
                return;
        }
    }

    public void setBookmarkLineColor(int lineColor, int bookmarkColor) {
        switch (bookmarkColor) {
            case 1:
                this.mBMLineColor = lineColor;
                return;
            case 2:
                this.mBMLineColor2 = lineColor;
                return;
            case 3:
                this.mBMLineColor3 = lineColor;
                return;
            default:
                return;
        }
    }

    /**
     * A slot outside 1 to 3 falls back to slot 1.
     */
    public int getBookmarkLineColor(int bookmarkColor) {
        switch (bookmarkColor) {
            case 1:
                return this.mBMLineColor;
            case 2:
                return this.mBMLineColor2;
            case 3:
                return this.mBMLineColor3;
            default:
                return this.mBMLineColor;
        }
    }

    public int getBookmarkLineWidth(int bookmarkColor) {
        switch (bookmarkColor) {
            case 1:
                return this.mBMLineWidth;
            case 2:
                return this.mBMLineWidth2;
            case 3:
                return this.mBMLineWidth3;
            default:
                return this.mBMLineWidth;
        }
    }

    /**
     * Each entry is one polyline, and a slot can hold several. A slot outside 1 to 3 falls back to
     * slot 1.
     */
    public List<List<LatLng>> getBookmarkRoute(int bookmarkColor) {
        switch (bookmarkColor) {
            case 1:
                return this.mBookmarkRoute;
            case 2:
                return this.mBookmarkRoute2;
            case 3:
                return this.mBookmarkRoute3;
            default:
                return this.mBookmarkRoute;
        }
    }

    /**
     * The speed, altitude and route lists line up index for index only when every route placemark
     * has both Speed and Altitude, since each list grows only by the values found.
     */
    public List<Double> getSpeedArray() {
        return this.mSpeed;
    }

    public List<Double> getAltitudeArray() {
        return this.mAltitude;
    }

    /**
     * Route placemark ids parsed as ints, in document order. Live recording writes the id passed
     * to addPlaceMark.
     */
    public List<Integer> getTimeArray() {
        return this.mTime;
    }

    public String getEndIconURL() {
        return this.mEndIconURL;
    }

    public int getLineColour() {
        return this.mLineColour;
    }

    public int getLineWidth() {
        return this.mLineWidth;
    }

    public double getElapsedDistance() {
        return this.mElapsedDistance;
    }

    /**
     * The cast truncates, so 12.3456 s gives 12345 ms.
     */
    public long getElapsedTimeMillis() {
        return (long) (this.mElapsedTime * 1000.0d);
    }

    /**
     * Looks up the id as its decimal string, so 7 finds the placemark with id "7". An unknown id
     * gives null. The dictionary exists only after full parsing and before freeResources.
     */
    public LatLng getPlacemarkLocation(int id) {
        Element placemark = this.mPlacemarkDictionary.get(String.valueOf(id));
        if (placemark != null) {
            return extractPoint(placemark);
        }
        return null;
    }

    private void setEndIconURL(String iconURL) {
        this.mEndIconURL = iconURL;
    }

    /**
     * Returns a new 0,0 point instead of null when no end placemark was parsed.
     */
    public LatLng getEndPoint() {
        if (this.mEndPoint == null) {
            return new LatLng(0.0d, 0.0d);
        }
        return this.mEndPoint;
    }

    private void setEndPoint(LatLng point) {
        this.mEndPoint = point;
    }

    /**
     * Parses the whole file into a DOM, reads the Document attributes and the wpmRedLine style,
     * then fills either the full route or only the end placemark data. Only parser configuration,
     * SAX and IO failures are caught and mark the instance invalid. A missing element or an
     * unparsable number escapes as an unchecked exception from the constructor.
     */
    private void parseFile(boolean doFullParsing) {
        File kmlFile = new File(this.mFilePath);
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(kmlFile);
            // The first Document element below the root holds the id, title and description
            // attributes.
            Element documentElement = (Element) doc.getDocumentElement().getElementsByTagName("Document").item(0);
            // The Document id doubles as the upload marker written by setID. isUploaded reads it
            // as getStats does: uploaded only for a positive id.
            this.mUploadID = documentElement.getAttribute("id");
            this.mTitle = documentElement.getAttribute("title");
            this.mDescription = documentElement.getAttribute("description");
            // Both lists are kept for later style lookups and for getPlacemarks; freeResources
            // drops them.
            this.mPlacemarks = doc.getElementsByTagName("Placemark");
            this.mStyles = doc.getElementsByTagName("Style");
            // The route line style must exist with color and width children, as writeStyles writes
            // them.
            Element lineStyle = getStyle("wpmRedLine");

            // The style colour's hex digits are alpha, blue, green, red, as KML writes them.
            this.mLineColour = parseColour(((Element) lineStyle.getElementsByTagName("color").item(0)).getTextContent());
            this.mLineWidth = Integer.parseInt(((Element) lineStyle.getElementsByTagName("width").item(0)).getTextContent());
            if (doFullParsing) {
                buildRoute();
            } else {
                buildEndpointsOnly();
            }
        } catch (ParserConfigurationException e) {
            this.mValid = false;
        } catch (SAXException e) {
            this.mValid = false;
        } catch (IOException e) {
            this.mValid = false;
        }
    }

    /**
     * Walks every placemark once. A placemark with an id is a route point: the id goes to mTime,
     * Lat and Lon go to mRoute and the bounds, and Speed and Altitude go to their lists. A
     * placemark without an id is sorted by its name, then its description: LinearBM or PointBM
     * makes a bookmark, and anything else is handled as an endpoint.
     */
    private void buildRoute() {
        this.mRoute = new ArrayList<>();
        this.mBookmarkRoute = new ArrayList<>();
        this.mBookmarkRoute2 = new ArrayList<>();
        this.mBookmarkRoute3 = new ArrayList<>();
        this.mBookmarkPoint = new ArrayList<>();
        this.mBookmarkPoint2 = new ArrayList<>();
        this.mBookmarkPoint3 = new ArrayList<>();
        this.mSpeed = new ArrayList<>();
        this.mTime = new ArrayList<>();
        this.mAltitude = new ArrayList<>();
        this.mPlacemarkDictionary = new Hashtable<>();
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        for (int i = 0; i < this.mPlacemarks.getLength(); i++) {
            Element placemark = (Element) this.mPlacemarks.item(i);
            String id = placemark.getAttribute("id");
            Element nameElement = (Element) placemark.getElementsByTagName("name").item(0);
            String name = nameElement.getTextContent();
            Element desElement = (Element) placemark.getElementsByTagName("description").item(0);
            String description = desElement.getTextContent();
            // Placemarks written by addPlaceMark carry an id attribute, while the start, end and
            // bookmark placemarks written by this class have none. That difference is what
            // separates route points here.
            if (id.equals("")) {
                // The bookmark writers put the bookmark kind in the description and a configured
                // title in the name, so the description checks are the ones that match their
                // output. The name checks accept files that name the kind directly.
                if (name.equals("LinearBM")) {
                    processLinearBookmark(placemark, boundsBuilder);
                } else if (name.equals("PointBM")) {
                    processStaticBookmark(placemark, boundsBuilder);
                } else if (description.equals("PointBM")) {
                    processStaticBookmark(placemark, boundsBuilder);
                } else if (description.equals("LinearBM")) {
                    processLinearBookmark(placemark, boundsBuilder);
                } else {
                    processEndpoint(placemark, boundsBuilder);
                }
            } else {
                // Integer.parseInt throws NumberFormatException for a non-numeric id, and
                // parseFile does not catch it.
                this.mTime.add(Integer.parseInt(id));
                LatLng point = extractPoint(placemark);
                extractSpeedAltitude(placemark);
                this.mRoute.add(point);
                boundsBuilder.include(point);
                this.mPlacemarkDictionary.put(id, placemark);
            }
        }
        // LatLngBounds.Builder.build throws IllegalStateException when nothing was included. A
        // file with no route points and no Video start or Video end marker therefore fails here.
        this.mBounds = boundsBuilder.build();
    }

    /**
     * Light parse used when only the end data is needed. Only the Video end placemark is read, for
     * its point, icon and statistics, and no bounds builder is passed. The route lists, bookmarks
     * and start point stay unset.
     */
    private void buildEndpointsOnly() {
        for (int i = 0; i < this.mPlacemarks.getLength(); i++) {
            Element placemark = (Element) this.mPlacemarks.item(i);
            String id = placemark.getAttribute("id");
            String name = ((Element) placemark.getElementsByTagName("name").item(0)).getTextContent();
            if (id.equals("") && name.equals("Video end")) {
                processEndpoint(placemark, null);
            }
        }
    }

    /**
     * Reads Lat and Lon from the placemark's first SchemaData, matching names case-insensitively,
     * and a missing value stays 0.0. The element must have ExtendedData with SchemaData, which
     * route placemarks carry.
     */
    private static LatLng extractPoint(Element placemark) {
        Element extendedData = (Element) placemark.getElementsByTagName("ExtendedData").item(0);
        Element schema = (Element) extendedData.getElementsByTagName("SchemaData").item(0);
        NodeList data = schema.getElementsByTagName("SimpleData");
        double lon = 0.0d;
        double lat = 0.0d;
        for (int j = 0; j < data.getLength(); j++) {
            Element value = (Element) data.item(j);
            String key = value.getAttribute("name");
            if (key.equalsIgnoreCase("Lon")) {
                lon = Double.parseDouble(value.getTextContent());
            } else if (key.equalsIgnoreCase("Lat")) {
                lat = Double.parseDouble(value.getTextContent());
            }
        }
        return new LatLng(lat, lon);
    }

    /**
     * Returns the Distance value, or 0.0 when it is absent. As side effects it records the
     * placemark's UTC_Time as startTime and seeds prevDist and prevTime with the start values, so
     * a copy that ends right after the start has an end time equal to its start time.
     */
    private double extractDistance(Element placemark) {
        double distance = 0.0d;
        Element extendedData = (Element) placemark.getElementsByTagName("ExtendedData").item(0);
        Element schema = (Element) extendedData.getElementsByTagName("SchemaData").item(0);
        NodeList data = schema.getElementsByTagName("SimpleData");
        for (int j = 0; j < data.getLength(); j++) {
            Element value = (Element) data.item(j);
            String key = value.getAttribute("name");
            if (key.equalsIgnoreCase("Distance")) {
                distance = Double.parseDouble(value.getTextContent());
            } else if (key.equalsIgnoreCase("UTC_Time")) {
                this.startTime = value.getTextContent();
            }
        }
        this.prevDist = distance;
        this.prevTime = this.startTime;
        return distance;
    }

    /**
     * Appends Speed and Altitude for one route placemark. A missing value adds nothing to its
     * list.
     */
    private void extractSpeedAltitude(Element placemark) {
        Element extendedData = (Element) placemark.getElementsByTagName("ExtendedData").item(0);
        Element schema = (Element) extendedData.getElementsByTagName("SchemaData").item(0);
        NodeList data = schema.getElementsByTagName("SimpleData");
        for (int j = 0; j < data.getLength(); j++) {
            Element value = (Element) data.item(j);
            String key = value.getAttribute("name");
            if (key.equalsIgnoreCase("Speed")) {
                this.mSpeed.add(Double.parseDouble(value.getTextContent()));
            } else if (key.equalsIgnoreCase("Altitude")) {
                this.mAltitude.add(Double.parseDouble(value.getTextContent()));
            }
        }
    }

    /**
     * Handles the start and end markers. substring(1) drops the leading '#' from the styleUrl text
     * to find the Style by id. The icon link and the coordinates are trimmed because the writers
     * put a line break before their closing tags. Coordinates split as lon,lat, so
     * "12.500000,41.900000" gives longitude 12.5 and latitude 41.9. Other names are parsed but not
     * stored.
     */
    private void processEndpoint(Element placemark, LatLngBounds.Builder boundsBuilder) {
        Element nameElement = (Element) placemark.getElementsByTagName("name").item(0);
        String name = nameElement.getTextContent();
        Element sElement = (Element) placemark.getElementsByTagName("styleUrl").item(0);
        Element iconStyle = (Element) getStyle(sElement.getTextContent().substring(1)).getElementsByTagName("IconStyle").item(0);
        Element icon = (Element) iconStyle.getElementsByTagName("Icon").item(0);
        String iconURL = ((Element) icon.getElementsByTagName("href").item(0)).getTextContent().trim();
        Element point = (Element) placemark.getElementsByTagName("Point").item(0);
        Element coordinatesElement = (Element) point.getElementsByTagName("coordinates").item(0);
        String coordsText = coordinatesElement.getTextContent().trim();
        String coords[] = coordsText.split(",");

        double lon = Double.parseDouble(coords[0]);
        double lat = Double.parseDouble(coords[1]);

        LatLng latLngCoordinates = new LatLng(lat, lon);

        if (name.equalsIgnoreCase("Video start")) {
            setStartIconURL(iconURL);
            setStartPoint(latLngCoordinates);
            if (boundsBuilder != null) {
                boundsBuilder.include(latLngCoordinates);
            }
        } else if (name.equalsIgnoreCase("Video end")) {
            setEndIconURL(iconURL);
            setEndPoint(latLngCoordinates);
            if (boundsBuilder != null) {
                boundsBuilder.include(latLngCoordinates);
            }
            // Only the end marker's ExtendedData is read. Each Data element's name picks the
            // statistic its value replaces, and unknown names are skipped.
            Element extendedData = (Element) placemark.getElementsByTagName("ExtendedData").item(0);
            NodeList dataList = extendedData.getElementsByTagName("Data");
            for (int i = 0; i < dataList.getLength(); i++) {
                Element data = (Element) dataList.item(i);
                Element value = (Element) data.getElementsByTagName("value").item(0);
                String key = data.getAttribute("name");
                if (key.equals("RouteMaxSpeed")) {
                    this.mMaxSpeed = Double.parseDouble(value.getTextContent());
                } else if (key.equals("RouteMaxAlt")) {
                    this.mMaxAltitude = Double.parseDouble(value.getTextContent());
                } else if (key.equals("AverageSpeed")) {
                    this.mAverageSpeed = Double.parseDouble(value.getTextContent());
                } else if (key.equals("ElapsedDistance")) {
                    this.mElapsedDistance = Double.parseDouble(value.getTextContent());
                } else if (key.equals("ElapsedTime")) {
                    this.mElapsedTime = Double.parseDouble(value.getTextContent());
                }
            }
        }
    }

    /**
     * Static bookmark: the icon and point go to the slot picked by the styleUrl, where
     * #wpmPointBM, #wpmPointBM2 and #wpmPointBM3 give slots 1 to 3. Any other style is parsed and
     * then ignored.
     */
    private void processStaticBookmark(Element placemark, LatLngBounds.Builder boundsBuilder) {
        Element sElement = (Element) placemark.getElementsByTagName("styleUrl").item(0);
        String styleRef = sElement.getTextContent();
        Element iconStyle = (Element) getStyle(styleRef.substring(1)).getElementsByTagName("IconStyle").item(0);
        Element icon = (Element) iconStyle.getElementsByTagName("Icon").item(0);
        String iconURL = ((Element) icon.getElementsByTagName("href").item(0)).getTextContent().trim();
        Element point = (Element) placemark.getElementsByTagName("Point").item(0);
        Element coordinatesElement = (Element) point.getElementsByTagName("coordinates").item(0);
        String coordsText = coordinatesElement.getTextContent().trim();
        String coords[] = coordsText.split(",");

        double lon = Double.parseDouble(coords[0]);
        double lat = Double.parseDouble(coords[1]);

        LatLng latLngCoordinates = new LatLng(lat, lon);

        if (styleRef.equals("#wpmPointBM")) {
            setBookmarkIconURL(iconURL, 1);
            setBookmarkPoint(latLngCoordinates, 1);
        } else if (styleRef.equals("#wpmPointBM2")) {
            setBookmarkIconURL(iconURL, 2);
            setBookmarkPoint(latLngCoordinates, 2);
        } else if (styleRef.equals("#wpmPointBM3")) {
            setBookmarkIconURL(iconURL, 3);
            setBookmarkPoint(latLngCoordinates, 3);
        }
    }

    /**
     * Linear bookmark: the coordinates are lon,lat pairs, so "12.1,41.1 12.2,41.2" becomes two
     * points, each stored latitude first in its LatLng. The polyline goes to the slot named by the
     * styleUrl. That slot's width and colour are overwritten from the referenced style, so the
     * last bookmark in a slot sets them.
     */
    private void processLinearBookmark(Element placemark, LatLngBounds.Builder boundsBuilder) {
        Element sElement = (Element) placemark.getElementsByTagName("styleUrl").item(0);
        String styleRef = sElement.getTextContent();
        Element lineStyle = getStyle(styleRef.substring(1));
        Element lineStyleSpec = (Element) lineStyle.getElementsByTagName("LineStyle").item(0);

        Element color = (Element) lineStyleSpec.getElementsByTagName("color").item(0);
        Element width = (Element) lineStyleSpec.getElementsByTagName("width").item(0);

        Element coordinatesElement = (Element) placemark.getElementsByTagName("coordinates").item(0);

        String coordsText = coordinatesElement.getTextContent().trim();
        // A single space is the separator addLinearBookmark writes; tabs or line breaks between
        // pairs would not split here.
        String coords[] = coordsText.split(" ");

        List<LatLng> lineCoords = new ArrayList<LatLng>();

        for (int i = 0; i < coords.length; i++) {
            String point[] = coords[i].split(",");
            double lon = Double.parseDouble(point[0]);
            double lat = Double.parseDouble(point[1]);
            lineCoords.add(new LatLng(lat, lon));
        }

        if (styleRef.equals("#wpmLinearBM")) {
            setBookmarkRoute(lineCoords, 1);
            setBookmarkLineWidth(Integer.parseInt(width.getTextContent()), 1);
            setBookmarkLineColor(parseColour(color.getTextContent()), 1);
        } else if (styleRef.equals("#wpmLinearBM2")) {
            setBookmarkRoute(lineCoords, 2);
            setBookmarkLineWidth(Integer.parseInt(width.getTextContent()), 2);
            setBookmarkLineColor(parseColour(color.getTextContent()), 2);
        } else if (styleRef.equals("#wpmLinearBM3")) {
            setBookmarkRoute(lineCoords, 3);
            setBookmarkLineWidth(Integer.parseInt(width.getTextContent()), 3);
            setBookmarkLineColor(parseColour(color.getTextContent()), 3);
        }
    }

    /** A KML colour, hex digits in the order alpha, blue, green, red, as an Android colour. */
    private static int parseColour(String abgr) {
        // Color.parseColor reads the digits as alpha, red, green, blue, so red and blue come out
        // exchanged, and rebuilding with blue and red swapped puts them back. For "80112233",
        // parseColor gives red 0x11 and blue 0x33, and the result has red 0x33 and blue 0x11, with
        // alpha 0x80 and green 0x22 unchanged.
        int colour = Color.parseColor("#" + abgr);
        return Color.argb(Color.alpha(colour), Color.blue(colour), Color.green(colour), Color.red(colour));
    }

    /**
     * Linear search of the parsed Style elements by id; it returns null when none matches. It
     * reads mStyles, which freeResources clears.
     */
    private Element getStyle(String name) {
        for (int i = 0; i < this.mStyles.getLength(); i++) {
            Element style = (Element) this.mStyles.item(i);
            if (style.getAttribute("id").equals(name)) {
                return style;
            }
        }
        return null;
    }

    /**
     * Reads the file with a light parse. A title and description give "Title - Desc", a title
     * alone gives the title, and a description alone gives " - Desc". Neither gives null, and so
     * does a file that failed to parse.
     */
    public static String getTitleAndDesc(String filePath) {
        KMLFile file = new KMLFile(filePath, false, false);
        String titleAndDesc = new String();
        if (file.mTitle != null && !file.mTitle.equals("")) {
            titleAndDesc = file.mTitle;
        }
        if (file.mDescription != null && !file.mDescription.equals("")) {
            titleAndDesc = titleAndDesc + " - " + file.mDescription;
        }
        if (titleAndDesc.equals("")) {
            return null;
        }
        return titleAndDesc;
    }

    /**
     * Scans the file line by line instead of building a DOM. It reads the upload status from the
     * Document line and the statistics from the end placemark. The id's first token before a ';'
     * decides the status: empty is NEVER, positive is UPLOADED, negative is INCOMPLETE, and 0
     * leaves the default NEVER. Any failure is printed and the stats gathered so far are returned.
     */
    public static Statistics getStats(String filePath) {
        Statistics stats = new Statistics();
        LineNumberReader in = null;
        try {
            in = new LineNumberReader(new FileReader(filePath));
            String line = in.readLine();
            while (line != null) {
                String trimmed = line.trim();
                if (trimmed.startsWith("<Document")) {
                    // Appending an end tag lets the opening tag parse as a one-element document,
                    // which needs the whole start tag on one line, as startFile writes it. An id
                    // of "17;abc" gives the token "17".
                    String[] tokens = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(trimmed + "</Document>"))).getDocumentElement().getAttribute("id").split(";");
                    String id = tokens[0];
                    if (id.equals("")) {
                        stats.uploadStatus = Statistics.UploadStatus.NEVER;
                    } else if (Integer.parseInt(id) > 0) {
                        stats.uploadStatus = Statistics.UploadStatus.UPLOADED;
                    } else if (Integer.parseInt(id) < 0) {
                        stats.uploadStatus = Statistics.UploadStatus.INCOMPLETE;
                    }
                    line = in.readLine();
                } else if (trimmed.equals("<name>Video end</name>")) {
                    // The values follow at fixed line offsets, as laid out by writeEndPlaceMark
                    in.readLine();
                    in.readLine();
                    trimmed = in.readLine().trim();
                    // Each value line, once trimmed, reads "<value>N</value>", and cutting the two
                    // tag lengths off the ends leaves N. For example, "<value>1520.000000</value>"
                    // gives 1520.0.
                    stats.elapsedDistance = Double.parseDouble(trimmed.substring("<value>".length(), trimmed.length() - "</value>".length()));
                    // Skips the Data close line and the ElapsedTime opening line.
                    in.readLine();
                    in.readLine();
                    trimmed = in.readLine().trim();
                    stats.elapsedTime = Double.parseDouble(trimmed.substring("<value>".length(), trimmed.length() - "</value>".length()));
                    // Skips five lines: the Data close, the whole three-line AverageSpeed block
                    // and the RouteMaxSpeed opening line. AverageSpeed is not read.
                    in.readLine();
                    in.readLine();
                    in.readLine();
                    in.readLine();
                    in.readLine();
                    trimmed = in.readLine().trim();
                    stats.maxSpeed = Double.parseDouble(trimmed.substring("<value>".length(), trimmed.length() - "</value>".length()));
                    // Skips the Data close line and the RouteMaxAlt opening line.
                    in.readLine();
                    in.readLine();
                    trimmed = in.readLine().trim();
                    stats.maxElevation = Double.parseDouble(trimmed.substring("<value>".length(), trimmed.length() - "</value>".length()));
                    // Skips the last Data close; scanning resumes with the line after it.
                    in.readLine();
                    line = in.readLine();
                } else {
                    line = in.readLine();
                }
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } finally {
            // A close failure is ignored, because the stats are already gathered.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return stats;
    }

    /**
     * When reading, this is the end placemark's stored value; when writing, the running maximum so
     * far.
     */
    public double getMaxSpeed() {
        return this.mMaxSpeed;
    }

    public double getMaxElevation() {
        return this.mMaxAltitude;
    }

    /**
     * Parses the whole file, sets the Document id, and writes the DOM back over the same file with
     * a default Transformer. getStats and isUploaded read this id as the upload marker. Failures
     * are printed and not reported to the caller.
     */
    public static void setID(String filePath, String id) {
        File file = new File(filePath);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            Document doc = factory.newDocumentBuilder().parse(file);
            ((Element) doc.getDocumentElement().getElementsByTagName("Document").item(0)).setAttribute("id", id);
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(file));
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same read-modify-write as setID. A null title or description leaves that attribute as it
     * was, so passing one null changes only the other.
     */
    public static void setTitleAndDesc(String filePath, String title, String description) {
        File file = new File(filePath);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            Document doc = factory.newDocumentBuilder().parse(file);
            Element document = (Element) doc.getDocumentElement().getElementsByTagName("Document").item(0);
            if (title != null) {
                document.setAttribute("title", title);
            }
            if (description != null) {
                document.setAttribute("description", description);
            }
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(file));
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same read-modify-write as setID, for the tag attribute. A null tag still rewrites the file
     * but changes nothing in it.
     */
    public static void setTag(String filePath, String tag) {
        File file = new File(filePath);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            Document doc = factory.newDocumentBuilder().parse(file);
            Element document = (Element) doc.getDocumentElement().getElementsByTagName("Document").item(0);
            if (tag != null) {
                document.setAttribute("tag", tag);
            }
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(file));
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the same rule as getStats: the first ';' token must be a positive integer. "5;x"
     * counts as uploaded, while "-5" and an empty id do not, and a non-numeric token throws
     * NumberFormatException.
     */
    public boolean isUploaded() {
        return this.mUploadID != null && this.mUploadID.length() > 0 && Integer.parseInt(this.mUploadID.split(";")[0]) > 0;
    }

    public boolean isValid() {
        return this.mValid;
    }

    public LatLngBounds getBounds() {
        return this.mBounds;
    }

    public String getTitle() {
        return this.mTitle;
    }

    public String getDescription() {
        return this.mDescription;
    }

    /**
     * Returns only the route placemarks, meaning those with an id. When the DOM list is gone, as
     * after freeResources, the file is parsed again without full parsing, which refills
     * mPlacemarks and mStyles and re-reads the end placemark. It returns null when that parse
     * yields no placemark list.
     */
    public ArrayList<Element> getPlacemarks() {
        ArrayList<Element> placemarks = new ArrayList<>();
        int i;
        if (this.mPlacemarks != null) {
            for (i = 0; i < this.mPlacemarks.getLength(); i++) {
                Element placemark = (Element) this.mPlacemarks.item(i);
                if (!placemark.getAttribute("id").equals("")) {
                    placemarks.add(placemark);
                }
            }
            return placemarks;
        }
        parseFile(false);
        if (this.mPlacemarks == null) {
            return null;
        }
        for (i = 0; i < this.mPlacemarks.getLength(); i++) {
            Element placemark = (Element) this.mPlacemarks.item(i);
            if (!placemark.getAttribute("id").equals("")) {
                placemarks.add(placemark);
            }
        }
        return placemarks;
    }

    /**
     * Writes a point bookmark straight to the open writer. Locale.US keeps the decimal separator a
     * dot. Slots 1 to 3 pick the wpmPointBM styles, and any other value writes no styleUrl.
     */
    public void addStaticBookmark(Location aLocation, int bookmarkColor) {
        double lat = aLocation.getLatitude();
        double lon = aLocation.getLongitude();
        this.mPrinter.println("<Placemark>");
        this.mPrinter.printf("<name>%s</name>\n", Config.getBookmarkTitle(bookmarkColor));
        this.mPrinter.println("<description>PointBM</description>");
        switch (bookmarkColor) {
            case 1:
                this.mPrinter.println("<styleUrl>#wpmPointBM</styleUrl>");
                break;
            case 2:
                this.mPrinter.println("<styleUrl>#wpmPointBM2</styleUrl>");
                break;
            case 3:
                this.mPrinter.println("<styleUrl>#wpmPointBM3</styleUrl>");
                break;
        }
        this.mPrinter.println("<Point>");
        this.mPrinter.println("\t<extrude>0</extrude>");
        this.mPrinter.println("\t<tessellate>0</tessellate>");
        this.mPrinter.println("\t<altitudeMode>clampToGround</altitudeMode>");
        // %f gives six decimals, so 41.9 is written as 41.900000, in lon,lat order.
        this.mPrinter.printf(Locale.US, "\t<coordinates>%f,%f</coordinates>\n", lon, lat);
        this.mPrinter.println("</Point>");
        this.mPrinter.println("</Placemark>");
    }

    /**
     * Writes a polyline bookmark, where values 4 to 6 pick the three wpmLinearBM styles. When read
     * back, processLinearBookmark files them under slots 1 to 3, so a bookmark written with 5
     * comes back from getBookmarkRoute(2).
     */
    public void addLinearBookmark(ArrayList<Location> points, int bookmarkColor) {
        this.mPrinter.println("<Placemark>");
        this.mPrinter.printf("<name>%s</name>\n", Config.getBookmarkTitle(bookmarkColor));
        this.mPrinter.println("<description>LinearBM</description>");
        switch (bookmarkColor) {
            case 4:
                this.mPrinter.println("<styleUrl>#wpmLinearBM</styleUrl>");
                break;
            case 5:
                this.mPrinter.println("<styleUrl>#wpmLinearBM2</styleUrl>");
                break;
            case 6:
                this.mPrinter.println("<styleUrl>#wpmLinearBM3</styleUrl>");
                break;
        }
        this.mPrinter.println("<LineString>");
        this.mPrinter.println("\t<extrude>0</extrude>");
        this.mPrinter.println("\t<tessellate>0</tessellate>");
        this.mPrinter.println("\t<altitudeMode>clampToGround</altitudeMode>");
        this.mPrinter.print("\t<coordinates>");
        double lat;
        double lon;
        // Pairs are joined by single spaces, which is the separator processLinearBookmark splits
        // on.
        for (int i = 0; i < points.size(); i++) {
            if (i > 0) {
                this.mPrinter.print(" ");
            }
            lat = points.get(i).getLatitude();
            lon = points.get(i).getLongitude();
            this.mPrinter.printf(Locale.US, "%f,%f", lon, lat);
        }
        this.mPrinter.print("</coordinates>");
        this.mPrinter.println("</LineString>");
        this.mPrinter.println("</Placemark>");
    }

    /**
     * Records one live fix, updating max speed and altitude for every fix including the first. The
     * first fix only writes the start marker, and its id goes unused. Each later fix writes a
     * route placemark with the id as FID and UID, the schema values, the cumulative distance and a
     * two-point LineString from the previous fix to this one.
     */
    public void addPlaceMark(Location aLocation, int id, float aX, float aY, float aZ) {
        double bearing = aLocation.getBearing();
        double speed = aLocation.getSpeed();
        this.mMaxSpeed = Math.max(this.mMaxSpeed, speed);
        double altitude = aLocation.getAltitude();
        this.mMaxAltitude = Math.max(this.mMaxAltitude, altitude);
        double lat = aLocation.getLatitude();
        double lon = aLocation.getLongitude();

        if (this.mPreviousLocation == null) {
            writeStartPlaceMark(aLocation);
        } else {
            // The id attribute marks this placemark as a route point for buildRoute, which parses
            // it as an int into mTime.
            this.mPrinter.printf("<Placemark id=\"%d\">\n", id);
            this.mPrinter.printf("<name>%d</name>\n", id);
            this.mPrinter.println("<description></description>");
            this.mPrinter.println("<styleUrl>#wpmRedLine</styleUrl>");
            this.mPrinter.println("<ExtendedData>");
            this.mPrinter.println("    <SchemaData schemaUrl=\"#GeoVideo\">");
            this.mPrinter.printf("        <SimpleData name=\"FID\">%d</SimpleData>\n", id);
            this.mPrinter.printf(Locale.US, "        <SimpleData name=\"Lat\">%f</SimpleData>\n", lat);
            this.mPrinter.printf(Locale.US, "        <SimpleData name=\"Lon\">%f</SimpleData>\n", lon);
            this.mPrinter.printf(Locale.US, "        <SimpleData name=\"Bearing\">%f</SimpleData>\n", bearing);
            this.mPrinter.printf(Locale.US, "        <SimpleData name=\"Speed\">%f</SimpleData>\n", speed);
            this.mPrinter.printf("        <SimpleData name=\"UID\">%d</SimpleData>\n", id);
            this.mPrinter.printf(Locale.US, "        <SimpleData name=\"Altitude\">%f</SimpleData>\n", altitude);
            Date aDate = new Date(aLocation.getTime());
            this.mPrinter.printf("        <SimpleData name=\"UTC_Date\">%s</SimpleData>\n", this.mDateFormat.format(aDate));
            this.mPrinter.printf("        <SimpleData name=\"UTC_Time\">%s</SimpleData>\n", this.mTimeFormat.format(aDate));
            // distanceTo gives metres, so after steps of 10 m and 15 m the Distance written is
            // 25.0.
            this.mElapsedDistance += this.mPreviousLocation.distanceTo(aLocation);
            this.mPrinter.printf(Locale.US, "        <SimpleData name=\"Distance\">%f</SimpleData>\n", this.mElapsedDistance);
            this.mPrinter.printf(Locale.US, "        <SimpleData name=\"X\">%f</SimpleData>\n", aX);
            this.mPrinter.printf(Locale.US, "        <SimpleData name=\"Y\">%f</SimpleData>\n", aY);
            this.mPrinter.printf(Locale.US, "        <SimpleData name=\"Z\">%f</SimpleData>\n", aZ);
            this.mPrinter.println("    </SchemaData>");
            this.mPrinter.println("</ExtendedData>");
            this.mPrinter.println("<LineString>");
            this.mPrinter.println("    <extrude>0</extrude>");
            this.mPrinter.println("    <tessellate>0</tessellate>");
            this.mPrinter.println("    <altitudeMode>clampToGround</altitudeMode>");
            // The segment starts at the previous fix, so consecutive placemarks join into one
            // line.
            this.mPrinter.printf(Locale.US, "     <coordinates>%f,%f\n", this.mPreviousLocation.getLongitude(), this.mPreviousLocation.getLatitude());
            this.mPrinter.printf(Locale.US, "        %f,%f\n", lon, lat);
            this.mPrinter.println("    </coordinates>");
            this.mPrinter.println("</LineString>");
            this.mPrinter.println("</Placemark>");
        }
        // The copy means later changes to the caller's Location object don't move the next
        // segment's start.
        this.mPreviousLocation = new Location(aLocation);
    }

    /**
     * Copies one route placemark from a parsed file into this writer. It re-reads the SimpleData
     * values, rebases Distance by startDist, and writes them in the live layout with the segment
     * starting at prevLat and prevLon. A writeStartPlaceMark overload must run first to set the
     * previous point and startDist. Missing values are written as 0 or empty.
     */
    public void addPlaceMark(Element placemark) {
        String timeStamp = "";
        String dateStamp = "";
        double speed = 0.0d;
        double bearing = 0.0d;
        double altitude = 0.0d;
        double lat = 0.0d;
        double lon = 0.0d;
        double distance = 0.0d;
        double x = 0.0d;
        double y = 0.0d;
        double z = 0.0d;

        NodeList data = ((Element) ((Element) placemark.getElementsByTagName("ExtendedData").item(0)).getElementsByTagName("SchemaData").item(0)).getElementsByTagName("SimpleData");
        for (int j = 0; j < data.getLength(); j++) {
            Element property = (Element) data.item(j);
            String propertyName = property.getAttribute("name");
            if (propertyName.equalsIgnoreCase("Lon")) {
                lon = Double.parseDouble(property.getTextContent());
            } else if (propertyName.equalsIgnoreCase("Lat")) {
                lat = Double.parseDouble(property.getTextContent());
            } else if (propertyName.equalsIgnoreCase("Bearing")) {
                bearing = Double.parseDouble(property.getTextContent());
            } else if (propertyName.equalsIgnoreCase("Speed")) {
                speed = Double.parseDouble(property.getTextContent());
            } else if (propertyName.equalsIgnoreCase("Altitude")) {
                altitude = Double.parseDouble(property.getTextContent());
            } else if (propertyName.equalsIgnoreCase("UTC_Date")) {
                dateStamp = property.getTextContent();
            } else if (propertyName.equalsIgnoreCase("UTC_Time")) {
                timeStamp = property.getTextContent();
            } else if (propertyName.equalsIgnoreCase("Distance")) {
                // Rebasing makes the copy start from zero: with startDist 120.0 and a stored
                // Distance of 450.0, the written Distance is 330.0.
                distance = Double.parseDouble(property.getTextContent()) - startDist;
            } else if (propertyName.equalsIgnoreCase("X")) {
                x = Double.parseDouble(property.getTextContent());
            } else if (propertyName.equalsIgnoreCase("Y")) {
                y = Double.parseDouble(property.getTextContent());
            } else if (propertyName.equalsIgnoreCase("Z")) {
                z = Double.parseDouble(property.getTextContent());
            }
        }

        this.mMaxSpeed = Math.max(this.mMaxSpeed, speed);
        this.mMaxAltitude = Math.max(this.mMaxAltitude, altitude);

        // When the start came from writeStartPlaceMark(LatLng), no start time exists yet, so the
        // first copied placemark's UTC_Time becomes it.
        if (this.startTime == null) {
            this.startTime = timeStamp;
        }

            // The id is copied unchanged as a string, so FID and UID keep the source numbering.
            String id = placemark.getAttribute("id");

            this.mPrinter.printf("<Placemark id=\"%s\">\n", placemark.getAttribute("id"));
            this.mPrinter.printf("<name>%s</name>\n", placemark.getAttribute("id"));
            this.mPrinter.println("<description></description>");
            this.mPrinter.println("<styleUrl>#wpmRedLine</styleUrl>");
            this.mPrinter.println("<ExtendedData>");
            this.mPrinter.println("    <SchemaData schemaUrl=\"#GeoVideo\">");
            this.mPrinter.printf("        <SimpleData name=\"FID\">%s</SimpleData>\n", id);
            this.mPrinter.printf(Locale.US, "        <SimpleData name=\"Lat\">%f</SimpleData>\n", lat);
            this.mPrinter.printf(Locale.US, "        <SimpleData name=\"Lon\">%f</SimpleData>\n", lon);
            this.mPrinter.printf(Locale.US, "        <SimpleData name=\"Bearing\">%f</SimpleData>\n", bearing);
            this.mPrinter.printf(Locale.US, "        <SimpleData name=\"Speed\">%f</SimpleData>\n", speed);
            this.mPrinter.printf("        <SimpleData name=\"UID\">%s</SimpleData>\n", id);
            this.mPrinter.printf(Locale.US, "        <SimpleData name=\"Altitude\">%f</SimpleData>\n", altitude);
            this.mPrinter.printf("        <SimpleData name=\"UTC_Date\">%s</SimpleData>\n", dateStamp);
            this.mPrinter.printf("        <SimpleData name=\"UTC_Time\">%s</SimpleData>\n", timeStamp);
            this.mPrinter.printf(Locale.US, "        <SimpleData name=\"Distance\">%f</SimpleData>\n", distance);
            this.mPrinter.printf(Locale.US, "        <SimpleData name=\"X\">%f</SimpleData>\n", x);
            this.mPrinter.printf(Locale.US, "        <SimpleData name=\"Y\">%f</SimpleData>\n", y);
            this.mPrinter.printf(Locale.US, "        <SimpleData name=\"Z\">%f</SimpleData>\n", z);
            this.mPrinter.println("    </SchemaData>");
            this.mPrinter.println("</ExtendedData>");
            this.mPrinter.println("<LineString>");
            this.mPrinter.println("    <extrude>0</extrude>");
            this.mPrinter.println("    <tessellate>0</tessellate>");
            this.mPrinter.println("    <altitudeMode>clampToGround</altitudeMode>");
            this.mPrinter.printf(Locale.US, "     <coordinates>%f,%f\n", this.prevLon, this.prevLat);
            this.mPrinter.printf(Locale.US, "        %f,%f\n", lon, lat);
            this.mPrinter.println("    </coordinates>");
            this.mPrinter.println("</LineString>");
            this.mPrinter.println("</Placemark>");

        // These set the next segment's start. After the last call they also give the end placemark
        // its coordinates, distance and end time.
        this.prevLat = lat;
        this.prevLon = lon;
        this.prevTime = timeStamp;
        this.prevDist = distance;
    }

    /**
     * Emits the schema that each route placemark's schemaUrl #GeoVideo refers to.
     */
    private void writeSchema() {
        this.mPrinter.println("<Schema name=\"GeoVideo\" id=\"GeoVideo\">");
        // Each entry becomes one SimpleField with its type.
        for (String fieldName : SCHEMA.keySet()) {
            this.mPrinter.printf("<SimpleField name=\"%s\" type=\"%s\" />\n", fieldName, SCHEMA.get(fieldName));
        }
        this.mPrinter.println("</Schema>");
        this.mPrinter.flush();
    }

    /**
     * The ids written here are the ones the reader looks up. parseFile needs wpmRedLine, the
     * endpoints' styleUrls name grn-pushpin and red-pushpin, and bookmark styleUrls name
     * wpmPointBM* and wpmLinearBM*. Renaming one here without changing the reader breaks parsing
     * of the files written.
     */
    private void writeStyles() {
        this.mPrinter.println("<Style id=\"red-pushpin\">");
        this.mPrinter.println("<IconStyle>");
        this.mPrinter.println("<color>ff0000ff</color>");
        this.mPrinter.println("<Icon>");
        this.mPrinter.println("<href>http://www.pinimages.example/Portals/0/Images/red_pin.png");
        this.mPrinter.println("</href>");
        this.mPrinter.println("</Icon>");
        this.mPrinter.println("<hotSpot x=\"13\" y=\"4\" xunits=\"pixels\" yunits=\"pixels\" />");
        this.mPrinter.println("</IconStyle>");
        this.mPrinter.println("</Style>");
        this.mPrinter.println("<Style id=\"grn-pushpin\">");
        this.mPrinter.println("<IconStyle>");
        this.mPrinter.println("<color>ff00ff00</color>");
        this.mPrinter.println("<Icon>");
        this.mPrinter.println("<href>http://www.pinimages.example/Portals/0/Images/green_pin.png");
        this.mPrinter.println("</href>");
        this.mPrinter.println("</Icon>");
        this.mPrinter.println("<hotSpot x=\"13\" y=\"4\" xunits=\"pixels\" yunits=\"pixels\" />");
        this.mPrinter.println("</IconStyle>");
        this.mPrinter.println("</Style>");
        this.mPrinter.println("<Style id=\"yellowLineGreenPoly\">");
        this.mPrinter.println("<LineStyle>");
        this.mPrinter.println("<color>7f00ffff</color>");
        this.mPrinter.println("<width>4</width>");
        this.mPrinter.println("</LineStyle>");
        this.mPrinter.println("<PolyStyle>");
        this.mPrinter.println("<color>7f00ff00</color>");
        this.mPrinter.println("</PolyStyle>");
        this.mPrinter.println("</Style>");
        this.mPrinter.println("<Style id=\"wpmRedLine\">");
        this.mPrinter.println("<LineStyle>");
        this.mPrinter.println("<color>7f4000cd</color>");
        this.mPrinter.println("<width>4</width>");
        this.mPrinter.println("</LineStyle>");
        this.mPrinter.println("<PolyStyle>");
        this.mPrinter.println("<color>7f00ff00</color>");
        this.mPrinter.println("</PolyStyle>");
        this.mPrinter.println("</Style>");
        this.mPrinter.println("<Style id=\"wpmPointBM\">");
        this.mPrinter.println("<IconStyle>");
        this.mPrinter.println("<Icon>");
        this.mPrinter.println("\t<href>http://www.pinimages.example/Portals/0/Images/turquoise_pin.png</href>");
        this.mPrinter.println("</Icon>");
        this.mPrinter.println("<hotSpot x=\"13\" y=\"4\" xunits=\"pixels\" yunits=\"pixels\"/>");
        this.mPrinter.println("</IconStyle>");
        this.mPrinter.println("</Style>");
        this.mPrinter.println("<Style id=\"wpmPointBM2\">");
        this.mPrinter.println("<IconStyle>");
        this.mPrinter.println("<Icon>");
        this.mPrinter.println("\t<href>http://www.pinimages.example/Portals/0/Images/purple_pin.png</href>");
        this.mPrinter.println("</Icon>");
        this.mPrinter.println("<hotSpot x=\"13\" y=\"4\" xunits=\"pixels\" yunits=\"pixels\"/>");
        this.mPrinter.println("</IconStyle>");
        this.mPrinter.println("</Style>");
        this.mPrinter.println("<Style id=\"wpmPointBM3\">");
        this.mPrinter.println("<IconStyle>");
        this.mPrinter.println("<Icon>");
        this.mPrinter.println("\t<href>http://www.pinimages.example/Portals/0/Images/yellow_pin.png</href>");
        this.mPrinter.println("</Icon>");
        this.mPrinter.println("<hotSpot x=\"13\" y=\"4\" xunits=\"pixels\" yunits=\"pixels\"/>");
        this.mPrinter.println("</IconStyle>");
        this.mPrinter.println("</Style>");
        this.mPrinter.println("<Style id=\"wpmLinearBM\">");
        this.mPrinter.println("<LineStyle>");
        this.mPrinter.println("<color>ff09fcff</color>");
        this.mPrinter.println("<width>6</width>");
        this.mPrinter.println("</LineStyle>");
        this.mPrinter.println("</Style>");
        this.mPrinter.println("<Style id=\"wpmLinearBM2\">");
        this.mPrinter.println("<LineStyle>");
        this.mPrinter.println("<color>ffe40091</color>");
        this.mPrinter.println("<width>6</width>");
        this.mPrinter.println("</LineStyle>");
        this.mPrinter.println("</Style>");
        this.mPrinter.println("<Style id=\"wpmLinearBM3\">");
        this.mPrinter.println("<LineStyle>");
        this.mPrinter.println("<color>ffecea40</color>");
        this.mPrinter.println("<width>6</width>");
        this.mPrinter.println("</LineStyle>");
        this.mPrinter.println("</Style>");
        this.mPrinter.flush();
    }

    /**
     * Writes the document header in a fixed order. The Document start tag sits on its own line
     * with an empty id, which getStats reads as never uploaded until setID fills it in.
     * PrintWriter(String) creates or truncates the file, and it throws FileNotFoundException, an
     * IOException, when it can't.
     */
    private void startFile() throws IOException {
        this.mPrinter = new PrintWriter(this.mFilePath);
        this.mPrinter.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        this.mPrinter.println("<kml>");
        this.mPrinter.println("<Document id=\"\">");
        writeSchema();
        this.mPrinter.println("<name>iGeoVideo</name>");
        writeDescription();
        writeStyles();
        this.mPrinter.flush();
    }

    /**
     * Start marker from a live fix, or 0.0,0.0 when writeEndPlaceMark calls it with null. The
     * coordinates end with a line break before the closing tag, which processEndpoint trims.
     */
    private void writeStartPlaceMark(Location startLocation) {
        this.mPrinter.println("<Placemark>");
        this.mPrinter.println("<name>Video start</name>");
        this.mPrinter.println("<description></description>");
        this.mPrinter.println("<styleUrl>#grn-pushpin</styleUrl>");
        this.mPrinter.println("<Point>");
        if (startLocation == null) {
            this.mPrinter.printf("    <coordinates>0.0,0.0\n");
        } else {
            this.mPrinter.printf(Locale.US, "    <coordinates>%f,%f\n", startLocation.getLongitude(), startLocation.getLatitude());
        }
        this.mPrinter.println("    </coordinates>");
        this.mPrinter.println("</Point>");
        this.mPrinter.println("</Placemark>");
        this.mPrinter.flush();
        this.mStartPlacemarkWritten = true;
    }

    /**
     * Start marker for the copy path, taken from the first source route placemark. Besides
     * writing, it sets prevLat and prevLon as the first segment's start. Through extractDistance
     * it also sets startDist, startTime, prevTime and prevDist, so it must run before
     * addPlaceMark(Element).
     */
    public void writeStartPlaceMark(Element placemark) {
        LatLng firstPoint = extractPoint(placemark);

        this.mPrinter.println("<Placemark>");
        this.mPrinter.println("<name>Video start</name>");
        this.mPrinter.println("<description></description>");
        this.mPrinter.println("<styleUrl>#grn-pushpin</styleUrl>");
        this.mPrinter.println("<Point>");
        if (placemark == null) {
            this.mPrinter.printf("    <coordinates>0.0,0.0\n");
        } else {
            this.mPrinter.printf(Locale.US, "    <coordinates>%f,%f\n", firstPoint.longitude, firstPoint.latitude);
        }
        this.mPrinter.println("    </coordinates>");
        this.mPrinter.println("</Point>");
        this.mPrinter.println("</Placemark>");
        this.mPrinter.flush();
        this.mStartPlacemarkWritten = true;
        this.prevLat = firstPoint.latitude;
        this.prevLon = firstPoint.longitude;
        this.startDist = extractDistance(placemark);
    }

    /**
     * Start marker for the copy path from a bare point. startDist is zero, so copied distances are
     * written unchanged, and startTime stays null until the first addPlaceMark(Element).
     */
    public void writeStartPlaceMark(LatLng point) {
        this.mPrinter.println("<Placemark>");
        this.mPrinter.println("<name>Video start</name>");
        this.mPrinter.println("<description></description>");
        this.mPrinter.println("<styleUrl>#grn-pushpin</styleUrl>");
        this.mPrinter.println("<Point>");
        if (point == null) {
            this.mPrinter.printf("    <coordinates>0.0,0.0\n");
        } else {
            this.mPrinter.printf(Locale.US, "    <coordinates>%f,%f\n", point.longitude, point.latitude);
        }
        this.mPrinter.println("    </coordinates>");
        this.mPrinter.println("</Point>");
        this.mPrinter.println("</Placemark>");
        this.mPrinter.flush();
        this.mStartPlacemarkWritten = true;
        this.prevLat = point.latitude;
        this.prevLon = point.longitude;
        this.startDist = 0.0;
    }

    /**
     * The printf adds no line break, so the next output continues on the same line. The text holds
     * the creation date, the Android release, a fixed app version string and the device model.
     */
    private void writeDescription() {
        this.mPrinter.printf("<description>iGeoVideo created %s. Android %s. app %s. %s</description>", Formats.KML_FILE_DESCRIPTION.format(this.mCreationDate), Build.VERSION.RELEASE,
                "1.0.23", Build.MODEL);
        this.mPrinter.flush();
    }

    /**
     * Ends a live recording: it writes the end placemark with the given elapsed seconds, closes
     * the Document and kml tags, and closes the writer. No writes may follow.
     */
    public void closeFile(double elapsedTime) {
        writeEndPlaceMark(elapsedTime);
        this.mPrinter.println("</Document>");
        this.mPrinter.println("</kml>");
        this.mPrinter.close();
    }

    /**
     * Ends a copied file. It only closes the tags and the writer, so writeNewEndPlaceMark must
     * already have written the end placemark.
     */
    public void closeNewFile() {
        this.mPrinter.println("</Document>");
        this.mPrinter.println("</kml>");
        this.mPrinter.close();
    }

    /**
     * Drops the DOM references, while route lists, bookmarks and statistics stay. getStyle and
     * getPlacemarkLocation need what this clears; getPlacemarks re-parses on demand.
     */
    public void freeResources() {
        if (this.mPlacemarkDictionary != null) {
            this.mPlacemarkDictionary.clear();
            this.mPlacemarkDictionary = null;
        }
        if (this.mPlacemarks != null) {
            this.mPlacemarks = null;
        }
        if (this.mStyles != null) {
            this.mStyles = null;
        }
    }

    /**
     * Live end placemark, whose average speed is distance over the given seconds, so 1500 m over
     * 300 s gives 5.0. The five Data blocks keep the order and three-line layout that getStats
     * counts on, so adding or moving a line there breaks its offsets. The point is the last fix,
     * or 0.0,0.0 when no fix was recorded.
     */
    private void writeEndPlaceMark(double elapsedTime) {
        this.mAverageSpeed = this.mElapsedDistance / elapsedTime;
        // With no fix recorded, the start marker is written here with 0.0,0.0, so every closed
        // file has both a start and an end marker.
        if (!this.mStartPlacemarkWritten) {
            writeStartPlaceMark(this.mPreviousLocation);
        }
        this.mPrinter.println("<Placemark>");
        // This exact name line, once trimmed, is what getStats matches.
        this.mPrinter.println(" <name>Video end</name>");
        this.mPrinter.println(" <ExtendedData>");
        this.mPrinter.println("  <Data name=\"ElapsedDistance\">");
        this.mPrinter.printf(Locale.US, "    <value>%f</value>\n", this.mElapsedDistance);
        this.mPrinter.println("  </Data>");
        this.mPrinter.println("  <Data name=\"ElapsedTime\">");
        this.mPrinter.printf(Locale.US, "    <value>%f</value>\n", elapsedTime);
        this.mPrinter.println("  </Data>");
        this.mPrinter.println("  <Data name=\"AverageSpeed\">");
        this.mPrinter.printf(Locale.US, "    <value>%f</value>\n", this.mAverageSpeed);
        this.mPrinter.println("  </Data>");
        this.mPrinter.println("  <Data name=\"RouteMaxSpeed\">");
        this.mPrinter.printf(Locale.US, "    <value>%f</value>\n", this.mMaxSpeed);
        this.mPrinter.println("  </Data>");
        this.mPrinter.println("  <Data name=\"RouteMaxAlt\">");
        this.mPrinter.printf(Locale.US, "    <value>%f</value>\n", this.mMaxAltitude);
        this.mPrinter.println("  </Data>");
        this.mPrinter.println(" </ExtendedData>");
        this.mPrinter.println(" <description></description>");
        this.mPrinter.println(" <styleUrl>#red-pushpin</styleUrl>");
        this.mPrinter.println(" <Point>");
        if (this.mPreviousLocation == null) {
            this.mPrinter.println("   <coordinates>0.0,0.0");
        } else {
            this.mPrinter.printf(Locale.US, "   <coordinates>%f,%f\n", this.mPreviousLocation.getLongitude(), this.mPreviousLocation.getLatitude());
        }
        this.mPrinter.println("  </coordinates>");
        this.mPrinter.println(" </Point>");
        this.mPrinter.println("</Placemark>");
    }

    /**
     * End placemark for the copy path, using prevDist as the elapsed distance. Elapsed seconds
     * come from startTime and prevTime when a start time exists. Otherwise they come from
     * preRecordTime of the activity held in MainActivity.Context, divided by 1000. A time that
     * doesn't match kk:mm:ss throws ParseException to the caller.
     */
    public void writeNewEndPlaceMark() throws ParseException {
        double sTime;
        if (this.startTime != null) {
            // Only the time of day is parsed, with hours in the range 1 to 24 as "kk" defines
            // them. A route that passes midnight gets the day back.
            SimpleDateFormat sdf = new SimpleDateFormat("kk:mm:ss", Locale.US);
            Date now = sdf.parse(this.prevTime);
            Date start = sdf.parse(this.startTime);
            // This is the difference of two parsed times in seconds. For example, 10:00:05 minus
            // 10:00:00 gives 5000 ms, which is 5.0 s, and 00:00:05 minus 23:59:55 gives 10.0 s.
            sTime = (now.getTime() - start.getTime()) / 1000.0;
            if (sTime < 0) {
                sTime += 24 * 60 * 60;
            }
            Log.i("Time",Double.toString(sTime));
        } else if (this.prevTime != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("kk:mm:ss", Locale.US);
            Date now = sdf.parse(this.prevTime);
            double preT = ((MainActivity) MainActivity.Context).preRecordTime;
            // now.getTime() cancels out, leaving preT / 1000.0.
            sTime = (now.getTime() - (now.getTime() - preT)) / 1000.0;
        } else {
            double preT = ((MainActivity) MainActivity.Context).preRecordTime;
            sTime = preT / 1000.0;
        }
        // For example, 330.0 over 60.0 s gives 5.5.
        this.mAverageSpeed = this.prevDist / sTime;
        // Unless addPlaceMark(Location) was also used on this instance, mPreviousLocation is null
        // here, so this fallback writes a 0.0,0.0 start marker.
        if (!this.mStartPlacemarkWritten) {
            writeStartPlaceMark(this.mPreviousLocation);
        }
        this.mPrinter.println("<Placemark>");
        this.mPrinter.println(" <name>Video end</name>");
        this.mPrinter.println(" <ExtendedData>");
        this.mPrinter.println("  <Data name=\"ElapsedDistance\">");
        this.mPrinter.printf(Locale.US, "    <value>%f</value>\n", this.prevDist);
        this.mPrinter.println("  </Data>");
        this.mPrinter.println("  <Data name=\"ElapsedTime\">");
        this.mPrinter.printf(Locale.US, "    <value>%f</value>\n", sTime);
        this.mPrinter.println("  </Data>");
        this.mPrinter.println("  <Data name=\"AverageSpeed\">");
        this.mPrinter.printf(Locale.US, "    <value>%f</value>\n", this.mAverageSpeed);
        this.mPrinter.println("  </Data>");
        this.mPrinter.println("  <Data name=\"RouteMaxSpeed\">");
        this.mPrinter.printf(Locale.US, "    <value>%f</value>\n", this.mMaxSpeed);
        this.mPrinter.println("  </Data>");
        this.mPrinter.println("  <Data name=\"RouteMaxAlt\">");
        this.mPrinter.printf(Locale.US, "    <value>%f</value>\n", this.mMaxAltitude);
        this.mPrinter.println("  </Data>");
        this.mPrinter.println(" </ExtendedData>");
        this.mPrinter.println(" <description></description>");
        this.mPrinter.println(" <styleUrl>#red-pushpin</styleUrl>");
        this.mPrinter.println(" <Point>");
        // The position is the last copied point, which stays 0.0,0.0 when nothing was started or
        // copied.
        this.mPrinter.printf(Locale.US, "   <coordinates>%f,%f\n", this.prevLon, this.prevLat);
        this.mPrinter.println("  </coordinates>");
        this.mPrinter.println(" </Point>");
        this.mPrinter.println("</Placemark>");
    }
}
