package cn.milalia.gui.components;

/**
 * Told when a SimpleVideoView asks to go full screen and to go back into its page.
 */
public interface OnFullScreenListener {

	/**
	 * Both calls pass the player that asked.
	 */
	void onFullScreen(SimpleVideoView view);

	void onToView(SimpleVideoView view);

}
