// Stand-in for com.voightlib.servlets.UserContext (framework not available), written from its callers.
package com.voightlib.servlets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.velocity.VelocityContext;

public class UserContext {

    public HttpServletRequest request;
    public HttpServletResponse response;
    public HttpSession session;
    public VelocityContext context;

    public UserContext(HttpServletRequest req, HttpServletResponse res) {
        request = req;
        response = res;
        session = req.getSession(true);
        context = new VelocityContext();
    }
}
