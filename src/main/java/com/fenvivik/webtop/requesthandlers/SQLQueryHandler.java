package com.fenvivik.webtop.requesthandlers;

import com.voightlib.exceptions.RequestException;
import com.voightlib.service.ServiceManager;
import com.voightlib.servlets.ContextRequestHandler;
import com.voightlib.servlets.UserContext;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Description: This RequestHandler allows the administrator to perform
 * various SQL based query tasks for the WebTop Application, for both
 * reading and writing data to the database.
 */
public class SQLQueryHandler extends TopRequestHandler implements ContextRequestHandler
{
	/**
	 * <p>Description: This method executes the RequestHandler.
	 *
	 * @param userContext All of the user's data and information contained in the UserContext object.
	 */
	public String execute(UserContext userContext) throws RequestException
	{
		String					query = userContext.request.getParameter("QUERY");
		String					result = null;
		ArrayList				selectResults = null;

		// If there is a query, then run it
		if (query != null && query.length() > 0) {
			Connection con = null;

			// First get a database connection
			if ((con = ServiceManager.DBConnManager.getConnection()) == null) {
				result = "Unable to retrieve a database conection!";
			} else {
					
				try {
					// Execute the query based on what type it is (i.e. select or update)
					if (query.toLowerCase().startsWith("select ")) {
						selectResults = runSelect(query, con);
						userContext.context.put("selectResults", selectResults);
					} else {
						result = runUpdate(query, con);
					}
				} catch (Exception e) {
					result = "An error was generated from your last query: " + e.toString();
				} finally {
					// Free the database connection no matter what
					ServiceManager.DBConnManager.freeConnection(con);
				}
			}
		}
		// Pass along results to the client for displaying
		userContext.context.put("QUERY", query);
		userContext.context.put("result", result);
		return "/admin/queryTool.vm";
	}
	
	
	private ArrayList runSelect(String query, Connection con) throws Exception
	{
		int					totalRecords = 0;
		
		// Scrollable types are needed to get the size of the result set
		Statement stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		stmt.executeQuery(query);
		ResultSet rs = stmt.getResultSet();
		ResultSetMetaData metaData = rs.getMetaData();
		int totalColumns = metaData.getColumnCount();
		ArrayList columnNames = new ArrayList(totalColumns);
		ArrayList columnTypes = new ArrayList(totalColumns);
		
		for (int i = 1; i <= totalColumns; i++) {
			if (metaData.getColumnName(i) != null) {
				columnNames.add(metaData.getColumnName(i));
				columnTypes.add(metaData.getColumnTypeName(i));
			} else {
				columnNames.add("Column_" + i);
				columnTypes.add("unknown");
			}
		}

		// Move the cursor to the last row to get the size
		rs.last();
		totalRecords = rs.getRow();
		rs.beforeFirst();
		ArrayList results = new ArrayList(totalRecords);
		results.add(columnNames);
		results.add(columnTypes);

		// Retrieve data entry by entry
		while(rs.next()) {
			ArrayList row = new ArrayList(totalColumns);
			for (int j = 1; j <= totalColumns; j++) {
				if (rs.getString(j) != null) {
					row.add(rs.getString(j));
				} else {
					row.add(new String("&nbsp;"));
				}
			}
			if (row.size() > 0) {
				results.add(row);
			}
		}

		if (rs != null)   rs.close();
		if (stmt != null) stmt.close();

		return results;
	}


	private String runUpdate(String query, Connection con) throws Exception
	{
		String results = "";
		StringTokenizer tokenizer = new StringTokenizer(query, ";");
		ArrayList updates = new ArrayList();
		while (tokenizer.hasMoreTokens()) {
			updates.add(tokenizer.nextToken());
		}
		
		String singleQuery = null;
		Statement stmt = null;
		
		for (int i = 0; i < updates.size(); i++) {
			singleQuery = (String)updates.get(i);
			stmt = con.createStatement();
			int rows = stmt.executeUpdate(singleQuery);
			results += rows + " rows affected...<br>\n";
			stmt.close();
		}
		return results;
	}
	
}
