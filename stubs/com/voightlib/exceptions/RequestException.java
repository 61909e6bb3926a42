// Stand-in for com.voightlib.exceptions.RequestException (framework not available), written from its callers.
package com.voightlib.exceptions;

public class RequestException extends Exception {

    public RequestException(String message) {
        super(message);
    }
}
