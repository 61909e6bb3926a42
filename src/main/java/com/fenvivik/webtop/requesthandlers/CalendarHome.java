/*
 * Prepares the calendar month view. It builds a CalendarObj for the month containing DATE
 * (dd-MM-yyyy), or for the current month if DATE is absent, plus smaller ones for the previous and
 * next months. It also puts the labels that the header and side links use into the context. A
 * TEMPLATE parameter replaces the default /calendar/main.vm.
 */
package com.fenvivik.webtop.requesthandlers;

import com.voightlib.exceptions.RequestException;
import com.voightlib.servlets.ContextRequestHandler;
import com.voightlib.servlets.UserContext;
import com.voightlib.utility.DateFormatter;
import com.voightlib.utility.StrLib;
import com.fenvivik.webtop.calendar.CalendarObj;
import com.fenvivik.webtop.people.Account;

import java.text.ParseException;
import java.util.Calendar;
import java.util.TimeZone;

public class CalendarHome extends TopRequestHandler implements ContextRequestHandler
{
	public String execute(UserContext userContext) throws RequestException
	{
		String tmplate = userContext.request.getParameter("TEMPLATE");
    TimeZone tz = (TimeZone)userContext.session.getAttribute("timezone");
    Account account = (Account)userContext.session.getAttribute("ACCOUNT");

    Calendar reallyToday = Calendar.getInstance();
    Calendar today = Calendar.getInstance();

    try
    {
      String dateStr = userContext.request.getParameter("DATE");
      if(dateStr != null)
        today.setTime(DateFormatter.parseDate(dateStr,"dd-MM-yyyy"));
    }
    catch(ParseException e)
    {
      throw new RequestException("Unable to parse date in CalendarHome: "+e.toString());
    }

    userContext.context.put("calendar",new CalendarObj(today,true,true,account.getAccountID()));

    // set some special variables for the header
    int year = today.get(Calendar.YEAR);
    // The month is 0-based in Calendar, hence the +1. Viewing month 3 of year Y gives prevYear
    // "3-" + (Y-1) and nextYear "3-" + (Y+1).
    String monDay = (today.get(Calendar.MONTH)+1)+"-";

    // only mark today's date when the current month is being viewed
    if(today.get(Calendar.MONTH) == reallyToday.get(Calendar.MONTH) &&
      today.get(Calendar.YEAR) == reallyToday.get(Calendar.YEAR))
      userContext.context.put("todaysDate",new Integer(reallyToday.get(Calendar.DAY_OF_MONTH)));

    userContext.context.put("thisMonthDate",DateFormatter.dateFormat(today.getTime(),"MM-yyyy"));
    userContext.context.put("prevYear",monDay+(year-1));
    userContext.context.put("nextYear",monDay+(year+1));

    // set some special variables for the side listings
    today.add(Calendar.MONTH,-1);
    userContext.context.put("prevMonthDate",DateFormatter.dateFormat(today.getTime(),"MM-yyyy"));
    userContext.context.put("previousMonth",new CalendarObj(today,false,false,0));
    today.add(Calendar.MONTH,2);
    userContext.context.put("nextMonthDate",DateFormatter.dateFormat(today.getTime(),"MM-yyyy"));
    userContext.context.put("nextMonth",new CalendarObj(today,false,false,0));

		userContext.context.put("strlib",new StrLib());

		if(tmplate == null)
			tmplate = "/calendar/main.vm";

    return tmplate;
	}
}
