// Stand-in for ksoap2's org.ksoap2.serialization.SoapPrimitive (the ksoap2 SOAP client library): an answer
// element with no child elements; toString() is its text, which the callers read as a string, int or boolean.
package org.ksoap2.serialization;

public class SoapPrimitive {
    private final String text;

    SoapPrimitive(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
