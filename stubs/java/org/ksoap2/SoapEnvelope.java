package org.ksoap2;

/**
 * Stand-in for ksoap2's SoapEnvelope (ksoap2 is served by no registry): holds the request object
 * (bodyOut) and the text of the answer's result element (bodyIn).
 */
public class SoapEnvelope {
	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public int version;
	public Object bodyOut;
	public Object bodyIn;

	public SoapEnvelope(int version) {
		this.version = version;
	}
}
