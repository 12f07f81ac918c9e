/*
 * Stand-in for the ksoap2 library's SoapEnvelope (ksoap2 is not served by a registry). Only the
 * members the app's support tool calls exist, under the short names its code uses.
 */
package org.ksoap2;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

/**
 * A SOAP envelope: writes the outgoing body and parses the incoming one.
 */
public abstract class SoapEnvelope {

    public static final String ENV_12 = "http://www.w3.org/2003/05/soap-envelope";
    public static final String ENV_11 = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String XSD = "http://www.w3.org/2001/XMLSchema";

    /** The outgoing body object. */
    public Object b;
    /** The incoming body object, set by parse. */
    public Object bodyIn;
    /** The envelope namespace. */
    public String g;

    /** version: 110 for SOAP 1.1, 120 or above for SOAP 1.2. */
    protected SoapEnvelope(int version) {
        this.g = version >= 120 ? ENV_12 : ENV_11;
    }

    /** Writes the whole envelope to the serializer. */
    public void f(XmlSerializer xw) throws IOException {
        xw.startDocument("UTF-8", null);
        xw.setPrefix("i", XSI);
        xw.setPrefix("d", XSD);
        xw.setPrefix("v", g);
        xw.startTag(g, "Envelope");
        xw.startTag(g, "Header");
        xw.endTag(g, "Header");
        xw.startTag(g, "Body");
        writeBody(xw);
        xw.endTag(g, "Body");
        xw.endTag(g, "Envelope");
        xw.endDocument();
    }

    protected abstract void writeBody(XmlSerializer xw) throws IOException;

    /** Reads an envelope whose parser stands before the document start. */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, "Envelope");
        parser.nextTag();
        if (parser.getEventType() == XmlPullParser.START_TAG && "Header".equals(parser.getName())) {
            skip(parser);
            parser.nextTag();
        }
        parser.require(XmlPullParser.START_TAG, null, "Body");
        parser.nextTag();
        if (parser.getEventType() == XmlPullParser.START_TAG) {
            bodyIn = readBody(parser);
        }
    }

    protected abstract Object readBody(XmlPullParser parser) throws IOException, XmlPullParserException;

    protected static void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document");
            }
        }
    }
}
