package cn.milalia.recorder;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.text.TextUtils;

import java.util.HashMap;

/**
 * The encoder settings: which AAC and H.264 encoders and which YUV layout the video encoder takes.
 * Subclasses fill a map (keys below); when they know nothing, a guess is made from MediaCodecList.
 */
public abstract class CodecSelector {
	public static final String KEY_AUDIO = "audio";
	public static final String KEY_AUDIO_ENCODER = "audio_encoder";
	public static final String KEY_VIDEO_ENCODER = "video_encoder";
	public static final String KEY_COLOR_FORMAT = "color_format";
	public static final String KEY_UV_SWAPPED = "uv_swapped";

	/** Converter modes for MilaLiaNative.createColorConverter: Y plane then U and V planes, or UV pairs. */
	public static final int MODE_PLANAR = 0;
	public static final int MODE_SEMI_PLANAR = 1;
	/** Added to the mode when the frames are bottom-up. */
	public static final int MODE_FLIP = 2;

	private static final int[] PLANAR_FORMATS = {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
			MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar};
	private static final int[] SEMI_PLANAR_FORMATS = {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
			MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar,
			MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar,
			MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar};

	/** What fillCodecs gave; an asynchronous lookup fills it later and has it loaded again. */
	private final HashMap<String, Object> config = new HashMap<String, Object>();
	private boolean audio;
	private String audioEncoder;
	private String videoEncoder;
	private int colorFormat;
	private boolean uvSwapped;

	public void loadCodecs(Context context) {
		// guessEncoder always stores KEY_AUDIO, so after the first call the map is never empty and
		// fillCodecs is asked at most once.
		if (config.isEmpty()) {
			fillCodecs(context, config);
			if (config.isEmpty()) {
				guessEncoder(config);
			}
		}
		// Audio is on unless the value reads "false" or "0". A missing key reads "null", so it
		// counts as on.
		audio = !"false".equals(String.valueOf(config.get(KEY_AUDIO))) && !"0".equals(String.valueOf(config.get(KEY_AUDIO)));
		audioEncoder = (String) config.get(KEY_AUDIO_ENCODER);
		videoEncoder = (String) config.get(KEY_VIDEO_ENCODER);
		Object format = config.get(KEY_COLOR_FORMAT);
		// Parsing through Double accepts an Integer, a Double or a string: "21.0" gives 21.
		// Without a value, semi-planar is assumed.
		colorFormat = format == null ? MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar : (int) Double.parseDouble(String.valueOf(format));
		// Only Boolean true or the string "true" turns this on.
		uvSwapped = "true".equals(String.valueOf(config.get(KEY_UV_SWAPPED)));
	}

	protected abstract void fillCodecs(Context context, HashMap<String, Object> config);

	/**
	 * Picks the first AAC encoder and the first H.264 encoder with a YUV 4:2:0 layout the converter
	 * knows, from this device's codec list.
	 */
	protected void guessEncoder(HashMap<String, Object> config) {
		if (config == null) {
			return;
		}
		boolean hasAudio = false;
		for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
			MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
			if (!info.isEncoder()) {
				continue;
			}
			for (String type : info.getSupportedTypes()) {
				// Only the first AAC encoder found is used.
				if (!hasAudio && type.equals("audio/mp4a-latm")) {
					hasAudio = true;
					config.put(KEY_AUDIO_ENCODER, info.getName());
				} else if (!config.containsKey(KEY_VIDEO_ENCODER) && type.equals("video/avc")) {
					for (int format : info.getCapabilitiesForType(type).colorFormats) {
						if (converterMode(format) >= 0) {
							config.put(KEY_VIDEO_ENCODER, info.getName());
							config.put(KEY_COLOR_FORMAT, format);
							break;
						}
					}
				}
			}
		}
		// True exactly when an AAC encoder was found.
		config.put(KEY_AUDIO, hasAudio);
	}

	private static int converterMode(int colorFormat) {
		for (int format : PLANAR_FORMATS) {
			if (format == colorFormat) {
				return MODE_PLANAR;
			}
		}
		for (int format : SEMI_PLANAR_FORMATS) {
			if (format == colorFormat) {
				return MODE_SEMI_PLANAR;
			}
		}
		// -1 marks formats the converter cannot write.
		return -1;
	}

	public boolean hasAudio() {
		return audio;
	}

	public boolean isAudioByName() {
		return !TextUtils.isEmpty(audioEncoder);
	}

	public String getAudioEncoder() {
		return audioEncoder;
	}

	public boolean isVideoByName() {
		return !TextUtils.isEmpty(videoEncoder);
	}

	public String getVideoEncoder() {
		return videoEncoder;
	}

	/** The MediaCodecInfo.CodecCapabilities colour format the video encoder is configured with. */
	public int getColorFormat() {
		return colorFormat;
	}

	/** MODE_PLANAR or MODE_SEMI_PLANAR for the colour format (semi-planar when unknown). */
	public int getConverterMode() {
		// Semi-planar is the fallback for formats converterMode does not know.
		return converterMode(colorFormat) == MODE_PLANAR ? MODE_PLANAR : MODE_SEMI_PLANAR;
	}

	/** Devices whose encoder takes V before U. */
	public boolean isUvSwapped() {
		return uvSwapped;
	}
}
