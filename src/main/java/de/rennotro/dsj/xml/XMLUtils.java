package de.rennotro.dsj.xml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Helpers for the library's XML settings.
 */
public class XMLUtils {

	/**
	 * Returns the first child element of root with the given tag name, or null.
	 * @param attribute if not null, the element must carry this attribute
	 * @param recursive also search below the children
	 */
	public static Element getElementByName(Node root, String name, String attribute, boolean recursive) {
		// Depth first in document order: a match below a child is returned before any later
		// sibling.
		for(Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if(!(n instanceof Element)) continue;
			Element e = (Element)n;
			// Only the attribute's presence counts, whatever its value.
			if(e.getTagName().equals(name) && (attribute == null || e.hasAttribute(attribute))) return e;
			if(recursive && (e = getElementByName(n, name, attribute, true)) != null) return e;
		}
		return null;
	}
}
