/*
 * Keeps the element's namespace, its name, and each property as a name and text pair in the order
 * added, and writes them with escaped text when the envelope builds its XML.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ksoap2's SoapObject (no registry serves ksoap2): a request element in a namespace
 * with its properties in the order they were added.
 */
public class SoapObject {
    final String namespace;
    final String name;
    final List<String[]> properties = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public void addProperty(String name, Object value) {
        properties.add(new String[] { name, value == null ? null : value.toString() });
    }

    /** The element with one child element a property; a null value is written nil. */
    void write(StringBuilder out) {
        out.append('<').append(name).append(" xmlns=\"").append(escape(namespace)).append("\">");
        for (String[] p : properties) {
            if (p[1] == null) {
                out.append('<').append(p[0]).append(" i:nil=\"true\" />");
            } else {
                out.append('<').append(p[0]).append('>').append(escape(p[1])).append("</").append(p[0]).append('>');
            }
        }
        out.append("</").append(name).append('>');
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
