/*
 * Declares one username-and-password check that reports success as a boolean.
 */
package com.fenvivik.webtop.services;

public interface WebtopAuthenticator {

    public boolean authenticate(String username, String password);

}
