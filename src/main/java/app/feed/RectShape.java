package app.feed;

import app.common.PharoApp;
import app.common.Renderable;
import app.xml.XmlNode;
import javax.microedition.lcdui.Graphics;

/**
 * Die Klasse <code>RectShape</code> füllt ihren Bereich mit der Farbe ihres
 * Attributs <code>color</code>.
 */
final class RectShape implements Renderable
{
	private int x = 0;
	private int y = 0;
	private int width = 0;
	private int height = 0;
	private int color = 0;

	/**
	 * @see app.common.Renderable#show(int, int, app.xml.XmlNode, boolean)
	 */
	public final void show(int a_x0, int a_y0, XmlNode a_node,
		boolean a_hide)
	{
		String c = PharoApp.getAttr(a_node, "color");
		try
		{
			// The color is parsed as a decimal int, so 16711680 is red (0xff0000). Hex forms such
			// as "ff0000" fail and give black.
			color = Integer.parseInt(c);
		}
		catch (Exception exn)
		{
			color = 0;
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
	 * @see app.common.Renderable#render(javax.microedition.lcdui.Graphics)
	 */
	public final void render(Graphics g)
	{
		// The clip is left at this area after rendering.
		g.setClip(x, y, width, height);
		g.setColor(color);
		g.fillRect(x, y, width, height);
	}

	public final void keyPressed(int a_keyCode, int a_action)
	{
	}

	public final void keyReleased(int a_keyCode, int a_action)
	{
	}

	public final void setPaused(boolean a_hide)
	{
	}

	public final void update()
	{
	}

	/**
	 * Erzeugt ein Rechteck.
	 * 
	 * @param a_parent
	 *            Das übergeordnete Element.
	 * @param a_access
	 *            Wird nicht ausgewertet.
	 */
	RectShape(ViewNode a_parent, ViewNodeAccess a_access)
	{
	}
}
