/* Stand-in for ksoap2's org.ksoap2.SoapEnvelope (ksoap2 is served by no registry here),
 * written from the app's callers: only the members they use.
 */
package org.ksoap2;

/* Program name: SoapEnvelope.java
 * 功能: SOAP信封，保存版本、请求体(bodyOut)和应答体(bodyIn)
 */
public class SoapEnvelope {
	public static final int VER11 = 110;	// SOAP 1.1

	public int version;
	public Object bodyOut;					// 请求对象(SoapObject)
	public Object bodyIn;					// 应答对象(SoapObject)，由HttpTransportSE填入

	public SoapEnvelope(int version) {
		this.version = version;
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}
}
