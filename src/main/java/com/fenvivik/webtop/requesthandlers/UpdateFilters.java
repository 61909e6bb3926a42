/*
 * Applies a mail-filter change for the session account, then hands off to EmailOptions to rebuild
 * the options page and returns that template. OPTION_ACTION "ACTIVE" rewrites every filter's
 * active flag from checkbox-style parameters. "SEQUENCE" moves one filter up or down by swapping
 * sequence numbers with its neighbour. Errors are logged, not thrown, and in that case the
 * template is null.
 */
package com.fenvivik.webtop.requesthandlers;

import com.voightlib.exceptions.RequestException;
import com.voightlib.service.ServiceManager;
import com.voightlib.servlets.ContextRequestHandler;
import com.voightlib.servlets.UserContext;
import com.fenvivik.webtop.filters.MailFilter;
import com.fenvivik.webtop.people.Account;

import java.sql.SQLException;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

public class UpdateFilters extends TopRequestHandler implements ContextRequestHandler
{
	public String execute(final UserContext userContext) throws RequestException
	{
		String tmplate = null;
		final String action = userContext.request.getParameter("OPTION_ACTION");
		final Account account = (Account) userContext.session.getAttribute("ACCOUNT");
		try
		{
			if (action != null)
			{
				if (action.equals("ACTIVE"))
				{
					updateActiveFilters(account, userContext.request);
				}
				else if (action.equals("SEQUENCE"))
				{
					updateSequence(account, userContext.request);
				}
			}
			tmplate = new EmailOptions().execute(userContext);
		}
		catch (final Exception e)
		{
			final String err = "Exception in UpdateFilters: " + e.toString();
			ServiceManager.errorLog.log(err);
			System.out.println(err);
		}
		return tmplate;
	}

	public void updateActiveFilters(final Account account, final HttpServletRequest req) throws SQLException
	{
		MailFilter filter = null;
		String name;
		final ArrayList filters = MailFilter.readAll(account.getAccountID());
		for (int i = 0; i < filters.size(); i++)
		{
			filter = (MailFilter) filters.get(i);
			// Each filter is reset first, so one whose ACTIVE_<id> parameter is absent ends
			// inactive, while any value, even an empty one, makes it active. Every filter is
			// written back, changed or not.
			filter.setActive(false);
			name = "ACTIVE_" + filter.getMailFilterID();
			if (req.getParameter(name) != null)
			{
				filter.setActive(true);
			}
			filter.update();
		}
	}

	public void updateSequence(final Account account, final HttpServletRequest req) throws SQLException
	{
		final MailFilter filter = MailFilter.read(Integer.parseInt(req.getParameter("ID")));
		final String direction = req.getParameter("SEQ");
		final int totalFilters = MailFilter.readFilterCount(account.getAccountID());
		int sequence = filter.getSequence();
		// A filter belonging to another account is left unchanged, and no error is raised.
		if (filter.getAccountID() == account.getAccountID())
		{
			// "U" moves the filter toward sequence 1; any other value moves it down.
			if (direction.equals("U"))
			{
				sequence = sequence - 1;
			}
			else
			{
				sequence = sequence + 1;
			}
			// Clamps the result to 1..totalFilters, e.g. sequence 1 moved up gives 0, which is
			// clamped back to 1.
			if (sequence < 1)
			{
				sequence = 1;
			}
			else if (sequence > totalFilters)
			{
				sequence = totalFilters;
			}
			filter.setSequence(sequence);
			final MailFilter swapFilter = MailFilter.readBySequence(account.getAccountID(), sequence);
			if (swapFilter == null)
				return;
			// After clamping, the target slot can hold the filter itself, e.g. the last of 5 moved
			// down stays at 5; in that case nothing is saved.
			if (swapFilter.getMailFilterID() == filter.getMailFilterID())
			{
				return;
			}
			//now swap the two filters
			if (direction.equals("U"))
			{
				swapFilter.setSequence(sequence + 1);
			}
			else
			{
				swapFilter.setSequence(sequence - 1);
			}
			filter.update();
			swapFilter.update();
		}
	}
}
