package app.util;

/** Placeholder: filled by the Bluetooth issue. */
public final class LinkSession
{
	public LinkSession(String uuid) {}
	public void host() {}
	public void join() {}
	public int getStatus() { return 4; }
	public void close() {}
	public void writeType(int t) {}
	public void writeInt(int v) {}
	public void send() {}
	public boolean hasMessage() { return false; }
	public int readType() { return 0; }
	public void beginRead() {}
	public int readInt() { return 0; }
	public void endRead() {}
}
