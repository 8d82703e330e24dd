package cn.milalia.gui.components;

import java.util.TimerTask;

/**
 * Timer task whose countdown starts at 0, so the first tick while running refreshes at once.
 */
class CountdownTask extends TimerTask {
	
	final BitmapProcessor.ImageTaskHolder holder;
	
	private int countdown;
	
	CountdownTask(BitmapProcessor.ImageTaskHolder taskHolder) {
		super();
		holder = taskHolder;
	}
	
	// while the task runs, refreshes the holder once every 100 ticks
	public void run() {
		if (holder.task.running) {
			countdown--;
			
			// After a refresh the countdown restarts at 100, so later refreshes come every 100
			// ticks.
			if (countdown <= 0) {
				countdown = 100;
				holder.refresh();
			}
		}
	}
}
