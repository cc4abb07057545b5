/*
 * Callback interface that receives an integer progress value or error code.
 */
package app.feed;

public interface KeyHandler
{
	
	public void onProgress(int progress);
	public void onError(int code);
	
}
