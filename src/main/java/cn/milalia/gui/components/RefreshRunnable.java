/*
 * Stops the pull animation on the view, then resets its pull state.
 */
package cn.milalia.gui.components;

class RefreshRunnable implements Runnable {

	final PullToRefreshView view;
	
	RefreshRunnable(PullToRefreshView view) {
		this.view = view;
	}
	
	@Override
	public void run() {
		view.stopPulling();
		view.resetPullState();
	}

}
