/* Stand-in for ksoap2's org.ksoap2.serialization.SoapObject (ksoap2 is served by no registry
 * here), written from the app's callers: a named element with ordered properties, printed as
 * Name{Prop=value; Prop2=value2; } as ksoap2 prints it.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;

/* Program name: SoapObject.java
 * 功能: SOAP请求/应答对象: 命名空间、名称和按顺序的属性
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

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}

	// 同名属性可重复添加，按添加顺序保存
	public SoapObject addProperty(String name, Object value) {
		propertyNames.add(name);
		propertyValues.add(value);
		return this;
	}

	public int getPropertyCount() {
		return propertyValues.size();
	}

	public Object getProperty(int index) {
		return propertyValues.get(index);
	}

	public String getPropertyName(int index) {
		return propertyNames.get(index);
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder(name).append('{');
		for (int i = 0; i < propertyValues.size(); i++) {
			buf.append(propertyNames.get(i)).append('=').append(propertyValues.get(i)).append("; ");
		}
		return buf.append('}').toString();
	}
}
