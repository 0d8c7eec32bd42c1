/*
 * Stand-in for the ksoap2-android SOAP library (org.ksoap2): only the members
 * DovetailSubscriptionValidationTask calls. SOAP 1.1 over HttpURLConnection, simple values only.
 */
package org.ksoap2.serialization;

public class SoapPrimitive {
    private final String value;

    public SoapPrimitive(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
