package com.fenvivik.webtop.services;

import com.voightlib.service.ServiceManager;
import com.voightlib.servlets.UserContext;
import com.voightlib.utility.DateFormatter;
import com.voightlib.utility.StrLib;
import com.fenvivik.webtop.elements.Contact;
import com.fenvivik.webtop.elements.Element;
import com.fenvivik.webtop.elements.ElementGroup;
import com.fenvivik.webtop.elements.ElementType;
import com.fenvivik.webtop.elements.Folder;
import com.fenvivik.webtop.people.Account;
import com.fenvivik.webtop.requesthandlers.FolderDetail;

import java.sql.SQLException;
import java.util.Date;
import java.util.StringTokenizer;

import org.apache.velocity.VelocityContext;

public class ContactsService extends TopService implements WebtopService {
  public static final String Contacts = "Contacts";
  
  private String name = Contacts;
  private String codeDesignation = "C";
  private String folderDetailTemplate = "/contacts/folderView.vm";
  private String serviceHomeTemplate = "/contacts/home.vm";
  
  public static String extensionToHandle = "contact";

  
  /**
   * Constructor
   */
  public ContactsService() {
    super();
  }
  
  /**
   * Get the name of this service.
   */
  public String getName() {
    return name;
  }

  /**
   * Get the default (top-level) folder. For instance, this might be "Documents" for a
   * service like documents that could read a folder of subfolders.
   */
  public String getDefaultFolder() {
    return Contacts;
  }
  
  /**
   * Get the code designation for this service. This is a single letter (either capital 
   * or lowercase) that will be used in the links to display this service's files.
   */
  public String getCodeDesignation() {
    return codeDesignation;
  }

  /**
   * Get the service element that is handled by this service.
   */
  public Element getServiceElement() {
    return new Contact();
  }
  
  /**
   * Get the template to use for displaying this service's folder detail.
   */
  public String getFolderDetailTemplate() {
    return folderDetailTemplate;
  }
  
  /**
   * Get the template for this service's home page.
   */
  public String getServiceHomeTemplate() {
    return serviceHomeTemplate;
  }
  
  /**
   * Setup anything this service needs to run - databases, configuration data. This 
   * will be called when a new account is added.
   */
  public void installService(Account account) {
    try {
      Folder topFolder = Folder.readAccountFolder(account);
      topFolder = createFolder(Contacts, topFolder, codeDesignation, -30);
      createFolder("A", topFolder, codeDesignation, -29);
      createFolder("B", topFolder, codeDesignation, -28);
      createFolder("C", topFolder, codeDesignation, -27);
      createFolder("D", topFolder, codeDesignation, -26);
      createFolder("E", topFolder, codeDesignation, -25);
      createFolder("F", topFolder, codeDesignation, -24);
      createFolder("G", topFolder, codeDesignation, -23);
      createFolder("H", topFolder, codeDesignation, -22);
      createFolder("I", topFolder, codeDesignation, -21);
      createFolder("J", topFolder, codeDesignation, -20);
      createFolder("K", topFolder, codeDesignation, -19);
      createFolder("L", topFolder, codeDesignation, -18);
      createFolder("M", topFolder, codeDesignation, -17);
      createFolder("N", topFolder, codeDesignation, -16);
      createFolder("O", topFolder, codeDesignation, -15);
      createFolder("P", topFolder, codeDesignation, -14);
      createFolder("Q", topFolder, codeDesignation, -13);
      createFolder("R", topFolder, codeDesignation, -12);
      createFolder("S", topFolder, codeDesignation, -11);
      createFolder("T", topFolder, codeDesignation, -10);
      createFolder("U", topFolder, codeDesignation, -9);
      createFolder("V", topFolder, codeDesignation, -8);
      createFolder("W", topFolder, codeDesignation, -7);
      createFolder("X", topFolder, codeDesignation, -6);
      createFolder("Y", topFolder, codeDesignation, -5);
      createFolder("Z", topFolder, codeDesignation, -4);
      createFolder("0-9", topFolder, codeDesignation, -3);
      createFolder("misc", topFolder, codeDesignation, -2);
    }
    catch(SQLException e) {
      ServiceManager.errorLog.log("SQLException in installService: " + e.toString());
      System.out.println("SQLException in installService: " + e.toString());
    }
  }

  /**
   * Determine whether this service handles the extension passed in.
   */
  public boolean canHandleThis(String extension) {
    if (extension!=null && extension.equalsIgnoreCase(extensionToHandle)) return true;
    return false;
  } 

  /**
   * Handle services for this element. Reads the contact and prepares the context
   * for viewing it.
   */
  public String serviceElementHandler(int id, VelocityContext context) throws Exception {
    String tmplate = "/contacts/viewContact.vm";
    try {
      Contact contact = new Contact();
      contact.setElementID(id);
      contact.read();
      populateContext(contact, context);
    }
    catch (Exception e) {
      String err = "Exception in ContactsService.serviceElementHandler: "+e.toString();
      ServiceManager.errorLog.log(err);
      System.out.println(err);
    }
    return tmplate;
  }

  /**
   * Get the template to use for adding an element. This will be an add/edit
   * page for a contact or calendar entry. If the service doesn't need to add
   * elements here it will show a blank form and use the saveElement method 
   * to do its processing.
   */  
  public String getAddElementPage(UserContext userContext, Account account) throws Exception {
    userContext.context.put("allgroups", ElementGroup.readByAccountID(account.getAccountID()));
    return "/contacts/addContact.vm";
  }
  
  /**
   * Get the template to use for editing an element. This will be an add/edit
   * page for a contact or calendar entry. If the service doesn't need to add
   * elements here it will not show anything.
   */  
  public String getEditElementPage(Element contact, VelocityContext context) throws Exception {
    String tmplate = "/contacts/addContact.vm";
    populateContext(contact, context);
    return tmplate;    
  }
  
  /**
   * Save a new element. This is for when a new element or an edited element is submitted.
   */
  public String saveElement(UserContext userContext, Account account) throws Exception {
    Contact contact = new Contact();

    String ID = (String) userContext.request.getAttribute("ID");
    if (ID!=null && ID.length()>0) {
      int elementID = Integer.parseInt(ID);
      if (elementID!=-1) {
        Contact existing = new Contact();
        existing.setElementID(elementID);
        existing.read();
        if (existing.getAccountID()!=account.getAccountID()) {
          throw new Exception("Contact "+elementID+" not found for this account");
        }
      }
      contact.setElementID(elementID);
    }

    String fileType = (String) userContext.request.getAttribute("FILE_TYPE");
    String firstName = field(userContext, "FIRST_NAME").trim();
    String lastName = field(userContext, "LAST_NAME").trim();
    String nickName = ((String) userContext.request.getAttribute("NICKNAME")).trim();
    String company = field(userContext, "COMPANY").trim();
    String contactStr = "FIRST_NAME="+firstName
                        +"^LAST_NAME="+lastName
                        +"^BDAY_MONTH="+field(userContext, "BDAY_MONTH")
                        +"^BDAY_DAY="+field(userContext, "BDAY_DAY")
                        +"^COMPANY="+company
                        +"^ADDR1="+field(userContext, "ADDR1")
                        +"^ADDR2="+field(userContext, "ADDR2")
                        +"^CITY="+field(userContext, "CITY")
                        +"^STATE="+field(userContext, "STATE")
                        +"^ZIP="+field(userContext, "ZIP")
                        +"^HOME_PHONE="+field(userContext, "HOME_PHONE")
                        +"^CELL_PHONE="+field(userContext, "CELL_PHONE")
                        +"^WORK_PHONE="+field(userContext, "WORK_PHONE")
                        +"^FAX="+field(userContext, "FAX")
                        +"^FILE_TYPE="+fileType
                        +"^NOTES="+field(userContext, "NOTES");

    contact.setAccountID(account.getAccountID());
    contact.setName(nickName);
    contact.setElementType(ElementType.getElementType(extensionToHandle));
    contact.setElementSize(contactStr.length());
    contact.setElementDate(new Date());
    contact.setSender((String) userContext.request.getAttribute("EMAIL"));
    contact.setHasRead(true);
    contact.setHasAttachments(false);
    contact.setErrorMsg(null);

    Folder thisFolder = null;
    if (fileType.equals("NAME")) {
      if (lastName!=null && lastName.length()>0) {
        thisFolder = getCorrectFolder(lastName, account.getAccountID());
      }
      else if (firstName!=null && firstName.length()>0) {
        thisFolder = getCorrectFolder(firstName, account.getAccountID());
      }
      else {
        thisFolder = getCorrectFolder(nickName, account.getAccountID());
      }
    }
    else {
      thisFolder = getCorrectFolder(company, account.getAccountID());
    }
    contact.setFolderID(thisFolder.getFolderID());

    if (contact.getElementID()==-1) {
      contact.insert(contactStr);
    }
    else {
      contact.delete();
      contact.insert(contactStr);
    }
    ElementGroup.deleteByElementID(contact.getElementID());
    ElementGroup elementGroup = null;
    String newGroup = (String) userContext.request.getAttribute("NEW_GROUP");
    if(newGroup!=null && newGroup.length()>0) {
      elementGroup = new ElementGroup();
      elementGroup.setElementID(contact.getElementID());
      elementGroup.setGroupName(newGroup);
      elementGroup.insert();
    }
    String groups[] = userContext.request.getParameterValues("EMAIL_GROUP");
    if(groups!=null && groups.length>0) {
      for(int i = 0; i < groups.length; i++) {
        elementGroup = new ElementGroup();
        elementGroup.setElementID(contact.getElementID());
        elementGroup.setGroupName(groups[i]);
        elementGroup.insert();
      }
    }
    
    userContext.context.put("popMessage", "This contact was filed under the "+thisFolder.getName()+" folder.");
    return FolderDetail.showFolder(userContext, this);
  }
  
  /**
   * The value of a field of the contact record, without the ^ that separates the fields.
   */
  private static String field(UserContext userContext, String name) {
    return StrLib.strip((String) userContext.request.getAttribute(name), "^");
  }

  public static Folder getCorrectFolder(String txt, int accountID) throws SQLException {
    if (txt==null || txt.length()==0) return Folder.readFolderByName(accountID, "misc");
    Folder f = null;
    char firstChar = txt.toUpperCase().charAt(0);
    if (firstChar>='A' && firstChar<='Z') {
      f = Folder.readFolderByName(accountID, firstChar+"");
    } 
    else if (Character.isDigit(firstChar)) {
      f = Folder.readFolderByName(accountID, "0-9");
    }
    else {
      f = Folder.readFolderByName(accountID, "misc");
    }
    return f;
  }

  /**
   * Get the template for showing the element.
   */
  public String getInterpretedTemplate() {
    return "/contacts/interpTemplate.vm";
  }

  /**
   * Do any methods for preparing context (adding calculated fields).
   */
  public void populateContext(Element e, VelocityContext context) {
    Contact contact = (Contact) e;
    StringTokenizer tokenizer = new StringTokenizer(contact.getElementData(), "^");
    while(tokenizer.hasMoreTokens()) {
      String token = tokenizer.nextToken();
      int indx = token.indexOf("=");
      context.put(token.substring(0, indx), token.substring(indx+1));
    }
    try {
      context.put("contact", contact);
      context.put("dateFormatter", new DateFormatter());
      context.put("allgroups", ElementGroup.readByAccountID(contact.getAccountID()));
    }
    catch (Exception ex) {
      String err = "Exception in ContactsService.populateContext: "+ex.toString();
      ServiceManager.errorLog.log(err);
      System.out.println(err);
    }
  }  
  
  public String getFolderExplorerTemplate() {
    return "/contacts/folderExplorer.vm";
  }
}
