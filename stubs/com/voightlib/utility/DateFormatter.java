// Stand-in for com.voightlib.utility.DateFormatter (framework not available); also put into Velocity
// contexts as an instance, whose templates call the same static methods.
package com.voightlib.utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatter {

    public DateFormatter() {
    }

    /** SimpleDateFormat pattern; a null date gives "" */
    public static String dateFormat(Date d, String pattern) {
        if (d == null) {
            return "";
        }
        return new SimpleDateFormat(pattern).format(d);
    }

    public static Date parseDate(String s, String pattern) throws ParseException {
        if (s == null) {
            throw new ParseException("no date given", 0);
        }
        return new SimpleDateFormat(pattern).parse(s);
    }
}
