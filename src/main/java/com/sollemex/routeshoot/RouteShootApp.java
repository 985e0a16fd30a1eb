package com.sollemex.routeshoot;

import android.support.multidex.MultiDexApplication;

/**
 * MultiDexApplication lets the app load more than one dex file on older Android releases.
 */
public class RouteShootApp extends MultiDexApplication {
    /**
     * Gets the app name.
     * @return the app name.
     */
    public static final String getAppName() {
        return "RouteShoot";
    }

    /**
     * Gets the author name.
     * @return the author name.
     */
    public static final String getAuthorName() {
        return "Northfield Media Ltd.";
    }

}
