package app.feed;

public interface KeyHandler
{
	
	public void pressKey(int keyCode);
	public void releaseKey(int keyCode);
	
}
