/*
 * Runs saveCroppedImage off the calling thread and reports the outcome to the owner's
 * handleMessage: 241 if saved, 240 on failure.
 */
package cn.milalia.gui;

import cn.milalia.framework.utils.MessageDispatcher;

class SaveCropThread extends Thread {
	
	final PhotoCropActivity owner;
	
	SaveCropThread(PhotoCropActivity owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		if (owner.saveCroppedImage()) {
			MessageDispatcher.sendEmptyMessage(241, owner);
		} else {
			MessageDispatcher.sendEmptyMessage(240, owner);
		}
	}
	
}
