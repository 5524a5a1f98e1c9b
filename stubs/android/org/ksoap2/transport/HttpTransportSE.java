// Stand-in for ksoap2's org.ksoap2.transport.HttpTransportSE (the ksoap2 SOAP client library), written from
// this app's callers: POSTs the envelope's request to the URL with java.net's URL connection (so the JVM's
// proxy and TLS settings apply) and hands the answer back to the envelope. A transport failure, an HTTP
// status other than 2xx or a SOAP Fault throws, which the callers count as a failed try.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.ksoap2.SoapEnvelope;

public class HttpTransportSE {
    private static final int TIMEOUT_MS = 20000;
    private final String url;
    /** Kept as the callers set it; nothing is dumped. */
    public boolean debug;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException {
        byte[] body = envelope.writeRequest().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(TIMEOUT_MS);
            c.setReadTimeout(TIMEOUT_MS);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setFixedLengthStreamingMode(body.length);
            c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            c.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
            int status = c.getResponseCode();
            if (status / 100 != 2) throw new IOException("HTTP " + status + " from " + url);
            try (InputStream in = c.getInputStream()) {
                envelope.readResponse(in);
            }
        } finally {
            c.disconnect();
        }
    }
}
