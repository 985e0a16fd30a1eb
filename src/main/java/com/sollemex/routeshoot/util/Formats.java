/*
 * Collects shared formatters: SimpleDateFormat and DecimalFormat instances used directly, and
 * format strings meant for String.format. They cover dates, durations, file names, sizes and stats
 * lines, and there is a helper that renders a string as hex.
 */
package com.sollemex.routeshoot.util;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Formats {

    public static final SimpleDateFormat FILE_TIME = new SimpleDateFormat("dd/MM/yyyy", Locale.US);

    /**
     * Minutes and seconds only; FILE_DURATION_LONG adds the hour field for longer spans.
     */
    public static final SimpleDateFormat FILE_DURATION = new SimpleDateFormat("mm:ss", Locale.US);

    public static final SimpleDateFormat FILE_DURATION_LONG = new SimpleDateFormat("HH:mm:ss", Locale.US);

    /**
     * Three value-and-unit pairs, each number with two decimals followed directly by its unit
     * string, so 12.3456 with "km/h" gives "12.35km/h".
     */
    public static final String FILE_STATS = "Max Speed:%.2f%s  Max Alt:%.2f%s  Dist:%.2f%s";

    public static final SimpleDateFormat DATE_MEDIAFILE_NAME = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

    public static final String VIDEOFILE_SHARE = "Video file - %s (%.2f MB)";

    public static final String VIDEOFILE_FULL_NAME = "iGV_%s.mp4";

    public static final SimpleDateFormat KML_FILE_DESCRIPTION = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);


    public static final SimpleDateFormat UTC_TIME = new SimpleDateFormat("HH:mm:ss", Locale.US);

    public static final SimpleDateFormat UTC_DATE = new SimpleDateFormat("dd/MM/yyyy", Locale.US);

    public static final String FILE_SUMMARY = "%d files - size %s";

    /**
     * The literal suffix follows the number and digits are grouped in threes, so 1234.5 formats as
     * "1,234.50 MB", and the parenthesised variant as "1,234.50 (MB)".
     */
    public static final DecimalFormat FILE_SIZE = new DecimalFormat("#,###,###,##0.00 MB");

    public static final DecimalFormat FILE_SIZE_PARENTH = new DecimalFormat("#,###,###,##0.00 (MB)");

    public static final String DECIMAL_TWO_PLACES = "%.2f";

    public static final String MEGABYTES_TWO_PLACES = "%.2f MB";

    /** Two uppercase hex digits per byte of the string in the platform charset. */
    public static String ToHex(String arg) {
        byte[] bytes = arg.getBytes();
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // Formatter adds 256 to a negative Byte, so -61 prints as C3 rather than as a signed
            // value.
            builder.append(String.format("%02X", b));
        }
        return builder.toString();
    }
}
