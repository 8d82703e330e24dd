// Stand-in for the SMS verification SDK's pre-send hook; see SmsService.java.
package cn.milalia.stub.sms;

public interface OnSendMessageHandler {

	/**
	 * Returns true to stop the code from being sent. Runs on a worker thread.
	 */
	boolean onSendMessage(String country, String phone);

}
