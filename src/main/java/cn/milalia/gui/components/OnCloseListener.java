package cn.milalia.gui.components;

/**
 * Told when the close button of a SimpleVideoView was pressed.
 */
public interface OnCloseListener {

	/**
	 * view is the player whose close button was pressed.
	 */
	void onClose(SimpleVideoView view);

}
