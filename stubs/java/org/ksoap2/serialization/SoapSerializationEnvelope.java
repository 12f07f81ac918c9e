/*
 * Stand-in for the ksoap2 library's SoapSerializationEnvelope (ksoap2 is not served by a
 * registry). Only the members the app's support tool calls exist, under the short names its code
 * uses. It writes a SoapObject body and reads the response body back into SoapObjects and Strings.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

public class SoapSerializationEnvelope extends SoapEnvelope {

    /** .NET style: properties in the method's namespace and without type attributes (dotNet). */
    public boolean o;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    /** Sets the outgoing body (setOutputSoapObject). */
    public void d(Object soapObject) {
        b = soapObject;
    }

    /**
     * The response (getResponse): null for an empty response element, its only property when it
     * has one, else the response element itself. A fault is thrown.
     */
    public Object n() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        if (!(bodyIn instanceof SoapObject)) {
            return bodyIn;
        }
        SoapObject response = (SoapObject) bodyIn;
        if (response.d() == 0) {
            return null;
        }
        return response.d() == 1 ? response.c(0) : response;
    }

    @Override
    protected void writeBody(XmlSerializer xw) throws IOException {
        if (b instanceof SoapObject) {
            SoapObject body = (SoapObject) b;
            xw.setPrefix("", body.getNamespace());
            writeObject(xw, body, body.getNamespace());
        }
    }

    private void writeObject(XmlSerializer xw, SoapObject object, String namespace) throws IOException {
        xw.startTag(namespace, object.getName());
        for (int i = 0; i < object.d(); i++) {
            String childNamespace = o ? namespace : "";
            Object value = object.c(i);
            if (value instanceof SoapObject) {
                writeObject(xw, (SoapObject) value, childNamespace);
                continue;
            }
            xw.startTag(childNamespace, object.propertyName(i));
            if (value == null) {
                xw.attribute(XSI, "nil", "true");
            } else {
                if (!o) {
                    xw.attribute(XSI, "type", "d:string");
                }
                xw.text(value.toString());
            }
            xw.endTag(childNamespace, object.propertyName(i));
        }
        xw.endTag(namespace, object.getName());
    }

    @Override
    protected Object readBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        if ("Fault".equals(parser.getName())) {
            return new SoapFault(readFaultText(parser));
        }
        return readElement(parser);
    }

    /** Reads the element the parser stands on: a SoapObject if it has child elements, else its text. */
    private Object readElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        SoapObject object = new SoapObject(parser.getNamespace(), parser.getName());
        StringBuilder text = new StringBuilder();
        boolean hasChildren = false;
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                hasChildren = true;
                String childName = parser.getName();
                object.o(childName, readElement(parser));
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_TAG) {
                break;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document");
            }
        }
        return hasChildren ? object : text.toString();
    }

    /** The fault's text: SOAP 1.2 Reason/Text or SOAP 1.1 faultstring, joined. */
    private String readFaultText(XmlPullParser parser) throws IOException, XmlPullParserException {
        Object fault = readElement(parser);
        StringBuilder sb = new StringBuilder();
        collectText(fault, sb);
        return sb.toString().trim();
    }

    private void collectText(Object value, StringBuilder sb) {
        if (value instanceof SoapObject) {
            SoapObject object = (SoapObject) value;
            for (int i = 0; i < object.d(); i++) {
                collectText(object.c(i), sb);
            }
        } else if (value != null) {
            sb.append(value).append(' ');
        }
    }
}
