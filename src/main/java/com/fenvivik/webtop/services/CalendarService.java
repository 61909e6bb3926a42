package com.fenvivik.webtop.services;

import com.voightlib.service.ServiceManager;
import com.voightlib.servlets.UserContext;
import com.voightlib.utility.DateFormatter;
import com.fenvivik.webtop.calendar.Appointment;
import com.fenvivik.webtop.calendar.CalendarDate;
import com.fenvivik.webtop.elements.Element;
import com.fenvivik.webtop.elements.ElementType;
import com.fenvivik.webtop.elements.Folder;
import com.fenvivik.webtop.elements.Reminder;
import com.fenvivik.webtop.elements.ReminderFrequency;
import com.fenvivik.webtop.people.Account;
import com.fenvivik.webtop.people.EmailAccount;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.apache.velocity.VelocityContext;

public class CalendarService extends TopService implements WebtopService {
  public static final long ONE_DAY = 86400000;
  public static final int ONE_HOUR = 3600000;
  public static final String CALENDAR = "Calendar";
  
  private String name = CALENDAR;
  private String codeDesignation = "A";
  private String folderDetailTemplate = null;
  private String serviceHomeTemplate = "/calendar/home.vm";
  private String extensionToHandle = "calendar";

  /**
   * Constructor
   */
  public CalendarService() {
    super();
  }
  
  /**
   * Get the name of this service.
   */
  public String getName() {
    return name;
  }
  
  /**
   * Get the default (top-level) folder. For instance, this might be "Documents" for a
   * service like documents that could read a folder of subfolders.
   */
  public String getDefaultFolder() {
    return CALENDAR;
  }
  
  /**
   * Get the code designation for this service. This is a single letter (either capital 
   * or lowercase) that will be used in the links to display this service's files.
   */
  public String getCodeDesignation() {
    return codeDesignation;
  }

  /**
   * Get the service element that is handled by this service.
   */
  public Element getServiceElement() {
    return new CalendarDate();
  }
  
  /**
   * Get the template to use for displaying this service's folder detail.
   */
  public String getFolderDetailTemplate() {
    return folderDetailTemplate;
  }
  
  
  /**
   * Get the template for this service's home page.
   */
  public String getServiceHomeTemplate() {
    return serviceHomeTemplate;
  }
  
  public String getDefaultSortDirection() {
    return "asc";
  }

  /**
   * Setup anything this service needs to run - databases, configuration data. This 
   * will be called when a new account is added.
   */
  public void installService(Account account) {
    try {
      Folder topFolder = Folder.readAccountFolder(account);
      topFolder = createFolder(CALENDAR, topFolder, codeDesignation, -1);
    }
    catch(SQLException e) {
      ServiceManager.errorLog.log("SQLException in installService: " + e.toString());
      System.out.println("SQLException in installService: " + e.toString());
    }
  }

  /**
   * Determine whether this service handles the extension passed in.
   */
  public boolean canHandleThis(String extension) {
    if (extension!=null && extension.equalsIgnoreCase(extensionToHandle)) return true;
    return false;
  } 

  /**
   * Handle services for this element. This is for situations like calendar, where some
   * typical operations can be run on this element (add an entry, edit an entry, delete
   * an entry).
   */
  public String serviceElementHandler(int id, VelocityContext context) throws Exception {
    String tmplate = "/calendar/viewDate.vm";
    return tmplate;
  }

  /**
   * Get the template to use for adding an element. This will be an add/edit
   * page for a contact or calendar entry. If the service doesn't need to add
   * elements here it will show a blank form and use the saveElement method 
   * to do its processing.
   */  
  public String getAddElementPage(UserContext userContext, Account account) throws Exception {
    String tmplate = "/calendar/addAppt.vm";
    Date dt = DateFormatter.parseDate(userContext.request.getParameter("DATE"), 
                                                     "dd-MM-yyyy");
    CalendarDate date = new CalendarDate();
    date.setAccountID(account.getAccountID());
    date.setElementDate(dt);
    date.read();
    userContext.context.put("date", date);
    userContext.context.put("TIME", dt.getTime()+"");
    return tmplate;
  }
  
  /**
   * Get the template to use for editing an element. This will be an add/edit
   * page for a contact or calendar entry. If the service doesn't need to add
   * elements here it will not show anything.
   */  
  public String getEditElementPage(Element date, VelocityContext context) throws Exception {
    String tmplate = "/calendar/addAppt.vm";
    String time = (String) context.get("TIME");
    Date apptTime = new Date(Long.parseLong(time));
    String str = DateFormatter.dateFormat(apptTime, "h mm a");

    int indx = str.indexOf(" ");
    context.put("hour", str.substring(0, indx));
    int next = str.indexOf(" ", indx+1);
    context.put("min", str.substring(indx+1, next));
    context.put("am_pm", str.substring(next+1));

    context.put("date", date);
    context.put("appt", Appointment.findAppointment((CalendarDate) date, time));
    context.put("niceDate", DateFormatter.dateFormat(date.getElementDate(), "EEE, MMM d, yyyy"));
    return tmplate;
  }

  /**
   * Save a new element. This is for when a new element or an edited element is submitted.
   */
  public String saveElement(UserContext userContext, Account account) throws Exception {
    String tmplate = "/calendar/addAppt.vm";
    TimeZone tz = (TimeZone) userContext.session.getAttribute("timezone");
    int elementID = Integer.parseInt(userContext.request.getParameter("ID"));
    int hour, minute;
    Calendar apptDate = Calendar.getInstance();
    apptDate.setTime(new Date(Long.parseLong(userContext.request.getParameter("TIME"))));
    hour = Integer.parseInt(userContext.request.getParameter("HOUR"));
    minute = Integer.parseInt(userContext.request.getParameter("MIN"));
    apptDate.set(Calendar.HOUR, hour % 12);
    apptDate.set(Calendar.MINUTE, minute);
    if (userContext.request.getParameter("AM_PM").equals("AM")) {
      apptDate.set(Calendar.AM_PM, Calendar.AM);
    }
    else {
      apptDate.set(Calendar.AM_PM, Calendar.PM);
    }
    Appointment newAppt =  new Appointment(apptDate.getTime().getTime(), 
                                           userContext.request.getParameter("APPT_TEXT"));

    Folder f = Folder.readFolderByName(account.getAccountID(), getDefaultFolder());
    CalendarDate date = new CalendarDate();
    date.setAccountID(account.getAccountID());
    if(userContext.request.getParameter("CREATE_REMINDER")!=null) {
      Reminder reminder = createReminder(newAppt, f, tz, account, 
                  Integer.parseInt(userContext.request.getParameter("REMIND_BEFORE")));
      newAppt.setReminderID(reminder.getElementID());
    }
    String apptStr = newAppt.toString();
    apptDate.set(Calendar.HOUR, 0);
    apptDate.set(Calendar.MINUTE, 0);
    apptDate.set(Calendar.AM_PM, Calendar.AM);
    date.setElementDate(apptDate.getTime());
    if (elementID==-1) {
      date.setFolderID(f.getFolderID());
      date.setName(apptDate.getTime().toString());
      date.setElementType(ElementType.read(21));
      date.setElementSize(apptStr.length());
      date.insert(apptStr);
      userContext.context.put("refreshMiniCalendar", "Y");
    }
    else {
      date.read();
      if (date.getElementData().length()==0) {
        userContext.context.put("refreshMiniCalendar", "Y");
      }
      String newElementData = Appointment.addAppointment(date.getElementData(), newAppt);
      date.setElementSize(newElementData.length());
      date.update(newElementData);
    }
    CalendarDate dt = new CalendarDate();
    dt.setElementID(date.getElementID());
    apptDate.set(Calendar.HOUR, hour % 12);
    apptDate.set(Calendar.MINUTE, minute);
    if (userContext.request.getParameter("AM_PM").equals("AM")) {
      apptDate.set(Calendar.AM_PM, Calendar.AM);
    }
    else {
      apptDate.set(Calendar.AM_PM, Calendar.PM);
    }
    userContext.context.put("date", dt);
    userContext.context.put("TIME", apptDate.getTime().getTime()+"");
    userContext.context.put("refreshTimelist", "Y");
    userContext.context.put("niceDate", 
        DateFormatter.dateFormat(date.getElementDate(), "EEE, MMM d, yyyy"));
    return tmplate;
  }
  
  private Reminder createReminder(Appointment appt, Folder f, TimeZone tz, Account account, 
                                             int minutesBefore) throws Exception {
    Reminder reminder = new Reminder();
    Date apptDate = new Date(appt.getTime() - (minutesBefore*60000));
    reminder.setFolderID(f.getFolderID());
    reminder.setAccountID(account.getAccountID());
    reminder.setName("Appointment reminder: "+DateFormatter.dateFormat(apptDate, 
                                                             "EEE, MMM d, yyyy"));
    reminder.setElementType(ElementType.read(22));
    reminder.setElementSize(appt.getApptText().length());
    reminder.setElementDate(new Date());
    reminder.setSender(account.getUsername());
    reminder.setHasRead(true);
    reminder.setHasAttachments(false);
    reminder.setErrorMsg(null);
    reminder.insert(appt.getApptText());
    EmailAccount primary = EmailAccount.readPrimaryAccount(account.getAccountID());
    ReminderFrequency rf = new ReminderFrequency();
    rf.setElementID(reminder.getElementID());
    rf.setStartDate(apptDate);
    rf.setEndDate(apptDate);
    rf.setLastRunDate(null);
    rf.setFrequency(0);
    rf.setEmailTo(primary.getEmailAddress());
    rf.setReminderType("O");
    rf.insert();
    return reminder;
  }


  /**
   * Get the template for showing the element.
   */
  public String getInterpretedTemplate() {
    return "/calendar/interpTemplate.vm";
  }

  /**
   * Do any methods for preparing context (adding calculated fields).
   */
  public void populateContext(Element e, VelocityContext context) {
    CalendarDate dt = (CalendarDate) e;
    TimeZone tz = (TimeZone) context.get("timezone");
    context.put("date", dt);
    context.put("dateFormatter", new DateFormatter());
    context.put("timeList", createTimeList(dt, tz, true));
    context.put("niceDate", DateFormatter.dateFormat(e.getElementDate(), "EEE, MMM d, yyyy"));
  }

  private ArrayList createTimeList(CalendarDate c, TimeZone tz, boolean fillInBlanks) {
    ArrayList timeList = new ArrayList();
    Appointment appt;
    ArrayList appts = Appointment.parseAppointments(c.getElementData());
    Calendar cal;
    long tim;
    HashMap usedDate = new HashMap();
    if(appts!=null) {
      for(int i = 0; i < appts.size(); i++) {
        appt = (Appointment) appts.get(i);
        timeList.add(appt);
        usedDate.put(appt.getTime()+"", "Y");
      }
    }
    if (fillInBlanks) {
      cal = Calendar.getInstance();
      cal.setTime(c.getElementDate());
      for (int i = 0; i < 24; i++) {
        tim = cal.getTime().getTime();
        if(usedDate.get(tim+"")==null) {
          timeList.add(new Appointment(tim, ""));
        }
        cal.add(Calendar.MILLISECOND, ONE_HOUR);
      }
    }
    Collections.sort(timeList, new Appointment());
    return timeList;
  }
}
