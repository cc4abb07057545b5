package app.xml;

/** Represents the current state in the parse */
final class ParseState
{
	/**
	 * text is the unparsed remainder. tagName is the open element whose closing tag ends this
	 * level; it is empty at the top.
	 */
	public String text;
	public NodeList nodes;
	public String tagName;

	public ParseState()
	{
		text = "";
		nodes = new NodeList();
		tagName = "";
	}
}
