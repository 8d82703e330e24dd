package cn.milalia.gui.components;

/**
 * Marks the view that a RefreshablePage hands to PullToRefreshView as its scrolling body.
 */
public interface Scrollable {

}
