/*
 * Stand-in for the ksoap2 SOAP client library (org.ksoap2): writes the request object as a SOAP 1.1
 * envelope (properties as child elements in the request's namespace, .NET style) and reads the
 * response body. getResponse gives the first child of the response element: a SoapObject when it
 * has child elements, otherwise its text as a String (null when the response element is empty).
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public class SoapSerializationEnvelope extends SoapEnvelope {
    /**
     * Never read: properties are always written in the request's namespace, whereas ksoap2 writes
     * them another way when this is false.
     */
    public boolean dotNet;

    private SoapObject bodyOut;
    private SoapObject bodyIn;
    private SoapFault fault;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(SoapObject soapObject) {
        bodyOut = soapObject;
    }

    /**
     * Gives only the first child, and a leaf as a String; ksoap2 returns a list of all children
     * when there are several, and a SoapPrimitive for a leaf.
     */
    public Object getResponse() throws SoapFault {
        if (fault != null) {
            throw fault;
        }
        if (bodyIn == null || bodyIn.getPropertyCount() == 0) {
            return null;
        }
        return bodyIn.getProperty(0);
    }

    /** The request as XML text. */
    public String write() {
        // Unlike ksoap2, whose write takes an XmlSerializer, this stub builds the whole request as
        // one String.
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xml.append("<v:Envelope xmlns:v=\"").append(ENV).append("\" xmlns:i=\"").append(XSI).append("\">");
        xml.append("<v:Header />");
        xml.append("<v:Body>");
        writeObject(xml, bodyOut, true);
        xml.append("</v:Body></v:Envelope>");
        return xml.toString();
    }

    private void writeObject(StringBuilder xml, SoapObject object, boolean top) {
        xml.append('<').append(object.getName());
        if (top && object.getNamespace() != null) {
            xml.append(" xmlns=\"").append(escape(object.getNamespace())).append('"');
        }
        xml.append('>');
        for (int i = 0; i < object.getPropertyCount(); i++) {
            String name = object.getPropertyName(i);
            Object value = object.getProperty(i);
            if (value == null) {
                xml.append('<').append(name).append(" i:nil=\"true\" />");
            } else if (value instanceof SoapObject) {
                writeObject(xml, (SoapObject) value, false);
            } else {
                xml.append('<').append(name).append('>').append(escape(value.toString()))
                        .append("</").append(name).append('>');
            }
        }
        xml.append("</").append(object.getName()).append('>');
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    /** Reads a response envelope; the parser must have namespace processing on. */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        bodyIn = null;
        fault = null;
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG && "Body".equals(parser.getName())
                    && ENV.equals(parser.getNamespace())) {
                break;
            }
        }
        if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
            throw new XmlPullParserException("no SOAP Body in the response");
        }
        if (parser.nextTag() != XmlPullParser.START_TAG) {
            return;
        }
        String bodyNamespace = parser.getNamespace();
        String bodyName = parser.getName();
        Object body = readElement(parser);
        if ("Fault".equals(bodyName) && ENV.equals(bodyNamespace)) {
            String code = null;
            String reason = null;
            if (body instanceof SoapObject) {
                SoapObject f = (SoapObject) body;
                for (int i = 0; i < f.getPropertyCount(); i++) {
                    Object value = f.getProperty(i);
                    if ("faultcode".equals(f.getPropertyName(i))) {
                        code = value == null ? null : value.toString();
                    } else if ("faultstring".equals(f.getPropertyName(i))) {
                        reason = value == null ? null : value.toString();
                    }
                }
            }
            fault = new SoapFault(code, reason);
        } else if (body instanceof SoapObject) {
            bodyIn = (SoapObject) body;
        } else {
            bodyIn = new SoapObject(bodyNamespace, bodyName);
        }
    }

    public boolean hasFault() {
        return fault != null;
    }

    /**
     * Reads the element at the parser's START_TAG up to its END_TAG: a SoapObject when it has child
     * elements, else its text.
     */
    private static Object readElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        SoapObject object = null;
        StringBuilder text = new StringBuilder();
        String namespace = parser.getNamespace();
        String name = parser.getName();
        boolean nil = "true".equals(parser.getAttributeValue(XSI, "nil"));
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                if (object == null) {
                    object = new SoapObject(namespace, name);
                }
                String childName = parser.getName();
                object.addProperty(childName, readElement(parser));
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_TAG) {
                break;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of the response");
            }
        }
        if (object != null) {
            return object;
        }
        return nil ? null : text.toString();
    }
}
