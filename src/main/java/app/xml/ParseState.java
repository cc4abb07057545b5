package app.xml;

/** Represents the current state in the parse */
final class ParseState
{
	public String text;
	public NodeList nodes;
	public String tagName;

	public ParseState(XmlParser parser)
	{
		text = new String();
		nodes = new NodeList();
		tagName = new String();
	}
}
