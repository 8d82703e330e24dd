package cn.milalia.gui.components;

/**
 * Told the new and old scroll offsets of a Scrollable each time they are computed.
 */
public interface OnScrollListener {

	/**
	 * l and t are the new offsets; oldl and oldt are the previous ones.
	 */
	void onScrollChanged(Scrollable view, int l, int t, int oldl, int oldt);

}
