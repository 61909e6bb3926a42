/*
 * Removes the appointment at TIME, given in milliseconds, from the user's calendar entry for that
 * day. It deletes the entry when no appointment text is left and otherwise saves the rest, then
 * rebuilds the time list for the DATE parameter in the session's time zone.
 */
package com.fenvivik.webtop.requesthandlers;

import com.voightlib.exceptions.RequestException;
import com.voightlib.service.ServiceManager;
import com.voightlib.servlets.ContextRequestHandler;
import com.voightlib.servlets.UserContext;
import com.fenvivik.webtop.calendar.CalendarDate;
import com.fenvivik.webtop.people.Account;

import java.util.Date;
import java.util.TimeZone;

/**
 * An appointment is removed from a calendar string of a CalendarDate.
 * If CalendarDate element_data is blank, delete it
 * otherwise, save the removal
 */
public class DeleteAppointment extends TopRequestHandler implements ContextRequestHandler 
{
  public DeleteAppointment() 
  {	;   }

  public String execute(UserContext userContext) throws RequestException
  {
    String tmplate = null;
    Account account = (Account) userContext.session.getAttribute("ACCOUNT");
    // Parsed outside the try, so a missing or non-numeric TIME reaches the caller as a
    // NumberFormatException instead of being logged.
    long time = Long.parseLong(userContext.request.getParameter("TIME"));
    Date apptDate = new Date(time);
    try
    {
      CalendarDate calDate = new CalendarDate();
      calDate.setAccountID(account.getAccountID());
      calDate.setElementDate(apptDate);
      // The entry is looked up by account and date, so both must be set before read.
      calDate.read();
      calDate.removeAppointment(apptDate);
      if (calDate.getElementData().length() == 0) 
      { calDate.delete(); }
      else 
      { calDate.update(calDate.getElementData()); }
      // The emptiness check is repeated after the delete or update; an emptied day sets
      // refreshMiniCalendar in the context.
      if (calDate.getElementData().length() == 0)
      { userContext.context.put("refreshMiniCalendar", "Y"); }
      tmplate = ViewDate.runTimeList(userContext.request.getParameter("DATE"),
              (TimeZone) userContext.session.getAttribute("timezone"), account, userContext.context);
    }
    catch (Exception e)
    { ServiceManager.errorLog.log("Error in DeleteAppointment: " + e.toString()); }
    return tmplate;
  }
}
