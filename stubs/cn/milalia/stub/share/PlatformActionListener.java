// Stand-in for the share SDK's platform action listener; see ShareService.java.
package cn.milalia.stub.share;

import java.util.HashMap;

public interface PlatformActionListener {

	void onComplete(Platform platform, int action, HashMap<String, Object> res);

	void onError(Platform platform, int action, Throwable t);

	void onCancel(Platform platform, int action);

}
