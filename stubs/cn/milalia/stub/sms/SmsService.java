// Stand-in for the SMS verification SDK, which the build cannot have: only what
// cn.milalia.biz.SmsSdkWrapper reaches (through RegisterPage). Sending a code keeps it here
// instead of texting it; tests read it with getSentCode.
package cn.milalia.stub.sms;

import java.util.HashMap;
import java.util.Random;

public class SmsService {
	public static final int RESULT_COMPLETE = -1;
	public static final int EVENT_CODE_CHECKED = 3;

	private static final HashMap<String, String> codes = new HashMap<String, String>();
	private static final Random random = new Random();

	/**
	 * "Texts" a new four-digit code to the phone.
	 */
	public static synchronized void sendCode(String country, String phone) {
		codes.put(country + " " + phone, String.format("%04d", random.nextInt(10000)));
	}

	/**
	 * The last code sent to the phone, or null.
	 */
	public static synchronized String getSentCode(String country, String phone) {
		return codes.get(country + " " + phone);
	}

	/**
	 * True when code is the one last sent to the phone; a code is good once.
	 */
	public static synchronized boolean checkCode(String country, String phone, String code) {
		String key = country + " " + phone;
		if (code != null && code.equals(codes.get(key))) {
			codes.remove(key);
			return true;
		}
		return false;
	}

}
