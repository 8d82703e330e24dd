package cn.milalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import cn.milalia.biz.MilaLiaApi;
import cn.milalia.framework.utils.ResourceUtil;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 2: the SDK is set up by initSDK and its cache folder is emptied by clearCache. */
@RunWith(RobolectricTestRunner.class)
public class MilaLiaTest {

	@Test
	public void initSdkSetsUpAndClearCacheEmptiesTheCacheFolder() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		MilaLia.initSDK(app, " demo-key ", "view");
		assertSame(app, MilaLiaApi.getContext());

		String videos = ResourceUtil.getCachePath(app, "videoes");
		assertTrue(videos.startsWith(new File(app.getCacheDir(), "MilaLia").getPath()));
		assertTrue(videos.endsWith(File.separator));
		new FileOutputStream(videos + ".mp4").close();
		File root = new File(ResourceUtil.getCachePath(app));
		assertTrue(root.list().length > 0);

		MilaLia.clearCache();
		assertEquals(0, root.list().length);
	}
}
