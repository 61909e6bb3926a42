// Stand-in for com.voightlib.servlets.TopServlet (framework not available), written from its callers.
package com.voightlib.servlets;

import com.voightlib.service.ServiceManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

public abstract class TopServlet extends HttpServlet {

    /** Jetty already hands multipart fields to getParameter, so Webtop would never ask for the parse: do it here */
    protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        if (req.getContentType() != null && req.getContentType().startsWith("multipart/form-data")) {
            try {
                parseMultiPartForm(req, res);
            } catch (Exception e) {
                throw new ServletException(e);
            }
        }
        super.service(req, res);
    }

    /** the container's stop closes the class loader, so the pool (and with it an embedded database) is closed first */
    public void destroy() {
        if (ServiceManager.DBConnManager != null) {
            ServiceManager.DBConnManager.destroy(5000);
        }
    }

    /**
     * Puts the fields of a multipart form into request attributes: text fields as Strings,
     * uploaded files as Files saved in tempFileLocation as "<millis>-<original name>".
     */
    protected void parseMultiPartForm(HttpServletRequest req, HttpServletResponse res) throws Exception {
        if (req.getAttribute("TopServlet.parsed") != null) {
            return;
        }
        req.setAttribute("TopServlet.parsed", "Y");
        String enc = req.getCharacterEncoding() != null ? req.getCharacterEncoding() : "ISO-8859-1";
        for (Part part : req.getParts()) {
            String fileName = part.getSubmittedFileName();
            InputStream in = part.getInputStream();
            try {
                if (fileName == null) {
                    req.setAttribute(part.getName(), new String(in.readAllBytes(), enc));
                } else {
                    fileName = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
                    if (fileName.length() > 0) {
                        File file = new File(ServiceManager.props.getProperty("tempFileLocation") + System.currentTimeMillis() + "-" + fileName);
                        if (file.getParentFile() != null) {
                            file.getParentFile().mkdirs();
                        }
                        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        req.setAttribute(part.getName(), file);
                    }
                }
            } finally {
                in.close();
            }
            part.delete();
        }
    }
}
