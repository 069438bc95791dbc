/*
 * Replaces the stored encoded password of the user who is already logged in, writing to the same
 * file that Login reads. initialise resolves that file from Login.PASSWD_FILENAME next to the
 * script but, unlike Login, does not create it, so a missing file leaves the operation unusable.
 * invokeOperation takes the username from the privileged helper rather than from a parameter. It
 * loads every entry, sets that user's value to PasswordHasher.encode of the new password, and
 * writes the whole set back. setPriviledgedHelper must be called before invokeOperation.
 */
package com.rentevio.ajaxtoaster.serviceImpl.FlatFileAuthentication;

import com.rentevio.ajaxtoaster.interfaces.CustomOperationInterface;
import com.rentevio.ajaxtoaster.interfaces.PriviledgedServiceHelper;
import com.rentevio.ajaxtoaster.interfaces.ServiceOperationInterface;
import com.rentevio.ajaxtoaster.interfaces.ServiceScriptHelper;
import com.rentevio.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.util.List;
import java.util.Properties;

public class SetPassword implements CustomOperationInterface
{
  private PriviledgedServiceHelper priviledgedHelper;

  private static Logger log = Logger.getLogger(SetPassword.class.getName());

  private Properties parameters = new Properties();
  private String startDirectory;
  private ServiceOperationInterface parentService;
  private File passwdFile;

  public SetPassword() {
  }

  public void clearParameters() {
    parameters.clear();
  }

  public Connection getConnection() {
    return null;
  }

  public void initialise(String scriptFullName, ServiceOperationInterface parentService) {
    File file = new File(scriptFullName);
    startDirectory = file.getParent();				
    log.info("startDirectory = " + startDirectory);
    this.parentService = parentService;

    try {
      String passwdFileName = startDirectory + File.separator + Login.PASSWD_FILENAME;
      passwdFile = new File(passwdFileName);
      if (!passwdFile.exists()) {
        log.warn("Password file [" + passwdFileName + "] does not exist.");
        // Null here makes every later invokeOperation reply with the password file error.
        passwdFile = null;        
      }

    } catch (Exception ex) {
      log.error("Exception accessing the password file: " + ex.toString());
      passwdFile = null;
    }
  }

  public void invokeOperation(String responseFormat, ServiceScriptHelper helper) throws Exception {

    // Make sure we successfully opened the passwd file

    if (passwdFile == null) {
      helper.errorResponse("Cannot access the password file, therefore cannot perform set password.", 
                           responseFormat, parentService);
      return;
    }

    try {
      
      // Make sure that the current user is already logged in
      
      String username = priviledgedHelper.getLoggedInUser(parentService);
      if (username == null) {
        log.error("Attempt to change a password when not logged in.");
        helper.errorResponse("You must be logged in to change your password.", responseFormat, parentService);          
        return;
      }
      
      // Read the login parameters input by the user
      
      String password = parameters.getProperty(Login.PARAM_PASSWORD);

      // Only an absent password is refused; an empty string is encoded and stored like any other.
      if (password == null) {
        log.error("Missing password parameter on change password request.");
        helper.errorResponse("You must supply a new password to change you password.", responseFormat, parentService);        
        return;
      }      

      // Load up the contents of the password file

      Properties passwdProperties = new Properties();
      // All existing entries must be loaded first because the write below replaces the file, and
      // only what is in this set survives.
      FileInputStream in = new FileInputStream(passwdFile);
      try {
        passwdProperties.load(in);
      } finally {
        in.close();
      }

      String hashedUserPassword = PasswordHasher.encode(password);
      // Adds an entry if the logged-in user has none yet, and otherwise overwrites the old value.
      passwdProperties.setProperty(username, hashedUserPassword);
      
      // Opening the stream truncates the file. Properties.load skips comment lines, so any
      // comments previously in the file are lost, and store writes an empty comment line followed
      // by a timestamp comment.
      FileOutputStream out = new FileOutputStream(passwdFile);
      try {
        passwdProperties.store(out, "");
      } finally {
        out.close();
      }
      
      // Reached only after the file has been closed without error; failures in load or store land
      // in the catch below.
      helper.successResponse("Password changed.", responseFormat, parentService);
      return;

    } catch (Exception ex) {
      log.error("Exception performing change password: " + ex.toString());
      ex.printStackTrace();
      helper.errorResponse("There was a problem changing your password.", responseFormat, parentService);
      return;
    }      
  }
  
  public void setConnection(Connection connection) {
  }

  public void setInputXML(String xml) {
  }

  public void setParameter(String parameter, String value) {
    parameters.setProperty(parameter, value);
  }

  public void setPriviledgedHelper(PriviledgedServiceHelper helper) {
    this.priviledgedHelper = helper;
  }
  
  // This is used to set the properties from the xml configuration.
  public void setProperty(String propertyKey, String propertyValue) {
  }


  /**
   * A single required parameter, the new password, under the same name that Login uses.
   */
  public String getLiteralParametersDefinition() throws UnsupportedOperationException {
    String def = ""
         +"{"
         +"'description' : 'Plan text password for the user',"        
         +"'name'        : '" + Login.PARAM_PASSWORD + "',"
         +"'optional'    :  false,"
         +"'type'        : 'string'"
         +"}";

    return def.replaceAll("'","\"");

  }

  public String getLiteralReturnsDefinition() throws UnsupportedOperationException {
    String def = ""
         +"{"
         +"'description' : 'Information message',"
         +"'type'        : 'object',"
         +"'properties'  : {"
         +"                'success' : {"
         +"                            'type'       : 'object',"
         +"                            'properties' : {"
         +"                                            'description' : {'type' : 'string'},"
         +"                                            'detail'      : {'type' : 'string'}"
         +"                                           }"
         +"                           }"
         +"               }"
         +"}"
         ;

    return def.replaceAll("'","\"");

  }

  public List getParametersDefinition() throws UnsupportedOperationException {
    throw new UnsupportedOperationException();
  }

  public List getReturnsDefinition() throws UnsupportedOperationException {
    throw new UnsupportedOperationException();
  }
}
