/*
 * Wraps the one request object set on it in a SOAP 1.1 envelope. Unlike ksoap2, which picks its
 * namespaces by version, this stub ignores the version argument.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

/**
 * Stand-in for ksoap2's SoapSerializationEnvelope (no registry serves ksoap2): writes a SOAP 1.1
 * envelope around the request object.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {
    public boolean dotNet;
    SoapObject bodyOut;

    /** Only SOAP 1.1 (SoapEnvelope.VER11) is written. */
    public SoapSerializationEnvelope(int version) {
    }

    public void setOutputSoapObject(SoapObject soapObject) {
        bodyOut = soapObject;
    }

    public String toXml() {
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        out.append("<v:Envelope xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\"")
                .append(" xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\"><v:Header /><v:Body>");
        if (bodyOut != null) {
            bodyOut.write(out);
        }
        return out.append("</v:Body></v:Envelope>").toString();
    }
}
