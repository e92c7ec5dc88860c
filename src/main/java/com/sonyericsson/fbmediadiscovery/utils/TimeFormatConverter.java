/*
 * Turns a Facebook timestamp string such as "...T10:00:00+0000" into epoch milliseconds, using -1
 * to signal text that does not fit the pattern.
 */
package com.sonyericsson.fbmediadiscovery.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Tool used to convert time format.
 */
public class TimeFormatConverter {

    /**
     * Formats used by Facebook server and this application.
     */
    private static final String FACEBOOK_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ" ;

    /**
     * Convert Facebook time to milliseconds.
     *
     * @param fbTime Facebook time.
     * @return The number of milliseconds for this Date.
     */
    public static long parse(String fbTime) {
        long time = -1;
        // A new formatter per call, because a SimpleDateFormat instance must not be shared between
        // threads.
        DateFormat formatter = new SimpleDateFormat(FACEBOOK_TIME_FORMAT);
        try {
            Date date = formatter.parse(fbTime);
            if (date != null) {
                time = date.getTime();
            }
        } catch (ParseException e) {
            LogUtils.logE("error date format : " + fbTime);
        }
        return time;
    }
}
