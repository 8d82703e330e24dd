package cn.milalia.gui.components;

/**
 * Told the visible range of a list once its scrolling has stopped.
 */
public interface OnListStopScrollListener {

	void onListStopScrolling(int firstVisibleItem, int visibleItemCount);

}
