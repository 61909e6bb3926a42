package com.fenvivik.webtop.services;

import com.voightlib.servlets.UserContext;
import com.fenvivik.webtop.elements.Element;
import com.fenvivik.webtop.people.Account;

import org.apache.velocity.VelocityContext;

/**
 * This interface is implemented by all Webtop services. it has various methods that
 * represent the entry points for a service to do various tasks.
 * <br><br>
 * Additionally it controls various aspects of the services interaction with the
 * user (looks, appearances, etc.)
 */
public interface WebtopService {

  /**
   * this method returns the full name of this service.
   *
   * @return the full name of this service  (example: "Email Service")
   */
  public String getName();

  /**
   * this method returns the full path of the default folder for this service, if
   * this service doesn't have a default folder then NULL should be returned
   *
   * @return the full path of the default folder for this service
   */
  public String getDefaultFolder();

  /**
   * this method returns the default sort field for the services elements
   *
   * @return the default sort field
   */
  public String getDefaultSortField();

  /**
   * this method returns the default sort direction for this services elements
   *
   * @return the default sort direction
   */
  public String getDefaultSortDirection();

  /**
   * this method returns the code designation for this service. the designation
   * is used to match (and call) various services based on a users preferences
   *
   * @return the code designation for this service
   */
  public String getCodeDesignation();

  /**
   * this method returns the service element to be used when creating a folder tree
   * for ALL the services. the element can be used as a general representation of
   * the service (the folder section below the element will be populated with only
   * element for that service)
   *
   * @return the service element to be used in any folder tree
   */
  public Element getServiceElement();

  /**
   * this method should be used to install the basic services for a particular account.
   * for example the email service should create and "Email" and "Trash" folder.
   *
   * @param installAccount the account the service is installed for
   */
  public void installService(Account installAccount);

  /**
   * this method returns the name of the template this service uses when displaying
   * the "folder detail" section
   *
   * @return the name of the template this service uses
   */
  public String getFolderDetailTemplate();

  /**
   * this method returns the name of the template this service uses when displaying
   * the "service home" section (i.e. default page)
   *
   * @return the name of the template this service uses
   */
  public String getServiceHomeTemplate();

  /**
   * this method accepts a file extentsion and returns true/false based on whether
   * or not this service type can handle this type of element
   *
   * @param fileExtension the file extension of the element being checked
   *
   * @return true/false based on whether or not this service can handle the element
   */
  public boolean canHandleThis(String fileExtension);

  /**
   * this method handles an action for this service based on the passed in action
   * type and a velocity context (for returning display data)
   *
   * @param elementID the ID of the element to handle
   * @param templateContext a context to be used (or filled) by any template called
   *
   * @return the template to be used in formatting a response
   */
  public String serviceElementHandler(int elementID, VelocityContext templateContext) throws Exception;

  /**
   * this method returns the page to be used when an add page is submitted to the
   * service.
   *
   * @param session a session object for the current user
   * @param workingAccount the account object representing the session user
   *
   * @return the name of built-in page for this service
   */
  public String getAddElementPage(UserContext session, Account workingAccount) throws Exception;

  /**
   * this method returns the page to be used when an edit/update page is submitted
   * to the service.
   *
   * @param editElement the element being edited
   * @param templateContext a context to be used (or filled) by any template called
   *
   * @return the name of built-in page for this service
   */
  public String getEditElementPage(Element editElement, VelocityContext templateContext) throws Exception;

  /**
   * this method is used to save an element of any page that represent an insert
   * or update for this service
   *
   * @param session a session object for the current user
   * @param workingAccount the account object representing the session user
   *
   * @return the name of built-in page for this service
   */
  public String saveElement(UserContext session, Account workingAccount) throws Exception;

  /**
   * this method returns the interpreted template of this service.
   *
   * @return the interpreted template
   */
  public String getInterpretedTemplate();

  /**
   * this method fills the template context with the data of the displayed element.
   */
  public void populateContext(Element displayElement, VelocityContext templateContext);

  /**
   * this method returns the expected folder explorer template.
   *
   * @return the expected folder explorer template
   */
  public String getFolderExplorerTemplate();
}
