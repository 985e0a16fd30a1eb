/*
 * Static helpers turn metres and metres per second into km/h, mph, feet and miles with one
 * multiply or divide each; for example 10 m/s gives 36 km/h.
 */
package com.sollemex.routeshoot.util;

/**
 * Unit conversions from the metric values that GPS fixes give.
 */
public class Conversion {

    public static double metresPerSecToKiloPerHour(double metresPerSec) {
        return metresPerSec * 3.6;
    }

    public static double metresPerSecToMilesPerHour(double metresPerSec) {
        return metresPerSec * 2.2369363;
    }

    public static double metresToFeet(double metres) {
        return metres * 3.2808399;
    }

    public static double metresToMiles(double metres) {
        return metres / 1609.344;
    }
}
