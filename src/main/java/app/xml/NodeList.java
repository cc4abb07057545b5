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

	public final void setField(final Object object, final int i, final String s) {
		final XmlNode object2 = (XmlNode) items.elementAt(i);
		if (s == "name") {
			object2.name = (String) object;
		} else if (s == "attributes") {
			object2.attributes = (Hashtable) object;
		} else if (s == "contents") {
			object2.children = (NodeList) object;
		} else if (s == "value") {
			object2.value = (String) object;
		}
	}

	public final int size() {
		return items.size();
	}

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
