package app.feed;

import app.xml.XmlNode;

/**
 * Die Schnittstelle <code>DataHandler</code> beschreibt ein Datenmodell, das
 * ein Paket lädt und seine Einträge bereitstellt.
 */
public interface DataHandler
{
	/**
	 * FeedLoader calls this on a background thread with a copy of the definition, and reports
	 * progress and errors to a_listener.
	 */
	public void load(String a_name, XmlNode a_root, KeyHandler a_listener);
	public void loadWithProgress(String a_name, KeyHandler a_listener);
	public XmlNode getRoot();
	public int getType(String a_key);
	public byte[] readBytes(String a_key);
	public void clear(String a_name);
}
