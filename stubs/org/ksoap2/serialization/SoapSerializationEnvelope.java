/* Stand-in for ksoap2's org.ksoap2.serialization.SoapSerializationEnvelope (ksoap2 is served by
 * no registry here), written from the app's callers: only the members they use.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

/* Program name: SoapSerializationEnvelope.java
 * 功能: 带dotNet开关的SOAP信封，getResponse()取应答的第一个属性
 */
public class SoapSerializationEnvelope extends SoapEnvelope {
	// true: 参数元素用方法的默认命名空间(ASP.NET服务的写法)
	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	// 应答的第一个属性，没有则为null
	public Object getResponse() {
		// More than one property gives only the first here, unlike ksoap2, which returns all of
		// them in a Vector.
		if (bodyIn instanceof SoapObject && ((SoapObject) bodyIn).getPropertyCount() > 0) {
			return ((SoapObject) bodyIn).getProperty(0);
		}
		return null;
	}
}
