/*
 * Builds the request XML by hand from the SoapObject, posts it with HttpURLConnection and reads
 * the answer with a namespace-aware DOM parser.
 */
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for ksoap2's HttpTransportSE: posts the envelope's SoapObject as a SOAP 1.1 request
 * and puts the text of the answer's result element (the first child of the first element of
 * Body) in the envelope's bodyIn. A SOAP Fault or an answer other than 200 throws an IOException.
 */
public class HttpTransportSE {
	private String url;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws IOException {
		SoapObject request = (SoapObject) envelope.bodyOut;
		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		xml.append("<soap:Envelope xmlns:soap=\"").append(SoapEnvelope.ENV).append("\"><soap:Body>");
		xml.append("<").append(request.getName()).append(" xmlns=\"").append(escape(request.getNamespace())).append("\">");
		for (int i = 0; i < request.getPropertyCount(); i++) {
			Object value = request.getProperty(i);
			xml.append("<").append(request.getPropertyName(i)).append(">");
			xml.append(escape(value == null ? "" : value.toString()));
			xml.append("</").append(request.getPropertyName(i)).append(">");
		}
		xml.append("</").append(request.getName()).append("></soap:Body></soap:Envelope>");
		byte[] body = xml.toString().getBytes("UTF-8");

		HttpURLConnection conn = (HttpURLConnection) new URL(this.url).openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			conn.setRequestProperty("SOAPAction", soapAction);
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();

			int code = conn.getResponseCode();
			InputStream in = code == HttpURLConnection.HTTP_OK ? conn.getInputStream() : conn.getErrorStream();
			Document doc;
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				doc = factory.newDocumentBuilder().parse(in);
			} catch (Exception e) {
				throw new IOException("HTTP " + code + " " + conn.getResponseMessage() + ": " + e.getMessage(), e);
			} finally {
				if (in != null) {
					in.close();
				}
			}

			Element first = firstChildElement((Element) doc.getElementsByTagNameNS("*", "Body").item(0));
			if (first != null && "Fault".equals(first.getLocalName())) {
				Node faultString = first.getElementsByTagName("faultstring").item(0);
				throw new IOException(faultString != null ? faultString.getTextContent() : first.getTextContent());
			}
			if (code != HttpURLConnection.HTTP_OK || first == null) {
				throw new IOException("HTTP " + code + " " + conn.getResponseMessage());
			}
			Element result = firstChildElement(first);
			// Unlike ksoap2, which keeps a parsed response object in bodyIn that getResponse
			// returns as a SoapPrimitive or SoapObject, this stub stores a plain String, or null
			// when there is no result element.
			envelope.bodyIn = result == null ? null : result.getTextContent();
		} finally {
			conn.disconnect();
		}
	}

	private static Element firstChildElement(Element parent) {
		if (parent == null) {
			return null;
		}
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				return (Element) n;
			}
		}
		return null;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
