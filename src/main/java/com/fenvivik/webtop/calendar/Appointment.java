package com.fenvivik.webtop.calendar;

import com.fenvivik.webtop.elements.Reminder;
import com.fenvivik.webtop.elements.ReminderFrequency;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.StringTokenizer;

/**
 * <p>Appointment holds information about an appointment and inclues static utility
 * methods for finding and manipulation a collection of appointments.</p>
 * <p>CalendarDate.ELEMENT_DATA uses the following format:</p>
 * <p>time^|^reminderID^|^text^|^</p>
 */
public class Appointment implements Comparator {

    private long time;
    /**
     * -1 means no reminder. removeAppointment and addAppointment test for the string "-1" before
     * deleting reminders.
     */
    private int  reminderID = -1;
    private String apptText;

    public void setTime(long tm) { time = tm; }
    public void setReminderID(int rID) { reminderID = rID; }
    public void setApptText(String ap) { apptText = ap; }

    public long getTime() { return time; }
    public int getReminderID() { return reminderID; }
    public String getApptText() { return apptText; }

    /**
     * StringTokenizer treats each character of this string as a separate delimiter. A '^' or '|'
     * anywhere splits a field, and runs of them collapse into one. Appointment text must contain
     * neither character and must not be empty, or the later fields shift by one.
     */
    public static final String delimiter = "^|^";

    public Appointment(){}

    public Appointment(long tm, String ap)
    {
        this.time = tm;
        this.apptText = ap;
    }

    public Appointment(long tm, int rID, String ap)
    {
        this.time = tm;
        this.reminderID = rID;
        this.apptText = ap;
    }

    public static ArrayList parseAppointments(String text)
    {
        // 9999 is the default cap on records read.
        return Appointment.parseAppointments(text, 9999);
    }

    /**
     * Null text returns null and empty text returns an empty list. max counts records attempted,
     * including malformed ones that are skipped.
     */
    public static ArrayList parseAppointments(String text, int max)
    {
        if(text == null)
        {
            return null;
        }

        ArrayList appts = new ArrayList();

        StringTokenizer tok = new StringTokenizer(text, delimiter);
        Appointment appt;
        for(int i = 0; tok.hasMoreTokens() && i < max; i++)
        {
            // Tokens consumed by a failed parse stay consumed. Reading resumes at the next token,
            // not at the start of the next record.
            try
            {
                appt = new Appointment(Long.parseLong(tok.nextToken()),
                                       Integer.parseInt(tok.nextToken()),
                                       tok.nextToken());
                appts.add(appt);
            }
            catch(Exception e)
            {
                // Ignore Improperly formatted appointment
            }
        }

        return appts;
    }

    /**
     * Searches text for appointment with a matching time.  If a match is found then an
     * Appointment is returned otherwise an empty Appointment is returned.
     *
     * @param date CalendarDate that contains the text to be searched
     * @param time String representation of the appointment time
     * @return Appointment with matching time
     */
    public static Appointment findAppointment(CalendarDate date, String time)
    {
        // Not found is signalled by an empty Appointment: time 0, reminder ID -1, text null.
        Appointment appt = new Appointment();
        if(date == null || date.getElementID() == -1)
        {
            return appt;
        }

        String apptTime = null, dateInfo;
        dateInfo = date.getElementData();
        if(dateInfo != null)
        {
            StringTokenizer tok = new StringTokenizer(dateInfo, Appointment.delimiter);
            while(tok.hasMoreTokens())
            {
                apptTime = tok.nextToken();
                // Times are matched as strings, so the caller must pass the same decimal form that
                // was stored, with no padding or leading zeros.
                if(apptTime.equals(time))
                {
                    appt.setTime(Long.parseLong(apptTime));
                    break;
                }
                else
                {
                    tok.nextToken();  // read reminder ID
                    tok.nextToken();  // read appt text
                }
            }

            // Tokens remain here only after a break. An unmatched search has already exhausted the
            // tokenizer.
            if(tok.hasMoreTokens())
            {
                appt.setReminderID(Integer.parseInt(tok.nextToken()));
                appt.setApptText(tok.nextToken());
            }
            return appt;
        }
        else
        {
            return appt;
        }

    }

    /**
     * Searches text for an appointment with a matching time and then removes that appointment.
     *
     * @param date CalendarDate that contains the text to be searched and modified
     * @param time String representation of the appointment time
     * @return String representation of all remaining appointments
     */
    public static String removeAppointment(CalendarDate date, String time) throws Exception
    {
        // An empty string comes back when the date has no element. CalendarDate.removeAppointment
        // stores it as the new element data.
        StringBuffer newStr = new StringBuffer();
        if(date == null || date.getElementID() == -1)
        {
            return newStr.toString();
        }

        String apptTime = null, dateInfo, remindID = null, apptText = null;
        dateInfo = date.getElementData();

        if(dateInfo != null)
        {
            StringTokenizer tok = new StringTokenizer(dateInfo, Appointment.delimiter);
            // Every record with the matching time is dropped, not just the first. The others are
            // copied back unchanged and in order.
            while(tok.hasMoreTokens())
            {
                apptTime   = tok.nextToken();
                remindID   = tok.nextToken();
                apptText   = tok.nextToken();

                if(apptTime.equals(time))
                {
                    // The reminder's ReminderFrequency entries and the reminder itself are deleted
                    // before the record is discarded.
                    if(!remindID.equals("-1"))
                    {
                        int elementID = Integer.parseInt(remindID);
                        ReminderFrequency.deleteByElementID(elementID);
                        Reminder.delete(elementID);
                    }
                }
                else
                {
                    newStr.append(apptTime).append(Appointment.delimiter);
                    newStr.append(remindID).append(Appointment.delimiter);
                    newStr.append(apptText).append(Appointment.delimiter);
                }
            }
        }

        return newStr.toString();
    }

    /**
     * Add new Appointment to text.  Appointments are stored in text in order by time.
     *
     * @param text String representation of appointments to be modified
     * @param newAppt Appointment to be added
     * @return String representation of appointments with addition of new appointment
     */
    public static String addAppointment(String text, Appointment newAppt) throws Exception
    {
        StringBuffer returnText = new StringBuffer();
        String apptTime = null, reminderID = null, apptText = null;
        long apptTimeLong;
        boolean foundAppt = false;

        // text must not be null. Records are assumed to be sorted by time.
        StringTokenizer tok = new StringTokenizer(text, Appointment.delimiter);
        while(tok.hasMoreTokens())
        {
            apptTime = tok.nextToken();
            reminderID = tok.nextToken();
            apptText = tok.nextToken();
            apptTimeLong = Long.parseLong(apptTime);
            // && binds tighter than ||. A record with the same time always qualifies, but a later
            // one qualifies only until the new appointment has been placed. Example: records 100
            // and 300 with a new time of 200 give 100, 200, 300.
            if(apptTime.equals(newAppt.getTime() + "") || apptTimeLong > newAppt.getTime() && !foundAppt)
            {
                // remove the Reminder and ReminderFrequency of a record that is replaced
                if(!reminderID.equals("-1") && apptTimeLong == newAppt.getTime())
                {
                    int elementID = Integer.parseInt(reminderID);
                    ReminderFrequency.deleteByElementID(elementID);
                    Reminder.delete(elementID);
                }

                // A null or empty text drops the new appointment, so adding with no text removes
                // any existing one at that time.
                if(newAppt.getApptText() != null && newAppt.getApptText().length() > 0)
                {
                    returnText.append(newAppt.getTime() + "").append(Appointment.delimiter);
                    returnText.append(newAppt.getReminderID()).append(Appointment.delimiter);
                    returnText.append(newAppt.getApptText()).append(Appointment.delimiter);
                }

                // A record with the same time is not copied back, so the new appointment replaces
                // it.
                if(apptTimeLong > newAppt.getTime())
                {
                    returnText.append(apptTime).append(Appointment.delimiter);
                    returnText.append(reminderID).append(Appointment.delimiter);
                    returnText.append(apptText).append(Appointment.delimiter);
                }

                foundAppt = true;
            }
            else
            {
                returnText.append(apptTime).append(Appointment.delimiter);
                returnText.append(reminderID).append(Appointment.delimiter);
                returnText.append(apptText).append(Appointment.delimiter);
            }
        }

        if(!foundAppt && newAppt.getApptText() != null && newAppt.getApptText().length() > 0)
        {
            // append newAppt to end
            returnText.append(newAppt.getTime() + "").append(Appointment.delimiter);
            returnText.append(newAppt.getReminderID()).append(Appointment.delimiter);
            returnText.append(newAppt.getApptText()).append(Appointment.delimiter);

        }
        return returnText.toString();
    }

    /**
     * Produces one record in the stored format, so concatenating several gives valid element data.
     * A null text is written as "null".
     */
    public String toString()
    {
        StringBuffer appText = new StringBuffer();
        appText.append(this.getTime()).append(Appointment.delimiter);
        appText.append(this.getReminderID()).append(Appointment.delimiter);
        appText.append(this.getApptText()).append(Appointment.delimiter);
        return appText.toString();
    }

    /**
     * Sorts ascending by time. Comparing instead of subtracting keeps large long values from
     * overflowing the int result.
     */
    public int compare(Object o1, Object o2)
    {
        Appointment a1 = (Appointment)o1;
        Appointment a2 = (Appointment)o2;
        if(a1.time > a2.time)
        {
            return 1;
        }
        else if(a1.time == a2.time)
        {
            return 0;
        }
        else
        {
            return -1;
        }
    }

    /**
     * Equality uses time alone. A null or non-Appointment argument throws.
     */
    public boolean equals(Object obj)
    {
        if(this.time == ((Appointment)obj).time)
        {
            return true;
        }
        return false;
    }

}
