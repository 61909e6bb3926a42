package com.fenvivik.webtop.requesthandlers;

import com.voightlib.exceptions.RequestException;
import com.voightlib.service.ServiceManager;
import com.voightlib.servlets.ContextRequestHandler;
import com.voightlib.servlets.UserContext;
import com.voightlib.utility.DateFormatter;
import com.fenvivik.webtop.utility.Constants;

import java.util.Date;

/**
 * <p>Description: ServerTime supplies the periodic refresh screen with the
 * user's refresh rate, the server's current date and time and the
 * application name.
 */
public class ServerTime extends TopRequestHandler implements ContextRequestHandler
{
	public static final int		DEFAULT_REFRESH_TIME = 30000;		// 30 seconds

	/**
	 * <p>Description: This method executes the RequestHandler.
	 *
	 * @param userContext All of the user's data and information contained in the UserContext object.
	 */
	public String execute(UserContext userContext) throws RequestException
	{
		String				tmplate = "/serverTime.vm";

		int					refreshTime = DEFAULT_REFRESH_TIME;
		String				refreshTimeStr = (String)userContext.session.getAttribute("S_REFRESH_RATE");

		if (refreshTimeStr != null) {
			refreshTime = Integer.parseInt(refreshTimeStr);
		}

		Date				now = new Date();
		userContext.context.put("refreshTime", refreshTime + "");			// The current refresh rate set for the user
		userContext.context.put("systemUrl", ServiceManager.props.getProperty("serverURL"));
		userContext.context.put("serverDate", DateFormatter.dateFormat(now, "MMMMM dd, yyyy"));
		userContext.context.put("serverTime", DateFormatter.dateFormat(now, "hh:mm:ss aa"));
		if (userContext.request.getParameter("ADMIN") != null) {
			userContext.context.put("admin", "yep");
		}

		String				appStr = ServiceManager.props.getProperty("appName") + " " + Constants.version;
		userContext.context.put("appName", appStr);

		return tmplate;
	}
}
