package org.ksoap2;

/**
 * Stand-in for ksoap2's SoapEnvelope (no registry serves ksoap2): only the version constant the
 * app passes. See SoapSerializationEnvelope for the envelope itself.
 */
public class SoapEnvelope {
    /** SOAP 1.1. */
    public static final int VER11 = 110;
}
