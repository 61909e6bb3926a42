// Stand-in for the echomine Jabber client over Smack: com.echomine.common.ParseException, thrown for a bad JID.
package com.echomine.common;

public class ParseException extends Exception {

    public ParseException(String message) {
        super(message);
    }
}
