/*
 * The main servlet: it configures the application once in init and then routes every GET and POST
 * through doPost, which picks a request handler by the PG parameter and renders the Velocity
 * template that handler names. init loads the properties first, because everything after it reads
 * them: charset, database quoting, server URL, the Velocity engine, services, filters, the
 * database check, tasks, the authenticator and a shutdown hook. doPost sends requests with no
 * ACCOUNT in the session to Authenticate, with two exceptions for shared email and shared files.
 * Other requests use the shared ServiceManager.requestObj map, which getContextRequestHandler
 * fills lazily through initializeRequestHandlers. The output can be gzip- or zip-compressed, with
 * the choice cached in the session by setEncodingType, and any exception is rendered through the
 * general error template.
 */
package com.fenvivik.webtop.servlets;

import com.sun.net.ssl.internal.ssl.Provider;
import com.voightlib.service.ServiceManager;
import com.voightlib.service.tasks.TaskManager;
import com.voightlib.servlets.ContextRequestHandler;
import com.voightlib.servlets.TopServlet;
import com.voightlib.servlets.UserContext;
import com.fenvivik.webtop.filters.FilterManager;
import com.fenvivik.webtop.people.Account;
import com.fenvivik.webtop.requesthandlers.Authenticate;
import com.fenvivik.webtop.services.WebtopAuthenticator;
import com.fenvivik.webtop.services.WebtopServiceManager;
import com.fenvivik.webtop.utility.Constants;
import com.fenvivik.webtop.utility.DBUpdater;
import com.fenvivik.webtop.utility.WebtopShutdownThread;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.Security;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.velocity.Template;
import org.apache.velocity.app.VelocityEngine;

/**
 * the main servlet
 */
public class Webtop extends TopServlet {

    private static final String requestCommand = "PG";
    /**
     * Page name used when neither the PG parameter nor the multipart PG attribute is present.
     */
    private static final String defaultRequest = "HOME";

    // Velocity Objects
    public static VelocityEngine velocity;

    /**
     * Kept from init; the base servlet's own config handling is not used here.
     */
    protected ServletConfig servletConfig;
    protected final static String CLASSNAME = "Webtop";

    /**
     * Shared by the whole application and set once in init, from the authenticationMethod property
     * or the default class.
     */
    public static WebtopAuthenticator WTAuthenticator = null;

    /**
     * Servlet initialization method
     */
    public void init(ServletConfig conf) throws ServletException {

        // Loads the properties before anything else, because every later step of init reads
        // ServiceManager.props.
        servletConfig = conf;

        ServiceManager.initializeServices("/webtop.properties");

        // Registers the SSL provider and points java.protocol.handler.pkgs at its handler package,
        // so that https URLs can be opened through it.
        System.setProperty("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");
        Security.addProvider(new Provider());

        // set some Constants needed by this application
        if (ServiceManager.props.getProperty("characterEncoding") != null) {
            // Overrides the default charset used below to read templates and encode responses.
            Constants.charEncoding = ServiceManager.props.getProperty("characterEncoding");
        }

        boolean usingEmbeddedDB = false;
        // Only the embedded JDBC driver triggers this branch; any other driver, or none, keeps the
        // unquoted names.
        if (ServiceManager.props.getProperty("jdbcdriver") != null && ServiceManager.props.getProperty("jdbcdriver").equals("com.mckoi.JDBCDriver")) {
            // Set both in Constants, for database code, and in the local flag, which is later
            // passed to the shutdown hook.
            Constants.usingEmbeddedDB = true;
            // McKoi is picky about the case of table and column names,
            // so these names have to be quoted
            Constants.ACCOUNT_COLNAME = "\"ACCOUNT\"";
            // Quoted identifiers keep their exact case, which the existing comment above says this
            // driver requires.
            Constants.PASSWORD_COLNAME = "\"PASSWORD\"";
            Constants.SEQUENCE_NAME = "\"SEQUENCE\"";
            usingEmbeddedDB = true;
        }



        // Absent property keeps whatever default Constants already holds.
        if (ServiceManager.props.getProperty("serverURL") != null) {
            Constants.webtopServerURL = ServiceManager.props.getProperty("serverURL");
        }

        // Only the transparent pixel becomes an absolute path: the document root is prepended to
        // its relative value.
        if (ServiceManager.props.getProperty("documentRoot") != null) {
            // singled out here as absolute file, the rest are done thru velocity
            Constants.transparentPixel = ServiceManager.props.getProperty("documentRoot") + Constants.transparentPixel;
        }

        // Any failure below becomes a ServletException that keeps only the exception's toString,
        // not its stack trace, so the servlet does not start.
        try {

            // Velocity is configured from the same property set, so template paths and loader
            // settings come from webtop.properties.
            velocity = new VelocityEngine();
            velocity.init(ServiceManager.props);

            // Services are started before the filters and the database check; this order is kept
            // as written.
            WebtopServiceManager.startServices();

            // initialize the filters
            FilterManager.initialize();

            DBUpdater.checkDatabase();

            // A task manager is created only when task properties were loaded; otherwise
            // ServiceManager.taskManager stays unset.
            if (ServiceManager.taskProps != null) {
                ServiceManager.taskManager = new TaskManager();
            }

            // use the configured authentication method, or the default one
            if (ServiceManager.props.getProperty("authenticationMethod") != null) {
                // The named class must have a public no-argument constructor and implement
                // WebtopAuthenticator, or init fails through the catch below.
                WTAuthenticator = (WebtopAuthenticator)Class.forName(ServiceManager.props.getProperty("authenticationMethod")).newInstance();
            } else {
                WTAuthenticator = (WebtopAuthenticator)Class.forName("com.fenvivik.webtop.services.DefaultAuthenticator").newInstance();
            }

            // register our shutdown hook for when the system goes down
            WebtopShutdownThread shutdown = new WebtopShutdownThread(usingEmbeddedDB);
            // The hook gets the embedded-database flag so that it can act on it at JVM exit; each
            // call to init adds another hook.
            Runtime rt = Runtime.getRuntime();
            rt.addShutdownHook(shutdown);

        } catch (Exception e) {
            throw new ServletException("There was a problem initializing the Webtop: " + e);
        }


    }

    /**
     * servlet entry point for all HTTP GET requests
     * @param req the HttpServletRequest
     * @param res the HttpServletResponse
     */
    public void doGet(HttpServletRequest req, HttpServletResponse res) {
        // GET and POST share one path, so handlers see no difference between the two methods.
        doPost(req, res);
    }

    /**
     * servlet entry point for all HTTP POST requests
     * @param req the HttpServletRequest
     * @param res the HttpServletResponse
     */
    public void doPost(HttpServletRequest req, HttpServletResponse res) {

        Template tmplate = null;
        Account account = null;
        String strTmplate = null;

        // Creating the session here ensures the session attribute reads and writes below always
        // have a session to work on.
        HttpSession session = req.getSession(true);

        UserContext userContext = new UserContext(req, res);
        // Read before the try because the authentication test needs it: a READ_EMAIL request
        // carrying an ID is let through without a login.
        String elementID = userContext.request.getParameter("ID");

        try {

            // A missing ACCOUNT attribute means not logged in and decides whether Authenticate
            // runs instead of the handler.
            account = (Account)userContext.session.getAttribute("ACCOUNT");

            // The literal "PG" matches the request key used by templates and links.
            String pageRequest = userContext.request.getParameter("PG");

            // For multipart/form-data posts PG is looked up as a request attribute after
            // parseMultiPartForm has run; other content types skip this step.
            if (pageRequest == null) {
                String contentType = null;
                if ((contentType = userContext.request.getContentType()) != null && contentType.indexOf("multipart/form-data") == 0) {
                    parseMultiPartForm(req, res);
                    pageRequest = (String)userContext.request.getAttribute("PG");
                }
            }

            // Example: a request with no PG and a non-multipart body is treated as PG=HOME.
            if (pageRequest == null) {
                pageRequest = defaultRequest;
            }

            // is this an email share request?
            if (account == null && (!pageRequest.equals("READ_EMAIL") || elementID == null)
                    && (!pageRequest.equals("VIEW_FILE") || req.getParameter("SHARED_KEY") == null)) {
                // do authentication
                strTmplate = new Authenticate().execute(userContext);
            } else { // authentication passed
                // get request handler

                ContextRequestHandler handler = getContextRequestHandler(pageRequest);

                // Handlers run when an account is present, or without one for READ_EMAIL with an
                // ID, or for VIEW_FILE with a SHARED_KEY parameter. An unknown page name returns
                // null here and becomes an exception rendered as the error page.
                if (handler == null) {
                    throw new ServletException("\n\nNo RequestHandler found! requested: " + pageRequest);
                }

                // The handler returns a template path, or null when it wrote the response itself.
                strTmplate = handler.execute(userContext);
            }

            // Rendering is skipped when the handler returned null or already committed the
            // response, for example by streaming a file.
            if (strTmplate != null && !userContext.response.isCommitted()) {

                // create output stream

                OutputStream out = null;

                // select the content encoding
                String encodePreference = (String)userContext.session.getAttribute("S_ENCODING_PREF");
                // The chosen encoding is cached per session, so Accept-Encoding is parsed only on
                // the first rendered page of a session.
                String contentEncoding = (String)userContext.session.getAttribute("Content-Encoding");

                // setEncodingType always stores one of five values, so contentEncoding is non-null
                // after this block.
                if (contentEncoding == null) {
                    setEncodingType(userContext.request, userContext.session);
                    contentEncoding = (String)userContext.session.getAttribute("Content-Encoding");
                }

                // Compression is used only when the session has an S_ENCODING_PREF other than
                // NORMAL; an unset preference means plain output.
                if (encodePreference != null && !encodePreference.equals("NORMAL")) {
                    // The compress check comes first here, but setEncodingType only picks compress
                    // when gzip is absent. Example: x-compress contains "compress" and takes the
                    // zip path.
                    if (contentEncoding.indexOf("compress") != -1) {
                        out = new ZipOutputStream(userContext.response.getOutputStream());
                        ((ZipOutputStream)out).putNextEntry(new ZipEntry("dummy name"));
                        // The header echoes the exact token the browser offered, such as x-gzip or
                        // gzip.
                        userContext.response.setHeader("Content-Encoding", contentEncoding);
                    } else if (contentEncoding.indexOf("gzip") != -1) {
                        // Reached for gzip or x-gzip; "normal" matches neither and falls to the
                        // plain stream.
                        out = new GZIPOutputStream(userContext.response.getOutputStream());
                        userContext.response.setHeader("Content-Encoding", contentEncoding);
                    } else{
                        out = userContext.response.getOutputStream();
                    }
                } else {
                    out = userContext.response.getOutputStream();
                }


                // add the account to the context object
                userContext.context.put("account", account);
                // Exposes the session's LOGGED_IN_IM value to every template.
                userContext.context.put("loggedInIM", session.getAttribute("LOGGED_IN_IM"));

                try {
                    // selectively add browser type info to the context
                    userContext.context.put("browser", userContext.session.getAttribute("BROWSER"));
                } catch (IllegalStateException e) {}

                // A WAP session switches the content type to WML and prefixes the template path
                // with /wml, so a parallel /wml template tree must exist.
                if (userContext.session.getAttribute("WAP") != null) {
                    userContext.response.setContentType("text/vnd.wap.wml");
                    strTmplate = "/wml" + strTmplate;
                } else {
                    // Tells caches that the body depends on Accept-Encoding, because it may be
                    // compressed.
                    userContext.response.setHeader("Vary", "Accept-Encoding");
                    userContext.response.setContentType("text/html");
                }
                // The template is read in the configured charset, and the writer below encodes
                // output in the same charset.
                tmplate = velocity.getTemplate(strTmplate, Constants.charEncoding);
                OutputStreamWriter writer = new OutputStreamWriter(out, Constants.charEncoding);
                tmplate.merge(userContext.context, writer);
                writer.flush();
                // Closing the writer closes the compressing stream, which writes its trailer;
                // without it the compressed body is incomplete.
                writer.close();
                out.close();
            }// end if

        } catch (Exception e) {

            // The full stack trace is captured as text for both the error template and the log.
            StringWriter str = new StringWriter();
            e.printStackTrace(new PrintWriter(str));
            userContext.context.put("errMessage", e.toString());
            userContext.context.put("stackTrace", str.getBuffer().toString());
            // Errors are logged only when a user is logged in; anonymous failures only reach the
            // error page.
            if (account != null) {
                ServiceManager.errorLog.log("Exception caught for user " +  account.getUsername() + ": " + str.getBuffer().toString());
            }
            try {
                // we have to make sure our output stream is NOT GZIPPED
                if (userContext.response.containsHeader("Content-Encoding") && !userContext.response.isCommitted()) {
                    // If nothing has been sent yet, buffered compressed bytes are discarded so
                    // that the error page can go out without compression.
                    userContext.response.resetBuffer();
                    userContext.response.setHeader("Content-Encoding", null);
                }
                userContext.response.setContentType("text/html");
                // The error template is read without an explicit charset and written through a
                // platform-default writer straight to the raw output stream.
                tmplate = velocity.getTemplate("/errors/generalError.vm");
                OutputStreamWriter writer = new OutputStreamWriter(userContext.response.getOutputStream());
                tmplate.merge(userContext.context, writer);
                writer.flush();
                writer.close();
            } catch (Exception f) {}
        }

    }

    /**
     * determine the kind of content encoding to use
     * @param req HttpServletRequest
     * @param session HttpSession
     */
    private void setEncodingType(HttpServletRequest req, HttpSession session) {

        // A missing header counts as "normal". gzip wins over compress, and the x- forms win
        // inside each family. Example: "x-gzip, gzip" stores x-gzip, "deflate, compress" stores
        // compress, and "deflate" alone stores normal.
        String encodings = req.getHeader("Accept-Encoding");
        if (encodings != null && encodings.indexOf("gzip") != -1) {
            if (encodings.indexOf("x-gzip") != -1) {
                session.setAttribute("Content-Encoding", "x-gzip");
            } else {
                session.setAttribute("Content-Encoding", "gzip");
            }
        } else if (encodings != null && encodings.indexOf("compress") != -1) {
            if (encodings.indexOf("x-compress") != -1) {
                session.setAttribute("Content-Encoding", "x-compress");
            } else {
                session.setAttribute("Content-Encoding", "compress");
            }
        } else {
            session.setAttribute("Content-Encoding", "normal");
        }
    }

    /**
     * initialize handlers, and return a ContextRequestHandler request
     * @param name the request identifier String name
     * @return ContextRequestHandler
     */
    public ContextRequestHandler getContextRequestHandler(String name) {

        // The first lookup of any name misses while the shared map is empty; that triggers
        // registration of the whole table and a second lookup.
        ContextRequestHandler req = (ContextRequestHandler)ServiceManager.requestObj.get(name);

        if (req == null) {
            try {
                // A failure during registration is only printed; handlers put before the failing
                // entry stay registered, and the second lookup may still return null.
                initializeRequestHandlers();
                ServiceManager.debugLog.log("Initializing request handlers...");
            } catch (Exception e) {
                System.out.println("Error registering new handler: " + e.toString());
            }
        }

        // The second lookup returns null for names that are not in the table, and doPost turns
        // that null into an error.
        req = (ContextRequestHandler)ServiceManager.requestObj.get(name);

        return req;
    }

    /**
     * initialize our request handlers
     */
    public void initializeRequestHandlers() throws Exception {


        //USER_HOME handlers
        ServiceManager.requestObj.put("LOGIN", Class.forName("com.fenvivik.webtop.requesthandlers.Authenticate").newInstance());
        // Each put creates a new instance by reflection and replaces any earlier one under that
        // key, so running this method again swaps in fresh handlers. The keys are the PG values
        // that doPost receives.
        ServiceManager.requestObj.put("LOGOUT", Class.forName("com.fenvivik.webtop.requesthandlers.Logout").newInstance());
        ServiceManager.requestObj.put("CHANGE_PASSWORD", Class.forName("com.fenvivik.webtop.requesthandlers.ChangePassword").newInstance());
        ServiceManager.requestObj.put("HOME", Class.forName("com.fenvivik.webtop.requesthandlers.Home").newInstance());
        ServiceManager.requestObj.put("SERVER_TIME", Class.forName("com.fenvivik.webtop.requesthandlers.ServerTime").newInstance());
        ServiceManager.requestObj.put("DISPLAY_TEMPLATE", Class.forName("com.fenvivik.webtop.requesthandlers.DisplayTemplate").newInstance());
        ServiceManager.requestObj.put("SETTINGS", Class.forName("com.fenvivik.webtop.requesthandlers.Settings").newInstance());
        ServiceManager.requestObj.put("SQL_QUERY_TOOL", Class.forName("com.fenvivik.webtop.requesthandlers.SQLQueryHandler").newInstance());
        ServiceManager.requestObj.put("SYSADMIN",Class.forName("com.fenvivik.webtop.requesthandlers.SystemAdmin").newInstance());
        ServiceManager.requestObj.put("USERADMIN",Class.forName("com.fenvivik.webtop.requesthandlers.UserAdminSummary").newInstance());
        ServiceManager.requestObj.put("ADD_EDIT_USER",Class.forName("com.fenvivik.webtop.requesthandlers.AddEditUser").newInstance());
        ServiceManager.requestObj.put("MOVE_ELEMENT", Class.forName("com.fenvivik.webtop.requesthandlers.MoveElement").newInstance());
        ServiceManager.requestObj.put("DELETE_ELEMENT", Class.forName("com.fenvivik.webtop.requesthandlers.DeleteElement").newInstance());
        ServiceManager.requestObj.put("VIEW_TASKS", Class.forName("com.fenvivik.webtop.requesthandlers.ViewTaskStatus").newInstance());

        // FOLDERS handlers
        ServiceManager.requestObj.put("VIEW_FOLDERS", Class.forName("com.fenvivik.webtop.requesthandlers.ViewFolders").newInstance());
        ServiceManager.requestObj.put("FOLDER_ADMIN", Class.forName("com.fenvivik.webtop.requesthandlers.FolderAdmin").newInstance());
        ServiceManager.requestObj.put("FOLDER_SUMMARY", Class.forName("com.fenvivik.webtop.requesthandlers.FolderSummary").newInstance());
        ServiceManager.requestObj.put("TEMPLATE_VIEW", Class.forName("com.fenvivik.webtop.requesthandlers.TemplateView").newInstance());
        // VIEW_FILE and READ_EMAIL are the two keys doPost can reach without a logged-in account,
        // provided SHARED_KEY or ID is given.
        ServiceManager.requestObj.put("VIEW_FILE", Class.forName("com.fenvivik.webtop.requesthandlers.ViewFile").newInstance());
        ServiceManager.requestObj.put("FOLDER_DETAIL", Class.forName("com.fenvivik.webtop.requesthandlers.FolderDetail").newInstance());
        ServiceManager.requestObj.put("FOLDER_EXPLORER", Class.forName("com.fenvivik.webtop.requesthandlers.FolderExplorer").newInstance());

        //EMAIL handlers
        ServiceManager.requestObj.put("CHECK_EMAIL", Class.forName("com.fenvivik.webtop.requesthandlers.CheckEmail").newInstance());
        ServiceManager.requestObj.put("READ_EMAIL", Class.forName("com.fenvivik.webtop.requesthandlers.ReadEmail").newInstance());
        ServiceManager.requestObj.put("REPLY_FORWARD", Class.forName("com.fenvivik.webtop.requesthandlers.ReplyForwardEmail").newInstance());
        ServiceManager.requestObj.put("ADD_EDIT_ELEMENT", Class.forName("com.fenvivik.webtop.requesthandlers.AddEditElement").newInstance());
        ServiceManager.requestObj.put("READ_ATTACHMENT", Class.forName("com.fenvivik.webtop.requesthandlers.ReadAttachment").newInstance());
        ServiceManager.requestObj.put("SAVE_ATTACHMENT", Class.forName("com.fenvivik.webtop.requesthandlers.SaveAttachment").newInstance());
        ServiceManager.requestObj.put("SHOW_SOURCE", Class.forName("com.fenvivik.webtop.requesthandlers.ShowEmailSource").newInstance());
        ServiceManager.requestObj.put("SHOW_MESSAGE", Class.forName("com.fenvivik.webtop.requesthandlers.ShowEmailMessage").newInstance());
        ServiceManager.requestObj.put("EMPTY_TRASH", Class.forName("com.fenvivik.webtop.requesthandlers.EmptyTrash").newInstance());
        ServiceManager.requestObj.put("EMAIL_OPTIONS", Class.forName("com.fenvivik.webtop.requesthandlers.EmailOptions").newInstance());
        ServiceManager.requestObj.put("EMAIL_SEARCH", Class.forName("com.fenvivik.webtop.requesthandlers.EmailSearch").newInstance());
        ServiceManager.requestObj.put("SPLIT_SCREEN", Class.forName("com.fenvivik.webtop.requesthandlers.EmailSplitScreen").newInstance());

        ServiceManager.requestObj.put("ADD_EDIT_FILTER", Class.forName("com.fenvivik.webtop.requesthandlers.AddEditFilter").newInstance());
        ServiceManager.requestObj.put("DELETE_FILTER", Class.forName("com.fenvivik.webtop.requesthandlers.DeleteFilter").newInstance());
        ServiceManager.requestObj.put("UPDATE_FILTERS", Class.forName("com.fenvivik.webtop.requesthandlers.UpdateFilters").newInstance());
        ServiceManager.requestObj.put("ADD_EDIT_EMAIL_ACCOUNT", Class.forName("com.fenvivik.webtop.requesthandlers.AddEditEmailAccount").newInstance());
        ServiceManager.requestObj.put("DELETE_EMAIL_ACCOUNT", Class.forName("com.fenvivik.webtop.requesthandlers.DeleteEmailAccount").newInstance());
        ServiceManager.requestObj.put("DEL_ACCT", Class.forName("com.fenvivik.webtop.requesthandlers.DeleteAccount").newInstance());

        //NOTE handlers
        ServiceManager.requestObj.put("READ_NOTE", Class.forName("com.fenvivik.webtop.requesthandlers.ReadNote").newInstance());

        // CONTACT handlers
        ServiceManager.requestObj.put("VIEW_REMINDER", Class.forName("com.fenvivik.webtop.requesthandlers.ViewReminder").newInstance());
        ServiceManager.requestObj.put("VIEW_CONTACT", Class.forName("com.fenvivik.webtop.requesthandlers.ViewContact").newInstance());
        ServiceManager.requestObj.put("PRINT_CONTACTS", Class.forName("com.fenvivik.webtop.requesthandlers.PrintContacts").newInstance());

        // CALENDAR handlers
        ServiceManager.requestObj.put("CALENDAR_HOME", Class.forName("com.fenvivik.webtop.requesthandlers.CalendarHome").newInstance());
        ServiceManager.requestObj.put("VIEW_DATE", Class.forName("com.fenvivik.webtop.requesthandlers.ViewDate").newInstance());
        ServiceManager.requestObj.put("DELETE_APPT", Class.forName("com.fenvivik.webtop.requesthandlers.DeleteAppointment").newInstance());

        // MAILING LIST handlers
        ServiceManager.requestObj.put("RENAME_ELEMENT", Class.forName("com.fenvivik.webtop.requesthandlers.RenameElement").newInstance());
        ServiceManager.requestObj.put("EDIT_MAILING_LIST", Class.forName("com.fenvivik.webtop.requesthandlers.EditMailingList").newInstance());

        // IM handlers
        ServiceManager.requestObj.put("IM_HOME", Class.forName("com.fenvivik.webtop.requesthandlers.IMHome").newInstance());
        ServiceManager.requestObj.put("ADD_IM_PROFILE", Class.forName("com.fenvivik.webtop.requesthandlers.AddIMProfile").newInstance());
        ServiceManager.requestObj.put("DELETE_IM_PROFILE", Class.forName("com.fenvivik.webtop.requesthandlers.DeleteIMProfile").newInstance());
        ServiceManager.requestObj.put("UPDATE_IM_PROFILE", Class.forName("com.fenvivik.webtop.requesthandlers.UpdateIMProfile").newInstance());
        ServiceManager.requestObj.put("IM_AUTH", Class.forName("com.fenvivik.webtop.requesthandlers.IMAuthentication").newInstance());
        ServiceManager.requestObj.put("IM_NEW_MSG", Class.forName("com.fenvivik.webtop.requesthandlers.IMNewMessage").newInstance());

        ServiceManager.requestObj.put("DISPLAY_CHAT_THREAD", Class.forName("com.fenvivik.webtop.requesthandlers.IMDisplayChatThread").newInstance());
        ServiceManager.requestObj.put("IM_SEND_MSG", Class.forName("com.fenvivik.webtop.requesthandlers.IMSendMessage").newInstance());
        ServiceManager.requestObj.put("SHOW_THREAD_TABS", Class.forName("com.fenvivik.webtop.requesthandlers.IMThreadTabs").newInstance());
        ServiceManager.requestObj.put("PRESENCE", Class.forName("com.fenvivik.webtop.requesthandlers.IMPresenceHandler").newInstance());

        // BULK LOADER
        ServiceManager.requestObj.put("BULK_LOADER", Class.forName("com.fenvivik.webtop.requesthandlers.BulkAccountLoader").newInstance());

    }

}
