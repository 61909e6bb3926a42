package com.fenvivik.webtop;

import static org.junit.Assert.*;

import com.fenvivik.webtop.WebtopServer.Browser;
import com.fenvivik.webtop.elements.ReminderFrequency;
import com.voightlib.service.ServiceManager;
import com.voightlib.service.tasks.TaskDefinition;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Appointments by day, time and month; reminder pages; due reminders into the Outbox. */
public class CalendarTest {

    static String field(String page, String name) {
        Matcher m = Pattern.compile("name=\"" + name + "\"[^>]* value=\"([^\"]*)\"").matcher(page);
        assertTrue(page, m.find());
        return m.group(1);
    }

    /** checks that the page links the HTML and the PDF print of its item, and returns the HTML print */
    static String prints(Browser b, String page, String type) throws Exception {
        Matcher m = Pattern.compile("PG=TEMPLATE_VIEW&amp;ELEMENT_TYPE=" + type + "&amp;TYPE=HTML&amp;ID=(\\d+)").matcher(page);
        assertTrue(page, m.find() && page.contains("PG=TEMPLATE_VIEW&amp;ELEMENT_TYPE=" + type + "&amp;TYPE=PDF&amp;ID=" + m.group(1)));
        assertTrue(b.get("PG=TEMPLATE_VIEW&ELEMENT_TYPE=" + type + "&TYPE=PDF&ID=" + m.group(1)).startsWith("%PDF"));
        return b.get("PG=TEMPLATE_VIEW&ELEMENT_TYPE=" + type + "&TYPE=HTML&ID=" + m.group(1));
    }

    static String save(Browser b, String date, String id, String time, String hour, String min, String amPm, String text,
                       String... more) throws Exception {
        String[] p = {"PG", "ADD_EDIT_ELEMENT", "ELEMENT_TYPE", "A", "ACTION", "SAVE_ELEMENT", "DATE", date, "ID", id,
            "TIME", time, "HOUR", hour, "MIN", min, "AM_PM", amPm, "APPT_TEXT", text};
        String[] all = new String[p.length + more.length];
        System.arraycopy(p, 0, all, 0, p.length);
        System.arraycopy(more, 0, all, p.length, more.length);
        return b.post("/servlet/Webtop", all);
    }

    static int count(String sql, String value) throws Exception {
        Connection con = ServiceManager.DBConnManager.getConnection();
        try (PreparedStatement st = con.prepareStatement(sql)) {
            st.setString(1, value);
            ResultSet rs = st.executeQuery();
            rs.next();
            return rs.getInt(1);
        } finally {
            ServiceManager.DBConnManager.freeConnection(con);
        }
    }

    @Test
    public void appointmentsAreListedOnTheirDayAtTheirTimeAndMarkedInTheMonth() throws Exception {
        Browser b = new Browser();
        b.login("admin", "admin");
        Calendar c = Calendar.getInstance();
        String month = new SimpleDateFormat("MM-yyyy").format(c.getTime());
        c.add(Calendar.MONTH, 1);
        String next = new SimpleDateFormat("MM-yyyy").format(c.getTime());
        String add = b.get("PG=ADD_EDIT_ELEMENT&ELEMENT_TYPE=A&ACTION=ADD_ELEMENT_PAGE&DATE=1-" + month);
        String saved = save(b, "1-" + month, field(add, "ID"), field(add, "TIME"), "12", "30", "PM", "Lunch with Ann");
        save(b, "1-" + month, field(saved, "ID"), field(add, "TIME"), "9", "15", "AM", "Standup");

        String day = b.get("PG=VIEW_DATE&DATE=1-" + month + "&ACTION=LIST");
        assertTrue(day, day.contains("<td>9:15 AM</td>\n<td>Standup</td>"));
        assertTrue(day, day.contains("<td>12:30 PM</td>\n<td>Lunch with Ann</td>"));
        assertFalse(b.get("PG=VIEW_DATE&DATE=2-" + month + "&ACTION=LIST").contains("Lunch"));
        assertTrue(prints(b, b.get("PG=VIEW_DATE&DATE=1-" + month), "A").contains("12:30 PM  Lunch with Ann"));

        String cal = b.get("PG=CALENDAR_HOME");
        assertTrue(cal, cal.contains("DATE=1-" + month + "\"><b>1</b>"));
        assertTrue(cal, cal.contains("Lunch with Ann"));
        assertFalse(cal, cal.contains("DATE=1-" + next + "\"><b>"));

        for (String t : new String[] {"12:30 PM", "9:15 AM"}) {
            Matcher m = Pattern.compile(t + "</td>\n<td>[^<]*</td>\n<td><a [^>]*TIME=(\\d+)").matcher(day);
            assertTrue(m.find());
            b.get("PG=DELETE_APPT&DATE=1-" + month + "&TIME=" + m.group(1));
        }
        assertFalse(b.get("PG=CALENDAR_HOME").contains("Lunch with Ann"));
    }

    @Test
    public void anAppointmentIsEditedFromItsDayAndDeletedAlone() throws Exception {
        Browser b = new Browser();
        b.login("admin", "admin");
        String add = b.get("PG=ADD_EDIT_ELEMENT&ELEMENT_TYPE=A&ACTION=ADD_ELEMENT_PAGE&DATE=14-03-2030");
        String saved = save(b, "14-03-2030", "-1", field(add, "TIME"), "3", "05", "PM", "Tea");
        save(b, "14-03-2030", field(saved, "ID"), field(add, "TIME"), "4", "00", "PM", "Walk");
        String edit = b.get("PG=ADD_EDIT_ELEMENT&ELEMENT_TYPE=A&ACTION=EDIT_ELEMENT&ID=" + field(saved, "ID")
            + "&TIME=" + field(saved, "TIME") + "&DATE=14-03-2030");
        assertTrue(edit, edit.contains("value=\"Tea\""));
        assertTrue(edit, edit.contains("<option selected>3</option>"));

        String day = b.get("PG=DELETE_APPT&DATE=14-03-2030&TIME=" + field(saved, "TIME"));
        assertFalse(day, day.contains("Tea"));
        assertTrue(day, day.contains("<td>4:00 PM</td>\n<td>Walk</td>"));
        Matcher m = Pattern.compile("TIME=(\\d+)&amp;DATE=14-03-2030\">Delete").matcher(day);
        assertTrue(m.find());
        assertFalse(b.get("PG=DELETE_APPT&DATE=14-03-2030&TIME=" + m.group(1)).contains("Walk"));
    }

    @Test
    public void aRepeatingReminderIsSavedShownAndEdited() throws Exception {
        Browser b = new Browser();
        b.login("admin", "admin");
        assertTrue(b.get("PG=ADD_EDIT_ELEMENT&ELEMENT_TYPE=R&ACTION=ADD_ELEMENT_PAGE").contains("name=\"FREQ_TYPE\""));
        b.post("/servlet/Webtop", "PG", "ADD_EDIT_ELEMENT", "ELEMENT_TYPE", "R", "ACTION", "SAVE_ELEMENT", "ID", "",
            "SAVE_FOLDER", "", "FROM_CALENDAR", "Y", "NAME", "Calendar test rent", "REMINDER", "Pay the rent",
            "ADDRESSES", "rent@localhost", "FREQ_TYPE", "M", "txtStartDate", "01-Jan-2030", "ST_HOUR", "09",
            "ST_MIN", "00", "ST_AM_PM", "AM", "txtEndDate", "31-Dec-2030", "END_HOUR", "05",
            "END_MIN", "30", "END_AM_PM", "PM", "FREQ_DAYS", "1", "FREQ_HOUR", "2", "FREQ_MIN", "0");
        int id = count("select max(ELEMENT_ID) from ELEMENT where ELEMENT_TYPE_ID = 22 and NAME = ?", "Calendar test rent");
        String view = b.get("PG=VIEW_REMINDER&ID=" + id);
        assertTrue(view, view.contains("Pay the rent"));
        assertTrue(prints(b, view, "R").contains("Pay the rent"));
        assertTrue(view, view.contains("Repeating from 01-Jan-2030 09:00 AM until 31-Dec-2030 05:30 PM,\nevery 1 days 2 hours"));
        String edit = b.get("PG=ADD_EDIT_ELEMENT&ELEMENT_TYPE=R&ACTION=EDIT_ELEMENT&ID=" + id);
        assertTrue(edit, edit.contains("value=\"M\" checked"));
        assertEquals("2", field(edit, "FREQ_HOUR"));
        ReminderFrequency rf = ReminderFrequency.readByElementID(id);
        rf.setLastRunDate(new java.util.Date());
        rf.update();
        assertEquals(1, count("select count(*) from REMINDER_FREQUENCY where LAST_RUN_DATE is not null and EMAIL_TO = ?", "rent@localhost"));
        try {
            assertFalse(AdminTest.newUser(b, "calother").get("PG=VIEW_REMINDER&ID=" + id).contains("Pay the rent"));
        } finally {
            AdminTest.deleteUsers(b, "calother");
        }
        b.get("PG=DELETE_ELEMENT&ELEMENT_ID=" + id + "&THIS_FOLDER_ID=" + field(edit, "SAVE_FOLDER"));
        assertEquals(0, count("select count(*) from REMINDER_FREQUENCY where EMAIL_TO = ?", "rent@localhost"));
    }

    @Test
    public void aDueReminderBecomesOneOutboxMail() throws Exception {
        Browser b = new Browser();
        b.login("admin", "admin");
        String to = "calendar-test@localhost";
        b.post("/servlet/Webtop", "PG", "ADD_EDIT_EMAIL_ACCOUNT", "ACTION", "INSERT", "NAME", "calendar test",
            "EMAIL_ADDRESS", to, "USERNAME", "admin", "PASSWORD", "x", "FIRSTNAME", "Ad", "LASTNAME", "Min",
            "ACCOUNT_TYPE", "P", "POP3_SERVER", "127.0.0.1", "POP3_PORT", "9", "SMTP_SERVER", "127.0.0.1",
            "SMTP_PORT", "9", "PRIMARY_ACCOUNT", "Y");
        int acct = count("select max(EMAIL_ACCOUNT_ID) from EMAIL_ACCOUNT where EMAIL_ADDRESS = ?", to);
        Calendar now = Calendar.getInstance();
        String date = new SimpleDateFormat("d-MM-yyyy").format(now.getTime());
        String add = b.get("PG=ADD_EDIT_ELEMENT&ELEMENT_TYPE=A&ACTION=ADD_ELEMENT_PAGE&DATE=" + date);
        String saved = save(b, date, field(add, "ID"), field(add, "TIME"), new SimpleDateFormat("h").format(now.getTime()),
            "" + now.get(Calendar.MINUTE), new SimpleDateFormat("a").format(now.getTime()), "Dentist", "CREATE_REMINDER", "Y",
            "REMIND_BEFORE", "1");
        String early = save(b, date, field(saved, "ID"), field(add, "TIME"), "12", "00", "AM", "Breakfast"); // keeps the later reminder
        try {
            TaskDefinition task = (TaskDefinition) ServiceManager.taskManager.getTaskDefinitions().get("SendReminders");
            task.runTask();
            task.runTask();
            assertNull(task.getLastError());
            assertEquals(1, count("select count(*) from EMAIL where FOLDER_ID = 6 and RECEIVER = ?", to));
            assertEquals(1, count("select count(*) from REMINDER_FREQUENCY where LAST_RUN_DATE is not null and EMAIL_TO = ?", to));
        } finally {
            b.get("PG=DELETE_APPT&DATE=" + date + "&TIME=" + field(saved, "TIME"));
            b.get("PG=DELETE_APPT&DATE=" + date + "&TIME=" + field(early, "TIME"));
            b.get("PG=DELETE_EMAIL_ACCOUNT&EMAIL_ACCOUNT_ID=" + acct);
            Connection con = ServiceManager.DBConnManager.getConnection();
            try (PreparedStatement st = con.prepareStatement("delete from EMAIL where RECEIVER = ?")) {
                st.setString(1, to);
                st.executeUpdate();
            } finally {
                ServiceManager.DBConnManager.freeConnection(con);
            }
        }
        assertEquals(0, count("select count(*) from REMINDER_FREQUENCY where EMAIL_TO = ?", to));
    }
}
