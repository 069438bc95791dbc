/*
 * Ends the current session by asking the privileged helper to log the parent service out, then
 * reports success or a general error. It reads no request parameters and touches no file, so
 * initialise only keeps the parent service. setPriviledgedHelper must be called before
 * invokeOperation.
 */
package com.rentevio.ajaxtoaster.serviceImpl.FlatFileAuthentication;

import com.rentevio.ajaxtoaster.interfaces.CustomOperationInterface;
import com.rentevio.ajaxtoaster.interfaces.PriviledgedServiceHelper;
import com.rentevio.ajaxtoaster.interfaces.ServiceOperationInterface;
import com.rentevio.ajaxtoaster.interfaces.ServiceScriptHelper;
import com.rentevio.util.Logger;

import java.sql.Connection;
import java.util.List;
import java.util.Properties;

public class Logout implements CustomOperationInterface
{
  private PriviledgedServiceHelper priviledgedHelper;

  private static Logger log = Logger.getLogger(Logout.class.getName());

  /**
   * Filled by setParameter and emptied by clearParameters, but invokeOperation never reads it.
   */
  private Properties parameters = new Properties();
  private ServiceOperationInterface parentService;

  public Logout() {
  }

  public void clearParameters() {
    parameters.clear();
  }

  public Connection getConnection() {
    return null;
  }

  public void initialise(String scriptFullName, ServiceOperationInterface parentService) {
    
    this.parentService = parentService;    
  }

  public void invokeOperation(String responseFormat, ServiceScriptHelper helper) throws Exception {

    // Any exception from the logout call, including one caused by an unset helper, is logged and
    // turned into an error response instead of propagating.
    try {
      priviledgedHelper.logout(parentService);        
      helper.successResponse("Successfully logged out.", responseFormat, parentService);
      return;
    } catch (Exception ex) {
      log.error("Exception logging out: " + ex.toString());
      helper.errorResponse("There was problem logging out.", responseFormat, parentService);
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
   * Declares no parameters; the result is an empty JSON object, so the quote swap changes nothing
   * here.
   */
  public String getLiteralParametersDefinition() throws UnsupportedOperationException {
    String def = ""
         +"{"
         +"}";

    return def.replaceAll("'","\"");

  }

  /**
   * Same message schema as Login and SetPassword: an object whose success member carries
   * description and detail strings.
   */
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
   * As with the other operations, only the literal string definitions are available.
   */
  public List getParametersDefinition() throws UnsupportedOperationException {
    throw new UnsupportedOperationException();
  }

  public List getReturnsDefinition() throws UnsupportedOperationException {
    throw new UnsupportedOperationException();
  }
}
