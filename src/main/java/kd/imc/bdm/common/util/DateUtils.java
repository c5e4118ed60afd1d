/*
 * Date helpers that truncate to midnight, shift by days, and parse or format day-level strings,
 * all in the default time zone, with a new formatter made on each call.
 */
package kd.imc.bdm.common.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 日期工具
 */
public class DateUtils {

    /**
     * 去掉时分秒
     */
    public static Date trunc(Date date) {
        if (date == null) {
            return null;
        }
        // Clearing the four time fields yields local midnight of the same day.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static Date addDay(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Negative days go back, and Calendar carries over month and year ends; date must not be
        // null.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /**
     * yyyy-MM-dd 或 yyyy/MM/dd 的日期，空为 null
     */
    public static Date stringToDate(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            // Non-lenient parsing rejects values such as month 13 or day 32 instead of rolling
            // them over.
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            String value = text.trim().replace('/', '-');
            Date date = format.parse(value, position);
            // Parsing stops at the first unusable character, so a position short of the end means
            // trailing text; that case and a null result raise the same error, which quotes the
            // original text.
            if (date == null || position.getIndex() < value.length()) {
                throw new ParseException(value, position.getIndex());
            }
            return date;
        } catch (ParseException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("日期格式不正确：%s", "DateUtils_0", "imc-bdm-common"), text));
        }
    }

    public static String format(Date date) {
        return format(date, "yyyy-MM-dd");
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }
}
