/*
 * Manages reminder elements: a text body plus one ReminderFrequency row that holds a start date,
 * an end date, a repeat interval in milliseconds, the addresses to notify and a type, where "O"
 * means one time. Install creates a Reminders folder. The add page can be prefilled from one of
 * the account's emails. The edit page breaks the stored dates and interval back into the separate
 * form fields. Saving works the other way: it parses those fields, saves the reminder, then
 * replaces its frequency row. It finishes by closing a calendar popup or by showing the folder
 * listing.
 */
package com.fenvivik.webtop.services;

import com.voightlib.service.ServiceManager;
import com.voightlib.servlets.UserContext;
import com.voightlib.utility.DateFormatter;
import com.fenvivik.webtop.elements.Element;
import com.fenvivik.webtop.elements.ElementType;
import com.fenvivik.webtop.elements.Email;
import com.fenvivik.webtop.elements.Folder;
import com.fenvivik.webtop.elements.Reminder;
import com.fenvivik.webtop.elements.ReminderFrequency;
import com.fenvivik.webtop.people.Account;
import com.fenvivik.webtop.people.EmailAccount;
import com.fenvivik.webtop.requesthandlers.FolderDetail;
import com.fenvivik.webtop.requesthandlers.ReadEmail;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

import javax.mail.internet.MimeMessage;

import org.apache.velocity.VelocityContext;

/**
 * <p>Reminders notify the user via email or an interpreted script of important
 * events at certain times.  The user can specify to receive a reminder every so often,
 * during a certain period, at a certain time</p>
 */
public class ReminderService extends TopService implements WebtopService {

    public static final String REMINDERS = "Reminders";

    /**
     * Conversion units between an interval in milliseconds and the days, hours and minutes form
     * fields; because they are long, multiplying a parsed int by them is done in long arithmetic.
     */
    public static final long MILLIS_IN_MIN = 60 * 1000;
    public static final long MILLIS_IN_HOUR = 60 * MILLIS_IN_MIN;
    public static final long MILLIS_IN_DAY = 24 * MILLIS_IN_HOUR;

    private String name = REMINDERS;
    /**
     * Single-letter code that is also used as the folder type of the Reminders folder created on
     * install.
     */
    private String codeDesignation = "R";
    private String folderDetailTemplate = "/reminders/folderView.vm";
    private String serviceHomeTemplate = "/reminders/home.vm";
    /**
     * Extension that canHandleThis accepts, ignoring case, and the key for the element type when a
     * reminder is saved.
     */
    private String extensionToHandle = "reminder";

    public String getName() {
        return name;
    }

    public String getDefaultFolder() {
        return REMINDERS;
    }

    public String getCodeDesignation() {
        return codeDesignation;
    }

    public Element getServiceElement() {
        return new Reminder();
    }

    public String getFolderDetailTemplate() {
        return folderDetailTemplate;
    }

    public String getServiceHomeTemplate() {
        return serviceHomeTemplate;
    }

    public void installService(Account account) {
        // SQL errors are logged to the error log and stdout and are swallowed, so a failed install
        // leaves the account without a Reminders folder and the caller is not told.
        try {
            Folder topFolder = Folder.readAccountFolder(account);
            topFolder = createFolder(REMINDERS, topFolder, codeDesignation, -1);
        } catch (SQLException e) {
            ServiceManager.errorLog.log("SQLException in installService: " + e.toString());
            System.out.println("SQLException in installService: " + e.toString());
        }
    }

    public boolean canHandleThis(String extension) {
        if (extension != null && extension.equalsIgnoreCase(extensionToHandle)) {
            return true;
        }
        return false;
    }

    /**
     * Takes a fresh Reminder from getServiceElement and reads it by ID; any failure is only
     * logged, and the view template is returned anyway.
     */
    public String serviceElementHandler(int id, VelocityContext context) throws Exception {
        String tmplate = "/reminders/viewReminder.vm";
        try {
            Element element = getServiceElement();
            element.setElementID(id);
            element.read();
            populateContext(element, context);
        } catch (Exception e) {
            String err = "Exception in ReminderService.serviceElementHandler: " + e.toString();
            ServiceManager.errorLog.log(err);
            System.out.println(err);
        }
        return tmplate;
    }

    /**
     * Always puts the account's primary email account into the context, for the template to use
     * when addressing the reminder.
     */
    public String getAddElementPage(UserContext userContext, Account account) throws Exception {
        EmailAccount acct = EmailAccount.readPrimaryAccount(account.getAccountID());
        userContext.context.put("account", acct);
        // FROM_ID is optional; when present it must parse as an integer, or a
        // NumberFormatException escapes.
        String fromID = userContext.request.getParameter("FROM_ID");
        if (fromID != null) {
            Email e = new Email();
            e.setElementID(Integer.parseInt(fromID));
            e.read();
            // Stops one account from prefilling a reminder with another account's email.
            if (e.getAccountID() != account.getAccountID()) {
                throw new Exception("Email " + fromID + " not found for this account");
            }
            Folder f = Folder.read(e.getFolderID());
            // In a folder of type E the email is rebuilt as a MIME message, and its subject and
            // main text prefill the form; in any other folder the stored name and data are used
            // unchanged.
            if (f.getFolderType().equals("E")) {
                MimeMessage msg = Email.createMimeMessage(e.getElementID());
                StringBuffer mainMessage = new StringBuffer();
                // The two lists passed in are discarded, so only the main message text is kept.
                ReadEmail.processMimeMessage(msg, mainMessage, new ArrayList(), new ArrayList());
                userContext.context.put("reminderName", msg.getSubject());
                userContext.context.put("reminderText", mainMessage.toString());
            } else {
                userContext.context.put("reminderName", e.getName());
                userContext.context.put("reminderText", e.getElementData());
            }
        }
        return "/reminders/addReminder.vm";
    }

    /**
     * Unpacks the reminder's frequency into the form fields used by addReminder.vm: single date
     * and time fields for a one-time reminder, or start and end fields plus the interval for a
     * repeating one.
     */
    public String getEditElementPage(Element element, VelocityContext context) throws Exception {
        Reminder reminder = (Reminder) element;
        String tmplate = "/reminders/addReminder.vm";
        try {
            context.put("reminder", reminder);
            context.put("folderID", reminder.getFolderID() + "");
            ReminderFrequency frequency = reminder.getFrequency();
            context.put("frequency", frequency);
            // FROM_CALENDAR is read from the Velocity context, not the request, so the caller must
            // have placed it there for DATE to be set.
            String fromCal = (String) context.get("FROM_CALENDAR");
            if (fromCal != null && fromCal.length() > 0) {
                context.put("DATE", fromCal);
            }
            if (frequency.getReminderType().equals("O")) {
                // The date is cut by position. With a three-letter month, "dd-MMM-yyyy hh:mm aa"
                // puts the first space at 11 and the second at 17. The hour is then characters
                // 12-13, the minutes 15-16 and the AM/PM marker 18-19.
                String dateStr = DateFormatter.dateFormat(frequency.getStartDate(), "dd-MMM-yyyy hh:mm aa");
                int sp1 = dateStr.indexOf(" ");
                int sp2 = dateStr.indexOf(" ", (sp1 + 1));
                context.put("reminderDate", dateStr.substring(0, sp1));
                context.put("hr", dateStr.substring((sp1 + 1), sp1 + 3));
                context.put("mi", dateStr.substring(sp2 - 2, sp2));
                context.put("am_pm", dateStr.substring(sp2 + 1, sp2 + 3));
            } else {
                // get start and end dates - only frequency is reoccurring
                String dateStr = DateFormatter.dateFormat(frequency.getStartDate(), "dd-MMM-yyyy hh:mm aa");
                int sp1 = dateStr.indexOf(" ");
                int sp2 = dateStr.indexOf(" ", (sp1 + 1));
                context.put("startDate", dateStr.substring(0, sp1));
                context.put("st_hr", dateStr.substring((sp1 + 1), sp1 + 3));
                context.put("st_mi", dateStr.substring(sp2 - 2, sp2));
                context.put("st_am_pm", dateStr.substring(sp2 + 1, sp2 + 3));
                // The end date is split the same way into the end_ fields.
                dateStr = DateFormatter.dateFormat(frequency.getEndDate(), "dd-MMM-yyyy hh:mm aa");
                sp1 = dateStr.indexOf(" ");
                sp2 = dateStr.indexOf(" ", (sp1 + 1));
                context.put("endDate", dateStr.substring(0, sp1));
                context.put("end_hr", dateStr.substring((sp1 + 1), sp1 + 3));
                context.put("end_mi", dateStr.substring(sp2 - 2, sp2));
                context.put("end_am_pm", dateStr.substring(sp2 + 1, sp2 + 3));
                // get frequency
                int days = (int) (frequency.getFrequency() / MILLIS_IN_DAY);
                // Example: 93900000 ms gives 1 day with 7500000 left over, which is 2 hours and 5
                // minutes; any seconds are dropped.
                long leftOver = frequency.getFrequency() % MILLIS_IN_DAY;
                int hours = (int) (leftOver / MILLIS_IN_HOUR);
                int minutes = (int)((leftOver % MILLIS_IN_HOUR) / MILLIS_IN_MIN);
                // put frequency in record
                context.put("freq_days", days + "");
                context.put("freq_hrs", hours + "");
                context.put("freq_min", minutes + "");
            }
        } catch (Exception e) {
            // Any failure, such as a null frequency or date, is logged, and the template is still
            // returned with only the fields set before the failure.
            String err = "Exception in ReminderService.getEditElementPage: " + e.toString();
            ServiceManager.errorLog.log(err);
            System.out.println(err);
        }
        return tmplate;
    }

    /**
     * Saves the reminder element first and then its frequency row, which is built from the request
     * parameters; the page returned depends on whether the form came from the calendar.
     */
    public String saveElement(UserContext userContext, Account account) throws Exception {
        String tmplate = null;
        Reminder reminder = new Reminder();
        Folder thisFolder = null;
        String saveFolderID = userContext.request.getParameter("SAVE_FOLDER");
        // A missing or non-numeric SAVE_FOLDER falls back to the account's folder named Reminders.
        if (saveFolderID != null) {
            try {
                thisFolder = Folder.read(Integer.parseInt(saveFolderID));
            } catch (NumberFormatException n) {
                thisFolder = Folder.readFolderByName(account.getAccountID(), REMINDERS);
            }
        } else {
            thisFolder = Folder.readFolderByName(account.getAccountID(), REMINDERS);
        }
        // if this is a new reminder, we have no ID, so check to verify before grabbing parameter
        String reminderStr = userContext.request.getParameter("REMINDER");
        String ID = userContext.request.getParameter("ID");
        if (ID != null && ID.length() > 0) {
            reminder.setElementID(Integer.parseInt(ID));
        }
        reminder.setFolderID(thisFolder.getFolderID());
        reminder.setAccountID(account.getAccountID());
        reminder.setName(userContext.request.getParameter("NAME"));
        reminder.setElementType(ElementType.getElementType(extensionToHandle));
        // REMINDER must be present, because its length becomes the element size.
        reminder.setElementSize(reminderStr.length());
        reminder.setElementDate(new Date());
        reminder.setSender(account.getUsername());
        reminder.setHasRead(true);
        reminder.setHasAttachments(false);
        reminder.setErrorMsg(null);
        // insert or update the reminder
        if (reminder.getElementID() == -1) {
            reminder.insert(reminderStr);
        } else {
            reminder.update(reminderStr);
        }
        // now get current frequency element, insert or update
        String date = null;
        String time = null;
        Date startDate = null;
        Date endDate = null;
        long frequency = 0;
        // FREQ_TYPE must be present; "O" is a one-time reminder, and any other value is treated as
        // repeating.
        if (userContext.request.getParameter("FREQ_TYPE").equals("O")) {     // one time reminder
            date = userContext.request.getParameter("txtRemindDate");   // date
            time = userContext.request.getParameter("HOUR") + ":" +     // time
                    userContext.request.getParameter("MIN") + " " +
                    userContext.request.getParameter("AM_PM");
            // The date and the hour, minute and marker fields are joined into one string before
            // parsing, for example HOUR 09, MIN 30 and AM_PM PM give "09:30 PM" after the date.
            startDate = DateFormatter.parseDate(date + " " + time, "dd-MMM-yyyy hh:mm aaa");
            // A one-time reminder starts and ends at the same moment and keeps an interval of 0.
            endDate = startDate;
        } else {
            // For a repeating reminder the interval is FREQ_DAYS days plus FREQ_HOUR hours plus
            // FREQ_MIN minutes in milliseconds; for example 0, 12 and 30 give 45000000. All three
            // fields must parse as integers.
            date = userContext.request.getParameter("txtStartDate");    // date
            time = userContext.request.getParameter("ST_HOUR") + ":" +  // time
                    userContext.request.getParameter("ST_MIN") + " " +
                    userContext.request.getParameter("ST_AM_PM");
            startDate = DateFormatter.parseDate(date + " " + time, "dd-MMM-yyyy hh:mm aaa");
            date = userContext.request.getParameter("txtEndDate");      // date
            time = userContext.request.getParameter("END_HOUR") + ":" + // time
                    userContext.request.getParameter("END_MIN") + " " +
                    userContext.request.getParameter("END_AM_PM");
            endDate = DateFormatter.parseDate(date + " " + time, "dd-MMM-yyyy hh:mm aaa");
            // now the frequency in millis
            frequency =
                    Integer.parseInt(userContext.request.getParameter("FREQ_DAYS")) * MILLIS_IN_DAY +
                    Integer.parseInt(userContext.request.getParameter("FREQ_HOUR")) * MILLIS_IN_HOUR +
                    Integer.parseInt(userContext.request.getParameter("FREQ_MIN")) * MILLIS_IN_MIN;
        }
        // just delete existing frequency element if it exists and replace with newest
        ReminderFrequency.deleteByElementID(reminder.getElementID());
        // The element ID is read only after the insert or update above; moving this before the
        // save would key the row by the ID the reminder held beforehand.
        ReminderFrequency rf = new ReminderFrequency();
        rf.setElementID(reminder.getElementID());
        rf.setStartDate(startDate);
        rf.setEndDate(endDate);
        // Each save clears the last run date, edits included.
        rf.setLastRunDate(null);
        rf.setFrequency(frequency);
        // The addresses are stored as sent, without checking.
        rf.setEmailTo(userContext.request.getParameter("ADDRESSES"));
        rf.setReminderType(userContext.request.getParameter("FREQ_TYPE"));
        rf.insert();
        String fromCalendar = userContext.request.getParameter("FROM_CALENDAR");
        // A non-empty FROM_CALENDAR means the form was opened from the calendar, so the window is
        // closed instead of showing the folder.
        if (fromCalendar != null && fromCalendar.length() > 0) {
            tmplate = "/closeWindow.vm";
        } else {
            tmplate = FolderDetail.showFolder(userContext, this);
        }
        return tmplate;
    }

    public String getInterpretedTemplate() {
        return "/reminders/interpTemplate.vm";
    }

    /**
     * Unlike the edit page, only the non-zero parts of the interval are put; a one-time reminder,
     * with interval 0, gets none of them. The reminder must have a frequency, or getFrequency
     * below throws.
     */
    public void populateContext(Element e, VelocityContext context) {
        Reminder reminder = (Reminder) e;
        context.put("reminder", reminder);
        context.put("lines", splitLines(reminder.getElementData()));
        ReminderFrequency frequency = reminder.getFrequency();
        context.put("frequency", frequency);
        context.put("folderID", reminder.getFolderID() + "");
        context.put("dateFormatter", new DateFormatter());
        int days = (int) (frequency.getFrequency() / MILLIS_IN_DAY);
        long leftOver = frequency.getFrequency() % MILLIS_IN_DAY;
        int hours = (int) (leftOver / MILLIS_IN_HOUR);
        int minutes = (int) ((leftOver % MILLIS_IN_HOUR) / MILLIS_IN_MIN);
        if (days > 0) {
            context.put("freq_days", days + "");
        }
        if (hours > 0) {
            context.put("freq_hrs", hours + "");
        }
        if (minutes > 0) {
            context.put("freq_min", minutes + "");
        }
    }

}
