package com.rentevio.ajaxtoaster.interfaces;

import java.sql.Connection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A service operation defined by an XML file. Instances are pooled, so the per-call state set here
 * (parameters, connection, input XML, request, response and callback) belongs only to the current
 * invocation.
 */
public interface ServiceOperationInterface {
	/**
	 * Used to set the privilege mode for the script.
	 * @param value The value.
	 */
	public void setPriviledged(String value);
	
	/**
	 * Used to retrieve the privilege mode for the script.
	 * @return The value. 
	 */
	public String getPriviledged();
	
	public String getResponseFormat();
	
	/**
	 * Set the response format to be applied to the current invocation's response.
	 * @param value The value.
	 */
	public void setResponseFormat(String value);
	
	/**
	 * The response format to be applied to the current invocation's response. This method should
	 * only be called by the {@link ServiceScriptHelper ServiceScriptHelper} just before execution for the following reason:
	 * <blockquote style="background: #fafafa; border: 1px solid #ccc;padding: 5px;margin: 5px;">
	 * The Service Operation is pooled so the Response Type should not be changed in the operation pool but just before the invocation
	 * of the scripts return method. The ServiceScriptHelper can intecept the response type parameter but will need to allow the setting
	 * of the response type (if it is not specified) because after the ServiceHelper has retrieved the Service Operation from the pool it might 
	 * allow the setting of the response type immediately before the operation is executed. 
	 * </blockquote>
	 * @param value The response format.
	 */
	public void setInvokeResponseFormat(String value);
	
	public String getDbJNDI();
	
	public void setDbJNDI(String value);
	
	public String getJDBCpoolname();
	
	public void setJDBCpoolname(String value);

	public String getLoginRequired();
	
	public void setLoginRequired(String value);
	
	public String getScriptName();
	
	public void setScriptName(String name);
	
	public String getFullScriptName();
	
	public void setFullScriptName(String fullName);
	
	public String getValidUsers();
	
	public void setValidUsers(String validUsers);
	
	public String getScriptDescription();
	
	public void setScriptDescription(String value);
	
	/**
	 * Retrieves a list of HTTP methods (as Strings) that the operation accepts
	 * by examining its properties file.
	 * @return The list of HTTP Methods.
	 */
	public List getHTTPMethods();

	public String getPropertiesFilename();
	
	/**
	 * Returns a long, unlike the Date returned by ServiceOperationInfoInterface.getCreatedTime.
	 */
	public long getCreatedTime();
	
	/**
	 * Clear all the current parameters set (non-properties) set for the operation.
	 */
	public void clearParameters();
	
	/**
	 * This method should only be called by the {@link ServiceScriptHelper ServiceScriptHelper} class.
	 * @param name The name of the parameter.
	 * @param value The value of the parameter.
	 */
	public void setParameter(String name, String value);
	
	/**
	 * This method should only be called by the {@link ServiceScriptHelper ServiceScriptHelper} class.
	 * @param connection The new connection object.
	 */
	public void setConnection(java.sql.Connection connection);
	
	public String getImplementationClassName();
	
	public java.sql.Connection getConnection();
	
	/**
	 * This method should only be called by the {@link ServiceScriptHelper ServiceScriptHelper} class.
	 * @param xml The XML sent to the {@link ServiceScriptHelper ServiceScriptHelper} class by the POST method.
	 */
	public void setInputXML(String xml);
	
	/**
	 * Any exception raised while the operation runs reaches the caller.
	 */
	public String invokeOperation() throws Exception;
	
	public String getScriptMessage();

	/**
	 * Sets a new property for the operation. Do not confuse the properties of this operation
	 * with the properties from the operation's properties file.
	 * @param propertyName The name of the property.
	 * @param propertyValue The value of the property.
	 */
	public void setProperty(String propertyName, String propertyValue);
	
	/**
	 * This initialises the current operation Object with the contents of the
	 * service operations XML file (scriptFullName).
	 * @param scriptFullName The full path of the XML file.
	 */
	public void initialise(String scriptFullName) throws Exception;
	
	public void setHelper(ServiceScriptHelper helper);
	public void setPriviledgedHelper(PriviledgedServiceHelper helper);
	
	/**
	 * Request and response belong to a single HTTP exchange. Because the operation is pooled, they
	 * are meaningful only during the current invocation.
	 */
	public void setSessionRequest(HttpServletRequest request);
	
	public void setSessionResponse(HttpServletResponse response);
	
	public HttpServletRequest getSessionRequest();
	
	public HttpServletResponse getSessionResponse();
	
	public void setCallbackFunction(String callbackFunction);
	
	public String getCallbackFunction();
	
	/**
	 * Parameters and returns are read back as Strings but set as Lists.
	 */
	public String getParameters();
	
	public String getReturns();
	
	public void setParameters(List params);
	
	public void setReturns(List returns);
}
