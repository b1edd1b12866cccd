/*
 * Replacement for the SOAP client library's org.ksoap2.serialization.SoapSerializationEnvelope
 * (the library is served by no registry here). Written from WebserviceServer's calls only: writes
 * a SoapObject as the Body's call element and reads the answer's element back into a SoapObject.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

public class SoapSerializationEnvelope extends SoapEnvelope {
    /** .NET style: the parameters are written in the call's namespace, not unqualified. */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** The answer's first property, or null when the answer carried none. */
    public Object getResponse() {
        if (!(bodyIn instanceof SoapObject) || ((SoapObject) bodyIn).values.isEmpty()) {
            return null;
        }
        return ((SoapObject) bodyIn).getProperty(0);
    }

    @Override
    protected void writeBody(XmlSerializer xml) throws IOException {
        if (bodyOut instanceof SoapObject) {
            SoapObject call = (SoapObject) bodyOut;
            xml.setPrefix("n0", call.namespace);
            writeObject(xml, call.namespace, call);
        }
    }

    private void writeObject(XmlSerializer xml, String namespace, SoapObject object) throws IOException {
        xml.startTag(namespace, object.name);
        String childNamespace = dotNet ? object.namespace : "";
        for (int i = 0; i < object.names.size(); i++) {
            Object value = object.values.get(i);
            if (value instanceof SoapObject) {
                writeObject(xml, childNamespace, (SoapObject) value);
                continue;
            }
            xml.startTag(childNamespace, object.names.get(i));
            if (value != null) {
                xml.text(value.toString());
            }
            xml.endTag(childNamespace, object.names.get(i));
        }
        xml.endTag(namespace, object.name);
    }

    @Override
    protected Object parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        SoapObject object = new SoapObject(parser.getNamespace(), parser.getName());
        readValue(parser, object);
        return object;
    }

    /**
     * Reads the element the parser stands on: a SoapObject of its child elements when it has any
     * (into {@code into} when given), else its text ("" when empty).
     */
    private Object readValue(XmlPullParser parser, SoapObject into) throws IOException, XmlPullParserException {
        String namespace = parser.getNamespace();
        String name = parser.getName();
        SoapObject object = into;
        StringBuilder text = new StringBuilder();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                if (object == null) {
                    object = new SoapObject(namespace, name);
                }
                object.addProperty(parser.getName(), readValue(parser, null));
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document");
            }
        }
        return object != null ? object : text.toString();
    }
}
