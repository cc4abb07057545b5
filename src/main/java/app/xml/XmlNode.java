/*
 * Holds one parsed XML node. Elements carry a name, attributes and a child list, while text, CDATA
 * and similar nodes carry only a value; findChild walks down the tree by a slash-separated path of
 * names.
 */
package app.xml;

import java.util.Hashtable;

public final class XmlNode {
	public String name;
	public String value;
	public Hashtable attributes;
	public NodeList children;
	private int id;

	/**
	 * Takes the next id from the parser's counter and stores the node at that index in the
	 * parser's shared list, so the list index stays equal to the id.
	 */
	static XmlNode create(XmlParser parser) {
		XmlNode node = new XmlNode();
                node.name = "";
		node.attributes = new Hashtable();
		node.children = new NodeList();
		node.id = parser.counter++;
		parser.nodes.insertNode(node, node.id);
		return node;
	}

	static XmlNode createText() {
		XmlNode node = new XmlNode();
		node.value = "";
		return node;
	}


	/**
	 * occurrence[i] is the 1-based match number wanted at path level i, so "a/b" with {1, 2} picks
	 * the first child named a, then that child's second child named b; a level with no such match,
	 * or a count below 1, returns null.
	 */
	public final XmlNode findChild(final String searchModifier, int[] occurrence) {
		XmlNode rtnNode = this;

		NodeList parts = new NodeList();
		parts.split(searchModifier, "/");

		String part;
		for (int i = 0; i < parts.size(); ++i) {
			part = (String) parts.getNode(i);
			int wanted = occurrence[i];
			String name = part;

			{
				NodeList nodes = rtnNode.children;
				rtnNode = null;
				int matches = 0;
				int index = 0;

				while (index < nodes.size() && matches < wanted) {
					XmlNode child = (XmlNode) nodes.getNode(index++);
					int colon;
					// Text children have a null name and are compared as the empty string.
					if ((part = child.name) == null)
                                        {
						part = "";
                                        }
					// ignore a namespace prefix
					if (((colon = part.indexOf(':')) != -1))
                                        {
						part = part.substring(colon + 1);
                                        }
					if (name.equals(part))
                                        {
						++matches;
                                        }
					if (matches == wanted)
                                        {
						rtnNode = child;
                                        }
				}
			}


			if (rtnNode == null)
                        {
				return null;
                        }
		}

		return rtnNode;
	}

}
