package org.ksoap2.serialization;

import java.util.ArrayList;

/**
 * Stand-in for ksoap2's SoapObject: a SOAP method call, its namespace, name and parameters in
 * the order they were added.
 */
public class SoapObject {
	private String namespace;
	private String name;
	private ArrayList<String> propertyNames = new ArrayList<String>();
	private ArrayList<Object> propertyValues = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(String name, Object value) {
		this.propertyNames.add(name);
		this.propertyValues.add(value);
		return this;
	}

	public String getNamespace() {
		return this.namespace;
	}

	public String getName() {
		return this.name;
	}

	public int getPropertyCount() {
		return this.propertyNames.size();
	}

	public String getPropertyName(int index) {
		return this.propertyNames.get(index);
	}

	public Object getProperty(int index) {
		return this.propertyValues.get(index);
	}
}
