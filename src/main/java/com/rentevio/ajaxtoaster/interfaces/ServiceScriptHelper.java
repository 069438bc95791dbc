/*
 * Declares the callbacks a service operation uses to answer a request in a chosen response format,
 * and to take an operation for a script path and hand it back. Only writeResponse and the two
 * lookup methods declare checked exceptions.
 */
package com.rentevio.ajaxtoaster.interfaces;

/**
 * Interface that defines the methods for all service scripts.
 */
public interface ServiceScriptHelper {
	
	public void errorResponse(String errMessage, String responseFormat, ServiceOperationInterface parentService);
	public void successResponse(String message, String responseFormat, ServiceOperationInterface parentService);
	public void writeResponse(String response, String responseFormat, ServiceOperationInterface parentService) throws Exception;
	public ServiceOperationInterface getServiceScript(String fullScriptName) throws Exception;
	public void freeServiceScript(ServiceOperationInterface  sOperation) throws Exception;
}
