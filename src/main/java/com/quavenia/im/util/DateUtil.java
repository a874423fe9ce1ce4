/*
 * Converts between epoch milliseconds, Date objects and text. encodeDate and formateDateTime write
 * timestamps in UTC, and decodeDate and parseStamp read them back, each trying several patterns in
 * order and falling back instead of throwing: decodeDate falls back to the current time, while
 * parse and parseStamp return null. The display helpers format in the device's default zone.
 * getTimestampOfWebsite reads the time from an HTTP response rather than the local clock.
 */
package com.quavenia.im.util;

import android.text.format.Time;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Time Formate
 * <p/>
 * Data fomate
 *
 */
public class DateUtil {

    private static TimeZone UTC = TimeZone.getTimeZone("UTC");

    /**
     * decodeDate tries these in order, full seconds first and then minutes only. Both need a
     * numeric offset such as +0000, which is why a trailing Z is rewritten before parsing; the
     * instances are shared by every call.
     */
    private static SimpleDateFormat[] ISO8601DATEFORMAT = new SimpleDateFormat[]{
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ"),
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ")
    };

    public static long decodeDate(String theDayString) {

        // -1 means not parsed yet, and the loop stops as soon as one pattern produces a value.
        long returnDate = -1;
        try {

            if (null != theDayString) {

                // a trailing "Z" is replaced by an explicit offset for the Z pattern
                String theDayStringFixed = theDayString.replaceAll("Z$",
                        "+0000");
                // Example: "...T10:20:30Z" becomes "...T10:20:30+0000" and matches the first
                // pattern; "...T10:20Z" fails the first and matches the second.
                for (int i = 0; returnDate == -1 && i < ISO8601DATEFORMAT.length; i++) {
                    try {
                        returnDate = ISO8601DATEFORMAT[i].parse(
                                theDayStringFixed).getTime();
                    } catch (ParseException e) {
                    }
                }
            }
            // If neither pattern matched, the original string goes to Time.parse3339 in UTC;
            // strings with fractional seconds, which neither pattern accepts, end up here.
            if (returnDate != -1)
                return returnDate;
            else {
                Time time = new Time(UTC.getID());
                time.parse3339(theDayString);
                return time.toMillis(false);
            }
        } catch (Exception ex) {
            // Any failure, including a string parse3339 rejects, yields the current time, so a bad
            // value cannot be told apart from now.
            return System.currentTimeMillis();
        }
    }

    /**
     * create date string by "normal/long" pattern
     */
    public static String encodeDate(long when) {

        // Fields are read in UTC to match the literal Z appended at the end.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+0"));
        calendar.setTimeInMillis(when);

        StringBuffer sb = new StringBuffer();

        /**
         * Y
         */
        sb.append(calendar.get(Calendar.YEAR));
        sb.append("-");

        /**
         * M
         */
        int month = calendar.get(Calendar.MONTH) + 1;
        // Calendar.MONTH counts from 0, hence the +1 above. Every field after the year is padded
        // to two digits, so month 3 becomes "03"; the year is written as is.
        if (month < 10) {
            sb.append("0" + month);
        } else {
            sb.append(month);
        }
        sb.append("-");

        /**
         * D
         */
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        if (day < 10) {
            sb.append("0" + day);
        } else {
            sb.append(day);
        }
        sb.append("T");

        /**
         * H
         */
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        if (hour < 10) {
            sb.append("0" + hour);
        } else {
            sb.append(hour);
        }
        sb.append(":");

        /**
         * M
         */
        int minute = calendar.get(Calendar.MINUTE);
        if (minute < 10) {
            sb.append("0" + minute);
        } else {
            sb.append(minute);
        }
        sb.append(":");

        /**
         * S
         */
        int second = calendar.get(Calendar.SECOND);
        if (second < 10) {
            sb.append("0" + second);
        } else {
            sb.append(second);
        }

        // Milliseconds are dropped, so a value 1500 ms past a whole second is written with that
        // second only; decodeDate reads the result back through its first pattern.
        sb.append("Z");

        return sb.toString();
    }


    /**
     * Format date to string by pattern;
     */
    public static String formatDatetime(long when, String pattern) {
        // The calendar supplies only the UTC zone and the instant, so the pattern is applied in
        // UTC whatever the device zone.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+0"));
        calendar.setTimeInMillis(when);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        simpleDateFormat.setTimeZone(calendar.getTimeZone());
        return simpleDateFormat.format(calendar.getTime());
    }


    /**
     * A literal Z is added after the numeric offset that the Z pattern writes, giving a shape like
     * "...T10:20:30.000+0000Z".
     */
    public static String formateDateTime(long when) {
        StringBuffer sb = new StringBuffer();
        // parseStamp's first pattern reads this back, because DateFormat.parse(String) stops after
        // the offset and ignores the trailing Z.
        sb.append(formatDatetime(when, "yyyy-MM-dd'T'HH:mm:ss.SSSZ"));
        sb.append("Z");
        return sb.toString();
    }


    public static String getDate() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
        Calendar ca = Calendar.getInstance();
        return format.format(ca.getTime());
    }

    public static String getDate(Date date) {
        // Uses the default zone; parse uses the same pattern, so the two round-trip to the second.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return format.format(date);
    }

    public static String getDateString(Date date) {
        // Compares raw millisecond age. Anything under 86,400,000 ms old returns the fixed word,
        // including a future date whose difference is negative; older dates give month and day.
        if ((new Date()).getTime() - date.getTime() < 24 * 60 * 60 * 1000) {
            return "yesterday";
        } else {
            SimpleDateFormat format = new SimpleDateFormat("MM-dd");
            return format.format(date);
        }
    }

    public static long getTimestampOfWebsite() {
        long time;
        URLConnection uc = null;
        try {
            URL url = new URL("http://www.baidu.com");
            uc = url.openConnection();
            uc.connect();
            // This is the response's Date header; URLConnection.getDate gives 0 when the header is
            // absent, and that 0 is returned as is.
            time = uc.getDate();
        } catch (Exception e) {
            time = System.currentTimeMillis();
        } finally {
            // Only HTTP connections are disconnected, and errors while doing so are ignored, so
            // the time already read is still returned.
            if (uc != null) {
                try {
                    if (uc instanceof HttpURLConnection) {
                        ((HttpURLConnection) uc).disconnect();
                    }
                } catch (Exception e) {
                }
            }
        }
        return time;
    }

    public static Date parse(String strDate) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            date = format.parse(strDate);
        } catch (ParseException e) {
        }
        return date;
    }

    public static Date parseStamp(String strDate) {
        Date resultDate = null;
        // The millisecond pattern goes first because the seconds pattern fails at the '.' after
        // the seconds; null comes back only when both fail.
        if ((resultDate = parseStampWithFormat(strDate, "yyyy-MM-dd'T'HH:mm:ss.SSSZ")) != null) {
            return resultDate;
        } else if ((resultDate = parseStampWithFormat(strDate, "yyyy-MM-dd'T'HH:mm:ssZ")) != null) {
            return resultDate;
        }
        return resultDate;
    }

    private static Date parseStampWithFormat(String strDate, String sourceFormat) {
        SimpleDateFormat format = new SimpleDateFormat(sourceFormat);
        Date date = null;
        try {
            date = format.parse(strDate);
        } catch (ParseException e) {
        }
        return date;
    }

    public static final String DEFAULT_DATA_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static final String ISO_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    /**
     * Same text as the pattern formateDateTime writes with and the first one parseStamp tries.
     */
    public static final String ISO_DATE_FORMAT_DEFAULT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    public static final String TIME_ZONE = "GMT+0";

    /***
     * 将UTC日期按GMT+8时区的偏移换算后返回其时间
     */
    public static Date utcToLocalDate(Date date) {
        TimeZone currentTimeZone = TimeZone.getTimeZone("GMT+8:00");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.setTimeZone(currentTimeZone);
        // setTimeZone leaves the instant unchanged, and GMT+8:00 has no daylight saving, so an
        // input of X ms always returns X + 28,800,000 ms.
        calendar.add(Calendar.MILLISECOND, currentTimeZone.getOffset(date.getTime()));
        return calendar.getTime();
    }

}
