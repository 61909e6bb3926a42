package com.fenvivik.webtop.servlets;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

public class Install extends HttpServlet {
	String installationPath = null;


	/**
	 * Post requests to servlet are handled the same as GET requests
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse res) {
		doGet(req, res);
	}


	/**
	 * Entry into servlet processing
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse res) {
		Properties props = new Properties();
		PrintWriter pw = null;

		/** wrap everything in a big-ol' catch statement to
		 *  catch any exceptions */
		try {
			pw = res.getWriter();

			// get the installation path and append a forward slash
			installationPath = req.getParameter("INSTALL_PATH") + "/";
			if (!new File(installationPath).getCanonicalFile().toPath().startsWith(new File("").getCanonicalFile().toPath()))
				throw new Exception("Installation path outside of " + new File("").getCanonicalPath());

			// save properties
			setProperties(props, installationPath, req);
			saveProperties(props, installationPath);

			// write the jetty.xml settings file
			setJettySettings(installationPath, req);

			// It worked!  Let's give the user a final success page!!
			res.setContentType("text/html");
			showFinalPage(pw, req.getParameter("SERVER_URL"));

			// Ok.  Installation is done.  Let's get rid of the index.html page
			// so clients can't get back here!
			File oldIndex = new File(installationPath + "htdocs/index.html");
			File newIndex = new File(installationPath + "htdocs/index-new.html");

			oldIndex.delete();				// delete the old index.html page
			newIndex.renameTo(oldIndex);	// Rename "index-new.html" to "index.html"

			/** flush the writer stream just to ensure the
			 *  HTML page gets sent back to the client before
			 *  we close down the server */
			pw.flush();

			/** shut down the server */
			System.exit(0);
		}

		// Installation failed
		catch (Exception e) {
			res.setContentType("text/html");
			pw.println("<html><head><LINK rel=\"stylesheet\" type=\"text/css\" href=\"/webtop.css\"></head>");
			pw.println("<body bgcolor=\"#ffffff\">");
			pw.println("<font size=\"5\" color=\"#770000\"><b>Error writing to your Webtop configuration file!</b></font><hr>");
			pw.println("<font size=\"4\"><b>Please verify that the \"installation path\" you entered is correct.  Also, ");
			pw.println("make sure that the \"webtop.properties\" file in your htdocs/WEB-INF/classes directory is not read-only.");
			pw.println("<br><a href=\"javascript:history.go(-1)\">Click here</a> to reverify your configuration information.");
			pw.println("</body></html>");

			System.out.println("Webtop installation error: " + e.toString());
		}
	}


	private void setJettySettings(String installPath, HttpServletRequest req) throws Exception {
		/**
		 * First, we init our Velocity engine to read from
		 * our webtop's template directory.
		 */
		VelocityEngine velocity = new VelocityEngine();
		Properties props = new Properties();

		props.setProperty("file.resource.loader.path", installPath + "htdocs/WEB-INF/templates");
		velocity.init(props);


		/**
		 * Now we put values from the jetty configuration
		 * page into our context that will be merged
		 * with our template.
		 */
		VelocityContext context = new VelocityContext();

		String flag = req.getParameter("USE_SSL");
		if(flag != null && flag.equals("yes")) {
			context.put("SSL", "YES");
		}

		context.put("httpPort", req.getParameter("HTTP_PORT"));

		flag = req.getParameter("HTTP_LOGGING");
		if(flag != null && flag.equals("yes")) {
			context.put("httpLogging", "YES");
		}


		/**
		 * Now we merge everything and write our jetty.xml file
		 */
		File jettyFile = new File(installPath + "htdocs/WEB-INF/classes/jetty.xml");
		FileWriter fileWriter = new FileWriter(jettyFile);

		velocity.mergeTemplate("/admin/jetty.vm", context, fileWriter);

		fileWriter.close();
	}


	private void setProperties(Properties props, String path, HttpServletRequest req) {
		// set the server URL
		props.setProperty("serverURL", req.getParameter("SERVER_URL"));

		/**
		 * Set the database properties
		 */
		String database = req.getParameter("DATABASE");
		String dbaseServer = req.getParameter("DBASE_SERVER");

		// set the database
		if(database.equalsIgnoreCase("embedded")) {
			props.setProperty("jdbcdriver", "com.mckoi.JDBCDriver");
			props.setProperty("jdbcURL", "jdbc:mckoi:local://./sql/embedded_db.conf");
		} else if(database.equalsIgnoreCase("mysql")) {
			props.setProperty("jdbcdriver", "org.gjt.mm.mysql.Driver");
			props.setProperty("jdbcURL", "jdbc:mysql://" + dbaseServer +
					":" + req.getParameter("DBASE_PORT") + "/" + req.getParameter("DBASE_NAME"));
		} else if(database.equalsIgnoreCase("oracle")) {
			props.setProperty("jdbcdriver", "oracle.jdbc.driver.OracleDriver");
			props.setProperty("jdbcURL", "jdbc:oracle:thin:@" + dbaseServer + 
					":" + req.getParameter("DBASE_PORT") + ":" + req.getParameter("DBASE_SID"));
		}

		// set the username and password
		if(req.getParameter("DBASE_UNAME") != null) {
			props.setProperty("dbuser", req.getParameter("DBASE_UNAME"));
		} else {
			props.setProperty("dbuser", "webtop");
		}

		if(req.getParameter("DBASE_PWORD") != null) {
			props.setProperty("dbpassword", req.getParameter("DBASE_PWORD"));
		} else {
			props.setProperty("dbpassword", "user1234");
		}

		// set initial # of db connections
		props.setProperty("minConnections", "10");
		props.setProperty("maxConnections", "100");
		props.setProperty("refreshTimeInDays", "1");

		/**
		 * Set the Jetty configuration settings
		 */
		if(req.getParameter("EMBEDDED_SERVERS").equalsIgnoreCase("yes")) {
			props.setProperty("jettyPort", req.getParameter("HTTP_PORT"));
			props.setProperty("jettyHostName", req.getParameter("HTTP_HOSTNAME"));
		}

		/**
		 * Setting Velocity templating and log file settings
		 */
		props.setProperty("documentRoot", path + "htdocs");
		props.setProperty("file.resource.loader.path", path + "htdocs/WEB-INF/templates");
		props.setProperty("file.resource.loader.cache", "true");
		props.setProperty("file.resource.loader.modificationCheckInterval", "0");
		props.setProperty("accessLog", path + "logs/WTaccess.log");
		props.setProperty("debugLog", path + "logs/WTdebug.log");
		props.setProperty("errorLog", path + "logs/WTerror.log");
		props.setProperty("dblog", path + "logs/db_connections.log");


		/**
		 * Set the remaining properties
		 */
		props.setProperty("serverURL", req.getParameter("SERVER_URL"));
		props.setProperty("tempFileLocation", path + "tmp/");
		props.setProperty("minutesToCleanTempFiles", req.getParameter("TEMP_FILE_MINUTES"));
		props.setProperty("appName", "the webtop");
		props.setProperty("pop3SocketIOTimeout", "3600000");
		props.setProperty("pop3ConnectionTimeout", "3600000");
		props.setProperty("characterEncoding", "ISO-8859-1");
		props.setProperty("authenticationMethod", "com.fenvivik.webtop.services.DefaultAuthenticator");
	}


	private void saveProperties(Properties props, String path) throws Exception {
		try {
			props.store(new FileOutputStream(path+"htdocs/WEB-INF/classes/webtop.properties"), 
			"webtop configuration properties file");
		} catch(Exception e) {
			throw new Exception("Unable to save properties file: " + e.toString());
		}
	}


	private void showFinalPage(PrintWriter pw, String host) {		
		/**
		 * Let's give the user a final success page!!
		 */
		pw.println("<html><head><LINK rel=\"stylesheet\" type=\"text/css\" href=\"/webtop.css\"></head>");
		pw.println("<body bgcolor=\"#ffffff\">");
		pw.println("<font size=\"5\" color=\"#000077\"><b>Webtop" +
				" Installation Procedure Complete!</b></font><hr>");
		pw.println("<font size=\"4\"><b>Your configuration has been saved!</b><br><br> " +
				"As a security precaution, you will want to disable this installation procedure");
		pw.println("by setting the webtop.properties permissions to read-only and removing the " +
				"\"install\" directory.</font><p>");
		pw.println("<font size=\"4\">You can now restart the webtop by running the \"webtop.exe\" " +
				"(for windows) or \"webtop.sh\" (for unix) and <a href=\"" + host + "\">" +
		"clicking here</a> to login.</font><p>");
		pw.println("<font size=\"4\">If this is your first time logging in, the default " +
				"username is \"admin\" and the password is \"admin\" as well.</font>");
		pw.println("</body></html>");

		return;
	}


	/**
	 * Returns a new String with all occurances of one string
	 * replaced with another string.
	 */
	public static String replace(
			String originalStr,
			String replaceStr,
			String replaceWith ) {

		StringBuffer newStr = new StringBuffer(); // new string to return
		int currIndx = 0;

		// if the string we were given is null,
		// we return null
		if ( originalStr == null )
			return null;


		/**
		 * Replace each occurrence of replaceStr,
		 * scanning from left to right.
		 */
		int newIndx; // index of the place to start the next substring
		while ( (newIndx = originalStr.indexOf(replaceStr, currIndx)) != -1 ) {

			// append the substring between the current index
			// and the new index, and the string to append
			newStr.append(originalStr.substring(currIndx, newIndx)).append(replaceWith);
			currIndx = newIndx + replaceStr.length();
		}


		/** append the balance of the original string */
		newStr.append(originalStr.substring(currIndx));
		return newStr.toString();
	}
}
