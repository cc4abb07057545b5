/*
 * Keeps an ordered, Vector-backed list that is used two ways: as the children of an XmlNode,
 * filled through insertNode and setField, and as a scratch list of strings that split fills and
 * join glues back together.
 */
package app.xml;

import java.util.Hashtable;
import java.util.Vector;

public final class NodeList {
	private Vector items = new Vector();


	/** Return the node */
	public final Object getNode(final int i) {
		return items.elementAt(i);
	}

	public final void insertNode(final Object object, final int i) {
		items.insertElementAt(object, i);
	}

	/**
	 * Casts the element at i to XmlNode and sets the field chosen by s; any other key leaves the
	 * node unchanged.
	 */
	public final void setField(final Object value, final int i, final String s) {
		final XmlNode node = (XmlNode) items.elementAt(i);
		if (s == "name") {
			node.name = (String) value;
		} else if (s == "attributes") {
			node.attributes = (Hashtable) value;
		} else if (s == "contents") {
			node.children = (NodeList) value;
		} else if (s == "value") {
			node.value = (String) value;
		}
	}

	public final int size() {
		return items.size();
	}

	/**
	 * Clears the list first; "a//b" split on "/" gives "a", "", "b", and text without the
	 * delimiter gives one element.
	 */
	final void split(final String buff, final String delimString) {
		items.removeAllElements();

		int currentChar = 0;
		int delimStart;
		int currentLen = delimString.length();

		while ((delimStart = buff.indexOf(delimString, currentChar)) != -1) {
			items.addElement(buff.substring(currentChar, delimStart));
			currentChar = delimStart + currentLen;
		}

		items.addElement(buff.substring(currentChar));

	}

	/**
	 * "a", "b" joined with "," gives "a,b"; an empty list gives "".
	 */
	final String join(String separator) {
		int index = 0;
		StringBuffer sb = new StringBuffer();

		while (index < items.size()) {
			sb.append(items.elementAt(index++));
			if (index < items.size()) {
				sb.append(separator);
			}
		}

		return sb.toString();
	}
}
