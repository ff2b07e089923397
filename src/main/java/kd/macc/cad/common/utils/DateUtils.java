/*
 * Builds, shifts and parses dates for the costing code. Fixed bounds come from dayOf, day bounds
 * from getStartDay and getDayEndTime, and text goes through parse, which makes a new formatter on
 * each call. All methods work in the default time zone; most return null for a null date, while
 * formatDate returns an empty string.
 */
package kd.macc.cad.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * Date helpers of the costing module. Validity ranges run from an effect date to an expiry date;
 * records still in force carry the default expiry date, which callers compare with "=".
 */
public class DateUtils {

    private static final String LONG_PATTERN = "yyyy-MM-dd HH:mm:ss";
    private static final String SHORT_PATTERN = "yyyy-MM-dd";

    /** Default effect date of a validity range: 1900-01-01 00:00:00. */
    public static Date getDefaultEffectDate() {
        return dayOf(1900, Calendar.JANUARY, 1);
    }

    /** Default expiry date of a record still in force: 2999-12-31 00:00:00. */
    public static Date getDeFaultExpDate() {
        return dayOf(2999, Calendar.DECEMBER, 31);
    }

    /** First day of the current month, 00:00:00. */
    public static Date getThisMonthFirstDay() {
        // Calendar.getInstance holds the current time; only the day is moved to 1, and getStartDay
        // then clears the time.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return getStartDay(cal.getTime());
    }

    /** The day of the date at 00:00:00.000; null for null. */
    public static Date getStartDay(Date date) {
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /** The day of the date at 23:59:59.999; null for null. */
    public static Date getDayEndTime(Date date) {
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(getStartDay(date));
        // Going to the next day's start and back 1 ms gives the last instant of the day; for
        // example, 10:00 gives 23:59:59.999 of that day.
        cal.add(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MILLISECOND, -1);
        return cal.getTime();
    }

    /**
     * The date moved by seconds counted back: the second n seconds before it, so n = -1 gives the
     * next second (rounding up a time, or the exclusive end after an inclusive one).
     */
    public static Date getLastSecond(Date date, int n) {
        if (date == null) {
            return null;
        }
        // Multiplying by 1000L makes the product a long, so a large n does not overflow int; n =
        // 60 gives one minute earlier.
        return new Date(date.getTime() - n * 1000L);
    }

    /**
     * Price date of a stock bill: its audit date while that lies in the month of the book date,
     * otherwise the book date (a bill audited in a later month is priced in its booking month).
     */
    public static Date getPriceDate(Date auditDate, Date bookDate) {
        if (auditDate == null || bookDate == null) {
            // With one date missing, the other is used; with both missing, the result is null.
            return auditDate == null ? bookDate : auditDate;
        }
        Calendar audit = Calendar.getInstance();
        audit.setTime(auditDate);
        Calendar book = Calendar.getInstance();
        book.setTime(bookDate);
        // Year and month must both match, so the same month of another year counts as a different
        // month. An audit in the month after booking gives the book date.
        if (audit.get(Calendar.YEAR) == book.get(Calendar.YEAR) && audit.get(Calendar.MONTH) == book.get(Calendar.MONTH)) {
            return auditDate;
        }
        return bookDate;
    }

    public static String formatDate(Date date, String pattern) {
        // A new SimpleDateFormat is made per call because that class is not thread-safe to share.
        return date == null ? "" : new SimpleDateFormat(pattern).format(date);
    }

    /** Parses "yyyy-MM-dd HH:mm:ss". */
    public static Date parseDate(String text) {
        return parse(text, LONG_PATTERN);
    }

    /** Parses the day part "yyyy-MM-dd" (any following time is ignored). */
    public static Date parseShortDate(String text) {
        return parse(text, SHORT_PATTERN);
    }

    private static Date parse(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            // parse(String) reads from the start and need not consume all the text, which is why a
            // time after the day part is ignored.
            return new SimpleDateFormat(pattern).parse(text.trim());
        } catch (ParseException e) {
            // A failing text is reported together with the pattern it was read against.
            throw new KDBizException(String.format(ResManager.loadKDString("日期“%1$s”不符合格式%2$s。", "DateUtils_0", "macc-cad-common"), text, pattern));
        }
    }

    private static Date dayOf(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        // clear() drops the current time of day and its milliseconds, so the fixed dates fall at
        // exact midnight. Months are zero-based Calendar constants.
        cal.clear();
        cal.set(year, month, day);
        return cal.getTime();
    }
}
