// Stand-in for ksoap2's org.ksoap2.serialization.SoapObject (the ksoap2 SOAP client library), written from
// this app's callers: a named object with ordered properties, used both as the request (operation name and
// parameters) and as a structured answer. toString() prints `name{Prop=value; Prop2=value2; }`, nested
// objects the same way, which is the text the callers cut their lists out of.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
    final String namespace;
    final String name;
    final List<String> names = new ArrayList<>();
    final List<Object> values = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String name, Object value) {
        names.add(name);
        values.add(value);
        return this;
    }

    public String getPropertyAsString(int index) {
        return String.valueOf(values.get(index));
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(name).append('{');
        for (int i = 0; i < names.size(); i++) {
            b.append(names.get(i)).append('=').append(values.get(i)).append("; ");
        }
        return b.append('}').toString();
    }
}
