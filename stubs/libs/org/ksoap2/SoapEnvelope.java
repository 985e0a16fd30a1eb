/*
 * Stand-in for the ksoap2 SOAP client library (org.ksoap2): the SOAP version constant and the
 * envelope namespaces used by the stand-in serialization envelope.
 */
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER11 = 110;

    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    public final int version;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
