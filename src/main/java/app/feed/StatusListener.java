package app.feed;

/**
 * Ein Lauscher, dem <code>ViewNode</code> geänderte Einstellungen meldet.
 */
public interface StatusListener
{
	public void onMessage(String a_key);
}
