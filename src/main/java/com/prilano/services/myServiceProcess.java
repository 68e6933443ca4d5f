package com.prilano.services;

import com.prilano.configs.myConfig;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Sends one SOAP request to the SOAP service (myConfig.urlSoapService) and returns
 * {true, the result text} or {false, the error message}.
 */
public class myServiceProcess {

	public Object[] process(SoapObject request, String soapAction) {
		Object[] result = new Object[2];
		try {
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);

			HttpTransportSE transport = new HttpTransportSE(myConfig.urlSoapService);
			transport.call(soapAction, envelope);

			result[0] = true;
			result[1] = envelope.getResponse().toString();
		} catch (Exception ex) {
			result[0] = false;
			result[1] = ex.toString();
		}
		return result;
	}
}
