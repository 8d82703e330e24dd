/*
 * Stand-in for the C++ side of a Cocos2d-x game: its native library (libcocos2dcpp, built from
 * stubs/engines/cocos2dx_game.c, loaded by Cocos2dxActivity) exports Cocos2DRecorder.onStateChange,
 * through which the SDK hands the game each recorder state, and keeps what it received.
 * receivedStates() reads that back.
 */
package org.cocos2dx.cpp;

public class GameNative {

	static {
		System.loadLibrary("cocos2dcpp");
	}

	/** The (listener id, state) pairs the game received, in order, flattened. */
	public static native int[] receivedStates();
}
