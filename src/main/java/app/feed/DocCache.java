package app.feed;

import app.common.PharoApp;
import app.xml.XmlNode;
import app.xml.XmlParser;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

/**
 * Die Klasse <code>DocCache</code> erlaubt es, für ein XML-Dokument
 * separate Daten aus dem Netz zu laden und im Gerätespeicher zu halten.
 */
public final class DocCache implements DataHandler, Runnable
{
	/**
	 * run() reloads only in STATE_LOCAL, which load() sets; after loadWithProgress it does
	 * nothing.
	 */
	private static final int STATE_LOCAL = 2;
	private static final int STATE_CACHE = 3;

	/**
	 * Die Quelle des Dokuments.
	 */
	private String sourceUrl;

	/**
	 * Der Name des Speichers.
	 */
	private String cacheKey;

	/**
	 * Flag, ob ein Speicher genutzt werden soll.
	 */
	private boolean cacheEnabled = false;

	/**
	 * Der für die Meldungen zuständige KeyHandler.
	 */
	private KeyHandler listener = null;

	/**
	 * Der aktuelle Lademodus.
	 */
	private int state;

	private XmlNode document = null;

	/**
	 * Der Zeiger auf den Wurzelknoten des geladenen Dokuments.
	 */
	private XmlNode cachedDoc = null;

	/**
	 * Anzahl der Items, die im Speicher abgelegt werden.
	 */
	private int itemCount = 0;

	/**
	 * Abbildung der Schlüssel auf Satznummern.
	 */
	private Hashtable indexMap = null;

	/**
	 * Bereich für die Schlüssel-Bezeichner.
	 */
	private String[] names = null;

	private String[] sources = null;

	/**
	 * Bereich für die Typen der Einträge.
	 */
	private int[] types = null;

	/**
	 * Anzahl der Fortschrittsschritte.
	 */
	private int progressTotal = 0;

	/**
	 * Startet das Laden eines Dokuments.
	 * 
	 * @param a_name
	 *            Der Name des Dokumentspeichers.
	 * @param a_root
	 *            Die Wurzel des Dokuments.
	 * @param a_listener
	 *            Der KeyHandler für Rückmeldung.
	 */
	public final void load(String a_name, XmlNode a_root,
		KeyHandler a_listener)
	{
		// Zustand setzen
		this.listener = a_listener;
		this.state = STATE_LOCAL;

		// Parameter für den Speicher kopieren
		cacheKey = a_name;
		document = a_root;

		// Ladeparameter aufbereiten
		String up = PharoApp.getAttr(document, "cache");
		cacheEnabled = up != null && up.compareTo("true") == 0;
		sourceUrl = PharoApp.getAttr(document, "src");

		// Laden lokal
		loadDocument();
	}

	/**
	 * Versucht, einen Speichereintrag zu laden.
	 * 
	 * @param a_name
	 *            Der Name des Speichers.
	 * @param a_listener
	 *            Ein Rückmelder.
	 */
	public final void loadWithProgress(String a_name, KeyHandler a_listener)
	{
		// Zustand ändern
		state = STATE_CACHE;
		listener = a_listener;
		cacheKey = a_name;
		document = null;
		cachedDoc = null;

		// Start melden
		if (a_listener != null)
		{
			a_listener.onProgress(-1);
		}
		String rs_name = "sys_cache_" + cacheKey;
		byte[] data = null;
		// Record 1 holds the raw document bytes stored by loadDocument and record 2 the index;
		// both sides decode with the platform default charset.
		if ((data = PharoApp.readRecord(rs_name, 1)) != null)
		{
			String s = new String(data);

			// Im Dom-Baum an die Wurzel gehen
			try
			{
				XmlParser p = new XmlParser();
				// A parse failure falls through to onError(-1); a missing or truncated index
				// raises no error.
				cachedDoc = p.parse(s);

				// Index lesen
				readCacheIndex();

				// Falls Lauscher
				if (a_listener != null)
				{
					a_listener.onProgress(100);
				}
				return;
			}
			catch (Exception exn)
			{
			}
		}

		// Falls Lauscher
		if (a_listener != null)
		{
			a_listener.onError(-1);
		}
	}

	/**
	 * Liest den Index eines Speichereintrags.
	 */
	private void readCacheIndex()
	{
		byte[] data = null;
		String rs_name = "sys_cache_" + cacheKey;
		if ((data = PharoApp.readRecord(rs_name, 2)) != null)
		{
			ByteArrayInputStream bi = new ByteArrayInputStream(data);
			DataInputStream di = new DataInputStream(bi);

			try
			{
				// Index layout, matching writeIndex: an int count, then per entry a UTF name, an
				// int type and an int record id.
				int num = di.readInt();
				if (num > 0)
				{
					types = new int[num];
					indexMap = new Hashtable();

					for (int i = 0; i < num; i++)
					{
						String nk = di.readUTF();
						int type = di.readInt();
						int id = di.readInt();	
						indexMap.put(nk, new Integer(id));
						types[i] = type;
					}
				}
				itemCount = num;
			}
			catch (Exception exn)
			{
				// On truncated data the entries read so far stay in indexMap while itemCount keeps
				// its old value.
				return;
			}
		}
	}

	/**
	 * Liefert das gecachte Dokument.
	 * 
	 * @return Der Wurzelknoten des gecachten Dokuments.
	 */
	public final XmlNode getRoot()
	{
		return cachedDoc;
	}

	/**
	 * Liefert den zu einem Schlüssel gespeicherten Typ.
	 * 
	 * @param a_key
	 *            Der Schlüssel des Eintrags.
	 * @return Der Typ oder -1.
	 */
	public final int getType(String a_key)
	{
		// Eintrag finden
		Object obj = null;
		if (types != null && indexMap != null
			&& (obj = indexMap.get(a_key)) != null)
		{
			int id = ((Integer)obj).intValue();
			// Relies on item records following each other from record 3 in index order, so record
			// id k has its type at types[k - 3]; ids outside that range answer -1.
			if (id - 3 >= 0 && id - 3 < types.length)
			{
				return types[id - 3];
			}
		}
		return -1;
	}

	/**
	 * Liest Daten, die mit einem bestimmten Schlüssel abgelegt wurden.
	 * 
	 * @param a_key
	 *            Der Schlüssel des Eintrags.
	 * @return Die Daten oder <code>null</code>.
	 */
	public final byte[] readBytes(String a_key)
	{
		byte[] data = null;

		// Eintrag finden
		Object obj = null;
		if (types != null && indexMap != null
			&& (obj = indexMap.get(a_key)) != null)
		{
			int id = ((Integer)obj).intValue();
			String rs_name = "sys_cache_" + cacheKey;
			data = PharoApp.readRecord(rs_name, id);
		}
		return data;
	}

	/**
	 * Führt eine verzögernde Operation durch.
	 * 
	 * @see java.lang.Runnable#run()
	 */
	public final void run()
	{
		if (state == STATE_LOCAL)
		{
			loadDocument();
		}
	}

	/**
	 * Setzt den Fortschrittswert.
	 * 
	 * @param a_counter
	 *            Der aktuelle Zähler, bei dem die Operation angelangt ist.
	 * @param a_state
	 *            Der Prozentsatz als Wert von 1..100.
	 */
	private void updateProgress(int a_counter, int a_state)
	{
		if (listener != null)
		{
			a_counter--;
			// weight is hundredths of a percent per step. Example: 3 items give 5 steps and weight
			// 2000; counter 3 at 50% gives 2 * 2000 / 100 + 2000 * 50 / 10000 = 40 + 10 = 50.
			int weight = 10000 / progressTotal;
			int int_progress = (weight * a_counter) / 100;
			int_progress += (weight * a_state) / 10000;
			// Clamped to 1..99 so that only the final onProgress(100) reports completion.
			if (int_progress <= 0)
			{
				int_progress = 1;
			}
			int_progress = int_progress >= 100 ? 99 : int_progress;
			listener.onProgress(int_progress);
		}
	}

	/**
	 * Lädt das Dokument und legt bei Bedarf den Speicher an.
	 */
	private void loadDocument()
	{
		/*
		 * Daten bestimmen
		 */

		// Anzahl der Elemente
		itemCount = countItems();

		// Fortschritt bestimmen
		progressTotal = itemCount + 1 + 1;

		// Dateiquelle laden
		byte[] all = null;
		// Without a src the placeholder document <no-xml/> is used, so parsing succeeds and a
		// store can still be created.
		if (sourceUrl != null && sourceUrl.length() > 0)
		{
			// Datenbereich laden
			all = FeedLoader.downloadFile(sourceUrl);
		}
		else
		{
			// Keine Daten
			all = "<no-xml/>".getBytes();
		}
		// Step 1 is the download, step 2 the parse, steps 3 onward one per item, giving itemCount
		// + 2 steps.
		updateProgress(1, 100);

		// Nur bei geladenen Daten
		if (all != null)
		{
			/*
			 * Cache anlegen
			 */
			if (cacheEnabled)
			{
				try
				{
					// The store is created with the downloaded bytes before parsing, so data that
					// then fails to parse stays stored. A failure reports -2 and keeps the message
					// under sys.error.
					PharoApp.createRecordStore("sys_cache_" + cacheKey, all);
				}
				catch (Exception exn)
				{
					// Fehlermeldung anzeigen
					String err = "cache error: " + exn.getMessage();
					PharoApp.putSetting("sys.error", err, true);
					if (listener != null)
					{
						listener.onError(-2);
					}
					return;
				}
			}

			// Daten als Text
			String s = new String(all);

			// Im Dom-Baum an die Wurzel gehen
			cachedDoc = null;
			try
			{
				// Wurzelknoten bereitstellen
				XmlParser p = new XmlParser();
				cachedDoc = p.parse(s);
				updateProgress(2, 100);

				// Cache-Index berechnen
				if (cacheEnabled)
				{
					// itemCount is still the upper bound from countItems and sizes the arrays;
					// buildItems lowers it to the real count. cachedDoc must be parsed first
					// because bound items resolve against it.
					if (itemCount > 0)
					{
						names = new String[itemCount];
						indexMap = new Hashtable();
						sources = new String[itemCount];
						types = new int[itemCount];
					
						// Daten abbilden
						buildItems();
						// Recomputed with the real count so the last item's step ends the
						// progress.
						progressTotal = itemCount + 1 + 1;

						// Einträge laden und Index speichern
						fetchRemoteItems();
					}
					else
					{
						// With no items only a count-0 index record is appended.
						writeEmptyIndex();
					}
				}
			}
			catch (Exception exn)
			{
				// Fehlermeldung anzeigen
				if (listener != null)
				{
					listener.onError(404);
				}
				return;
			}

			// Fertig melden
			if (listener != null)
			{
				listener.onProgress(100);
			}
		}
		else
		{
			// Fehlermeldung anzeigen
			if (listener != null)
			{
				listener.onError(-3);
			}
		}
	}

	/**
	 * Wandelt einen Typnamen in einen numerischen Wert um.
	 * 
	 * @param a_type
	 *            Der Typ als Zeichenkette.
	 * @return Der numerische Wert:
	 * <br>
	 * 0 = Unbekannt
	 * <br>
	 * 1 = Grafik
	 * <br>
	 * 2 = Midi
	 * <br>
	 * 3 = 3GPP
	 */
	private static int parseKind(String a_type)
	{
		int t = 0;
		if (a_type != null)
		{
			if (a_type.compareTo("img") == 0)
			{
				t = 1;
			}
			if (a_type.compareTo("mid") == 0)
			{
				t = 2;
			}
			if (a_type.compareTo("3gp") == 0)
			{
				t = 3;
			}
		}
		return t;
	}

	/**
	 * Bildet alle <code>item</code>-Elemente des Dokuments auf Indizes ab.  
	 */
	private void buildItems()
	{
		// Alle Einträge durchlaufen
		int i = 1;
		int index[] = new int[1];
		index[0] = 1;
		XmlNode item = document.findChild("item", index);
		while (item != null)
		{
			// Bereich bestimmen
			String key = PharoApp.getAttr(item, "name");
			if (key != null)
			{
				// Nur Einträge abfragen, die noch nicht vorhanden sind
				if (indexMap.containsKey(key))
				{
					index[0]++;
					item = document.findChild("item", index);
					continue;
				}
				indexMap.put(key, new Integer(i - 1));
				names[i - 1] = key;
				sources[i - 1] = PharoApp.getAttr(item, "src");

				// Typ des Ladens ermitteln
				int type = parseKind(PharoApp.getAttr(item, "type"));
				types[i - 1] = type;

				// Anz++
				i++;
			}
			else
			{
				// Gebundene Einträge
				String data_binding = PharoApp.getAttr(item, "data-binding");
				String data_iterate = PharoApp.getAttr(item, "data-iterate");

				// Typ des Ladens ermitteln
				int type = parseKind(PharoApp.getAttr(item, "type"));

				// Maximalanzahl bei Iteration bestimmen
				int max = 10;
				// max defaults to 10; an unparsable value allows no entries.
				String max_str = PharoApp.getAttr(item, "max");
				if (max_str != null)
				{
					try
					{
						max = Integer.parseInt(max_str);
					}
					catch (Exception exn)
					{
						max = 0;
					}
				}

				// Wenn gebunden
				if (data_binding != null)
				{
					// Unnamed items iterate the bound feed with data-iterate as the counter name;
					// each resolved value is both key and download source.
					XmlNode node = ViewNode.open(data_binding, data_iterate,
						cachedDoc);
					while (max > 0 && node != null)
					{
						// Index suchen
						String ref = ViewNode.findView(data_binding);
						// Repeated values are skipped and do not use up max.
						if (!indexMap.containsKey(ref))
						{
							indexMap.put(ref, new Integer(i - 1));
							names[i - 1] = ref;
							sources[i - 1] = ref;
							types[i - 1] = type;
							i++;
							max--;
						}

						// Nächsten Knoten holen
						node = ViewNode.next();
					}
					// Needed because the loop can stop on max before next() reaches the end and
					// closes the feed itself.
					ViewNode.close();
				}
			}
			index[0]++;
			item = document.findChild("item", index);
		}
		// The arrays were sized by countItems, which allows 1 per named item and max, default 10,
		// per unnamed one, the same limits as here.
		itemCount = i - 1;
	}

	/**
	 * Zählt die maximal möglichen Einträge.
	 * 
	 * @return Die Anzahl der Einträge im Index, die auf dieses Doc verweisen.
	 */
	private int countItems()
	{
		int i = 0;
		int index[] = new int[1];
		index[0] = 1;
		try
		{
			XmlNode item = document.findChild("item", index);
			while (item != null)
			{
				String key = PharoApp.getAttr(item, "name");
				if (key == null)
				{
					String max_str = PharoApp.getAttr(item, "max");
					if (max_str == null)
					{
						i += 10;
					}
					else
					{
						// Maximalanzahl bei Iteration bestimmen
						int max = 0;
						if (max_str != null)
						{
							try
							{
								max = Integer.parseInt(max_str);
							}
							catch (Exception exn)
							{
								max = 0;
							}
						}

						// Anz++
						i += max;
					}
				}
				else
				{
					// Anz++
					i++;
				}

				index[0]++;
				item = document.findChild("item", index);
			}
		}
		catch (Exception exn)
		{
			// Any failure counts as no items, so no item index is built.
			i = 0;
		}

		// Gegebenenfalls keiner
		return i;
	}

	/**
	 * Speichert den Index in einen Speicher.
	 */
	private void writeIndex()
	{
		// Index abspeichern
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		DataOutputStream df = new DataOutputStream(bo);
		try
		{
			// Schlüssel speichern
			df.writeInt(itemCount);
			for (int i = 0; i < itemCount; i++)
			{
				df.writeUTF(names[i]);
				df.writeInt(types[i]);
				int j = ((Integer)indexMap.get(names[i])).intValue();
				df.writeInt(j);
			}

			// Im Speicher abspeichern
			PharoApp.updateRecord("sys_cache_" + cacheKey, 
				bo.toByteArray(), 2);
		}
		catch (Exception exn)
		{
			System.out.println(exn.getMessage());
		}
	}

	/*
	 * Dummy-Index
	 */
	private void writeEmptyIndex()
	{
		// Index abspeichern
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		DataOutputStream df = new DataOutputStream(bo);
		try
		{
			// Index 0 speichern
			df.writeInt(0);

			// Erstanlage
			PharoApp.appendRecord("sys_cache_" + cacheKey, 
				bo.toByteArray(), true);
		}
		catch (Exception exn)
		{
			System.out.println(exn.getMessage());
		}
	}

	/**
	 * Lädt Bilder aus unterschiedlichen Quellen.
	 */
	private void fetchRemoteItems()
	{
		/*
		 * Alle Dateien durchgehen
		 */
		byte[] all = null;
		Hashtable tmp = new Hashtable();
		// The placeholder index must be appended before any item so item records start at 3, as
		// getType expects; writeIndex later overwrites record 2.
		int num = 0;

		// Index ohne Trefferliste
		writeEmptyIndex();

		// Schleife über den Siteindex
		for (int i = 0; i < itemCount; i++)
		{
			// Handle bestimmen
			if (sources[i] != null && sources[i].indexOf("http://") >= 0)
			{
				all = FeedLoader.downloadFile(sources[i]);
			}
			else
			{
				// Nichts gefunden
				all = null;
			}

			// Wenn eine Grafik geladen werden konnte
			if (all != null)
			{
				updateProgress(3 + i, 50);
				
				// Baum abspeichern, falls etwas geladen wurde
				try
				{
					int next = PharoApp.appendRecord("sys_cache_" + cacheKey, all, true);
					if (next > -1)
					{
						tmp.put(names[i], new Integer(next));
						// Compaction in place: num never exceeds i, so a slot is overwritten only
						// after it was read.
						names[num] = names[i];
						types[num] = types[i];
						num++;
					}
					all = null;
				}
				catch (Exception exn)
				{
					System.out.println(exn.getMessage());
				}
			}

			// Fortschritt
			updateProgress(3 + i, 100);
		}

		// Verbleibende nicht geladene Elemente vergessen
		indexMap = tmp;
		// Items that failed to download or store are left out of the index.
		itemCount = num;
		
		// Index dauerhaft speichern
		writeIndex();
		names = null;
		sources = null;
	}

	/**
	 * Löscht einen Rekord.
	 * 
	 * @param a_name
	 *            Der Name des zu löschenden Wertes.
	 */
	public final void clear(String a_name)
	{
		PharoApp.deleteRecordStore("sys_cache_" + a_name);
	}
}
