// Stand-in for the SMS verification SDK's event callback; see SmsService.java.
package cn.milalia.stub.sms;

public interface EventHandler {

	/**
	 * result is SmsService.RESULT_COMPLETE.
	 */
	void afterEvent(int event, int result, Object data);

}
