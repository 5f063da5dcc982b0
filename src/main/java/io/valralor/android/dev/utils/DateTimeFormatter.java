/*
 * Parses date strings in the INPUT_DATE_FORMAT pattern and turns them into display strings, and
 * finds the weekday of a Date. Both string methods parse first and then reformat;
 * longDateFromString also appends a localized weekday name from dayOfWeekString, which reads
 * resources through App.getContext(). A failed parse gives an empty string, never an exception.
 */
package io.valralor.android.dev.utils;

import io.valralor.android.dev.App;
import io.valralor.android.mwDev.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTimeFormatter {

    final private static String TAG = "DateTimeFormatter";

    /**
     * The literal T separates date from time, and the trailing z reads a time zone name or offset,
     * so input without a zone fails to parse.
     */
    final private static String INPUT_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssz";

    public static int dayOfWeekInt(Date releaseDate) {
        // Calendar.getInstance uses the device's default time zone, so the weekday is the local
        // one; the result runs from Calendar.SUNDAY (1) to Calendar.SATURDAY (7).
        Calendar cal = Calendar.getInstance();
        cal.setTime(releaseDate);
        return cal.get(Calendar.DAY_OF_WEEK);
    }

    public static String dayOfWeekString(Date releaseDate) {
        int day = dayOfWeekInt(releaseDate);
        int res;
        // Sunday maps to day1 and Friday to day6; default takes Saturday as day7.
        switch (day) {
            case Calendar.SUNDAY:
                res = R.string.day1;
                break;
            case Calendar.MONDAY:
                res = R.string.day2;
                break;
            case Calendar.TUESDAY:
                res = R.string.day3;
                break;
            case Calendar.WEDNESDAY:
                res = R.string.day4;
                break;
            case Calendar.THURSDAY:
                res = R.string.day5;
                break;
            case Calendar.FRIDAY:
                res = R.string.day6;
                break;
            default:
                res = R.string.day7;
                break;
        }
        return App.getContext().getResources().getString(res);
    }

    public static String longDateFromString(String date) {
        // Formatters are built on every call, so no SimpleDateFormat instance is shared between
        // threads.
        SimpleDateFormat sdf = new SimpleDateFormat(INPUT_DATE_FORMAT);
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
        // A null input or a string that doesn't match the pattern throws inside the try, leaving
        // res empty.
        String res = "";
        try {
            Date releaseDate = sdf.parse(date);
            res = formatter.format(releaseDate) + ", " + dayOfWeekString(releaseDate);
        } catch (Exception e) {
            // ignore
        }
        return res;
    }

    public static String dateFromString(String date) {
        SimpleDateFormat sdf = new SimpleDateFormat(INPUT_DATE_FORMAT);
        // Day and month only, each followed by a dot, with no year.
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.");
        String res = "";
        try {
            Date releaseDate = sdf.parse(date);
            res = formatter.format(releaseDate);
        } catch (Exception e) {
            // ignore
        }
        return res;
    }

}
