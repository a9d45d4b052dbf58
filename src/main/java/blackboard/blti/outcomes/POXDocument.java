package blackboard.blti.outcomes;

import java.io.IOException;
import java.io.StringReader;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;

/**
 * Parses the POX text once in the constructor; lookups then run XPath on the parsed tree, while
 * subclasses can still read the raw text in _pox.
 */
public class POXDocument {

	protected String _pox;
	protected Document _jdomDocument;

	public POXDocument(String pox) throws NoPOXDataException {
		_pox = pox;
		SAXBuilder saxBuilder = new SAXBuilder();

		// Prevent XXE: no DOCTYPE declarations and no external DTDs
		saxBuilder
		.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		saxBuilder.setFeature(
				"http://apache.org/xml/features/nonvalidating/load-external-dtd",
				false);

		try {
			_jdomDocument = saxBuilder.build(new StringReader(_pox));
		} catch (IOException e) {
			// The input is an in-memory string, so an I/O failure is not treated as bad POX data.
			throw new RuntimeException(e);
		} catch (JDOMException e) {
			throw new NoPOXDataException("Data is not correct POX Data", e);
		}
	}

	/**
	 * Get the inner text of the first node that correspond to tagName.
	 * 
	 * @param tagName
	 *            ex. operation
	 * @return inner text (ex. replaceResult if there is a
	 *         <operation>replaceResult</operation>), or null if there is no
	 *         node
	 */
	public String getTagValue(String tagName, boolean throwIfEmpty)
			throws NoPOXDataException {
		// Tag names resolve in the IMS outcomes namespace bound to the lti prefix, and '//' finds
		// them at any depth, e.g. "operation" becomes "//lti:operation".
		return getXPathValue("//lti:" + tagName, throwIfEmpty);
	}

	/**
	 * Returns the value pointed by the xpath.
	 * 
	 * @param xpathStr
	 *            an xpath str like //myTag1/
	 * @return trimmed text of the selected node, or null if there is no node
	 * @throws NoPOXDataException
	 *             if throwIfEmpty is set and the value is null or empty
	 */
	public String getXPathValue(String xpathStr, boolean throwIfEmpty)
			throws NoPOXDataException {
		String value = null;
		try {
			XPath xpath = XPath.newInstance(xpathStr);
			// Elements in the IMS namespace do not match an unprefixed name, so every expression
			// must use this prefix.
			xpath.addNamespace("lti",
					"http://www.imsglobal.org/services/ltiv1p1/xsd/imsoms_v1p0");
			Element element = (Element) xpath.selectSingleNode(_jdomDocument);

			// Only the first match counts; a whitespace-only element yields "" rather than null.
			if (null != element)
				value = element.getTextTrim();

		} catch (JDOMException e) {
			// A malformed expression is a coding error, not bad input, so it is not reported as
			// NoPOXDataException.
			throw new RuntimeException(e);
		}

		if (throwIfEmpty)
			throwIfEmpty(xpathStr, value);

		return value;
	}

	/**
	 * 
	 * Throws NoPOXDataException if value is null or empty.
	 * 
	 * @param name
	 *            The name used in the exception
	 * @param value
	 *            The value that should have something
	 * @throws NoPOXDataException
	 *             if value is null or ""
	 */
	public static final void throwIfEmpty(String name, String value)
			throws NoPOXDataException {
		// Only null and "" are rejected; the value is expected to be trimmed already, and the
		// message carries just the name.
		if (value == null || value.length() == 0)
			throw new NoPOXDataException(name);
	}
}
