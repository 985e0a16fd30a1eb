/*
 * Holds the package's custom C2D_MESSAGE permission name as a constant.
 */
package com.sollemex.routeshoot;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.sollemex.routeshoot.permission.C2D_MESSAGE";
    }
}
