/*
 * Checks a username and password pair against a properties file kept in the same directory as the
 * operation's script, and marks the user as logged in when they match. initialise locates that
 * file, creating it empty if it is absent, and sets the reference to null if it cannot.
 * setParameter collects request values into a Properties object that invokeOperation reads.
 * invokeOperation loads the file, looks the username up as a key, and compares the stored value
 * with PasswordHasher.encode of the supplied password. initialise and setPriviledgedHelper must
 * run before invokeOperation, which reports its outcomes through the helper's errorResponse or
 * successResponse rather than throwing.
 */
package com.rentevio.ajaxtoaster.serviceImpl.FlatFileAuthentication;

import com.rentevio.ajaxtoaster.interfaces.CustomOperationInterface;
import com.rentevio.ajaxtoaster.interfaces.PriviledgedServiceHelper;
import com.rentevio.ajaxtoaster.interfaces.ServiceOperationInterface;
import com.rentevio.ajaxtoaster.interfaces.ServiceScriptHelper;
import com.rentevio.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.util.List;
import java.util.Properties;

public class Login implements CustomOperationInterface
{
  public static final String PARAM_USERNAME = "username";
  public static final String PARAM_PASSWORD = "password";

  /**
   * Public and non-final, and also read by SetPassword, so both operations resolve the same file
   * name and changing it affects both.
   */
  public static String  PASSWD_FILENAME = "AjaxToaster.passwd";

  private PriviledgedServiceHelper priviledgedHelper;

  private static Logger log = Logger.getLogger(Login.class.getName());

  /**
   * Request values persist across invocations until clearParameters empties this set.
   */
  private Properties parameters = new Properties();
  private String startDirectory;
  private ServiceOperationInterface parentService;
  /**
   * Null after initialise whenever the file could not be found or created; invokeOperation treats
   * null as a failed precondition.
   */
  private File passwdFile;

  public Login() {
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
      String passwdFileName = startDirectory + File.separator + PASSWD_FILENAME;
      passwdFile = new File(passwdFileName);
      // A newly created file is empty, so every login then fails with "Login failed." until an
      // entry for the user is written into it.
      if (!passwdFile.exists()) {
        if (!passwdFile.createNewFile()) {
          log.warn("Cannot create the password file [" + passwdFileName + "]");
          passwdFile = null;
        } // end if
      } // end if
    } catch (Exception ex) {
      log.error("Exception accessing the password file: " + ex.toString());
      passwdFile = null;
    }
  }

  public void invokeOperation(String responseFormat, ServiceScriptHelper helper) throws Exception {

    // Make sure we successfully opened the passwd file

    if (passwdFile == null) {
      helper.errorResponse("Cannot access the password file, therefore cannot perform login.", responseFormat, parentService);
      return;
    }

    try {
    
      // Read the login parameters input by the user
      
      String username = parameters.getProperty(PARAM_USERNAME);
      String password = parameters.getProperty(PARAM_PASSWORD);        

      // Only absent parameters are rejected; an empty username or password passes and is looked up
      // like any other value.
      if ((username == null) || (password == null)) {
        log.error("Missing username [" + username + "] or password on login request.");
        helper.errorResponse("You must supply a username and password to login.", responseFormat, parentService);
        return;
      }      

      // Load up the contents of the password file

      Properties passwdProperties = new Properties();
      FileInputStream in = new FileInputStream(passwdFile);
      try {
        passwdProperties.load(in);
      } finally {
        in.close();
      }

      // Check if the user exists in the file and compare the passwords - if they don't match or if the user doesn't exist 
      //  then just display a general "login failed" error
      
      String passwordHash = passwdProperties.getProperty(username);
      // The reply is the same "Login failed." for an unknown user and for a wrong password, so
      // only the log tells the two apart.
      if (passwordHash == null) {
        log.error("The username [" + username + "] does not exist in the password file.");
        helper.errorResponse("Login failed.", responseFormat, parentService);
        return;      
      }
      
      String hashedUserPassword = PasswordHasher.encode(password);
      if (!hashedUserPassword.equals(passwordHash)) {
        log.error("Invalid password for login [" + username + "].");
        helper.errorResponse("Login failed.", responseFormat, parentService);
        return;
      }
      
      // Return information to indicate if the login was successful
      
      priviledgedHelper.setLoggedInUser(parentService, username);
      
      helper.successResponse("Successfully logged in.", responseFormat, parentService);
      return;

    } catch (Exception ex) {
      log.error("Exception performing login: " + ex.toString());
      ex.printStackTrace();
      helper.errorResponse("There was a problem logging in.", responseFormat, parentService);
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
   * Built with single quotes for readability and turned into JSON by swapping them for double
   * quotes, giving two comma-separated objects, one per required parameter.
   */
  public String getLiteralParametersDefinition() throws UnsupportedOperationException {
    String def = ""
         +"{"
         +"'description' : 'Name of the user who wants to login',"
         +"'name'        : '" + Login.PARAM_USERNAME + "',"
         +"'optional'    :  false,"
         +"'type'        : 'string'"
         +"},"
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

  /**
   * Only the literal string definitions are provided; both list forms always throw.
   */
  public List getParametersDefinition() throws UnsupportedOperationException {
    throw new UnsupportedOperationException();
  }

  public List getReturnsDefinition() throws UnsupportedOperationException {
    throw new UnsupportedOperationException();
  }
}
