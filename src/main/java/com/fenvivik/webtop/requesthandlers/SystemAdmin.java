/*
 * Fills the Velocity context for the admin status pages and returns the template to render. With
 * no TYPE it adds the total stored element size plus heap figures. TASK adds task definitions plus
 * heap figures, and DB adds connection-pool counts and the JDBC settings. Each helper only adds
 * context entries, so their calls do not depend on one another, and any failure is rethrown as a
 * RequestException.
 */
package com.fenvivik.webtop.requesthandlers;

import com.voightlib.exceptions.RequestException;
import com.voightlib.service.ServiceManager;
import com.voightlib.service.tasks.TaskDefinition;
import com.voightlib.servlets.ContextRequestHandler;
import com.voightlib.servlets.UserContext;
import com.voightlib.utility.HTMLHelper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.velocity.VelocityContext;

public class SystemAdmin extends TopRequestHandler implements ContextRequestHandler
{
	public String execute(final UserContext userContext) throws RequestException
	{
		String tmplate = "/admin/sysadmin.vm";
		final String typ = userContext.request.getParameter("TYPE");
		try
		{
			// An unrecognised TYPE keeps the default template and adds no data.
			if (typ != null)
			{
				if (typ.equals("TASK"))
				{
					getTaskStatus(userContext.context);
					getVMMemory(userContext.context);
					tmplate = "/admin/taskStatus.vm";
				}
				else if (typ.equals("DB"))
				{
					getConnectionMonitorInfo(userContext.context);
					tmplate = "/admin/dbConnections.vm";
				}
				else if (typ.equals("SHUTDOWN"))
				{
					System.exit(0);
				}
			}
			else
			{
				getTotalSpace(userContext.context);
				getVMMemory(userContext.context);
			}
		}
		catch (final Exception e)
		{
			throw new RequestException("Exception caught in SystemAdmin: " + e.toString());
		}
		return tmplate;
	}

	private void getTotalSpace(final VelocityContext context) throws Exception
	{
		Connection con = null;
		// When no connection is returned, nothing is queried and nothing needs freeing.
		if ((con = ServiceManager.DBConnManager.getConnection()) == null)
		{
			throw new Exception("Unable to retrieve database connection!");
		}
		try
		{
			final Statement stmt = con.createStatement();
			// Sums ELEMENT_SIZE over every row of ELEMENT with no owner filter, so the figure
			// covers all accounts.
			final ResultSet rset = stmt.executeQuery("select sum(ELEMENT_SIZE) from ELEMENT");
			if (rset.next())
			{
				// numToBytes turns the raw byte count into display text; when there is no result
				// row the key is simply absent.
				context.put("totalSpace", HTMLHelper.numToBytes(rset.getLong(1)));
			}
			rset.close();
			stmt.close();
		}
		catch (final SQLException e)
		{
			throw new Exception("SQLException in SystemAdmin.getTotalSpace(): " + e.toString());
		}
		finally
		{
			// Runs after success and after an SQLException alike, returning the connection to the
			// pool.
			ServiceManager.DBConnManager.freeConnection(con);
		}
	}

	private void getTaskStatus(final VelocityContext context) throws Exception
	{
		final HashMap taskDef = ServiceManager.taskManager.getTaskDefinitions();
		final ArrayList tasks = new ArrayList();
		TaskDefinition td = null;
		// Collects only the map's values, in HashMap iteration order, which is unspecified.
		for (final Iterator it = taskDef.keySet().iterator(); it.hasNext();)
		{
			td = (TaskDefinition) taskDef.get(it.next());
			tasks.add(td);
		}
		context.put("tasks", tasks);
	}

	private void getConnectionMonitorInfo(final VelocityContext context) throws Exception
	{
		final int activeConns = ServiceManager.DBConnManager.getUseCount();
		final int availableConns = ServiceManager.DBConnManager.getSize();
		context.put("totalConnections", availableConns + "");
		context.put("connectionsInUse", activeConns + "");
		// Free connections are the pool size minus those in use, e.g. a size of 10 with 3 in use
		// gives "7".
		final int available = availableConns - activeConns;
		context.put("connectionsAvailable", available + "");
		context.put("driver", ServiceManager.props.getProperty("jdbcdriver"));
		context.put("connectionString", ServiceManager.props.getProperty("jdbcURL"));
		context.put("username", ServiceManager.props.getProperty("dbuser"));
		// Concatenating with "" turns a missing property into the text "null".
		context.put("minimumConnections", ServiceManager.props.getProperty("minConnections") + "");
		context.put("maximumConnections", ServiceManager.props.getProperty("maxConnections") + "");
	}

	private void getVMMemory(final VelocityContext context) throws Exception
	{
		final Runtime rt = Runtime.getRuntime();
		// totalMemory is the heap the JVM currently reserves and freeMemory is the unused part of
		// it; neither is the maximum heap.
		context.put("totalVMMemory", HTMLHelper.numToBytes(rt.totalMemory()));
		context.put("freeVMMemory", HTMLHelper.numToBytes(rt.freeMemory()));
	}
}
