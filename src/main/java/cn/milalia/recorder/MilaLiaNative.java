/*
 * Native entry points for frame capture and colour conversion. The static block loads the milalia
 * library on first use of the class, so a missing library fails at that point.
 */
package cn.milalia.recorder;

import java.nio.Buffer;

public class MilaLiaNative {

	public static native void captureFrame(int width, int height, int pixelFormat, boolean flipVertically, Buffer buffer);

	public static native void convertColor(Buffer input, Buffer output, Buffer buffer);

	public static native void createColorConverter(int width, int height, int mode, boolean uvSwapped);

	static {
		System.loadLibrary("milalia");
	}
}
