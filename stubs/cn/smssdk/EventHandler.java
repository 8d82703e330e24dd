// Stand-in for the SMS verification SDK's (SMSSDK's) event callback; see SMSSDK.java.
package cn.smssdk;

public interface EventHandler {

	/**
	 * result is SMSSDK.RESULT_COMPLETE or RESULT_ERROR.
	 */
	void afterEvent(int event, int result, Object data);

}
