package app.feed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.common.PharoApp;
import app.common.Renderable;
import app.xml.XmlNode;

/**
 * Plays a sequence of ViewNode frames built from the "frame" children of an "animation" node. Each
 * frame stays on screen for its own "time" value in milliseconds.
 */
public final class AnimatedImage implements Renderable
{
	private int posX,posY,boxWidth,boxHeight,currentView,previousView;
	
	// animation
	private int frameIndex,frameTimes[] = new int[0],loopCount,loopIndex;
	private long nextFrameTime;
	private Vector frames = new Vector();

	private Renderable currentFrame;
	
	public final void setPaused(boolean isPause) {
		for (int t=0; t < frames.size(); t++) {
			((Renderable) frames.elementAt(t)).setPaused(isPause);
		} // for
	}
	
	public final void update() {
		// An animation with no frames has nothing to advance and nothing to update.
		if (frameTimes.length <= 0) return;
		
		// nextFrameTime is -1 right after show(), so the first frame's timer starts on the first
		// update, not at load time.
		if (nextFrameTime == -1) { // inital startup
			frameIndex = 0;
			nextFrameTime = System.currentTimeMillis() + frameTimes[frameIndex];
		}
		
		// render the next frame from animation
		if (System.currentTimeMillis() > nextFrameTime) {
			frameIndex++;
			// Past the end, the last frame is kept unless another loop is due. A loopCount of -1
			// loops forever. With loop="2", loopIndex goes 0 then 1, the sequence plays twice, and
			// then the last frame is held.
			if (frameIndex >= frameTimes.length) { // last frame
				frameIndex = frameTimes.length - 1; // keep last frame
				if ((loopCount == -1) || (loopIndex < loopCount - 1 )) {
					loopIndex++;
					frameIndex = 0; // start new animation loop
				}
			}
			
			nextFrameTime = System.currentTimeMillis() + frameTimes[frameIndex];
			
			// update new current frame
			currentFrame = (Renderable) frames.elementAt(frameIndex);
		}
		
		if (currentFrame != null) currentFrame.update();
	}

	public final void setViewport(int x,int y, int width,int height) {
		posX = x;
		posY = y;
		boxWidth = width; 
		boxHeight = height;
	}

	public final void keyPressed(int keyCode,int gameAction) {
		for (int t=0; t < frames.size(); t++) {
			((Renderable) frames.elementAt(t)).keyPressed(keyCode,gameAction);
		} // for
	}
	
	public final void keyReleased(int keyCode,int gameAction) {
		for (int t=0; t < frames.size(); t++) {
			((Renderable) frames.elementAt(t)).keyReleased(keyCode,gameAction);
		} // for
	}
	
	public final void render(Graphics g) {
		if (currentFrame != null) currentFrame.render(g);
	}

	public final void show(int currentView,int previousView, XmlNode xn,boolean clearScreen) {
		this.currentView = currentView;
		this.previousView = previousView;
		
		loopIndex = 0;  // not looped
		loopCount = -1; // loop forever
		
		// clean up
		frames.removeAllElements();
		frameTimes = null;
		nextFrameTime = -1;
		
		frameIndex = 0; 
		currentFrame = null;
		
		// load animation sequence
		XmlNode animationXn = xn.findChild("animation",new int[]{1});
		if (animationXn != null) {
			// determine how often animation framecycle must be played
			String loop = PharoApp.getAttr(animationXn,"loop");
			// A missing or unparsable loop attribute keeps -1, which means loop forever.
			if (loop != null) try { loopCount = Integer.parseInt(loop); } catch (Exception err) {}
		}

		// determine total frames
		int frameWalker = 0;
		while (animationXn != null && animationXn.findChild("frame",new int[]{frameWalker + 1}) != null) frameWalker++;
		// Frames are counted by probing indices 1, 2, 3 and so on; counting stops at the first
		// missing one.
		frameTimes = new int[frameWalker];

		// load animation frames
		for (int t=0; t < frameWalker; t++) {
			int path[] = new int[]{t + 1};
			XmlNode frameXn = animationXn.findChild("frame",path);

			// get disply time for this frame
			String time = PharoApp.getAttr(frameXn,"time");
			int frame_time = 0;
			// A missing or unparsable time gives 0, so that frame is replaced on the next update
			// after it is shown.
			if (time != null) try { frame_time = Integer.parseInt(time); } catch (Exception err) {}
			
			frameTimes[t] = frame_time;

			// load animation-frame default image
			{
				Renderable frame = new ViewNode();
				// Each frame is laid out with the viewport as it is at show() time. A later
				// setViewport does not move frames already built.
				frame.setViewport(posX,posY,boxWidth,boxHeight);
				frame.show(currentView,previousView,frameXn,false);
				frames.addElement(frame);

				// register default frame as current-frame
				if (t == 0) currentFrame = frame;
			}
			
		} // for

		// no more frames to load - we have all images now loaded into memory
		
		// animated frames will be played in update() cycle

	}
	
	public AnimatedImage(ViewNode view) {
	}
}
