package app.feed;

/** Placeholder: filled by the feeds issue. */
public final class FeedLoader
{
	public static void startSystem() {}
	public static byte[] readData(String a_path) { return null; }
	public static byte[] downloadFile(String a_url) { return null; }
	public static CacheHandle getBundle(String a_alias) { return null; }
	public static void load(String a_alias, KeyHandler a_listener) {}
	public static boolean isLoaded() { return true; }
	public static void reset() {}
}
