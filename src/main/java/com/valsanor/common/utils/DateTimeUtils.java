/*
 * Parses date strings by trying epoch milliseconds, then a caller-given pattern, then a fixed list
 * of patterns in order, and shifts the current time or a given Date by seconds, hours or days in
 * the default time zone. Parse failures are printed to standard output and yield null instead of
 * an exception.
 */
package com.valsanor.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class DateTimeUtils {

    /**
     * Order matters: the first pattern that parses wins, and SimpleDateFormat.parse accepts a
     * match on the leading part of the text, so fuller patterns come before date-only ones that
     * would drop the time.
     */
    private static final List<String> datePatterns = new LinkedList<>();

    static {
        datePatterns.add("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        datePatterns.add("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        datePatterns.add("yyyy-MM-dd HH:mm:ss Z");
        datePatterns.add("yyyy-MM-dd'T'HH:mm:ssX");
        datePatterns.add("yyyy-MM-dd HH:mm:ss");
        datePatterns.add("dd-MM-yyyy HH:mm:ss");
        datePatterns.add("yyyy-MM-dd");
        datePatterns.add("dd-MM-yyyy");
        datePatterns.add("MMM dd, yyyy hh:mm:ss a");
    }

    /**
     * The quoted Z is a literal, not a zone field, so the digits follow whatever zone the
     * formatter uses.
     */
    public static final String ISO8601_UTC_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    public static Date getUtcDateTime() {
        ZonedDateTime utc = ZonedDateTime.now( ZoneOffset.UTC );
        // A Date keeps no zone, so the result is simply the current instant.
        Date utilDate = Date.from(utc.toInstant());

        return utilDate;
    }

    public static Date parseDate(String dateStr, String defaultPattern) {
        Date date = null;

        try {
            if (StringUtils.isBlankOrWhitespace(dateStr)) {
                return null;
            }

            // The blank check must come first, because allMatch is true for an empty stream. Input
            // 1000 becomes 1000 ms after the epoch; a digit string too long for a long throws and
            // ends in the outer catch with null.
            if (dateStr.chars().allMatch(Character::isDigit)) {
                return new Date(Long.parseLong(dateStr));
            }

            if (StringUtils.isNotBlankOrWhitespace(defaultPattern)) {
                try {
                    // An invalid pattern throws IllegalArgumentException, which skips the list and
                    // is reported by the outer catch with a null result.
                    SimpleDateFormat format = new SimpleDateFormat(defaultPattern);
                    date = format.parse(dateStr);
                    if (date != null) {
                        return date;
                    }
                } catch (ParseException e) {
                }
            }

            for (String pattern : datePatterns) {
                // Already tried above.
                if (pattern.equals(defaultPattern)) {
                    continue;
                }

                try {
                    SimpleDateFormat format = new SimpleDateFormat(pattern);
                    // Strict fields, so a day-first date is not read as an out-of-range year-first one.
                    // The fraction patterns stay lenient, so a six-digit fraction keeps its time of day.
                    format.setLenient(pattern.contains("SSS"));
                    date = format.parse(dateStr);
                } catch (ParseException e) {
                    continue;
                }
                // Reached only after a successful parse.
                break;
            }

            if (date == null) {
                System.out.println("[WARN] Failed to parse date, invalid pattern: " + dateStr);
            }
        } catch(Exception ex) {
            System.out.println("[WARN] Failed to parse date. Input date: " + dateStr + ", exception: " + ex.getMessage() + ", stackTrace: " +  Arrays.toString(ex.getStackTrace()));
        }

        return date;
    }

    public static Date addSecondsToDate(Date date, int secondsTOAdd) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // A negative count moves the date backward.
        cal.add(Calendar.SECOND, secondsTOAdd);

        return cal.getTime();
    }

    public static Date subtractHoursFromCurrentDate(int hoursToSubtract) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // Hour steps are exact elapsed time, while the day-based helpers below keep the wall-clock
        // time, so across a daylight-saving change one day can be 23 or 25 hours.
        cal.add(Calendar.HOUR_OF_DAY, -1 * hoursToSubtract);

        return cal.getTime();
    }

    public static Date subtractDaysFromCurrentDate(int daysToSubtract) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.DAY_OF_YEAR, -1 * daysToSubtract);

        return cal.getTime();
    }

    public static Date addDaysFromCurrentDate(int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.DAY_OF_YEAR, days);

        return cal.getTime();
    }
}
