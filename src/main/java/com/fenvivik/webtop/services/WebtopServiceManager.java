package com.fenvivik.webtop.services;

import com.fenvivik.webtop.people.Account;

import java.util.HashMap;
import java.util.Iterator;

public class WebtopServiceManager {

  /**
   * the running services, keyed by their code designation
   */
  public static HashMap services = new HashMap(6);

  /**
   * creates all of the services and registers them by their code designation
   */
  public static void startServices() {
    EmailService email = new EmailService();
    services.put(email.getCodeDesignation(), email);

    CalendarService calendar = new CalendarService();
    services.put(calendar.getCodeDesignation(), calendar);

    NotesService notes = new NotesService();
    services.put(notes.getCodeDesignation(), notes);

    WebfilesService webfiles = new WebfilesService();
    services.put(webfiles.getCodeDesignation(), webfiles);

    ReminderService reminders = new ReminderService();
    services.put(reminders.getCodeDesignation(), reminders);

    ContactsService contacts = new ContactsService();
    services.put(contacts.getCodeDesignation(), contacts);
  }

  /**
   * has every registered service install itself for the given account
   * @param installAccount the account to install the services for
   */
  public static void initializeServices(Account installAccount) {
    Iterator i = services.keySet().iterator();

    String key = null;
    WebtopService obj = null;

    while (i.hasNext()) {
      // get the key value
      key = (String) i.next();
      obj = (WebtopService) services.get(key);

      // have the service install itself for the account
      obj.installService(installAccount);
    }
  }

  /**
   * this method looks at the extension of an element, this method is used by
   * the service manager to find which service is responsible for an element.
   *
   * @return the webtop service that can handle this class type
   */
  public static WebtopService findAHandler(String fileExtension) {
    String key = null;
    WebtopService obj = null;

    // get all of the keys from the service manager
    Iterator i = services.keySet().iterator();

    while (i.hasNext()) {

      // get the key value
      key = (String) i.next();
      obj = (WebtopService) services.get(key);

      if (obj.canHandleThis(fileExtension)) {
        return obj;
      }
    }

    return null;
  }
}
