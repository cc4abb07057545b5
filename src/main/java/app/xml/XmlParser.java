/*
 * Turns an XML string into a tree of XmlNode objects under a node named ROOT. parse normalises
 * line breaks, drops a leading XML declaration and a DOCTYPE, then hands the text to parseNodes,
 * which eats it from the front and recurses once per open element. The counter and nodes fields
 * are shared with XmlNode.create and are reset at the start of each parse.
 */
package app.xml;

import java.util.Hashtable;

public final class XmlParser {
	int counter = 0;
	NodeList nodes = new NodeList();

	/**
	 * Clamps only end to the string length, so safeSubstring("ab", 1, 5) gives "b".
	 */
	private static String safeSubstring(String s, final int start, final int end) {
		if (s.length() >= end) {
			s = s.substring(start, end);
		} else {
			s = s.substring(start);
		}
		return s;
	}

	public final XmlNode parse(String inputXML) {
		counter = 0;
		nodes = new NodeList();
		ParseState state = new ParseState();
		NodeList list = new NodeList();
		// CRLF and then a lone CR become LF, so later steps only see "\n".
		list.split(inputXML, "\r\n");
		inputXML = list.join("\n");
		list.split(inputXML, "\r");
		inputXML = list.join("\n");

		int firstTag;
		// firstTag is the index of the first "<"; when that opens "<?x" or "<?X", everything up to
		// the first "?>" is dropped.
		if (inputXML.startsWith("<?x", firstTag = inputXML.indexOf("<")) || inputXML.startsWith("<?X", firstTag)) {
			inputXML = inputXML.substring(inputXML.indexOf("?>") + 2, inputXML.length());
		}

		int docIdx;
		if ((docIdx = inputXML.indexOf("<!DOCTYPE")) != -1) {
			// dIdx is just past the first ">" after the DOCTYPE, and all text before it is
			// discarded.
			int dIdx = inputXML.indexOf(">", docIdx) + 1;
			int dsIdx = inputXML.indexOf("[", docIdx);
			// Skip an internal subset up to its closing "]>"
			if (dsIdx < dIdx && dsIdx != -1) {
				dIdx = inputXML.indexOf("]>", docIdx) + 2;
			}
			inputXML = inputXML.substring(dIdx, inputXML.length());
		}

		state.text = inputXML;


		final XmlNode docNode = XmlNode.create(this);
                docNode.name = "ROOT";
		docNode.children = parseNodes(state).nodes;
		// The per-parse node list is dropped, so the tree is reached only through docNode.
		nodes = new NodeList();

		return docNode;
	}

	/**
	 * Appends nodes to state.nodes while consuming state.text; inside an element it returns at
	 * that element's closing tag, leaving the remaining text for the caller.
	 */
	private ParseState parseNodes(ParseState state) {
		while (state.text.length() != 0) {
			int textEnd;
			// Text before the next "<", or all remaining text when there is none, becomes an
			// unescaped text node.
			if ((textEnd = state.text.indexOf("<")) != 0) {
				final int textIndex;
				state.nodes.insertNode(XmlNode.createText(), textIndex = state.nodes.size());
				if (textEnd == -1) {
					state.nodes.setField(unescapeXml(state.text), textIndex, "value");
					state.text = "";
				} else {
					state.nodes.setField(unescapeXml(safeSubstring(state.text, 0, textEnd)), textIndex, "value");
					state.text = safeSubstring(state.text, textEnd, state.text.length());
				}
			} else {
				if (safeSubstring(state.text, 1, 2).equals("?")) {
					final int end = state.text.indexOf("?>");
					final String content = safeSubstring(state.text, 2, end);
					final int index = state.nodes.size();
					final XmlNode xmlNode = new XmlNode();
					xmlNode.value = "";
					state.nodes.insertNode(xmlNode, index);
					state.nodes.setField(content, index, "value");
					state.text = safeSubstring(state.text, end + 2, state.text.length());
				} else if (safeSubstring(state.text, 1, 4).equals("!--")) {
					final int end = state.text.indexOf("-->");
					final String content = safeSubstring(state.text, 4, end);
					final int index = state.nodes.size();
					final XmlNode xmlNode = new XmlNode();
					xmlNode.value = "";
					state.nodes.insertNode(xmlNode, index);
					state.nodes.setField(content, index, "value");
					state.text = safeSubstring(state.text, end + 3, state.text.length());
				} else if (safeSubstring(state.text, 1, 9).equals("![CDATA[")) {
					final int end = state.text.indexOf("]]>");
					final String content = safeSubstring(state.text, 9, end);
					final int index = state.nodes.size();
					state.nodes.insertNode(XmlNode.createText(), index);
					state.nodes.setField(content, index, "value");
					state.text = safeSubstring(state.text, end + 3, state.text.length());
				} else {
					// With tagName "a", text "</a>rest" matches "/a>", so four characters are cut
					// and "rest" goes back to the parent.
					if (safeSubstring(state.text, 1, state.tagName.length() + 3)
							.equals("/" + state.tagName + ">")
							|| trimName(safeSubstring(state.text, 1, state.tagName.length() + 3)).equals("/" + state.tagName)) {
						state.text = safeSubstring(state.text, state.tagName.length() + 3, state.text.length());
						state.tagName = "";
						return state;
					}

					int tagEnd = state.text.indexOf(">");
					boolean selfClosing;
					// For "<br/>x", tagEnd is 4 and drops to 3, so tagText is "br" and tagEnd + 2
					// later leaves "x".
					if (selfClosing = safeSubstring(state.text, tagEnd - 1, tagEnd).equals("/")) {
						tagEnd--;
					}
					String tagText = safeSubstring(state.text, 1, tagEnd);

					final NodeList words = new NodeList();
					// Newlines and tabs become spaces so the first space divides the tag name from
					// its attributes.
					words.split(tagText, "\n");
					words.split(words.join(" "), "\t");
					tagText = words.join(" ");
					String tagName;
					String attributeText = "";
					int spacePos;
					if ((spacePos = tagText.indexOf(" ")) != -1) {
						tagName = tagText.substring(0, spacePos);
						attributeText = tagText.substring(spacePos + 1, tagText.length());
					} else {
						tagName = tagText;
					}

					final int nodeIndex = state.nodes.size();
					state.nodes.insertNode(XmlNode.create(this), nodeIndex);
					state.nodes.setField(trimName(tagName), nodeIndex, "name");
					if (attributeText.length() > 0) {
						state.nodes.setField(parseAttributes(attributeText), nodeIndex, "attributes");
					}

					if (!selfClosing) {
						// The child level starts after ">" and knows its tag name so it can stop
						// at the close tag; the parent resumes with the text the child left.
						final ParseState childState = new ParseState();
						childState.text = safeSubstring(state.text, tagEnd + 1, state.text.length());
						childState.tagName = tagName;
						final ParseState resultState = parseNodes(childState);
						state.nodes.setField(resultState.nodes, nodeIndex, "contents");
						state.text = resultState.text;
					} else {
						state.text = safeSubstring(state.text, tagEnd + 2, state.text.length());
					}
				}
			}
		}

		return state;
	}

	/**
	 * Each round uses whichever quote appears first, reads up to the next matching quote, and keys
	 * the value by the text before "=" with whitespace removed; a="x" b='y' gives a to x and b to
	 * y. A repeated key keeps the last value.
	 */
	private Hashtable parseAttributes(String string) {
		int equalsPos;
		Hashtable hashtable = new Hashtable();

		while (string.length() != 0 && (equalsPos = string.indexOf("=")) != -1) {
			String value = null;
			int apos = string.indexOf("'");
			int quot = string.indexOf("\"");
			int endPos = 0;
			String quotString = "";
			if (apos < quot && apos != -1 || quot == -1) {
				quotString = "'";
				endPos = apos;
			}

			if (quot < apos || apos == -1) {
				if (quot != -1) {
					quotString = "\"";
					endPos = quot;
				}
			}

			// position of the closing quote
			quot = string.indexOf(quotString, endPos + 1);
			value = string.substring(endPos + 1, quot);
			hashtable.put(trimName(string.substring(0, equalsPos)), unescapeXml(value));
			string = string.substring(quot + 1, string.length());
		}

		return hashtable;
	}

	/**
	 * Removes every newline, space and tab, not only at the ends, so "a b" becomes "ab".
	 */
	private static String trimName(String text) {
		final NodeList parts = new NodeList();
		parts.split(text, "\n");
		text = parts.join("");
		parts.split(text, " ");
		text = parts.join("");
		parts.split(text, "\t");
		text = parts.join("");
		return text;
	}

	/**
	 * Replaces only these five entities; &amp; goes last so "&amp;lt;" ends as "&lt;", not "<".
	 */
	private static String unescapeXml(String text) {
		final NodeList parts = new NodeList();
		parts.split(text, "&lt;");
		text = parts.join("<");
		parts.split(text, "&gt;");
		text = parts.join(">");
		parts.split(text, "&quot;");
		text = parts.join("\"");
		parts.split(text, "&apos;");
		text = parts.join("\'");
		parts.split(text, "&amp;");
		text = parts.join("&");
		return text;
	}
}
