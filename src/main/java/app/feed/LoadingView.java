package app.feed;

import app.common.PharoApp;
import app.common.Renderable;
import app.common.TextWrapper;
import app.xml.XmlNode;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Die Klasse <code>LoadingView</code> (Ansichtsklasse
 * <code>pharo.update</code>) lädt die Daten eines Alias frisch aus ihrer
 * Quelle und zeigt dabei den Ladetext (<code>sys.str.loading</code>) und
 * einen Fortschrittsbalken. Ist das Laden fertig, geht sie zur Ansicht
 * <code>next-view</code>; schlägt es fehl, zeigt sie eine Fehlermeldung.
 * <p>
 * Attribute des Ansichtsknotens: <code>next-view</code> (Folgeansicht); das
 * Kind <code>&lt;data alias="..."/&gt;</code> bestimmt die Daten. Zurück
 * führt die rechte Softtaste (<code>sk2-view</code>, von der Engine
 * ausgewertet); nach einem Fehler auch die Feuertaste.
 */
public final class LoadingView implements Renderable, KeyHandler
{
	private static final int STATE_LOADING = 0;
	private static final int STATE_DONE = 1;
	private static final int STATE_ERROR = 2;

	/**
	 * Zeichenbereich.
	 */
	private int x = 0;
	private int y = 0;
	private int width = 0;
	private int height = 0;

	/**
	 * Der aktuelle Zustand; wird vom Ladevorgang gesetzt.
	 */
	private volatile int state = STATE_LOADING;

	/**
	 * Der Fortschritt in Prozent.
	 */
	private volatile int progress = 0;

	/**
	 * Flag, ob diese Ansicht (noch) angezeigt wird.
	 */
	private volatile boolean active = false;

	/**
	 * Flag, ob der Wechsel zur Folgeansicht schon veranlasst wurde.
	 */
	private boolean leaving = false;

	/**
	 * Folgeansicht nach dem Laden und Ansicht für den Rückweg.
	 */
	private int nextView = PharoApp.noView;
	private int backView = PharoApp.noView;

	private String text = "";
	private String errorText = null;
	private String errorLines[] = null;
	private Font font = null;

	/**
	 * @see app.common.Renderable#show(int, int, app.xml.XmlNode, boolean)
	 */
	public void show(int a_view, int a_previous, XmlNode a_node,
		boolean a_open)
	{
		// Every field that a previous showing could have changed is reset here, because the same
		// instance may be shown again.
		state = STATE_LOADING;
		progress = 0;
		leaving = false;
		errorText = null;
		errorLines = null;

		nextView = parseInt(PharoApp.getAttr(a_node, "next-view"),
			PharoApp.noView);
		backView = parseInt(PharoApp.getAttr(a_node, "sk2-view"),
			PharoApp.noView);
		font = PharoApp.getFont("");
		text = PharoApp.getSetting("sys.str.loading");

		// Zu ladende Daten
		String alias = null;
		XmlNode data = a_node.findChild("data", new int[] { 1 });
		if (data != null)
		{
			alias = PharoApp.getAttr(data, "alias");
		}

		// active must be set before the error path and before the load, or onError and onProgress
		// would drop the report.
		active = true;
		if (alias == null || alias.length() == 0)
		{
			PharoApp.putSetting("sys.error", "no data alias", false);
			onError(-2);
			return;
		}
		// Progress and errors arrive on the loader thread. The state fields are volatile for this
		// reason, and the view change waits for update.
		FeedLoader.load(alias, this);
	}

	/**
	 * @see app.common.Renderable#setViewport(int, int, int, int)
	 */
	public void setViewport(int a_x0, int a_y0, int a_width, int a_height)
	{
		x = a_x0;
		y = a_y0;
		width = a_width;
		height = a_height;
	}

	/**
	 * Zeichnet Ladetext und Fortschrittsbalken oder die Fehlermeldung.
	 * 
	 * @see app.common.Renderable#render(javax.microedition.lcdui.Graphics)
	 */
	public void render(Graphics g)
	{
		g.setClip(x, y, width, height);
		g.setColor(0);
		g.fillRect(x, y, width, height);
		g.setColor(0xffffff);
		g.setFont(font);
		int fh = font.getHeight();
		int cx = x + (width >> 1);

		if (state == STATE_ERROR)
		{
			if (errorLines == null)
			{
				// Wrapping happens lazily on the render side. onError sets errorLines to null so
				// the new text is wrapped again.
				errorLines = TextWrapper.wrapByWidth(errorText, width - 10,
					font);
			}
			// The text block is centred vertically, with each line taking the font height plus 2
			// px.
			int ty = y + ((height - errorLines.length * (fh + 2)) >> 1);
			for (int i = 0; i < errorLines.length; i++)
			{
				if (errorLines[i] != null)
				{
					g.drawString(errorLines[i], cx, ty + i * (fh + 2),
						Graphics.TOP | Graphics.HCENTER);
				}
			}
		}
		else
		{
			// Ladetext
			int ty = y + (height >> 1) - fh - 4;
			g.drawString(text, cx, ty, Graphics.TOP | Graphics.HCENTER);

			// Fortschrittsbalken
			int bw = width - 40;
			int bx = x + 20;
			int by = y + (height >> 1) + 2;
			g.drawRect(bx, by, bw - 1, 9);
			int p = progress;
			if (p > 100)
			{
				p = 100;
			}
			// The inner bar is bw - 4 px wide. With a width of 176, bw is 136, and 50 percent
			// fills 66 px.
			g.fillRect(bx + 2, by + 2, ((bw - 4) * p) / 100, 6);
		}
		// Resets the clip to the full screen, so later renderers are not limited to this area.
		g.setClip(0, 0, PharoApp.screenWidth, PharoApp.screenHeight);
	}

	/**
	 * Tastendruck: nach einem Fehler führt die Feuertaste zurück.
	 * 
	 * @see app.common.Renderable#keyPressed(int, int)
	 */
	public void keyPressed(int a_keyCode, int a_action)
	{
		// leaving makes sure only one transition is started. Without sk2-view the fire key does
		// nothing.
		if (state == STATE_ERROR && a_action == Canvas.FIRE && !leaving
			&& backView != PharoApp.noView)
		{
			leaving = true;
			PharoApp.startTransition(backView);
		}
	}

	public void keyReleased(int a_keyCode, int a_action)
	{
	}

	/**
	 * Die Ansicht wird geschlossen; spätere Meldungen werden ignoriert.
	 * 
	 * @see app.common.Renderable#setPaused(boolean)
	 */
	public void setPaused(boolean a_suspend)
	{
		if (a_suspend)
		{
			active = false;
		}
	}

	/**
	 * Geht nach dem Laden zur Folgeansicht.
	 * 
	 * @see app.common.Renderable#update()
	 */
	public void update()
	{
		// The transition is started here rather than in onProgress, so it runs on the update cycle
		// and only while the view is still active.
		if (active && state == STATE_DONE && !leaving
			&& nextView != PharoApp.noView)
		{
			leaving = true;
			PharoApp.startTransition(nextView);
		}
	}

	/**
	 * Meldung des Ladevorgangs: Fortschritt in Prozent, 100 = fertig.
	 * 
	 * @see app.feed.KeyHandler#onProgress(int)
	 */
	public void onProgress(int a_progress)
	{
		// Only the first DONE or ERROR counts, and reports are ignored once the view is paused.
		if (!active || state != STATE_LOADING)
		{
			return;
		}
		if (a_progress >= 100)
		{
			progress = 100;
			state = STATE_DONE;
		}
		else
		{
			// Negative progress is clamped to 0. Values of 100 or more are handled above.
			progress = a_progress < 0 ? 0 : a_progress;
		}
	}

	/**
	 * Meldung eines Fehlers beim Laden: -2 = Fehlertext steht in
	 * <code>sys.error</code>, sonst (z.B. -3 keine Verbindung, 404 ungültige
	 * Daten) gilt <code>sys.str.error</code>.
	 * 
	 * @see app.feed.KeyHandler#onError(int)
	 */
	public void onError(int a_code)
	{
		if (!active || state != STATE_LOADING)
		{
			return;
		}
		String msg = null;
		// Only code -2 takes the text from sys.error. An empty or missing text falls back to
		// sys.str.error.
		if (a_code == -2)
		{
			msg = PharoApp.getSetting("sys.error");
		}
		if (msg == null || msg.length() == 0)
		{
			msg = PharoApp.getSetting("sys.str.error");
		}
		System.out.println("LOADING FAILED (" + a_code + "): " + msg);
		// The message finally shown is written back to sys.error.
		PharoApp.putSetting("sys.error", msg, false);
		errorText = msg;
		errorLines = null;
		state = STATE_ERROR;
	}

	/**
	 * Wandelt eine Zahl um.
	 */
	private static int parseInt(String a_value, int a_else)
	{
		try
		{
			// A null or non-numeric value makes parseInt throw, and a_else is returned.
			return Integer.parseInt(a_value);
		}
		catch (Exception exn)
		{
			return a_else;
		}
	}
}
