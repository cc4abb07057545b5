package app.feed;

import app.common.Renderable;
import app.xml.XmlNode;
import javax.microedition.lcdui.Graphics;

/** Placeholder: filled by the feeds issue. */
public final class LoadingView implements Renderable, KeyHandler
{
	public void drawSprite(int x, int y, XmlNode n, boolean b) {}
	public void setViewport(int x, int y, int w, int h) {}
	public void render(Graphics g) {}
	public void setOffset(int a, int b) {}
	public void addOffset(int a, int b) {}
	public void setPaused(boolean p) {}
	public void update() {}
	public void pressKey(int k) {}
	public void releaseKey(int k) {}
}
