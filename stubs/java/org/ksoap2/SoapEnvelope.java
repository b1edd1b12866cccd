/*
 * Replacement for the SOAP client library's org.ksoap2.SoapEnvelope (the library is served by no
 * registry here). Written from WebserviceServer's calls only: the SOAP 1.x envelope around a body,
 * with the header elements it sends, written and read with kxml2.
 */
package org.ksoap2;

import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

public class SoapEnvelope {
    /** SOAP 1.0/1.1: both use the envelope namespace below. */
    public static final int VER10 = 100;
    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    /** Elements written into the Header. */
    public Element[] headerOut;
    /** What the Body carries out. */
    public Object bodyOut;
    /** What the answer's Body carried in; null when there was none. */
    public Object bodyIn;

    public SoapEnvelope(int version) {
    }

    public void write(XmlSerializer xml) throws IOException {
        xml.setPrefix("soap", ENV);
        xml.startTag(ENV, "Envelope");
        if (headerOut != null) {
            xml.startTag(ENV, "Header");
            for (Element element : headerOut) {
                element.write(xml);
            }
            xml.endTag(ENV, "Header");
        }
        xml.startTag(ENV, "Body");
        writeBody(xml);
        xml.endTag(ENV, "Body");
        xml.endTag(ENV, "Envelope");
    }

    /** Reads an answer; a SOAP Fault is thrown as an IOException carrying its faultstring. */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        bodyIn = null;
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, ENV, "Envelope");
        parser.nextTag();
        if (parser.getName().equals("Header") && ENV.equals(parser.getNamespace())) {
            skip(parser);
            parser.nextTag();
        }
        parser.require(XmlPullParser.START_TAG, ENV, "Body");
        if (parser.nextTag() == XmlPullParser.END_TAG) {
            return;
        }
        if (parser.getName().equals("Fault") && ENV.equals(parser.getNamespace())) {
            String fault = "";
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                if (parser.getName().equals("faultstring")) {
                    fault = parser.nextText();
                } else {
                    skip(parser);
                }
            }
            throw new IOException("SOAP fault: " + fault);
        }
        bodyIn = parseBody(parser);
    }

    /** Writes bodyOut; the serialization envelope knows its form. */
    protected void writeBody(XmlSerializer xml) throws IOException {
    }

    /** Reads the Body's element, the parser standing on its start tag. */
    protected Object parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        skip(parser);
        return null;
    }

    private static void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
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
