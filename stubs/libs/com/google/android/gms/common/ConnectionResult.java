// Stand-in for Google Play services (com.google.android.gms.common): only the result code the
// app checks. Play services are always taken as present here.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
