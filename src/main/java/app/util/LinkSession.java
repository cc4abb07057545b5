package app.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.util.Vector;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * Two-player link over a Bluetooth serial port (btspp). The host offers the service and accepts one
 * client, the joiner looks the service up and connects; both run in a background thread, so host()
 * and join() return at once and the caller polls getStatus().
 *
 * A message is a type and a list of ints, framed on the stream as: type, count, ints (DataOutput ints).
 * Received messages wait in a queue: readType() peeks the oldest one, beginRead() / readInt() read its
 * ints and endRead() drops it.
 */
public final class LinkSession
{
	/** getStatus() values. */
	private static final int CLOSED = 0, HOSTING = 1, SEARCHING = 2, CONNECTED = 3, FAILED = 4;

	/** Largest int count accepted in a received message; more means the stream is broken. */
	private static final int MAX_INTS = 256;

	private final String uuid;
	private int status = CLOSED;

	private StreamConnectionNotifier notifier;
	private StreamConnection connection;
	private DataInputStream in;
	private DataOutputStream out;

	/** Received messages, each an int[] of type followed by the ints. */
	private final Vector inbox = new Vector();
	private int[] reading;
	private int readPos;

	/** Message being written. */
	private int outType;
	private int[] outInts = new int[8];
	private int outCount;

	public LinkSession(String uuid)
	{
		this.uuid = uuid;
	}

	/** Offers the service and waits in the background for one client. */
	public void host()
	{
		start(HOSTING);
	}

	/** Looks for a host offering the service in the background and connects to it. */
	public void join()
	{
		start(SEARCHING);
	}

	private synchronized void start(int newStatus)
	{
		if (status != CLOSED) return;
		status = newStatus;
		new Thread()
		{
			public void run()
			{
				work();
			}
		}.start();
	}

	/** 1 hosting and waiting, 2 searching, 3 connected, 0 closed, 4 failed. */
	public synchronized int getStatus()
	{
		return status;
	}

	public void close()
	{
		synchronized (this)
		{
			status = CLOSED;
			inbox.removeAllElements();
		}
		release();
	}

	public void writeType(int t)
	{
		outType = t;
		outCount = 0;
	}

	public void writeInt(int v)
	{
		if (outCount == outInts.length)
		{
			int[] grown = new int[outCount * 2];
			System.arraycopy(outInts, 0, grown, 0, outCount);
			outInts = grown;
		}
		outInts[outCount++] = v;
	}

	/** Sends the message written since writeType(); a write error fails the link. */
	public void send()
	{
		DataOutputStream o;
		synchronized (this)
		{
			if (status != CONNECTED) return;
			o = out;
		}

		try
		{
			synchronized (o)
			{
				o.writeInt(outType);
				o.writeInt(outCount);
				for (int i = 0; i < outCount; i++) o.writeInt(outInts[i]);
				o.flush();
			}
		}
		catch (Exception e)
		{
			fail(e);
		}
	}

	public synchronized boolean hasMessage()
	{
		return !inbox.isEmpty();
	}

	/** Type of the oldest received message (it stays queued until endRead()), -1 if none. */
	public synchronized int readType()
	{
		return inbox.isEmpty() ? -1 : ((int[]) inbox.firstElement())[0];
	}

	public synchronized void beginRead()
	{
		reading = inbox.isEmpty() ? null : (int[]) inbox.firstElement();
		readPos = 1;
	}

	/** Next int of the message opened by beginRead(), 0 past its end. */
	public synchronized int readInt()
	{
		return reading != null && readPos < reading.length ? reading[readPos++] : 0;
	}

	public synchronized void endRead()
	{
		if (reading != null && !inbox.isEmpty() && inbox.firstElement() == reading) inbox.removeElementAt(0);
		reading = null;
	}

	/** Background thread: connects, then reads messages until the link ends. */
	private void work()
	{
		try
		{
			LocalDevice local = LocalDevice.getLocalDevice();
			StreamConnection c;
			if (getStatus() == HOSTING)
			{
				local.setDiscoverable(DiscoveryAgent.GIAC);
				StreamConnectionNotifier n = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + uuid + ";name=PocketDarts");
				synchronized (this)
				{
					notifier = n;
				}
				if (getStatus() != HOSTING) throw new EOFException();
				c = n.acceptAndOpen();
				synchronized (this)
				{
					notifier = null;
				}
				n.close();
			}
			else
			{
				String url = local.getDiscoveryAgent().selectService(new UUID(uuid, false), ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
				if (url == null) throw new Exception("service not found");
				c = (StreamConnection) Connector.open(url);
			}

			DataInputStream i;
			synchronized (this)
			{
				connection = c;
				if (status == CLOSED) throw new EOFException();
				in = i = c.openDataInputStream();
				out = c.openDataOutputStream();
				status = CONNECTED;
			}

			while (true)
			{
				int type = i.readInt();
				int count = i.readInt();
				if (count < 0 || count > MAX_INTS) throw new Exception("bad message");
				int[] message = new int[count + 1];
				message[0] = type;
				for (int k = 1; k <= count; k++) message[k] = i.readInt();
				synchronized (this)
				{
					if (status != CONNECTED) break;
					inbox.addElement(message);
				}
			}
		}
		catch (Throwable e)
		{
			fail(e);
		}
		release();
	}

	/** The link ended: the peer closing the stream is a close, anything else a failure. */
	private void fail(Throwable e)
	{
		synchronized (this)
		{
			if (status == CLOSED) return;
			status = status == CONNECTED && e instanceof EOFException ? CLOSED : FAILED;
		}
		release();
	}

	private void release()
	{
		DataInputStream i;
		DataOutputStream o;
		Connection c, n;
		synchronized (this)
		{
			i = in;
			o = out;
			c = connection;
			n = notifier;
			in = null;
			out = null;
			connection = null;
			notifier = null;
		}

		try { if (i != null) i.close(); } catch (Exception e) {}
		try { if (o != null) o.close(); } catch (Exception e) {}
		try { if (c != null) c.close(); } catch (Exception e) {}
		try { if (n != null) n.close(); } catch (Exception e) {}
	}
}
