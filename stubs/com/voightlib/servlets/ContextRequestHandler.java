// Stand-in for com.voightlib.servlets.ContextRequestHandler (framework not available), written from its callers.
package com.voightlib.servlets;

import com.voightlib.exceptions.RequestException;

public interface ContextRequestHandler {

    /** returns the template path to render, or null when the response was written already */
    String execute(UserContext userContext) throws RequestException;
}
