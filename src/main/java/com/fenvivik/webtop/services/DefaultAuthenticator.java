/*
 * Checks a username and password against the stored accounts and, if the lookup throws, logs the
 * exception and reports the login as rejected instead of passing the error on.
 */
package com.fenvivik.webtop.services;

import com.voightlib.service.ServiceManager;
import com.fenvivik.webtop.people.Account;

public class DefaultAuthenticator implements WebtopAuthenticator {
  /**
   * Constructor
   */
  public DefaultAuthenticator() {
    super();
  }
  
  /**
   * Authenticate a login.
   * @return true if user is authenticated, false otherwise.
   */
  public boolean authenticate(String username, String password) {
    // Starts false so that a lookup that throws leaves the login rejected.
    boolean validLogin = false;
    try {
      validLogin = Account.isValidLogin(username, password);
    }
    catch (Exception e) {
      String msg = "Exception in DefaultAuthenticator: "+e.toString();
      ServiceManager.errorLog.log(msg);
      System.out.println(msg);
    }
    return validLogin;
  }

}
