/*
 * Static helpers used across the app: version-string comparison, file checks and reads, dp/px
 * conversion, choosing a colored drawable from an id, image size and video duration lookups,
 * network and screen wake-up calls, and turning timestamps into display text. The class keeps no
 * state besides constant drawable arrays, flags and an interval. readableTimeDifference chains
 * through today and sameDay. getDate and getTime cut pieces out of strings shaped like the output
 * of format.
 */
package com.quavenia.im_demo.utils;

import android.app.KeyguardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.quavenia.im_demo.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.TimeZone;

public class CommonUtils {

	/**
	 * Compares dot-separated parts from left to right. A longer part counts as larger before any
	 * text comparison, so "1.10" beats "1.9" because part lengths 2 and 1 give a diff of 1. Only
	 * the sign of the result matters, not its size. Throws when either argument is null.
	 */
	public static int compareVersion(String version1, String version2) throws Exception {
		if (version1 == null || version2 == null) {
			throw new Exception("compareVersion error:illegal params.");

		}
		String[] versionArr1 = version1.split("\\.");
		String[] versionArr2 = version2.split("\\.");
		int idx = 0;
		int minLength = Math.min(versionArr1.length, versionArr2.length);
		int diff = 0;
		while (idx < minLength
				&& (diff = versionArr1[idx].length() - versionArr2[idx].length()) == 0
				&& (diff = versionArr1[idx].compareTo(versionArr2[idx])) == 0) {
			++idx;
		}
		// When every shared part matched, the version with more parts wins: "1.2" against "1.2.0"
		// returns 2 - 3 = -1.
		diff = (diff != 0) ? diff : versionArr1.length - versionArr2.length;
		return diff;
	}

	public static boolean deleteFile(String path) {
		return deleteFile(new File(path));
	}

	/**
	 * A file that is already absent counts as deleted, so callers get true both when the delete
	 * succeeds and when there was nothing to delete.
	 */
	public static boolean deleteFile(File file) {
		if (!file.exists()) {
			return true;
		}
		return file.delete();
	}

	public static int dip2px(Context context, float dipValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds positive results to the nearest pixel: 10.3 dp at
		// density 2.0 gives 20.6 + 0.5, truncated to 21.
		return (int) (dipValue * scale + 0.5f);
	}

	public static boolean fileIsExists(String file) {
		try {
			File f = new File(file);
			if (!f.exists()) {
				return false;
			}

		} catch (Exception e) {
			return false;
		}

		return true;
	}

	public static String format(long millis) {
		return DateFormat.format("yyyy-MM-dd kk:mm:ss", millis).toString();
	}

	public static int getChatRoomResId(int id) {
		// Math.abs keeps negative ids in range: -4 % 3 is -1, so index 1 is used. Equal ids always
		// map to the same icon.
		return CHATROOM_ICONS[Math.abs(id % CHATROOM_ICONS.length)];
	}

	public static String getDate(String s) {
		// Expects text shaped like the output of format ("yyyy-MM-dd kk:mm:ss") and returns the
		// "MM-dd" part between the first dash and the first space. A string without a space makes
		// substring throw.
		return s.substring(s.indexOf('-') + 1, s.indexOf(' '));
	}

	public static int[] getImageSize(String filePath) {
		int[] res = new int[2];
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Decodes only the image header, so width and height are filled in without allocating
		// pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, opts);
		res[0] = opts.outWidth;
		res[1] = opts.outHeight;
		return res;
	}

	public static String getNickName(String username) {
		// Keeps the text before the first '@', so a full account id shows as its local part. Names
		// without '@' are returned unchanged.
		return username.contains("@") ? username.split("@")[0]
				: username;
	}

	/**
	 * 根据Uri获取真实的文件的绝对路径
	 */
	public static String getRealFilePath(final Context context, final Uri uri) {
		if (null == uri)
			return null;
		// A missing scheme is treated like a file URI, and the raw path is used.
		final String scheme = uri.getScheme();
		String data = null;
		if (scheme == null)
			data = uri.getPath();
		else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
			data = uri.getPath();
		} else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
			// For content URIs the path comes from the DATA column of the first row. It stays null
			// when there is no cursor, no row or no such column, and any scheme other than file or
			// content also yields null.
			Cursor cursor = context.getContentResolver().query(uri,
					new String[] { MediaStore.Images.ImageColumns.DATA }, null,
					null, null);
			if (null != cursor) {
				if (cursor.moveToFirst()) {
					int index = cursor
							.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
					if (index > -1) {
						data = cursor.getString(index);
					}
				}
				cursor.close();
			}
		}
		return data;
	}

	private static int[] CONTACT_ICONS = { R.drawable.bg_contact_red,
			R.drawable.bg_contact_blue, R.drawable.bg_contact_green };

    private static int[] CONTACT_OFFLINE_ICONS = {
            R.drawable.ic_contact_red_pressed, R.drawable.ic_contact_blue_pressed,
            R.drawable.ic_contact_green_pressed };

    /**
     * Uses the same modulo choice as getContactResId, and both arrays list red, blue, green in the
     * same order, so one id gets the same color online and offline.
     */
    public static int getContactOffLineResId(int id) {
        return CONTACT_OFFLINE_ICONS[Math.abs(id % CONTACT_OFFLINE_ICONS.length)];
    }

	public static int getContactResId(int id) {
		return CONTACT_ICONS[Math.abs(id % CONTACT_ICONS.length)];
	}

	private static int[] CHATROOM_ICONS = { R.drawable.bg_chatroom_red,
			R.drawable.bg_chatroom_blue, R.drawable.bg_chatroom_green };

	public static String getTime(String s) {
		return s.substring(s.indexOf(' ') + 1, s.lastIndexOf(':'));
	}

	/**
	 * Returns the duration metadata as a string of milliseconds, or null when the key is absent.
	 * The retriever is released in finally even when setDataSource throws, and a failing release
	 * is only printed.
	 */
	public static String getVideoDuration(String videoPath) {
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		try {
			mmr.setDataSource(videoPath);
			String duration = mmr
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			return duration;
		} finally {
			try {
				mmr.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * True when the two timestamps are less than INTERVAL_IN_MILLISECONDS apart in either order.
	 * Exactly one minute apart gives false.
	 */
	public static boolean isCloseEnough(long time1, long time2) {
		long diff = time1 - time2;
		if (diff < 0) {
			diff = -diff;
		}
		if (diff < INTERVAL_IN_MILLISECONDS) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true as soon as a connected Wi-Fi or mobile network is found. Connected networks of
	 * other types are ignored, and a missing ConnectivityManager or network list gives false.
	 */
	public static boolean isNetworkAvailable(Context mContext) {
		boolean isNetworkAvailable = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null) {
			return isNetworkAvailable;
		} else {
			NetworkInfo[] nwinfo = connectivityManager.getAllNetworkInfo();
			if (nwinfo != null) {
				for (int i = 0; i < nwinfo.length; i++) {
					if (nwinfo[i].getState() == NetworkInfo.State.CONNECTED) {
						if (nwinfo[i].getType() == ConnectivityManager.TYPE_WIFI) {
							isNetworkAvailable = true;
							return isNetworkAvailable;
						} else if (nwinfo[i].getType() == ConnectivityManager.TYPE_MOBILE) {
							String proxyHost = nwinfo[i].getExtraInfo();
							if ("cmwap".equalsIgnoreCase(proxyHost)
									|| "cmwap:gsm".equalsIgnoreCase(proxyHost)) {
								isNetworkAvailable = true;
							}
							isNetworkAvailable = true;
							return isNetworkAvailable;
						}
					}
				}
			}
		}
		return isNetworkAvailable;
	}

	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Inverse of dip2px with the same rounding: 21 px at density 2.0 gives 10.5 + 0.5,
		// truncated to 11.
		return (int) (pxValue / scale + 0.5f);
	}

    /**
     * Reads the file in one go with a buffer sized by available(), decodes it as UTF-8 and returns
     * it URL-encoded. Any failure is printed and leaves the empty string as the result.
     */
    public static String readFile(String filePath) throws IOException {
        String encodeData = "";
        try {
            FileInputStream fis;
            fis = new FileInputStream(filePath);
            int fileLength =  fis.available();
            byte[] fileBytes = new byte[fileLength];
            fis.read(fileBytes);
            encodeData = URLEncoder.encode(new String(fileBytes, "UTF-8"),"UTF-8");
            fis.close();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return encodeData;
    }

	/**
	 * 1200 * 50 ms is 60,000 ms, one minute, the window used by isCloseEnough.
	 */
	private static final long INTERVAL_IN_MILLISECONDS = 1200 * 50;

	/**
	 * The full form shows date and time with abbreviated names. The short form below shows only an
	 * abbreviated date without the year.
	 */
	private static final int FULL_DATE_FLAGS = DateUtils.FORMAT_SHOW_TIME
			| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;

	private static final int SHORT_DATE_FLAGS = DateUtils.FORMAT_SHOW_DATE
			| DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_ALL;

	/**
	 * Maps a timestamp to relative text by age. A stamp of 0 or an age under 60 s gives just_now,
	 * under 120 s gives minute_ago, and under 900 s gives a rounded minute count (400 s is 6.67,
	 * shown as 7). Older stamps show a clock time if they fall today and a date otherwise. A
	 * timestamp in the future has a negative delta and also gives just_now.
	 */
	private static String readableTimeDifference(final Context context,
			final long timeStamp, boolean fullFormat) {
		String result;
		if (timeStamp == 0L) {
			result = context.getString(R.string.just_now);
		} else {
			Date then = new Date(timeStamp);
			long timeDelta = (System.currentTimeMillis() - timeStamp) / 1000; // seconds
			if (timeDelta < 60) {
				result = context.getString(R.string.just_now);
			} else if (timeDelta < 60 * 2) {
				// 2 minutes
				result = context.getString(R.string.minute_ago);
			} else if (timeDelta < 60 * 15) {
				// 15 minutes
				result = context.getString(R.string.minutes_ago,
						Math.round(timeDelta / 60d));
			} else if (today(then)) {
				java.text.DateFormat format = DateFormat
						.getTimeFormat(context);
				// Clock times and dates are rendered in the fixed GMT+8 zone, while today()
				// decides the day with the device default zone.
				TimeZone timeZone = TimeZone.getTimeZone("GMT+8");
				format.setTimeZone(timeZone);
				result = format.format(then);
			} else {
				Formatter f = new Formatter(new StringBuilder(50),
						Locale.getDefault());
				if (fullFormat) {
					// Start and end are the same instant, so formatDateRange prints a single date
					// rather than a range.
					result = DateUtils.formatDateRange(context, f,
							then.getTime(), then.getTime(), FULL_DATE_FLAGS,
							"GMT+8").toString();
				} else {
					result = DateUtils.formatDateRange(context, f,
							then.getTime(), then.getTime(), SHORT_DATE_FLAGS,
							"GMT+8").toString();
				}
			}
		}
		return result;
	}

	public static String readableTimeDifferenceFull(final Context context,
			final long timeStamp) {
		return readableTimeDifference(context, timeStamp, true);
	}

	public static boolean sameDay(long time1, long time2) {
		return sameDay(new Date(time1), new Date(time2));
	}

	/**
	 * Compares year and day of year in the default time zone, so two instants a minute apart
	 * across local midnight count as different days.
	 */
	private static boolean sameDay(Date then, Date now) {
		Calendar thenCal = Calendar.getInstance();
		Calendar nowCal = Calendar.getInstance();
		thenCal.setTime(then);
		nowCal.setTime(now);
		return thenCal.get(Calendar.YEAR) == nowCal.get(Calendar.YEAR)
				&& thenCal.get(Calendar.DAY_OF_YEAR) == nowCal
						.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * Turns a millisecond count into "mm:ss" with zero-padded fields. Minutes are not capped at
	 * 59, so 125000 gives "02:05" and 3700000 gives "61:40".
	 */
	public static String timechange(int time) {
		int minutes = time / 1000 / 60;
		int seconds = time / 1000 % 60;
		String minutesText = "";
		String secondsText = "";
		if (minutes < 10) {
			minutesText = "0" + minutes;
		} else {
			minutesText = "" + minutes;
		}
		if (seconds < 10) {
			secondsText = "0" + seconds;
		} else {
			secondsText = "" + seconds;
		}

		return minutesText + ":" + secondsText;
	}

	private static boolean today(Date then) {
		return sameDay(then, new Date(System.currentTimeMillis()));
	}

	/**
	 * Disables the keyguard through a KeyguardLock and turns the screen on with a dim wake lock
	 * flagged ACQUIRE_CAUSES_WAKEUP. The lock is released right after it is acquired, so only the
	 * wake-up caused by acquiring it takes effect.
	 */
	public static void wakeUpAndUnlock(Context mContext) {

		KeyguardManager km = (KeyguardManager) mContext
				.getSystemService(Context.KEYGUARD_SERVICE);
		// 解锁
		KeyguardManager.KeyguardLock kl = km.newKeyguardLock("unLock");

		kl.disableKeyguard();
		// 获取电源管理器对象
		PowerManager pm = (PowerManager) mContext
				.getSystemService(Context.POWER_SERVICE);
		// 点亮屏幕
		PowerManager.WakeLock wl = pm.newWakeLock(
				PowerManager.ACQUIRE_CAUSES_WAKEUP
						| PowerManager.SCREEN_DIM_WAKE_LOCK,
				"bright");
		wl.acquire();
		wl.release();

	}
}
