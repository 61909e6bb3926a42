package com.fenvivik.webtop.servlets;

import com.voightlib.service.ServiceManager;

import java.io.FileReader;
import java.io.PrintWriter;
import java.util.HashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ThemeServlet extends HttpServlet {
	public static final String defaultCSS = "webtop.css";
	public static HashMap themes = new HashMap();

	protected static final String CLASSNAME = "ThemeServlet";
	protected static final int READ_BLOCK_ELEMENT_SIZE = 1024;


	/**
	 * If a POST request is received, we'll pass it off to the "doGet"
	 * method and handle it as we would any other request
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse res) {
		doGet(req, res);
	}


	/**
	 * Sends back the stylesheet of the session's theme,
	 * or the default stylesheet if no theme is set.
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse res) {
		HttpSession session = req.getSession();
		String CSSfile = (String)session.getAttribute("S_THEME");
		if(CSSfile == null)  CSSfile = defaultCSS;

		try {
			displayCSSFile(CSSfile, res.getWriter());
		} catch (Exception e) {
			ServiceManager.errorLog.log("Exception caught in " + CLASSNAME + ": " + e.toString());
		}
	}




	/***********************
	 * PRIVATE METHODS *
	 ***********************/


	private void displayCSSFile(String CSSfile, PrintWriter pw) throws Exception {
		// is it in the cache?
		String CSStext = (String)themes.get(CSSfile);
		if(CSStext == null) {
			CSStext = readNewTheme(CSSfile);
		} 
	
		// ok, let's send it back to the client
		pw.print(CSStext);
	}


	private String readNewTheme(String filename) throws Exception {
		StringBuffer data = new StringBuffer();
		String documentRootPath = ServiceManager.props.getProperty("documentRoot");
		
		FileReader reader = new FileReader(documentRootPath + "/" + filename);
		char[] buffer = new char[READ_BLOCK_ELEMENT_SIZE];
		int count;

		/**
		 * we'll fill up the buffer with stylesheet data
		 */
		while( (count = reader.read(buffer, 0, READ_BLOCK_ELEMENT_SIZE)) != -1 ) {
			data.append(buffer, 0, count);
		}

		// close the file
		reader.close();


		/**
		 * We'll store our new theme in our hashtable
		 */
		themes.put(filename, data.toString());
		return data.toString();
	}
}
