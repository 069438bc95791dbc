/*
 * Answers a request by building an id from the caller's HTTP session id and the current time in
 * milliseconds, then writing an XML response that pairs that id with a process definition. The
 * definition is the literal set through setProperty or, when none is set, the output of another
 * service script named by a second property. initialise must run before invokeOperation, because
 * the parent service it stores supplies the request and receives every response. Each failure is
 * reported through helper.errorResponse, after which the method returns without writing a process.
 */
package com.rentevio.ajaxtoaster.serviceImpl.Process;

import com.rentevio.ajaxtoaster.interfaces.CustomOperationInterface;
import com.rentevio.ajaxtoaster.interfaces.PriviledgedServiceHelper;
import com.rentevio.ajaxtoaster.interfaces.ServiceOperationInterface;
import com.rentevio.ajaxtoaster.interfaces.ServiceScriptHelper;
import com.rentevio.util.Logger;

import java.sql.Connection;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class StartProcess implements CustomOperationInterface {

	public static final String PROCESS_DEFINITION = "process.defintion";
	public static final String GET_PROC_DEF_SERVICE = "process.definition.service";
	public static final String CLIENT_CAN_SPECIFY_PROC = "client.can.specify.process";
	
	private static Logger log = Logger.getLogger(StartProcess.class.getName());

	private Properties parameters = new Properties();

	private Connection connection;

	private String inputXML;

	private PriviledgedServiceHelper priviledgedHelper;

	private ServiceOperationInterface parentService;

	private String processDefinition;

	private String processDefinitionService;

	private String clientCanSpecifyProcess;
	
	/**
	 * Resets only per-call input; the properties set through setProperty and the connection stay
	 * in place.
	 */
	public void clearParameters() {
		this.parameters.clear();
		this.inputXML = null;
	}

	public Connection getConnection() {
		return connection;
	}

	/**
	 * Only the parent service is kept; scriptFullName is not stored.
	 */
	public void initialise(String scriptFullName, ServiceOperationInterface parentService) {
		this.parentService = parentService;
		
	}

	public void invokeOperation(String responseFormat, ServiceScriptHelper helper) throws Exception {

		HttpServletRequest request = parentService.getSessionRequest();
		HttpSession session = request.getSession();
            
		// For session id "ABC" at time 1700 ms the id is "ABC-1700".
		String processId = session.getId()+"-"+new Date().getTime();

		log.debug("Process Id ["+processId+"] generated.");
		
		String thisProcessDefinition = null;
		
		// A literal definition takes precedence; the definition service is consulted only when no
		// literal was configured.
		if (this.processDefinition == null) {
			
			if (this.processDefinitionService == null) {
				log.error("No process definition service defined.");
				helper.errorResponse("There is no process definition available.", responseFormat, this.parentService);
				return;
			}
			
			ServiceOperationInterface service = helper.getServiceScript(this.processDefinitionService);

			if (service == null) {
				log.error("The service [" + this.processDefinitionService + "] does not exist.");
				helper.errorResponse("No process definition available.", responseFormat, this.parentService);
				return;
			}
			
			// The XML that the service returns, less its declaration, is the definition.
			try {
				thisProcessDefinition = service.invokeOperation();
			} finally {
				// Releasing in finally returns the script to the helper even when its invocation
				// throws; the exception still propagates to the caller.
				helper.freeServiceScript(service);
			}
			if (thisProcessDefinition == null) {
				helper.errorResponse("The service [" + this.processDefinitionService + "] gave no process definition.", responseFormat, this.parentService);
				return;
			}
			// The ^ anchor removes a declaration only at the very start, along with any whitespace
			// after it, so "<?xml version="1.0"?>\n<steps/>" becomes "<steps/>".
			thisProcessDefinition = thisProcessDefinition.replaceFirst("^<\\?xml[^>]*\\?>\\s*", "");
		} else {
			thisProcessDefinition = this.processDefinition;
		}
		
		// Both values are concatenated without escaping, so the definition must be a well-formed
		// XML fragment for the response to parse.
		helper.writeResponse("<process><id>" + processId + "</id><definition>" + thisProcessDefinition + "</definition></process>", responseFormat, this.parentService);
	
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	public void setInputXML(String xml) {
		this.inputXML = xml;
	}

	public void setParameter(String parameter, String value) {
		this.parameters.setProperty(parameter, value);
	}

	public void setPriviledgedHelper(PriviledgedServiceHelper helper) {
		this.priviledgedHelper = helper;

	}

	public void setProperty(String propertyKey, String propertyValue) {

		// Keys are compared exactly; an unknown key is logged and dropped, and a repeated key
		// overwrites the earlier value.
		if (propertyKey.equals(PROCESS_DEFINITION)) {
			this.processDefinition = propertyValue;
		} else if (propertyKey.equals(GET_PROC_DEF_SERVICE)) {
			this.processDefinitionService = propertyValue;
		} else if (propertyKey.equals(CLIENT_CAN_SPECIFY_PROC)) {
			this.clientCanSpecifyProcess = propertyValue;
		} else {
			log.warn("The start process class does not support the property [" + propertyKey + "]");
		}

	}

	/**
	 * This and the three methods below always throw, so callers cannot get parameter or return
	 * definitions from this operation.
	 */
	public String getLiteralParametersDefinition() throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	public String getLiteralReturnsDefinition() throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	public List getParametersDefinition() throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	public List getReturnsDefinition() throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}
}
