package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

/**
 * Stand-in for ksoap2's SoapSerializationEnvelope: takes the SoapObject to send and gives back
 * the result text the transport put in bodyIn. Requests are always written the .NET way (the
 * parameters in the method's namespace), which is what dotNet asks for.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {
	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		this.bodyOut = soapObject;
	}

	public Object getResponse() {
		return this.bodyIn;
	}
}
