/* Stand-in for ksoap2's org.ksoap2.transport.HttpTransportSE (ksoap2 is served by no registry
 * here), written from the app's callers: a real SOAP 1.1 call over HTTP with HttpURLConnection,
 * the reply read with the platform's XmlPullParser.
 */
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import android.util.Xml;

/* Program name: HttpTransportSE.java
 * 功能: 把envelope.bodyOut作为SOAP 1.1请求POST到url，应答的Body第一个元素解析为envelope.bodyIn。
 *       SOAP Fault、HTTP错误和连接失败抛IOException，不是SOAP信封的应答抛XmlPullParserException
 */
public class HttpTransportSE {
	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	private static final String XSD = "http://www.w3.org/2001/XMLSchema";
	private static final int TIMEOUT = 20000;	// 连接和读取超时(毫秒)，同ksoap2

	private String url;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	/**
	 * Unlike ksoap2, which puts a fault into bodyIn as a SoapFault for getResponse to throw, this
	 * stub throws it from call itself; envelope.version is never read, so the envelope is always
	 * SOAP 1.1.
	 */
	public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
		byte[] request = createRequest(envelope);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
			connection.setFixedLengthStreamingMode(request.length);
			OutputStream os = connection.getOutputStream();
			os.write(request);
			os.close();

			int status = connection.getResponseCode();
			String statusText = "HTTP " + status + " " + connection.getResponseMessage();
			InputStream is = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			if (is == null) {
				throw new IOException(statusText);
			}
			SoapObject body;
			try {
				body = parseResponse(is);	// SOAP Fault在此抛出
			} catch (XmlPullParserException e) {
				if (status >= 400) {
					throw new IOException(statusText);
				}
				throw e;
			} finally {
				is.close();
			}
			if (status >= 400) {
				throw new IOException(statusText);
			}
			envelope.bodyIn = body;
		} finally {
			connection.disconnect();
		}
	}

	// <soap:Envelope><soap:Body><Method xmlns="ns"><Prop>value</Prop>...</Method></soap:Body></soap:Envelope>
	private static byte[] createRequest(SoapEnvelope envelope) {
		// The envelope's dotNet flag is never read: parameters always go into the method's default
		// namespace, which ksoap2 does only when dotNet is true.
		SoapObject method = (SoapObject) envelope.bodyOut;
		// 调用方都设dotNet: 参数元素在方法的默认命名空间里(ASP.NET服务的写法)
		String tag = method.getName();
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		xml.append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\" xmlns:xsi=\"").append(XSI)
				.append("\" xmlns:xsd=\"").append(XSD).append("\"><soap:Body>");
		xml.append('<').append(tag).append(" xmlns=\"")
				.append(escape(method.getNamespace())).append("\">");
		for (int i = 0; i < method.getPropertyCount(); i++) {
			String name = method.getPropertyName(i);
			Object value = method.getProperty(i);
			if (value == null) {
				xml.append('<').append(name).append(" xsi:nil=\"true\" />");
			} else {
				xml.append('<').append(name).append('>').append(escape(value.toString()))
						.append("</").append(name).append('>');
			}
		}
		xml.append("</").append(tag).append("></soap:Body></soap:Envelope>");
		return xml.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// Body中第一个元素 -> SoapObject，其子元素的文本为属性值(xsi:nil为null)
	private static SoapObject parseResponse(InputStream is) throws IOException, XmlPullParserException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(is, null);
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, ENV, "Envelope");
		parser.nextTag();
		if (parser.getEventType() == XmlPullParser.START_TAG && ENV.equals(parser.getNamespace())
				&& "Header".equals(parser.getName())) {
			readText(parser);	// 跳过Header
			parser.nextTag();
		}
		parser.require(XmlPullParser.START_TAG, ENV, "Body");
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, null, null);	// 空Body不是应答
		if (ENV.equals(parser.getNamespace()) && "Fault".equals(parser.getName())) {
			String faultcode = null;
			String faultstring = null;
			while (parser.nextTag() == XmlPullParser.START_TAG) {
				String name = parser.getName();
				String value = readText(parser);
				if ("faultcode".equals(name)) {
					faultcode = value;
				} else if ("faultstring".equals(name)) {
					faultstring = value;
				}
			}
			throw new IOException("SOAP fault " + faultcode + ": " + faultstring);
		}
		// Values stay plain strings or null, and a nested element is flattened to its text, where
		// ksoap2 builds SoapPrimitive and nested SoapObject values.
		SoapObject body = new SoapObject(parser.getNamespace(), parser.getName());
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			String name = parser.getName();
			boolean nil = "true".equals(parser.getAttributeValue(XSI, "nil"));
			String value = readText(parser);
			body.addProperty(name, nil ? null : value);
		}
		return body;
	}

	// 读当前元素内的全部文本，停在它的结束标签上
	private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
		StringBuilder text = new StringBuilder();
		int depth = parser.getDepth();
		int event;
		while ((event = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > depth) {
			if (event == XmlPullParser.TEXT) {
				text.append(parser.getText());
			} else if (event == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("unexpected end of document", parser, null);
			}
		}
		return text.toString();
	}
}
