/*
 * Builds a month grid for display. The constructor takes a Calendar set to any day of the target
 * month, records the month name and year, and fills weeks with seven-entry lists, starting on the
 * Sunday on or before the 1st and running through the week that holds the next month's 1st. Days
 * outside the month are either kept as DayObj cells or replaced by empty strings. When summaries
 * are requested, the constructor first loads up to three parsed appointments per day for the
 * account, keyed by the day number as a string. The caller's Calendar is moved during the build
 * and reset to its starting time at the end.
 */
package com.fenvivik.webtop.calendar;

import com.voightlib.service.ServiceManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class CalendarObj {

    private String      month;
    private Integer     year;
    private ArrayList   weeks;
    private Calendar    today;

    public void setMonth(String m) { month = m; }
    public void setYear(Integer y) { year = y; }
    public void setWeeks(ArrayList w) { weeks = w; }
    public void setToday(Calendar c) { today = c; }

    public String getMonth() { return month; }
    public Integer getYear() { return year; }
    public ArrayList getWeeks() { return weeks; }
    public Calendar getToday() { return today; }

    public static final long ONE_DAY_IN_MILLIS = 86400000;

    public CalendarObj(){}

    public CalendarObj(Calendar cal, boolean includeExtraDays, boolean includeSummaries, int accountID)
    {
        // today refers to the caller's Calendar itself, the same object that is moved below and
        // restored at the end.
        today = cal;
        // Captured before queryDaySummaryInfo moves the calendar, so the month can be
        // re-established and the original time restored afterwards.
        long timeInMillis = cal.getTime().getTime();
        HashMap dayInfo = null;
        if(includeSummaries)
        {
            dayInfo = queryDaySummaryInfo(today, accountID);
        }

        // get month name
        cal.setTime(new Date(timeInMillis));
        int thisMonth = cal.get(Calendar.MONTH);
        month = CalendarObj.getMonthString(thisMonth);

        year = new Integer(cal.get(Calendar.YEAR));

        // move back to the start of the week containing the 1st of the month
        cal.set(Calendar.DAY_OF_MONTH, 1);
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);

        weeks = new ArrayList();

        ArrayList week = null;
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so adding 1 - dayOfWeek steps back to
        // the Sunday of that week. If the 1st is a Wednesday (4), the calendar moves back 3 days.
        cal.add(Calendar.DAY_OF_MONTH, 1 - dayOfWeek);

        // build weeks until the first day of a month has been counted twice
        int endOfMonth = 0;
        // endOfMonth counts each time the calendar lands on a 1st: once for this month's 1st and
        // again for the next month's. The week in progress is still completed, and the loop stops
        // after it. If the next 1st falls on a Sunday, the count reaches 2 after the previous
        // Saturday, so no week starting on that 1st is added.
        while(endOfMonth != 2)
        {
            if(cal.get(Calendar.DAY_OF_MONTH) == 1)
            {
                endOfMonth ++;
            }
            week = new ArrayList();
            for(int i = 0; i < 7; i++)
            {
                // Without extra days, cells from neighbouring months become empty strings, so a
                // week list can mix String and DayObj entries.
                if(!includeExtraDays && thisMonth != cal.get(Calendar.MONTH))
                {
                    week.add("");
                }
                else
                {
                    DayObj day = new DayObj(cal.get(Calendar.DAY_OF_MONTH));
                    if(includeSummaries)
                    {
                        // Days are keyed by day of month, so only days of the month shown are looked up.
                        ArrayList appts = thisMonth != cal.get(Calendar.MONTH) ? null : (ArrayList)dayInfo.get(cal.get(Calendar.DAY_OF_MONTH) + "");
                        // appts is null for days outside the month and for days with no stored
                        // row. Those days get false and a null list.
                        if(appts != null && appts.size() > 0)
                        {
                            day.setHasAppointments(true);
                        }
                        else
                        {
                            day.setHasAppointments(false);
                        }
                        day.setAppointments(appts);
                    }
                    week.add(day);
                }
                cal.add(Calendar.DAY_OF_MONTH, 1);
                if(cal.get(Calendar.DAY_OF_MONTH) == 1)
                {
                    endOfMonth ++;
                }
            }
            weeks.add(week);
        }
        // restore calendar to original
        cal.setTime(new Date(timeInMillis));
    }

    /**
     * Loads the account's appointment rows for the month into a map from day-of-month string to a
     * list of at most three Appointments, in stored order. The given calendar is moved to the 1st,
     * then to the last day, then to each row's date, and it is not restored here. SQL errors are
     * logged, not thrown, so the map can be empty or hold only the rows read before the failure.
     */
    private HashMap queryDaySummaryInfo(Calendar calendar, int accountID)
    {
        Connection con = null;
        ResultSet  rset = null;
        PreparedStatement stmt;
        String     query  = new String();
        HashMap    dayInfo = new HashMap();

        calendar.set(calendar.DAY_OF_MONTH, 1);
        Date startMonth = calendar.getTime();

        // set calendar to 1st day of next month
        calendar.add(calendar.MONTH, 1);
        // back up to the last day of the month
        calendar.add(calendar.DAY_OF_MONTH, -1);
        // For March: set to 1 March, plus one month gives 1 April, minus one day gives 31 March,
        // so the range covers the whole month whatever its length.
        Date endMonth = calendar.getTime();

        try
        {
            con = ServiceManager.DBConnManager.getConnection();

            if (con == null)
            {
                throw new SQLException("Connection not available");
            }

            query = new StringBuffer().append("select ELEMENT_DATE, ELEMENT_DATA from ELEMENT ").
                                   append(" where ELEMENT_DATE >= ? and ELEMENT_DATE <= ? ").
                                   append(" and ACCOUNT_ID = ? and ELEMENT_TYPE_ID = 21").toString();
            stmt = con.prepareStatement(query);
            // The start is truncated to midnight by the string round trip, while the end date is
            // passed from the calendar's millisecond value unchanged.
            stmt.setDate(1, java.sql.Date.valueOf(new java.sql.Date(startMonth.getTime()).toString()));
            stmt.setDate(2, new java.sql.Date(endMonth.getTime()));
            stmt.setInt(3, accountID);

            rset = stmt.executeQuery();

            Date elementDate = null;
            while(rset.next())
            {
                elementDate = rset.getDate(1);
                byte apptBytes[] = rset.getBytes(2);
                // Rows whose data column is null get no entry, which the constructor treats the
                // same as a day without appointments.
                if(apptBytes != null)
                {
                    ArrayList appts = Appointment.parseAppointments(new String(apptBytes), 3);
                    calendar.setTime(elementDate);
                    // The key is the day number as text, for example "7", matching the lookup in
                    // the constructor. A later row on the same day replaces the earlier entry.
                    dayInfo.put(calendar.get(Calendar.DAY_OF_MONTH) + "", appts);
                }
            }
            rset.close();
            stmt.close();
        }
        catch(SQLException e)
        {
            // Logged instead of rethrown, so the grid can still be built without summaries.
            ServiceManager.errorLog.log("Error in CalendarObj.queryDaySummaryInfo: " +e.toString());
        }
        finally {  ServiceManager.DBConnManager.freeConnection(con); }

        return dayInfo;
    }

    /**
     * Calendar months are zero-based (JANUARY = 0). Any number outside 0 to 11, such as
     * Calendar.UNDECIMBER (12), returns null.
     */
    public static String getMonthString(int monthNum)
    {
        switch(monthNum)
        {
            case Calendar.JANUARY: return "January";
            case Calendar.FEBRUARY: return "February";
            case Calendar.MARCH: return "March";
            case Calendar.APRIL: return "April";
            case Calendar.MAY: return "May";
            case Calendar.JUNE: return "June";
            case Calendar.JULY: return "July";
            case Calendar.AUGUST: return "August";
            case Calendar.SEPTEMBER: return "September";
            case Calendar.OCTOBER: return "October";
            case Calendar.NOVEMBER: return "November";
            case Calendar.DECEMBER: return "December";
            default: return null;
        }
    }

}
