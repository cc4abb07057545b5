/*
 * Contract for a view the engine can show with an XML node, place in a viewport, draw, feed key
 * events with their game action, pause and step through update.
 */
package app.common;

import app.xml.XmlNode;

import javax.microedition.lcdui.Graphics;

public abstract interface Renderable
{
  public abstract void show(int currentView, int previousView, XmlNode node, boolean topLevel);

  public abstract void setViewport(int x, int y, int width, int height);

  public abstract void render(Graphics g);

  public abstract void keyPressed(int keyCode, int gameAction);

  public abstract void keyReleased(int keyCode, int gameAction);

  public abstract void setPaused(boolean paused);

  public abstract void update();
}
