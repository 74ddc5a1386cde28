/*
 * Gives today's local date as year-month-day, with digits fixed by Locale.US.
 */
package com.velvonex.core.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {
    public static String nowDay() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }
}
