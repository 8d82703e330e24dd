package cn.milalia.framework.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;

import java.io.File;

/**
 * Resources looked up by name in the host app, the SDK's cache folder, screen sizes and small
 * parsing helpers. By-name lookups return 0 when the name is missing.
 */
public class ResourceUtil {

	/**
	 * This is a folder name under the app's cache dir. Paths already handed out keep the old name
	 * after init changes it.
	 */
	private static String cacheName = "MilaLia";

	/** Sets the name of the SDK's cache folder. */
	public static void init(String name) {
		cacheName = name;
	}

	private static int getRes(Context context, String type, String name) {
		if (context == null || name == null) {
			return 0;
		}
		// getIdentifier gives 0 when the app's package has no resource of that type and name.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static int getIdRes(Context context, String name) {
		return getRes(context, "id", name);
	}

	public static int getLayoutRes(Context context, String name) {
		return getRes(context, "layout", name);
	}

	public static int getStringRes(Context context, String name) {
		return getRes(context, "string", name);
	}

	public static int getStringResId(Context context, String name) {
		return getStringRes(context, name);
	}

	public static int getPluralsRes(Context context, String name) {
		return getRes(context, "plurals", name);
	}

	public static int getDrawableRes(Context context, String name) {
		return getRes(context, "drawable", name);
	}

	public static int getDrawableResId(Context context, String name) {
		return getDrawableRes(context, name);
	}

	public static int getBitmapRes(Context context, String name) {
		return getDrawableRes(context, name);
	}

	public static int getStyleRes(Context context, String name) {
		return getRes(context, "style", name);
	}

	public static int dipToPx(Context context, int dp) {
		// This rounds to the nearest pixel: at density 1.5, 3 dp gives 4.5 + 0.5, which is 5 px.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** {width, height} in pixels. */
	public static int[] getScreenSize(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return new int[] {metrics.widthPixels, metrics.heightPixels};
	}

	public static int getScreenWidth(Context context) {
		return getScreenSize(context)[0];
	}

	/** The SDK's cache folder, created if missing; the path ends with a separator. */
	public static String getCachePath(Context context) {
		return getCachePath(context, null);
	}

	/** A sub-folder of the SDK's cache folder, created if missing; the path ends with a separator. */
	public static String getCachePath(Context context, String subDir) {
		File dir = new File(context.getCacheDir(), cacheName);
		if (subDir != null) {
			dir = new File(dir, subDir);
		}
		// The result of mkdirs is not checked, so the path is returned even when the folder could
		// not be made.
		dir.mkdirs();
		return dir.getAbsolutePath() + File.separator;
	}

	/** Deletes everything inside the SDK's cache folder. */
	public static void clearCache(Context context) {
		File[] children = new File(getCachePath(context)).listFiles();
		if (children != null) {
			// Only the contents are deleted; the cache folder itself stays.
			for (File child : children) {
				delete(child);
			}
		}
	}

	private static void delete(File file) {
		// listFiles is null for a plain file, which ends the recursion. Children go first because
		// a folder must be empty before it can be deleted.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	/** Throws NumberFormatException on text that is not a number. */
	public static int parseInt(String s) {
		// Surrounding spaces are allowed, so " 42 " gives 42. A null string throws
		// NullPointerException.
		return Integer.parseInt(s.trim());
	}

	/** Throws NumberFormatException on text that is not a number. */
	public static long parseLong(String s) {
		return Long.parseLong(s.trim());
	}

	/** Length where a CJK character counts 2 and any other character 1. */
	public static int getWordLength(String s) {
		int length = 0;
		for (int i = 0; i < s.length(); ) {
			// This walks by code point, so a surrogate pair counts once. For example, "a中" gives 1
			// + 2 = 3.
			int cp = s.codePointAt(i);
			length += isCjk(cp) ? 2 : 1;
			i += Character.charCount(cp);
		}
		return length;
	}

	public static int getCharCount(String s) {
		return getWordLength(s);
	}

	private static boolean isCjk(int cp) {
		Character.UnicodeScript script = Character.UnicodeScript.of(cp);
		if (script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA
				|| script == Character.UnicodeScript.KATAKANA
				|| script == Character.UnicodeScript.HANGUL) {
			return true;
		}
		// CJK punctuation and full-width forms have the COMMON script, so they are caught by block
		// instead.
		Character.UnicodeBlock block = Character.UnicodeBlock.of(cp);
		return block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
				|| block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS;
	}

	/**
	 * How long ago the time (ms) was: {count, unit}, unit 0 under a minute, 1 minutes, 2 hours,
	 * 3 days, 4 months, 5 years.
	 */
	public static int[] getRelativeTimeParts(long time) {
		// A time in the future gives negative minutes and so {0, 0}. Each unit truncates: 90
		// minutes gives {1, 2}. A month is 30 days and a year 12 such months, so 365 days gives
		// {1, 5}.
		long minutes = (System.currentTimeMillis() - time) / DateUtils.MINUTE_IN_MILLIS;
		if (minutes < 1) {
			return new int[] {0, 0};
		}
		if (minutes < 60) {
			return new int[] {(int) minutes, 1};
		}
		long hours = minutes / 60;
		if (hours < 24) {
			return new int[] {(int) hours, 2};
		}
		long days = hours / 24;
		if (days < 30) {
			return new int[] {(int) days, 3};
		}
		long months = days / 30;
		if (months < 12) {
			return new int[] {(int) months, 4};
		}
		return new int[] {(int) (months / 12), 5};
	}

	/** The file path behind a file: or content: Uri, or null when there is none. */
	public static String getPathFromUri(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			return null;
		}
		// Only the _data column is asked for. A provider without it gives column -1, and so null.
		Cursor cursor = context.getContentResolver().query(uri, new String[] {"_data"}, null, null,
				null);
		if (cursor == null) {
			return null;
		}
		try {
			int column = cursor.getColumnIndex("_data");
			if (column >= 0 && cursor.moveToFirst()) {
				return cursor.getString(column);
			}
			return null;
		} finally {
			// The cursor is closed on every return path.
			cursor.close();
		}
	}

}
