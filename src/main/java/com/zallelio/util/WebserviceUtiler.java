/*
 * Makes one SOAP 1.1 call through ksoap2. The constructor stores the namespace, method, URL and
 * two parallel arrays of parameter names and values. getWebServicesReturner pairs the arrays in a
 * map, adds each pair to the request, posts it to the URL and returns the whole envelope when the
 * response is non-null. Mismatched array lengths and any exception thrown during the call give
 * null instead.
 */
package com.zallelio.util;

import java.io.IOException;
import java.util.HashMap;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/* Program name: WebserviceUtiler.java
 * 功能:调用WebService
 */
public class WebserviceUtiler {
	private String nameSpace;				//命名空间
	private String methodName;				// 方法名
	private String soapAction;				// SOAPAction
	private String url;						//请求URL
	private String[] methodNames;			//方法键
	private Object[] methodValues;			//方法值
	private HashMap<String, Object> maps;//哈希表
	private int methodLenth = 0;			//方法长度
	
	//构造方法中，定义webservice的nameSpace,methodName,url,以及方法名，方法值
	public WebserviceUtiler(String nameSpace, String methodName, String url,
			String[] methodNames, Object[] methodValues) {
		this.nameSpace = nameSpace;
		this.methodName = methodName;
		this.url = url;
		this.methodNames = methodNames;
		this.methodValues = methodValues;
		// soapAction = nameSpace + methodName
		soapAction = this.nameSpace + this.methodName;
		// The map stays empty until getWebServicesReturner runs the length check, which fills it;
		// a second call overwrites the same keys.
		maps = new HashMap<String, Object>();
	}
	
	// methodValues和methodNames转成HashMap，方便取值
	private boolean  isMethodMapsOk() {
		int methodNamesLenth = methodNames.length;// 得到方法参数的键长度，也就服务端能接受的参数个数
		int methodValuesLenth = methodValues.length;// 得到方法参数的值长度，也就是我们输入的参数个数
		// A mismatch such as 3 names and 2 values fails the whole request, and nothing is put into
		// the map.
		if (methodNamesLenth != methodValuesLenth) { // 判断两个长度是否相等
			return false;
		}
		for (int i = 0; i < methodValuesLenth; i++) {// 存储key-value于Hashmap中
			// A repeated name keeps only its last value here, yet the request loop below still
			// adds that name once per occurrence, each time with that last value.
			maps.put(methodNames[i], methodValues[i]);
		}
		methodLenth = methodValues.length;
		return true;
	}

	public SoapSerializationEnvelope getWebServicesReturner() throws IOException, XmlPullParserException {
		// 根据命名空间和方法名指定一个Soap请求对象
		SoapObject soapObject = new SoapObject(nameSpace, methodName);
		if (isMethodMapsOk()) { // 如果能从HashMap中取到有效的数据，开始调用WebService
			for (int i = 0; i < methodLenth; i++) { // 将方法参数添加进Soap请求对象中,即准备请求WebService
				String temp_methodName=methodNames[i];
				
				soapObject.addProperty(temp_methodName,maps.get(temp_methodName));
			}

			// 指定得到的关于WebService响应需要SOAP版本。还有dotNet属性
			SoapSerializationEnvelope soapSerializationEvelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			soapSerializationEvelope.setOutputSoapObject(soapObject);
			// dotNet makes ksoap2 encode the request in the form .NET web services expect.
			soapSerializationEvelope.dotNet = true;
			// 开始请求WebService
			HttpTransportSE httpTransportSE = new HttpTransportSE(url);
			// 调用WebService
			try {
				httpTransportSE.call(soapAction,
						soapSerializationEvelope);
				Object object = soapSerializationEvelope
						.getResponse();
				// A null response is returned as null just like a failure, so callers cannot tell
				// the two apart; on success the caller reads the result from the returned
				// envelope.
				if (object != null) {
					// 获取WebService返回的SOAP对象
					return soapSerializationEvelope;
				}else{
					return null;
				}
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}
}
