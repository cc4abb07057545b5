package app.feed;

import app.common.PharoApp;
import app.xml.NodeList;
import app.xml.XmlNode;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

/**
 * Die Klasse <code>FeedLoader</code> verwaltet die Datendefinitionen der
 * Anwendung (Datei <code>/feeds.xml</code>) und die daraus geladenen Pakete.
 * <p>
 * Jede Definition ist ein Element
 * <code>&lt;data alias="..." class="..." src="..." cache="true|false"&gt;</code>,
 * das optional <code>&lt;item&gt;</code>-Kinder für <code>DocCache</code>
 * enthält. Zu jedem Alias wird beim Laden ein <code>DataHandler</code> der
 * angegebenen Klasse (siehe <code>PharoApp.findDataSource</code>) und ein
 * <code>CacheHandle</code> erzeugt.
 */
public final class FeedLoader
{
	/**
	 * Die Ressource mit den Datendefinitionen.
	 */
	private static final String DEFINITIONS = "/feeds.xml";

	/**
	 * Die Datenklasse, falls eine Definition keine angibt.
	 */
	private static final String DEFAULT_CLASS = "pharo.data";

	/**
	 * Abbildung der Aliasnamen auf ihre Definitionsknoten.
	 */
	private static final Hashtable definitions = new Hashtable();

	/**
	 * Abbildung der Aliasnamen auf die geladenen Pakete.
	 */
	private static final Hashtable bundles = new Hashtable();

	/**
	 * Anzahl der im Hintergrund laufenden Ladevorgänge.
	 */
	private static int running = 0;

	/**
	 * Keine Instanzen.
	 */
	private FeedLoader()
	{
	}

	/**
	 * Liest die Datendefinitionen ein und verwirft alle geladenen Pakete.
	 */
	public static void startSystem()
	{
		// Both maps are cleared first, so a missing or broken definitions file leaves no aliases
		// and no bundles behind.
		definitions.clear();
		bundles.clear();

		XmlNode root = PharoApp.loadXml(DEFINITIONS);
		if (root == null)
		{
			System.out.println("WARNING: no data definitions (" + DEFINITIONS
				+ ")");
			return;
		}

		// Alle Elemente feeds/data durchlaufen
		int index[] = new int[] { 1, 1 };
		// The second index is raised each round to step through the data elements, and the loop
		// ends when findChild returns null.
		XmlNode def = root.findChild("feeds/data", index);
		while (def != null)
		{
			String alias = PharoApp.getAttr(def, "alias");
			// Elements without an alias are skipped. If an alias appears twice, the later element
			// replaces the earlier one.
			if (alias != null && alias.length() > 0)
			{
				definitions.put(alias, def);
			}
			index[1]++;
			def = root.findChild("feeds/data", index);
		}
	}

	/**
	 * Liefert das Paket zu einem Alias.
	 * 
	 * @param a_alias
	 *            Der Alias der Datendefinition.
	 * @return Das Paket oder <code>null</code>, falls es nicht geladen ist.
	 */
	public static CacheHandle getBundle(String a_alias)
	{
		return (a_alias != null) ? (CacheHandle)bundles.get(a_alias) : null;
	}

	/**
	 * Lädt die Daten eines Alias.
	 * <p>
	 * Ohne Lauscher werden die Daten sofort aus dem Speicher oder lokal
	 * bereitgestellt (<code>loadWithProgress</code>). Mit Lauscher werden sie
	 * im Hintergrund frisch aus ihrer Quelle geladen (<code>load</code>); der
	 * Lauscher erhält den Fortschritt (100 = fertig) bzw. den Fehler. Jeder
	 * Ladevorgang erhält eine eigene Kopie der Definition, da Datenklassen
	 * deren Attribute ändern dürfen.
	 * 
	 * @param a_alias
	 *            Der Alias der Datendefinition.
	 * @param a_listener
	 *            Der Lauscher oder <code>null</code>.
	 */
	public static void load(String a_alias, KeyHandler a_listener)
	{
		// An unknown or null alias leaves dh null and is reported below, the same way as an
		// unknown data class.
		XmlNode def = (a_alias != null) ? (XmlNode)definitions.get(a_alias)
			: null;
		DataHandler dh = null;
		if (def != null)
		{
			String cl = PharoApp.getAttr(def, "class");
			dh = PharoApp.findDataSource(cl != null ? cl : DEFAULT_CLASS);
		}

		// Unbekannter Alias oder unbekannte Datenklasse
		if (dh == null)
		{
			String err = "no data source for alias " + a_alias;
			System.out.println("ERROR: " + err);
			if (a_listener != null)
			{
				// The text goes into sys.error before onError(-2), because a listener such as
				// LoadingView reads it back for code -2. Without a listener the failure is only
				// printed.
				PharoApp.putSetting("sys.error", err, false);
				a_listener.onError(-2);
			}
			return;
		}

		// Each load gets a fresh handle. On the background path it replaces the bundle under the
		// alias only once progress reaches 100.
		CacheHandle ch = new CacheHandle();
		ch.setLoader(dh);

		if (a_listener == null)
		{
			// Aus dem Speicher oder lokal
			dh.loadWithProgress(a_alias, null);
			bundles.put(a_alias, ch);
		}
		else
		{
			// Frisch aus der Quelle, im Hintergrund
			synchronized (bundles)
			{
				// The counter is raised before the thread starts, so isLoaded cannot report true
				// before run begins. Job.run lowers it in a finally block, so it drops even if
				// load throws.
				running++;
			}
			// The copy lets the data class change attributes without touching the shared
			// definition kept in definitions.
			new Thread(new Job(a_alias, copyNode(def), dh, ch, a_listener))
				.start();
		}
	}

	/**
	 * Prüft, ob kein Ladevorgang mehr im Hintergrund läuft.
	 * 
	 * @return <code>true</code>, wenn alle Ladevorgänge beendet sind.
	 */
	public static boolean isLoaded()
	{
		synchronized (bundles)
		{
			return running == 0;
		}
	}

	/**
	 * Verwirft alle geladenen Pakete, damit sie beim nächsten Zugriff neu
	 * aufgebaut werden. Gespeicherte Caches bleiben erhalten.
	 */
	public static void reset()
	{
		// Only bundles are dropped. The definitions and the running counter stay as they are.
		bundles.clear();
	}

	/**
	 * Lädt eine Datei über das Netz (HTTP GET).
	 * 
	 * @param a_url
	 *            Die Adresse der Datei.
	 * @return Der Inhalt oder <code>null</code> bei Fehler.
	 */
	public static byte[] downloadFile(String a_url)
	{
		if (a_url == null || a_url.length() == 0)
		{
			return null;
		}
		String url = a_url;
		Connection c = null;
		InputStream in = null;
		try
		{
			c = Connector.open(url);
			// Connections that are not HTTP skip the status check. If one is not an
			// InputConnection, the cast fails and the catch returns null.
			if (c instanceof HttpConnection)
			{
				HttpConnection hc = (HttpConnection)c;
				hc.setRequestMethod(HttpConnection.GET);
				int rc = hc.getResponseCode();
				if (rc != HttpConnection.HTTP_OK)
				{
					System.out.println("DOWNLOAD (" + url + "): HTTP " + rc);
					return null;
				}
			}
			in = ((InputConnection)c).openInputStream();
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			byte buf[] = new byte[1024];
			int n;
			// The loop stops at end of stream (-1) and also on a read of 0 bytes.
			while ((n = in.read(buf)) > 0)
			{
				bo.write(buf, 0, n);
			}
			System.out.println("DOWNLOAD (" + url + "): length=" + bo.size());
			return bo.toByteArray();
		}
		catch (Exception exn)
		{
			System.out.println("DOWNLOAD (" + url + ") failed: " + exn);
			return null;
		}
		finally
		{
			// Errors while closing are ignored, so they cannot replace the return value.
			try
			{
				if (in != null)
				{
					in.close();
				}
				if (c != null)
				{
					c.close();
				}
			}
			catch (Exception exn)
			{
			}
		}
	}

	/**
	 * Liefert die Daten, die ein geladenes Paket unter einem Namen hält.
	 * 
	 * @param a_path
	 *            Der Name (Pfad) der Datei.
	 * @return Die Daten oder <code>null</code>.
	 */
	public static byte[] readData(String a_path)
	{
		if (a_path == null || bundles.isEmpty())
		{
			return null;
		}
		// The first bundle holding the path wins. Hashtable gives no enumeration order, so a name
		// present in several bundles may come from any of them.
		Enumeration e = bundles.elements();
		while (e.hasMoreElements())
		{
			CacheHandle ch = (CacheHandle)e.nextElement();
			byte b[] = ch.getBytes(a_path);
			if (b != null)
			{
				return b;
			}
		}
		return null;
	}

	/**
	 * Kopiert einen Definitionsknoten samt Attributen und Kindern.
	 * 
	 * @param a_node
	 *            Der Knoten.
	 * @return Die Kopie.
	 */
	private static XmlNode copyNode(XmlNode a_node)
	{
		// This copies the tree deeply, but the attribute values are the same objects as in the
		// source node.
		XmlNode n = new XmlNode();
		n.name = a_node.name;
		n.value = a_node.value;
		if (a_node.attributes != null)
		{
			n.attributes = new Hashtable();
			Enumeration e = a_node.attributes.keys();
			while (e.hasMoreElements())
			{
				Object k = e.nextElement();
				n.attributes.put(k, a_node.attributes.get(k));
			}
		}
		if (a_node.children != null)
		{
			n.children = new NodeList();
			for (int i = 0; i < a_node.children.size(); i++)
			{
				// Inserting at i keeps the children in their original order.
				n.children.insertNode(
					copyNode((XmlNode)a_node.children.getNode(i)), i);
			}
		}
		return n;
	}

	/**
	 * Ein Ladevorgang im Hintergrund. Er reicht die Meldungen an den
	 * Lauscher weiter und legt das Paket ab, sobald es fertig geladen ist.
	 */
	private static final class Job implements Runnable, KeyHandler
	{
		private final String alias;
		private final XmlNode definition;
		private final DataHandler handler;
		private final CacheHandle handle;
		private final KeyHandler listener;

		Job(String a_alias, XmlNode a_definition, DataHandler a_handler,
			CacheHandle a_handle, KeyHandler a_listener)
		{
			alias = a_alias;
			definition = a_definition;
			handler = a_handler;
			handle = a_handle;
			listener = a_listener;
		}

		public void run()
		{
			try
			{
				// The Job passes itself as the listener, so it can store the bundle when loading
				// finishes.
				handler.load(alias, definition, this);
			}
			finally
			{
				synchronized (bundles)
				{
					running--;
				}
			}
		}

		public void onProgress(int a_progress)
		{
			// The bundle is stored before the listener hears 100, so the listener can already find
			// it with getBundle. Several reports of 100 or more just store the same handle again.
			if (a_progress >= 100)
			{
				bundles.put(alias, handle);
			}
			listener.onProgress(a_progress);
		}

		public void onError(int a_code)
		{
			// After an error nothing is stored, so any earlier bundle under this alias stays in
			// place.
			listener.onError(a_code);
		}
	}
}
