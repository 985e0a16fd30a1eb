/*
 * Stand-in for the ksoap2 SOAP client library (org.ksoap2): a SOAP Fault answered by the server,
 * thrown as an IOException so that callers' IOException handlers see it.
 */
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {
    public final String faultcode;
    public final String faultstring;

    public SoapFault(String faultcode, String faultstring) {
        // The message is "code: text"; ksoap2's getMessage gives only the faultstring.
        super(faultcode + ": " + faultstring);
        this.faultcode = faultcode;
        this.faultstring = faultstring;
    }
}
