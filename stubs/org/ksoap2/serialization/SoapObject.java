/*
 * Stand-in for the ksoap2-android SOAP library (org.ksoap2): only the members
 * DovetailSubscriptionValidationTask calls. SOAP 1.1 over HttpURLConnection, simple values only.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
    final String namespace;
    final String name;
    final List<String[]> properties = new ArrayList<String[]>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    /**
     * Keeps only the value's text; ksoap2 keeps the object and its type.
     */
    public SoapObject addProperty(String name, Object value) {
        properties.add(new String[] {name, value == null ? null : value.toString()});
        return this;
    }
}
