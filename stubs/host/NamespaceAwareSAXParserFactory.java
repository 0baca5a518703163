/* Stand-in for the Android platform SAX parser's behaviour on the JVM test host (Robolectric):
 * Android's parser fills localName in the app's SAX handlers, the JDK's default factory is not
 * namespace-aware and leaves it empty. Surefire's system property
 * javax.xml.parsers.SAXParserFactory names this class, so SAXParserFactory.newInstance() returns
 * it in the tests; it hands on to the JDK's own factory with namespace awareness forced on.
 */
package host;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/* Program name: NamespaceAwareSAXParserFactory.java
 * 功能: 测试主机上的SAXParserFactory，总是支持命名空间(localName有值)
 */
public class NamespaceAwareSAXParserFactory extends SAXParserFactory {
	private final SAXParserFactory factory = SAXParserFactory.newDefaultInstance();

	public NamespaceAwareSAXParserFactory() {
		setNamespaceAware(true);
	}

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		// Forced on even after setNamespaceAware(false), unlike the JDK factory, which honours
		// that call.
		factory.setNamespaceAware(true);
		factory.setValidating(isValidating());
		return factory.newSAXParser();
	}

	@Override
	public void setFeature(String name, boolean value)
			throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		factory.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name)
			throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		return factory.getFeature(name);
	}
}
