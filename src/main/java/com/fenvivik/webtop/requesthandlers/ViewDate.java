/*
 * Prepares a calendar day for the session account in one of two views. When ACTION is present,
 * runTimeList reads the day and passes it to the service registered as "A" for a time list.
 * Otherwise runViewDate reads it for the plain day view. Both parse DATE as dd-MM-yyyy and put the
 * raw string back into the context as DATE. On an error the day view template is kept and the
 * error is logged.
 */
package com.fenvivik.webtop.requesthandlers;

import com.voightlib.exceptions.RequestException;
import com.voightlib.service.ServiceManager;
import com.voightlib.servlets.ContextRequestHandler;
import com.voightlib.servlets.UserContext;
import com.voightlib.utility.DateFormatter;
import com.fenvivik.webtop.calendar.CalendarDate;
import com.fenvivik.webtop.people.Account;
import com.fenvivik.webtop.services.WebtopService;
import com.fenvivik.webtop.services.WebtopServiceManager;

import java.util.TimeZone;

import org.apache.velocity.VelocityContext;

public class ViewDate extends TopRequestHandler implements ContextRequestHandler
{
	public String execute(final UserContext userContext) throws RequestException
	{
		String tmplate = "/calendar/viewDate.vm";
		final Account account = (Account) userContext.session.getAttribute("ACCOUNT");
		final TimeZone tz = (TimeZone) userContext.session.getAttribute("timezone");
		String dateParam = userContext.request.getParameter("DATE");
		try
		{
			// Any ACTION value, even an empty one, selects the time list.
			if (userContext.request.getParameter("ACTION") != null)
			{
				tmplate = ViewDate.runTimeList(dateParam, tz, account, userContext.context);
			}
			else
			{
				tmplate = ViewDate.runViewDate(dateParam, account, userContext.context);
			}
		}
		catch (final Exception e)
		{
			final String err = "Exception in ViewDate: " + e.toString();
			ServiceManager.errorLog.log(err);
			System.out.println(err);
		}
		final String popup = userContext.request.getParameter("POPUP");
		// Set after the try, so POPUP still reaches a page rendered after a failure; an empty
		// value is ignored here.
		if (popup != null && popup.length() > 0)
		{
			userContext.context.put("POPUP", "Y");
		}
		return tmplate;
	}

	public static String runViewDate(final String dt, final Account account, final VelocityContext context)
			throws Exception
	{
		final CalendarDate date = new CalendarDate(dt, "dd-MM-yyyy");
		// The account ID is set before read is called, so the read has it available.
		date.setAccountID(account.getAccountID());
		date.read();
		context.put("date", date);
		context.put("DATE", dt);
		return "/calendar/viewDate.vm";
	}

	public static String runTimeList(final String dt, final TimeZone tz, final Account account,
			final VelocityContext context) throws Exception
	{
		final WebtopService service = (WebtopService) WebtopServiceManager.services.get("A");
		final CalendarDate date = new CalendarDate(dt, "dd-MM-yyyy");
		date.setAccountID(account.getAccountID());
		// Uses read(true), unlike the plain read() in runViewDate.
		date.read(true);
		// Formats the day's date with weekday and month names for the heading.
		context.put("thisDate", DateFormatter.dateFormat(date.getElementDate(), "EEE, MMM d, yyyy"));
		context.put("timezone", tz);
		service.populateContext(date, context);
		context.put("DATE", dt);
		context.put("date", date);
		return "/calendar/timeList.vm";
	}
}
