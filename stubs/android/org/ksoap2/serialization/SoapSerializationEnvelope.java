// Stand-in for ksoap2's org.ksoap2.serialization.SoapSerializationEnvelope (the ksoap2 SOAP client library),
// written from this app's callers: holds the request object, writes it as a SOAP 1.1 envelope
// (<Operation xmlns="namespace"><param>value</param>...</Operation>) and reads the answer, whose
// <OperationResult> becomes getResponse(): null when absent, a SoapPrimitive when it has no child elements,
// else a SoapObject nested as deep as the answer.
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapSerializationEnvelope extends SoapEnvelope {
    /** Kept as the callers set it; the request is written the same way either way. */
    public boolean dotNet;
    private SoapObject request;
    private Object response;

    /**
     * The version argument is ignored, and the request is always written with the SOAP 1.1
     * envelope namespace. ksoap2 uses the version to choose the SOAP 1.0, 1.1 or 1.2 namespaces.
     */
    public SoapSerializationEnvelope(int version) {
    }

    public void setOutputSoapObject(SoapObject request) {
        this.request = request;
    }

    public Object getResponse() {
        return response;
    }

    @Override
    public String writeRequest() {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>")
                .append('<').append(request.name).append(" xmlns=\"").append(escape(request.namespace)).append("\">");
        for (int i = 0; i < request.names.size(); i++) {
            Object value = request.values.get(i);
            String name = request.names.get(i);
            b.append('<').append(name).append('>').append(value == null ? "" : escape(value.toString()))
                    .append("</").append(name).append('>');
        }
        return b.append("</").append(request.name).append("></soap:Body></soap:Envelope>").toString();
    }

    @Override
    public void readResponse(InputStream in) throws IOException {
        Element root;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newDefaultInstance();
            f.setNamespaceAware(true);
            root = f.newDocumentBuilder().parse(in).getDocumentElement();
        } catch (Exception e) {
            throw new IOException("unreadable SOAP answer: " + e.getMessage(), e);
        }
        Element body = firstChild(root);
        while (body != null && !"Body".equals(body.getLocalName())) body = nextSibling(body);
        Element answer = body == null ? null : firstChild(body);
        if (answer == null) throw new IOException("SOAP answer without a body");
        if ("Fault".equals(answer.getLocalName())) {
            Element c = firstChild(answer);
            while (c != null && !"faultstring".equals(c.getLocalName())) c = nextSibling(c);
            throw new IOException("SOAP Fault: " + (c == null ? answer : c).getTextContent());
        }
        // Only the answer element's first child is kept. ksoap2's getResponse gives a Vector of
        // all of them when the answer has more than one.
        Element result = firstChild(answer);
        response = result == null ? null : value(result);
    }

    private static Object value(Element e) {
        Element child = firstChild(e);
        if (child == null) return new SoapPrimitive(e.getTextContent());
        SoapObject o = new SoapObject(e.getNamespaceURI(), e.getLocalName());
        for (; child != null; child = nextSibling(child)) o.addProperty(child.getLocalName(), value(child));
        return o;
    }

    private static Element firstChild(Node n) {
        Node c = n.getFirstChild();
        return c == null || c instanceof Element ? (Element) c : nextSibling(c);
    }

    private static Element nextSibling(Node n) {
        for (Node c = n.getNextSibling(); c != null; c = c.getNextSibling()) if (c instanceof Element) return (Element) c;
        return null;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
