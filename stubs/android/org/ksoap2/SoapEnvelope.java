// Stand-in for ksoap2's org.ksoap2.SoapEnvelope (the ksoap2 SOAP client library, which no reachable
// registry serves), written from this app's callers: the SOAP version constant and the two steps
// HttpTransportSE.call asks of an envelope (write the request, read the answer).
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;

public abstract class SoapEnvelope {
    /** SOAP 1.1. */
    public static final int VER11 = 110;

    /** The request document (a SOAP 1.1 envelope). */
    public abstract String writeRequest();

    /** Reads the answer document; throws on a SOAP Fault or a body that isn't one. */
    public abstract void readResponse(InputStream in) throws IOException;
}
