/*
 * Replacement for the SOAP client library's org.ksoap2.serialization.SoapObject (the library is
 * served by no registry here). Written from WebserviceServer's calls only: a named element in a
 * namespace with ordered, named properties (text values or nested objects).
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
    final String namespace;
    final String name;
    final List<String> names = new ArrayList<String>();
    final List<Object> values = new ArrayList<Object>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String name, Object value) {
        names.add(name);
        values.add(value);
        return this;
    }

    /** The index-th property: its text, or a SoapObject for an element holding elements. */
    public Object getProperty(int index) {
        return values.get(index);
    }
}
