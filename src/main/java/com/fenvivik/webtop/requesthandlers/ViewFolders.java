/*
 * Renders an account's folder tree as HTML for folderTree.vm and remembers which folders are open
 * between requests. Expanded folder IDs are kept in the account's settings Note as a
 * pipe-separated EXPANDED_FOLDERS entry. execute parses that entry into a map, applies the
 * request's ACTION to it, renders the tree recursively from the top folder, and writes the
 * settings back after EXPAND, COLLAPSE or FIRST_DESCEND. The same map is shared by
 * compileExpandedTreeList, generateTree and saveSettings, so it must be changed before the tree is
 * rendered and before it is saved.
 */
package com.fenvivik.webtop.requesthandlers;

import com.voightlib.exceptions.RequestException;
import com.voightlib.service.ServiceManager;
import com.voightlib.service.cache.CacheManager;
import com.voightlib.servlets.ContextRequestHandler;
import com.voightlib.servlets.UserContext;
import com.voightlib.utility.StrLib;
import com.fenvivik.webtop.elements.Folder;
import com.fenvivik.webtop.elements.Note;
import com.fenvivik.webtop.people.Account;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

public class ViewFolders extends TopRequestHandler implements ContextRequestHandler {
   public String execute( UserContext userContext ) throws RequestException {
      // This template is returned even when an exception was caught below.
      String tmplate = "/folderTree.vm";
      Account account = (Account)userContext.session.getAttribute( "ACCOUNT" );
      String action = userContext.request.getParameter( "ACTION" );
      String folder = userContext.request.getParameter( "FOLDER" );
      int topFolderID = 0;
      int actionID = 0;
      
      try {
         // Get the saved settings for the account to determine the tree settings.
         Note settings = Account.readSettings( account.getAccountID() );
         
         // Maps folder IDs to an expand flag ("1" = expanded).
         HashMap descendFolders = new HashMap();
         // Holds every parsed setting so that saveSettings can write the non-folder keys back
         // unchanged.
         Properties settingProps = null;
         
         // If there are settings defined then read out the list of the nodes in the tree that need to
         // be expanded.
         if ( settings != null ) {
            // Fills descendFolders with the stored expanded IDs and returns all parsed settings.
            settingProps = parseFolderIDs( settings.getElementData(), descendFolders );
         }
         else{
            settingProps = new Properties();
         }

         Folder topFolder = null;
         if ( folder != null ) {
            topFolder = Folder.readFolderByName( account.getAccountID(), folder );
            // Naming a folder forces it open. A missing action then becomes FIRST_DESCEND, so the
            // opened state is saved.
            descendFolders.put ( new Integer(topFolder.getFolderID()), "1");

            if (action == null)
               action = "FIRST_DESCEND";
         }
         else{
            // The ID request parameter names the folder the action applies to.
            String ID = userContext.request.getParameter( "ID" );
            if ( ID != null && ID.length() > 0 ) {
               // actionID stays 0 when ID is absent or empty.
               actionID = Integer.parseInt( userContext.request.getParameter( "ID" ) );
            }
            
            // On this path TOP_FOLDER_ID must be present and numeric; otherwise parseInt throws
            // and the catch below logs the error.
            topFolder = Folder.read( Integer.parseInt( userContext.request.getParameter( "TOP_FOLDER_ID" ) ) );
            if ( topFolder.getAccountID() != account.getAccountID() )
               throw new RequestException( "Folder " + topFolder.getFolderID() + " does not belong to the account" );
         }
         
         // Determine what nodes are expanded and save the IDs.
         compileExpandedTreeList( descendFolders, userContext.request, action, actionID );
         userContext.context.put( "topFolder", topFolder );
         userContext.context.put( "tree", generateTree( account, topFolder, descendFolders ) );
         // The rendered top folder is also kept in the session.
         userContext.session.setAttribute( "TOP_FOLDER", topFolder );

         // If split screen is requested or set in the session then add a split screen flag to the
         // context.
         String split = (String)userContext.session.getAttribute( "S_SPLIT_SCREEN" );
         // Split screen is on if the request carries any SPLIT parameter, or if the session value
         // is exactly "1".
         if ( userContext.request.getParameter( "SPLIT" ) != null || (split != null && split.equals("1")) ) {
            userContext.context.put( "SPLIT", "1" );
         }

         // If the action performed affects the folder tree then save off the settings.
         if ( action != null &&  (action.equals( "EXPAND" ) || action.equals( "COLLAPSE" ) || action.equals( "FIRST_DESCEND" )) ) {
            // Plain views and other actions never rewrite the stored settings.
            saveSettings( settings, account, settingProps, descendFolders );
         }
      }
      catch ( Exception e ) {
         String err = "Exception in ViewFolders: "+ e.toString();
         ServiceManager.errorLog.log( err );
         System.out.println( err );
      }
      
      return tmplate;
   }
   
   
   /**
    * Rebuilds the whole settings string as key=value pairs joined by "^", with EXPANDED_FOLDERS
    * last. For example, props {SORT=date, EXPANDED_FOLDERS=1} and folders {3, 7} give
    * "SORT=date^EXPANDED_FOLDERS=3|7", or 7|3, because the ID order follows HashMap iteration. A
    * new Note is created through Settings.saveSettings when none existed; otherwise the existing
    * note is updated in place.
    */
   private void saveSettings( Note settings, Account account, Properties props, HashMap folders ) throws Exception {
      StringBuffer newSettings = new StringBuffer();
      String key = null;
      Integer folderID = null;
      StringBuffer expandedFolders = new StringBuffer();
      Iterator folderIt = folders.keySet().iterator();
      
      // Build the pipe-separated list of expanded folder IDs.
      for ( int i=0; folderIt.hasNext(); i++ ) {
         // The loop counter only decides whether a separator is needed, so the list has no leading
         // or trailing pipe.
         if ( i > 0 ) {
            expandedFolders.append( "|" ); // If not the first folder then separate with the pipe.
         }
         
         folderID = (Integer)folderIt.next();
         expandedFolders.append( folderID.toString() );
      }
      
      // Append all the settings minus the folder node ids since they are handled separately.
      for( Iterator it = props.keySet().iterator(); it.hasNext(); ) {
         key = (String)it.next();
         // The stored list is dropped here and replaced by the current map, which already reflects
         // this request's action.
         if ( key.equals( "EXPANDED_FOLDERS" ) ) {
            continue;
         }
         newSettings.append( key ).append( "=" ).append( props.getProperty( key ) ).append( "^" );
      }
      
      newSettings.append( "EXPANDED_FOLDERS=" ).append( expandedFolders );
      
      if ( settings == null ) {
         settings = new Note();
         Settings.saveSettings( settings, newSettings.toString(), account );
      }
      else {
         settings.update( newSettings.toString() );
      }
      
      // The account settings must get blown from the cache when an update is done.
      CacheManager.remove( "account_settings", new Integer( settings.getAccountID() ) );
   }

   
   /**
    * Parses the settings string and adds each EXPANDED_FOLDERS token as a key with value "1"; for
    * example "4|12" adds keys 4 and 12. Returns null when settingStr is null. A non-numeric token
    * throws NumberFormatException, which reaches execute's catch.
    */
   private Properties parseFolderIDs( String settingStr, HashMap folderIDs ) {
      Properties settings = null;
      
      if ( settingStr != null ) {
         settings = Settings.parseSettings( settingStr );
         String ids = settings.getProperty( "EXPANDED_FOLDERS" );
         if ( ids != null ) {
            StringTokenizer tok = new StringTokenizer( ids, "|" );
            while( tok.hasMoreTokens() ) {
               folderIDs.put( new Integer( tok.nextToken() ), "1" );
            }
         }
      }
      
      return settings;
   }

   
   /**
    * EXPAND adds actionID to the map, and COLLAPSE removes only that one ID. The collapsed
    * folder's expanded descendants keep their entries, so they reopen when their parent is
    * expanded again.
    */
   private void compileExpandedTreeList( HashMap ids, HttpServletRequest req, String action, int actionID ) {
      // An expand action on a node marks that node as expanded.
      if ( action != null && action.equals( "EXPAND" ) ) {
         ids.put( new Integer( actionID ), "1" );
      }
      
      // Walk each expanded node.
      Iterator it = ids.keySet().iterator();
      int expID = 0;
      
      while( it.hasNext() ) {
         expID = ((Integer)it.next()).intValue();
         if (action != null && action.equals( "COLLAPSE" ) && expID == actionID) { //If a folder is collapsed... remove it from the list.
            // Removing through the iterator, rather than the map, keeps the ongoing iteration
            // valid.
            it.remove();
            continue;
         }
         // Putting an existing key only replaces its value and does not change the map's
         // structure, so the iteration is not disturbed.
         ids.put( new Integer( expID ), "1" );
      }
   }
   
   /*
    * Renders the folder tree as HTML starting at the top folder. Folders whose IDs are in
    * descendFolders are shown expanded.
    */
   private String generateTree( Account account, Folder topFolder, HashMap descendFolders ) throws SQLException {
      // The buffer starts with room for 500 characters and grows as the tree is appended.
      StringBuffer tree = new StringBuffer( 500 );

      // Start with the root node of this tree.
      renderNode( topFolder, topFolder, 0, descendFolders, tree );
      
      return tree.toString();
   }
   
   
   /**
    * Appends one folder, then, only if its ID is in descendFolders, reads its children and renders
    * each one level deeper. A collapsed folder therefore appears without its subtree, and its
    * children are never read.
    */
   private void renderNode( Folder f, Folder topFolder, int level, HashMap descendFolders, StringBuffer tree ) throws SQLException {
      // Indent in order to show the child / ancestoral relationships.
      tree.append( doIndent( level ) );

      // If this node is flagged to descend then call recursively to the childen of this node.
      if ( descendFolders.get( new Integer( f.getFolderID() ) ) != null ) {
         // The test is on the top folder's name, so every node of a Contacts tree gets this plain
         // link, with no radio button, toggle or unread count.
         if (topFolder.getName().equals( "Contacts" )) {
            tree.append( "<a href=\"javascript:selectFolder(" ).append( f.getFolderID() ).append( ")\"><img src=\"/images/minus2a.gif\" border=0 height=\"15\" width=\"30\"></a>" )
                .append( "&nbsp;<a href=\"javascript:selectFolder(" ).append( f.getFolderID() ).append( ")\">" )
                .append( escapeName( f.getName() ) ).append( "</a><br>\n" );
         }
         else {
            addFolderLink( tree, f, true );
   
            int numUnread = 0;
            // Email folders, type "E", count unread emails, and all other folder types count
            // unread elements.
            if ("E".equals( f.getFolderType() ))
               numUnread = f.getUnreadEmailCount();
            else
               numUnread = f.getUnreadElementCount();
            
            // A positive count bolds the name and appends it, as in "Inbox (3)".
            if (numUnread > 0) {
               tree.append( "&nbsp;<a href=\"javascript:selectFolder(" ).append( f.getFolderID() ).append( ")\"><b>" )
                   .append( escapeName( f.getName() ) ).append( "</a></b> (" ).append( numUnread ).append( ")<br>\n" );
            }
            else {
               tree.append( "&nbsp;<a href=\"javascript:selectFolder(" ).append( f.getFolderID() ).append( ")\">" )
                   .append( escapeName( f.getName() ) ).append( "</a><br>\n" );
            }
         }
         
         // A null child list is treated the same as a folder with no children.
         ArrayList children = Folder.readChildren( f.getFolderID() );
         Folder child = null;
         
         if (children != null) {
            for ( int i=0; i < children.size(); i++ ) {
               child = (Folder)children.get( i );
               renderNode( child, topFolder, level+1, descendFolders, tree );
            }
         }
      }
      else {
         // Collapsed nodes use the same Contacts and unread-count rules as expanded ones, but
         // never descend.
         if (topFolder.getName().equals( "Contacts" )) {
            tree.append( "<a href=\"javascript:selectFolder(" ).append( f.getFolderID() ).append( ")\"><img src=\"/images/minus2a.gif\" border=0 height=\"15\" width=\"30\"></a>" )
                .append( "&nbsp;<a href=\"javascript:selectFolder(" ).append( f.getFolderID() ).append( ")\">" )
                .append( escapeName( f.getName() ) ).append( "</a><br>\n" );
         }
         else {
            addFolderLink( tree, f, false );
            int numUnread = 0;
            
            if ("E".equals( f.getFolderType() ))
               numUnread = f.getUnreadEmailCount();
            else
               numUnread = f.getUnreadElementCount();
            
            // Show the number of unread items.
            if (numUnread > 0) {
               tree.append( "&nbsp;<a href=\"javascript:selectFolder(" ).append( f.getFolderID() ).append( ")\"><b>" )
                   .append( escapeName( f.getName() ) ).append( "</a></b> (" ).append( numUnread ).append( ")<br>\n" );
            }
            else {
               tree.append( "&nbsp;<a href=\"javascript:selectFolder(" ).append( f.getFolderID() ).append( ")\">" )
                   .append( escapeName( f.getName() ) ).append( "</a><br>\n" );
               
            }
         }
      }
   }
   
   
   /**
    * Writes a NODE radio button plus a toggle image whose link passes COLLAPSE for an open folder
    * or EXPAND for a closed one, along with the folder ID. The names inbox, outbox, sent, trash
    * and draft, matched ignoring case, pick a special icon variant.
    */
   private void addFolderLink( StringBuffer tree, Folder f, boolean descend ) {
      if ( descend == true ) {
    	  String img = "minus2a.gif";
    	  if (f.getName().equalsIgnoreCase( "inbox" ))
    		  img = "minus2a-inbox.gif";
    	  else if (f.getName().equalsIgnoreCase( "outbox" ))
    		  img = "minus2a-outbox.gif";
    	  else if (f.getName().equalsIgnoreCase( "sent" ))
    		  img = "minus2a-sent.gif";
    	  else if (f.getName().equalsIgnoreCase( "trash" ))
    		  img = "minus2a-trash.gif";
    	  else if (f.getName().equalsIgnoreCase( "draft" ))
    		  img = "minus2a-draft.gif";
          tree.append( "<input type=\"radio\" name=\"NODE\" value=\"" ).append( f.getFolderID() ).append( "\" onClick=\"folderSelected=true; \">" )
              .append( "<a href=\"javascript:folderAction(" ).append( f.getFolderID() ).append( ", 'COLLAPSE')\"><img src=\"/images/" ).append(img)
              .append( "\" border=0 height=\"15\" width=\"30\"></a>" );
      }
      else {
    	  String img = "plus2a.gif";
    	  if (f.getName().equalsIgnoreCase( "inbox" ))
    		  img = "plus2a-inbox.gif";
    	  else if (f.getName().equalsIgnoreCase( "outbox" ))
    		  img = "plus2a-outbox.gif";
    	  else if (f.getName().equalsIgnoreCase( "sent" ))
    		  img = "plus2a-sent.gif";
    	  else if (f.getName().equalsIgnoreCase( "trash" ))
    		  img = "plus2a-trash.gif";
    	  else if (f.getName().equalsIgnoreCase( "draft" ))
    		  img = "plus2a-draft.gif";
         
    	  tree.append( "<input type=\"radio\" name=\"NODE\" value=\"" ).append( f.getFolderID() ).append( "\" onClick=\"folderSelected=true; \">" )
              .append( "<a href=\"javascript:folderAction(" ).append( f.getFolderID() ).append( ", 'EXPAND')\"><img src=\"/images/" ).append(img)
              .append( "\" border=0 height=\"15\" width=\"30\"></a>" );
      }
   }
   
   
   /**
    * Adds four non-breaking spaces per level; for example level 2 gives 8, and 0 or a negative
    * value gives an empty string.
    */
   public static String doIndent( int num ) {
      StringBuffer str = new StringBuffer();
      
      for( int i=0; i < num; i++ ) {
         str.append( "&nbsp;&nbsp;&nbsp;&nbsp;" );
      }
      
      return str.toString(); 
   }

   // a folder name written into the tree shows < and > as text
   public static String escapeName( String name ) {
      // Replaces only the angle brackets in the name.
      return StrLib.replace( StrLib.replace( name, "<", "&lt;" ), ">", "&gt;" );
   }
}
