// Stand-in for the SMS verification SDK's (SMSSDK's) pre-send hook; see SMSSDK.java.
package cn.smssdk;

public interface OnSendMessageHandler {

	/**
	 * Returns true to stop the code from being sent. Runs on a worker thread.
	 */
	boolean onSendMessage(String country, String phone);

}
