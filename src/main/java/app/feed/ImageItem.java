package app.feed;

import app.common.PharoApp;
import app.common.Renderable;
import app.xml.XmlNode;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Die Klasse <code>ImageItem</code> erzeugt aus einem XML-Image-Element 
 * eine Grafik.
 */
final class ImageItem implements StatusListener, Renderable
{
	private int x = 0;
	private int y = 0;
	private int width = 0;
	private int height = 0;
	private Image image = null;
	private XmlNode node = null;
	private boolean flash = false;

	/**
	 * Lädt eine Grafik aus dem Dokument.
	 * 
	 * @return <code>true</code>, wenn das Element gebunden ist, sonst
	 * <code>false</code>.
	 */
	private boolean loadImage()
	{
		// Bild suchen
		String src = "";
		// Cleared first so a failed reload shows nothing rather than the old image.
		image  = null;
	
		// Daten laden
		String data_binding = PharoApp.getAttr(node, "data-binding");
		if (data_binding != null)
		{
			src = ViewNode.findView(data_binding);
		}
		// An empty result, from no binding or one that did not resolve, falls back to the src
		// attribute.
		if (src.length() != 0)
		{
			// Interner Speicher
			CacheHandle dw = ViewNode.loader;
			// The resolved value is the cache key; only type-1 entries are taken from the shared
			// loader.
			if (dw != null && dw.getType(src) == 1)
			{
				image = (Image)dw.getImage(src);
			}
		}
		else
		{
			try
			{
				// Externer Speicher
				String up = PharoApp.getAttr(node, "src");
	
				// Bilder dekodieren
				image = PharoApp.getImage(up, false); 
			}
			catch (Exception exn)
			{
				image = null;
			}
		}
		// Reports whether a binding exists, even one that did not resolve, so show keeps listening
		// for updates.
		return data_binding != null;
	}

	/**
	 * @see app.common.Renderable#show(int, int, app.xml.XmlNode, boolean)
	 */
	public final void show(int a_x0, int a_y0, XmlNode a_node,
		boolean a_hide)
	{
		node = a_node;
		flash = false;

		// Blink setting
		String fstr = PharoApp.getAttr(a_node, "flash");
		if (fstr != null && fstr.compareTo("true") == 0)
		{
			flash = true;
		}

		// Bei Datenbindung auf Änderungen lauschen
		if (loadImage())
		{
			ViewNode.addListener(this);
		}
	}

	/**
	 * @see app.common.Renderable#setViewport(int, int, int, int)
	 */
	public final void setViewport(int a_x0, int a_y0, int a_width, int a_height)
	{
		x = a_x0;
		y = a_y0;
		width = a_width;
		height = a_height;
	}

	/**
	 * Zeichnet das <code>ImageItem</code>.
	 * 
	 * @see app.common.Renderable#render(javax.microedition.lcdui.Graphics)
	 */
	public final void render(Graphics g)
	{
		if (image != null && (!flash || PharoApp.isBlinkOn()))
		{
			// The clip stays narrowed; ViewNode.render resets it after all children.
			g.setClip(x, y, width, height);
			g.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * @see app.common.Renderable#keyPressed(int, int)
	 */
	public final void keyPressed(int a_keyCode, int a_action)
	{
	}

	/**
	 * @see app.common.Renderable#keyReleased(int, int)
	 */
	public final void keyReleased(int a_keyCode, int a_action)
	{
	}

	/**
	 * Gibt die Grafik frei.
	 * 
	 * @see app.common.Renderable#setPaused(boolean)
	 */
	public final void setPaused(boolean a_hide)
	{
		// The image is not reloaded until show or a matching onMessage.
		image = null;
	}

	/**
	 * Führt ein Update durch.
	 * @see app.common.Renderable#update()
	 */
	public final void update()
	{
	}

	/**
	 * Neuzeichnen.
	 * 
	 * @see app.feed.StatusListener#onMessage(java.lang.String)
	 */
	public final void onMessage(String a_key)
	{
		// Wenn ich das Objekt sein muss
		String data_binding = PharoApp.getAttr(this.node, "data-binding");
		// Reloads only when the changed name appears in the index part of the binding.
		if (data_binding != null && ViewNode.isBoundTo(data_binding, a_key))
		{
			// Bild holen
			loadImage();
		}
	}

	/**
	 * Erzeugt ein Bildelement.
	 * 
	 * @param a_parent
	 *            Das übergeordnete Element.
	 * @param a_access
	 *            Wird nicht ausgewertet.
	 */
	ImageItem(ViewNode a_parent, ViewNodeAccess a_access)
	{
		image = null;
	}
}
