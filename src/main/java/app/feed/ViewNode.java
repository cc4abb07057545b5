package app.feed;

import app.common.PharoApp;
import app.common.Renderable;
import app.xml.XmlNode;
import app.xml.XmlParser;
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;

/**
 * Die Klasse <code>ViewNode</code> repräsentiert eine Benutzeroberfläche
 * zur Eingabe und Ausgabe.
 */
public class ViewNode implements Renderable
{
	/**
	 * Index of the view being built; passed on to the children.
	 */
	private int currentView = -1;

	/**
	 * Index of the previous view; passed on to the children.
	 */
	private int previousView = -1;

	/**
	 * Aktueller horizontaler Versatz zum Ursprung.
	 */
	private int offsetX = 0;

	/**
	 * Aktueller vertikaler Versatz zum Ursprung.
	 */
	private int offsetY = 0;

	/**
	 * Breite, die maximal belegt werden darf.
	 */
	private int itemWidth = 0;

	/**
	 * Höhe, die maximal belegt werden darf.
	 */
	private int itemHeight = 0;

	/**
	 * Menge aller darzustellenden Elemente.
	 */
	private Renderable children[] = null;

	/*
	 * Heap-Speicher
	 */
	static CacheHandle loader = null;
	/**
	 * Static state shared by all view nodes: one loader, one listener list, one value table and a
	 * single open feed iteration at a time.
	 */
	private static StatusListener listeners[] = null;
	private static int listenerCount = 0;
	private static Hashtable valueCache = null;
	private static String currentName = "";
	private static String currentSrc = "";
	private static XmlNode currentDoc = null;

	/**
	 * Liest einen Text in ein Objekt ein.
	 * 
	 * @param a_text
	 *            Der Text.
	 * @param a_x0
	 *            x-Koordinate des Textfeldursprungs.
	 * @param a_y0
	 *            y-Koordinate des Textfeldursprungs.
	 * @param a_width
	 *            Breite des Textfeldes in Pixel.
	 * @param a_height
	 *            Höhe des Textfeldes in Pixel.
	 * @param a_middle
	 *            Wird nicht ausgewertet.
	 * @param a_scroll
	 *            Flag, ob vertikal (sonst horizontal) zu scrollen ist.
	 * @param a_fontName
	 *            Der Name des zu verwendenden Fonts.
	 * @param a_fontColor
	 *            Die Schriftfarbe.
	 * @param a_h_align
	 *            Horizontale Ausrichtung (left, center, right)
	 * @param a_v_align
	 *            Vertikale Ausrichtung (top, middle, bottom)
	 * @return Das erzeugte Textobjekt oder <code>null</code>.
	 */
	public static Renderable createText(String a_text, int a_x0, int a_y0,
		int a_width, int a_height, boolean a_middle, boolean a_scroll,
		String a_fontName, int a_fontColor, String a_h_align, String a_v_align)
	{
		try
		{
			// Textobjekt erzeugen
			Renderable vn = new ViewNode();

			// Text für das XML maskieren
			StringBuffer text = new StringBuffer();
			for (int i = 0; i < a_text.length(); i++)
			{
				char c = a_text.charAt(i);
				// Text is escaped so it parses as element content; the alignment and font values
				// are inserted unescaped.
				text.append(c == '&' ? "&amp;" : c == '<' ? "&lt;" : c == '>' ? "&gt;" : String.valueOf(c));
			}

			// Design bereitstellen
			String s = "<design><item class=\"text\" halign=\"" + a_h_align +
				"\" valign=\"" + a_v_align + "\" scroll-mode=\"auto\"" +
				" scroll-direction=\"" + (a_scroll ? "vertical" : "horizontal") +
				"\" font=\"" + a_fontName + "\" color=\"" + a_fontColor + "\">" +
				text + "</item></design>";

			// Design transformieren
			XmlParser p = new XmlParser();
			XmlNode doc = p.parse(s);

			// Position einstellen
			vn.setViewport(a_x0, a_y0, a_width, a_height);

			// Ausgabe
			vn.show(PharoApp.getCurrentView(), -1, doc, false);

			// Any failure, including a null text, yields null.
			return vn;
		}
		catch (Exception exn)
		{
		}
		return null;
	}

	/**
	 * Öffnet eine Feedquelle.
	 * 
	 * @param a_url
	 *            Der Bindungspfad der Feedquelle.
	 * @param a_name
	 *            Der Name des Feedbindings.
	 * @param a_root
	 *            Der bereits geladene Dokumentenwurzelknoten.
	 * @return Der erste Knoten dieser Quelle.
	 */
	public static XmlNode open(String a_url, String a_name, XmlNode a_root)
	{
		// An empty path returns null without touching the open feed state.
		if (a_url.length() == 0)
		{
			return null;
		}

		// Ticker öffnen
		currentSrc = a_url;
		ViewNode.currentName = a_name;
		ViewNode.currentDoc = a_root;

		// Basisdaten initialisieren
		if (parseIntOr(ViewNode.currentName, -1) == -1)
		{
			// The counter starts at 1 unless the name is numeric or already has a stored value,
			// which is then kept.
			storeValue(ViewNode.currentName, 1, false);
		}

		// Start bei Dokument
		return resolveNode(currentSrc);
	}

	/**
	 * Geht zur nächsten Tickerstufe.
	 * 
	 * @return Der nächste Dokumentknoten oder <code>null</code>.
	 */
	public static XmlNode next()
	{
		// Bisherige Ebene erhöhen
		int layer = parseIntOr(ViewNode.currentName, -1);
		if (layer == -1)
		{
			return null;
		}
		// Advancing the counter makes the next resolve select the following node, provided the
		// path uses the counter name as an index.
		storeValue(ViewNode.currentName, layer + 1, false);

		// Nächstes Modell
		XmlNode fn = resolveNode(currentSrc);
		// Reaching the end closes the feed, clearing its counter and state.
		if (fn == null)
		{
			// Ticker schließen
			close();
		}
		return fn;
	}

	/**
	 * Schließt den Ticker.
	 */
	public static void close()
	{
		// Only a feed opened with a non-empty path has a counter to remove; the document is
		// cleared in any case.
		if (currentSrc.length() > 0)
		{
			removeValue(ViewNode.currentName);
			ViewNode.currentName = "";
			ViewNode.currentSrc = "";
		}
		ViewNode.currentDoc = null;
	}

	/**
	 * Liefert den Knoten, auf den ein Bindungspfad verweist.
	 * 
	 * @param a_layer
	 *            Der Bindungspfad.
	 * @return Der gefundene Knoten oder <code>null</code> bei Fehler.
	 */
	private static XmlNode resolveNode(String a_layer)
	{
		return (XmlNode)resolve(a_layer, true);
	}

	/**
	 * Sucht nach dem Inhalt eines Knotens, dessen Position über einen
	 * String angegeben wird.
	 * 
	 * @param a_key
	 *            Ein String der Form 'dat:Pfad.Attribut#Index,Index,...'.
	 * @return Der Inhalt des Knotens oder ein leerer String.
	 */
	public static String findView(String a_key)
	{
		// An empty string means the path did not resolve or the value was missing.
		Object obj = resolve(a_key, false);

		if (obj != null)
		{
			return (String)obj;
		}
		return "";
	}

	/**
	 * Löst einen Bindungspfad auf und liefert den Knoten oder dessen Inhalt.
	 *  
	 * @param a_key Der Bindungspfad.
	 * @param a_want_node <code>true</code> falls ein Knoten, <code>false</code> falls
	 * ein String gesucht wird.
	 * @return Eine Referenz auf einen Knoten oder einen String.
	 */
	private static Object resolve(String a_key, boolean a_want_node)
	{
		// Suchpfad ermitteln
		String path = "";
		String item = "";
		try
		{
			// Nur Schlüssel mit Präfix "dat:"
			int i = a_key.indexOf("dat:");
			// Form dat:path.attribute#index,index,... Example: dat:item.title#2,pos with pos
			// stored as 3 selects path item, attribute title and indices [2, 3]. The attribute
			// part must come before '#'.
			if (i != 0)
			{
				// Kein passender Schlüssel
				return null;
			}
			path = a_key.substring(4, a_key.length());

			// Attributangabe vorhanden?
			i = path.indexOf(".");
			if (i >= 0)
			{
				// Im Pfad selektieren sich Knoten
				path = path.substring(0, i);

				// Danach Attribut selektieren
				i = a_key.indexOf("#");
				if (i >= 0)
				{
					item = a_key.substring(a_key.indexOf(".") + 1, i);
				}
				else
				{
					item = a_key.substring(a_key.indexOf(".") + 1,
						a_key.length());
				}
			}
			else
			{
				i = path.indexOf("#");
				if (i >= 0)
				{
					path = path.substring(0, i);
				}
			}

			// Danach Knoten selektieren
			i = a_key.indexOf("#");
			if (i >= 0)
			{
				a_key = a_key.substring(i + 1, a_key.length());
			}
			else
			{
				// Without '#' the index list becomes [1].
				a_key = "";
			}

			// Dokument suchen
			XmlNode root = ViewNode.currentDoc;
			// An open feed's document takes precedence over the loader's document.
			if (root == null)
			{
				root = (ViewNode.loader != null) ? 
					ViewNode.loader.getDocument() : null;
			}
			if (root == null)
			{
				return null;
			}

			// Knotenpfad ermitteln
			i = 0;
			int[] n = null;
			int num = 0;
			// Commas are counted to size the index array: k commas give k + 1 indices.
			for (int j = 0; j < a_key.length(); j++)
			{
				if (a_key.charAt(j) == ',')
				{
					i++;
				}
			}
			String end = a_key;
			if (i > 0)
			{
				n = new int[i + 1];
				i = 0;
				int end_alt = end.indexOf(",");
				while (end_alt >= 0)
				{
					// Each segment is a number, else a stored value of that name, else 1; an empty
					// segment also gives 1.
					num = parseIntOr(end.substring(0, end_alt), 1);
					end = end.substring(end_alt + 1, end.length());
					end_alt = end.indexOf(",");
					n[i] = num;
					i++;
				}

				// Übriggebliebenen Index (plus Rest Komma) hinzufügen
				n[n.length - 1] = parseIntOr(end, 1);
			}
			else
			{
				n = new int[1];
				n[0] = parseIntOr(end, 1);
			}

			// Knoten suchen
			XmlNode item_node = root.findChild(path, n);
			if (item_node == null)
			{
				return null;
			}

			// Information zurückliefern
			if (a_want_node)
			{
				return item_node;
			}
			else
			{
				// Attribut oder Knoteninhalt liefern
				String s = "";
				// A missing attribute or text is returned as an empty string, not null.
				if (item.length() > 0)
				{
					s = PharoApp.getAttr(item_node, item);
				}
				else
				{
					s = PharoApp.getText(item_node);
				}
				if (s == null)
				{
					s = "";
				}
				return s;
			}
		}
		catch (Exception exn)
		{
			// Any parse or lookup error is logged and reported as null.
			System.out.println("ERROR: error binding data (" + exn.getMessage() + ")");
			return null;
		}
	}

	/**
	 * Prüft, ob ein bestimmter Text über eine bestimmte Variable gebunden ist.
	 * 
	 * @param a_text
	 *            Der Text.
	 * @param a_setting_key
	 *            Der Name der Einstellung, die als Key vorliegt.
	 * @return <code>true</code> oder <code>false</code>.
	 */
	public static boolean isBoundTo(String a_text, String a_setting_key)
	{
		boolean b = false;

		// Bindungspfad isolieren
		int i = a_text.indexOf("#");
		if (i >= 0)
		{
			// Plain substring test on the part after '#': a name also matches inside a longer one,
			// e.g. pos within xpos. Without '#' nothing is bound.
			b = a_text.substring(i + 1, a_text.length()).indexOf(a_setting_key) >= 0;
		}
		return b;
	}

	/**
	 * Konvertiert einen String in eine Zahl. Ist der String keine Zahl, wird
	 * der unter diesem Namen gespeicherte Wert geliefert.
	 * 
	 * @param a_value
	 *            Der String, der umzuwandeln ist.
	 * @param a_else
	 *            Der Wert, mit dem zurückgefallen werden soll.
	 * @return Die neue Zahl.
	 */
	private static int parseIntOr(String a_value, int a_else)
	{
		try
		{
			// A number wins over a stored name; a name with no stored value gives a_else.
			return Integer.parseInt(a_value);
		}
		catch (Exception exn)
		{
			if (valueCache != null)
			{
				Object obj = valueCache.get(a_value);
				if (obj != null)
				{
					return (Integer)obj;
				}
			}
		}
		return a_else;
	}

	/**
	 * Entfernt einen gespeicherten Wert.
	 * 
	 * @param a_name
	 *            Der Name des Wertes.
	 */
	public static void removeValue(String a_name)
	{
		if (valueCache != null)
		{
			valueCache.remove(a_name);
		}
	}

	/**
	 * Speichert eine Einstellung im Speicher.
	 * 
	 * @param a_name
	 *            Der Name der Einstellung.
	 * @param a_value
	 *            Der Wert der Einstellung.
	 */
	public static void setValue(String a_name, int a_value)
	{
		// Stores without notifying listeners; postValue notifies.
		storeValue(a_name, a_value, false);
	}

	/**
	 * Speichert einen Wert.
	 * 
	 * @param a_name
	 *            Der Name des Wertes.
	 * @param a_value
	 *            Der Wert selbst.
	 * @param a_post
	 *            <code>true</code> bei Benachrichtigung, sonst
	 *            <code>false</code>.
	 */
	private static void storeValue(String a_name, int a_value, boolean a_post)
	{
		// Initialisieren bei erstem Zugriff
		if (valueCache == null)
		{
			valueCache = new Hashtable();
		}

		// Wert setzen
		valueCache.put(a_name, new Integer(a_value));

		// Empfänger benachrichtigen
		if (a_post)
		{
			// Listeners get only the name and must read the value themselves.
			notifyListeners(a_name, a_value);
		}
	}

	/**
	 * Speichert einen Wert und benachrichtigt alle Lauscher. 
	 * 
	 * @param a_name Der Bezeichner.
	 * @param a_value Der neue Wert.
	 */
	public static void postValue(String a_name, int a_value)
	{
		storeValue(a_name, a_value, true);
	}

	/**
	 * Fügt einen Lauscher hinzu.
	 * 
	 * @param a_listener
	 *            Der zu registrierende Lauscher.
	 */
	public static void addListener(StatusListener a_listener)
	{
		// Initialisieren bei erstem Zugriff
		if (listeners == null)
		{
			listeners = new StatusListener[10];
			listeners[0] = a_listener;
			listenerCount = 1;
		}
		else
		{
			// Liste anpassen
			if (listenerCount == listeners.length - 1)
			{
				// Grows when one slot is left: the 10th listener moves the list to 20 slots.
				StatusListener lx[] = new StatusListener[listeners.length << 1];
				for (int i = 0; i < listenerCount; i++)
				{
					lx[i] = listeners[i];
				}
				lx[listenerCount] = a_listener;
				// The old array must be cleared before listenerCount and listeners are replaced,
				// since clearing walks the old ones; the new count is the old length, the previous
				// count plus one.
				clearListeners();
				listenerCount = listeners.length;
				listeners = lx;
			}
			else
			{
				listeners[listenerCount] = a_listener;
				listenerCount++;
			}
		}
	}

	/**
	 * Informiert alle Hörer.
	 * 
	 * @param a_name
	 *            Der Name der geänderten Einstellung.
	 * @param a_value
	 *            Der neue Wert für die Einstellung.
	 */
	private static void notifyListeners(String a_name, int a_value)
	{
		for (int i = 0; i < listenerCount; i++)
		{
			listeners[i].onMessage(a_name);
		}
	}

	/**
	 * Ermöglicht es, die Liste der Hörer zu leeren.
	 */
	private static void clearListeners()
	{
		// Alle Listenerreferenzen löschen
		for (int i = 0; i < listenerCount; i++)
		{
			listeners[i] = null;
		}
		listenerCount = 0;
	}

	/**
	 * @see app.common.Renderable#show(int, int, app.xml.XmlNode, boolean)
	 */
	public void show(int currentView, int previousView, XmlNode node, boolean open)
	{
		// Lokaler Kontext abspeichern
		this.currentView = currentView;
		this.previousView = previousView;

		// Der aktuelle Kindindex
		int index[] = new int[1];
		index[0] = 1;

		// Bereich laden
		XmlNode range = node.findChild("data", index);
		if (range != null)
		{
			final String alias = PharoApp.getAttr(range, "alias");

			// Ressource laden (oder nachladen lassen)
			CacheHandle dw = FeedLoader.getBundle(alias);
			// A missing bundle is requested and looked up again; the shared loader is replaced
			// even when that lookup still returns null.
			if (dw == null)
			{
				FeedLoader.load(alias, null);
				FeedLoader.isLoaded();
				dw = FeedLoader.getBundle(alias);
			}

			// Ladeprogramm setzen
			ViewNode.loader = dw;
		}

		// Designangaben finden
		range = node.findChild("design", index);
		if (range != null)
		{
			// Enthält die lokale Datei
			String url = PharoApp.getAttr(range, "src");
			// An inline design with a non-empty src is replaced by the first design element of the
			// loaded file.
			if (url != null && url.length() > 0)
			{
				// Das Designdokument laden
				range = PharoApp.loadXml(url);
				range = range.findChild("design", new int[]
				{ 1 });
			}
		}
		else
		{
			// Kann sich auf Datei beziehen
			String url = PharoApp.getAttr(node, "design");
			// Without an inline design the node's design attribute may name the file instead.
			if (url != null)
			{
				// Das Designdokument laden
				range = PharoApp.loadXml(url);

				// Design-Abschnitt finden
				range = range.findChild("design", new int[]
				{ 1 });
			}
		}

		// Wenn Design vorhanden
		if (range != null)
		{
			// Alle Sprites hilfsweise vorbereiten
			index[0] = 1;
			// The item children are counted first so the children array can be sized.
			while (range.findChild("item", index) != null)
			{
				index[0]++;
			}
			int num = index[0] - 1;

			// Kinder vorwärmen
			this.children = new Renderable[num];
			index[0] = 1;
			for (int i = 0; i < num; i++)
			{
				// Erzeugungsvorgang
				XmlNode item = range.findChild("item", index);
				if (item != null)
				{
					// Klasse bestimmen
					String cl = PharoApp.getAttr(item, "class");
					if (cl != null)
					{
						// Class names match case-insensitively, with or without the "pharo."
						// prefix; other names go to PharoApp.findView.
						cl = cl.toLowerCase();

						// Intern implementierte Elemente
						if (cl.compareTo("img") == 0
							|| cl.compareTo("pharo.img") == 0)
						{
							children[i] = new ImageItem(this, null);
						}
						else if (cl.compareTo("list") == 0
							|| cl.compareTo("pharo.list") == 0)
						{
							children[i] = new MenuList(this, null);
						}
						else if (cl.compareTo("text") == 0
							|| cl.compareTo("pharo.text") == 0)
						{
							children[i] = new ScrollText(this, null);
						}
						else if (cl.compareTo("rect") == 0
							|| cl.compareTo("pharo.rect") == 0)
						{
							children[i] = new RectShape(this, null);
						}
						else if (cl.compareTo("anim") == 0
							|| cl.compareTo("pharo.anim") == 0)
						{
							children[i] = new AnimatedImage(this);
						}
						else
						{
							// Klasse verwenden
							children[i] = PharoApp.findView(cl);
						}
						
						// Falls genutzt
						if (children[i] != null)
						{
							// Position aufbereiten
							int x0 = this.offsetX;
							int y0 = this.offsetY;
							int w = this.itemWidth;
							int h = this.itemHeight;
							String x_al = PharoApp.getAttr(item, "x");
							// x and y are offsets from this node's origin; width and height
							// replace the inherited size. Unparsable values are ignored.
							if (x_al != null)
							{
								try
								{
									x0 += Integer.parseInt(x_al);
								}
								catch (Exception exn)
								{
								}
							}
							String y_al = PharoApp.getAttr(item, "y");
							if (y_al != null)
							{
								try
								{
									y0 += Integer.parseInt(y_al);
								}
								catch (Exception exn)
								{
								}
							}
							String w_al = PharoApp.getAttr(item, "width");
							if (w_al != null)
							{
								try
								{
									w = Integer.parseInt(w_al);
								}
								catch (Exception exn)
								{
								}
							}
							String h_al = PharoApp.getAttr(item, "height");
							if (h_al != null)
							{
								try
								{
									h = Integer.parseInt(h_al);
								}
								catch (Exception exn)
								{
								}
							}
							// The viewport is set before show so it is in place when the child is
							// shown.
							children[i].setViewport(x0, y0, w, h);

							// Initialisieren
							this.children[i].show(this.currentView, this.previousView,
								item, false);
						}
					}
				}
				index[0]++;
			}
		}
		else
		{
			System.out.println("ERROR: no design info found!");
		}
	}

	/**
	 * Setzt den Bereich, den die <code>Renderable</code> nutzen darf.
	 * 
	 * @param a_x0
	 *            x-Koordinate des Ursprungs.
	 * @param a_y0
	 *            y-Koordinate des Ursprungs.
	 * @param a_width
	 *            Die Breite der Zeichenfläche.
	 * @param a_height
	 *            Die Höhe der Zeichenfläche.
	 */
	public final void setViewport(int a_x0, int a_y0, int a_width, int a_height)
	{
		// Bereich übernehmen
		offsetX = a_x0;
		offsetY = a_y0;
		itemWidth = a_width;
		itemHeight = a_height;
	}

	/**
	 * Zeichnet alle Kindelemente und setzt danach den Clip zurück.
	 * 
	 * @see app.common.Renderable#render(javax.microedition.lcdui.Graphics)
	 */
	public void render(Graphics g)
	{
		// Kinder zeichnen
		for (int i = 0; i < children.length; i++)
		{
			children[i].render(g);
		}
		// Resets the clip that children such as ImageItem narrow to their viewport.
		g.setClip(0, 0, PharoApp.screenWidth, PharoApp.screenHeight);
	}

	/**
	 * Passes a key press on to all children of a <code>ViewNode</code>.
	 * 
	 * @param a_keyCode
	 *            The key code.
	 * @param a_action
	 *            The game action of the key.
	 * @see app.common.Renderable#keyPressed(int, int)
	 */
	public void keyPressed(int a_keyCode, int a_action)
	{
		// Every child gets the key
		for (int i = 0; i < children.length; i++)
		{
			children[i].keyPressed(a_keyCode, a_action);
		}
	}

	/**
	 * Passes a key release on to all children.
	 * 
	 * @see app.common.Renderable#keyReleased(int, int)
	 */
	public void keyReleased(int a_keyCode, int a_action)
	{
		for (int i = 0; i < children.length; i++)
		{
			children[i].keyReleased(a_keyCode, a_action);
		}
	}

	/**
	 * Dieses Element wird geschlossen.
	 * 
	 * @see app.common.Renderable#setPaused(boolean)
	 */
	public void setPaused(boolean a_suspend)
	{
		// Suspending one node clears the static listeners and loader for every view node.
		if (a_suspend)
		{
			// Statischen Heap freigeben
			ViewNode.clearListeners();
			ViewNode.loader = null;
		}
		for (int i = 0; i < children.length; i++)
		{
			children[i].setPaused(a_suspend);	
		}
	}

	/**
	 * Führt ein Update durch.
	 * @see app.common.Renderable#update()
	 */
	public void update()
	{
		for (int i = 0; i < children.length; i++)
		{
			children[i].update();
		}
	}
}
