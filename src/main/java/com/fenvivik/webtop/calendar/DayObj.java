/*
 * One cell of CalendarObj's month grid: the day-of-month number and, when summaries are loaded, up
 * to three parsed Appointments. The hasAppointments flag is set by the caller, not derived from
 * the list.
 */
package com.fenvivik.webtop.calendar;

import java.util.ArrayList;

public class DayObj {
    private int day;
    private boolean hasAppointments;
    private ArrayList appointments;

    public void setDay(int d) { day = d; }
    public void setHasAppointments(boolean b) { hasAppointments = b; }
    public void setAppointments(ArrayList appts) { appointments = appts; }

    public int getDay() { return day; }
    public boolean getHasAppointments() { return hasAppointments; }
    public ArrayList getAppointments() { return appointments; }

    public DayObj(){}

    public DayObj(int d) { day = d; }

    public DayObj(int d, ArrayList appts)
    {
        day = d;
        appointments = appts;
    }
}
