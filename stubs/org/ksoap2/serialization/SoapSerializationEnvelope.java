/*
 * Stand-in for the ksoap2-android SOAP library (org.ksoap2): only the members
 * DovetailSubscriptionValidationTask calls. SOAP 1.1 over HttpURLConnection, simple values only.
 */
package org.ksoap2.serialization;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Builds a SOAP 1.1 request from one SoapObject of text properties and reads back only the text of
 * the response element's first child. Unlike ksoap2, it ignores the version argument, handles no
 * complex types, and reports a fault as a plain IOException rather than a SoapFault.
 */
public class SoapSerializationEnvelope {

    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    private SoapObject request;
    private Object response;

    /** @param version 110 for SOAP 1.1, the only version this stand-in writes. */
    public SoapSerializationEnvelope(int version) {
    }

    public void setOutputSoapObject(Object soapObject) {
        request = (SoapObject) soapObject;
    }

    /** The value of the response element's first child, or throws the SOAP fault's text. */
    public Object getResponse() throws IOException {
        if (response instanceof IOException) {
            throw (IOException) response;
        }
        return response;
    }

    /** Writes the request envelope. */
    public String write() {
        StringBuilder xml = new StringBuilder();
        xml.append("<v:Envelope xmlns:v=\"").append(ENV).append("\"><v:Header/><v:Body>");
        xml.append("<n0:").append(request.name).append(" xmlns:n0=\"").append(escape(request.namespace)).append("\">");
        for (String[] property : request.properties) {
            xml.append('<').append(property[0]).append('>');
            if (property[1] != null) {
                xml.append(escape(property[1]));
            }
            xml.append("</").append(property[0]).append('>');
        }
        xml.append("</n0:").append(request.name).append("></v:Body></v:Envelope>");
        return xml.toString();
    }

    /** Reads the response envelope from a namespace-aware parser. */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        int depthOfBody = -1;
        String faultString = null;
        boolean inFault = false;
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (ENV.equals(parser.getNamespace()) && "Body".equals(parser.getName())) {
                depthOfBody = parser.getDepth();
            } else if (ENV.equals(parser.getNamespace()) && "Fault".equals(parser.getName())) {
                inFault = true;
            } else if (inFault && "faultstring".equals(parser.getName())) {
                faultString = parser.nextText();
            } else if (!inFault && depthOfBody > 0 && parser.getDepth() == depthOfBody + 2) {
                response = new SoapPrimitive(parser.nextText());
                return;
            }
        }
        if (inFault) {
            response = new IOException("SOAP fault: " + faultString);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
