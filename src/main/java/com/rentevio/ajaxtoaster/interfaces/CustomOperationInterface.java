/*
 * Declares a Java class that performs a service operation. It is initialised with its script path
 * and parent service, configured by properties, and handed per-call parameters. It is then invoked
 * to answer through a ServiceScriptHelper, while the two literal definition methods return text
 * describing its parameters and results.
 */
package com.rentevio.ajaxtoaster.interfaces;

import java.sql.Connection;
import java.util.List;

public interface CustomOperationInterface {
	public void initialise(String scriptFullName, ServiceOperationInterface parentService);
	public void setProperty(String propertyKey, String propertyValue);
	public void clearParameters();
	public void setParameter(String parameter, String value);
	public void setConnection(java.sql.Connection connection);
	public void setInputXML(String xml);
	public void setPriviledgedHelper(PriviledgedServiceHelper helper);
	public void invokeOperation(String responseFormat, ServiceScriptHelper helper) throws Exception;
	public String getLiteralParametersDefinition() throws UnsupportedOperationException;
	public String getLiteralReturnsDefinition() throws UnsupportedOperationException;
	
	public List getParametersDefinition() throws UnsupportedOperationException;
	public List getReturnsDefinition() throws UnsupportedOperationException;
	
	public java.sql.Connection getConnection();
}
