package com.rentevio.ajaxtoaster;

import com.rentevio.ajaxtoaster.interfaces.ServiceOperationInterface;
import com.rentevio.ajaxtoaster.servicedescription.ServiceMappingDescription;
import com.rentevio.ajaxtoaster.urimapping.ServiceMapping;
import com.rentevio.util.Logger;
import com.rentevio.xmltoaster.Version;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;
import org.json.XMLParserConfiguration;

/**
 * Servlet that invokes the toaster services and returns their results
 * as XML, JSON, HTML or raw text.
 */
public class AjaxToasterServlet extends HttpServlet {
	
	// The default pool check interval
	public static final int DEFAULT_POOL_CHECK_INTERVAL = 30000;

	private static Logger log = Logger.getLogger(AjaxToasterServlet.class.getName());
	
	// Utility Methods
	
	private void println(String msg) {
		log.info("{" + this.hashCode() + "} " + msg);
	}
	
	static final long serialVersionUID = 1L;

	// This is the parameter used to setup the location of the files
	public static String SCRIPT_PATH_INIT_PARAM = "toaster.script.path";
	
	// This is the attribute stored in the servlet context that points to the
	// ajax toaster object
	public static String ATTRIB_AJAX_TOASTER = "AjaxToaster";
		
	// These are the parameters used to request the script to run
	public static String PARAM_SCRIPTNAME1 = "service";
	public static String PARAM_SCRIPTNAME2 = "toast";
	
	// This parameter carries the input XML
	public static String PARAM_INPUTXML = "inputxml";

	// This parameter carries the input as a JSON object
	public static String PARAM_INPUTJSON = "inputjson";
	
	// This parameter is used to indicate that XML should be returned
	public static String PARAM_RETURNXML = "returnxml";
	
	// This parameter is used to indicate that JSON should be returned
	public static String PARAM_RETURNJSON = "returnjson";
			
	// This parameter is used to indicate that text should be returned
	public static String PARAM_RETURNRAW = "returnraw";
	
	// The name of the supplied callback function, used to wrap the response
	public static String PARAM_CALLBACK = "callback";
	
	// This parameter requests the service mapping description
	public static String PARAM_SMD = "smd";
	
	protected void processRequest(String requestType, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		String scriptName;
		
		String responseFormat = "JSON";
		boolean defaultResponseFormat = true; // Set to true if the content must be returned in the default format
		ServiceOperationInterface service = null;
		String callbackFunction = null;
				
		// Get the AjaxToaster instance
		AjaxToaster ajaxToaster = getAjaxToaster();
				
		println(">> Start processRequest(" + requestType + ") at " + new Date());

		// Check we have the AjaxToaster object
		
		if (ajaxToaster == null) {
			
			println("No AjaxToaster object exists... cannot process request.");
			
			return;
			
		}
		
		try {
			
			// Get the script name, and pass it to a new instance of the script class
			
			scriptName = request.getParameter(PARAM_SCRIPTNAME1);
			
			if (scriptName == null) {
				scriptName = request.getParameter(PARAM_SCRIPTNAME2);
			}
			
			String requestContextPath = "";
			
			if (scriptName == null) {
				
				scriptName = request.getPathInfo();
				requestContextPath = request.getContextPath();
				
				if (scriptName == null)
				{
					scriptName = "UNSPECIFIED_SERVICE";
				}
				
			}
			
			// Here is where we do URI mapping
			
			ServiceMapping serviceMapping = ajaxToaster.getServiceMapper().getURIMapping("", scriptName, requestType);
			
			if (serviceMapping != null) {
				
				log.info("Redirect URI to [" + serviceMapping.getServiceName() + "]");
				
				scriptName = serviceMapping.getServiceName();
				
				// Use the Accept header to pick the response format
				
				String acceptHeader = request.getHeader("Accept");

				if (acceptHeader != null && acceptHeader.indexOf("text/xml") != -1) {
					
					responseFormat = "XML";
					
					defaultResponseFormat = false;
					
				}
				
				if (acceptHeader != null && acceptHeader.indexOf("text/json") != -1) {
					
					responseFormat = "JSON";
					
					defaultResponseFormat = false;

				}
				
			} // if servicemapping
			
			if (scriptName.startsWith("/")) {
				scriptName = scriptName.substring(1, scriptName.length());
			}
			
			// Special case
			
			if (scriptName.equals("log")) {
				
				// The log holds posted data and parameter values, so only a logged in user sees it
				
				HttpSession session = request.getSession(false);
				
				if (session == null || !"true".equals(session.getAttribute(AjaxToaster.ATTRIB_LOGGED_IN))) {
					
					errorResponse(response, "The log requires you to be logged in to view it.", responseFormat, null);
					
					return;
					
				}
				
				returnHTMLLog(response);
				
				// Get out of here quickly!
				
				return;
				
			}
			
			if (scriptName.equals("health")) {
			
				returnHealth(response);
				
				// Get out of here quickly!
				
				return;
				
			}
			
			// Check if we want to return the full xml or json
			if (request.getParameter(PARAM_RETURNXML) != null) {
				
				println(">> Servlet will return XML object.");
				
				responseFormat = "XML";
				
				defaultResponseFormat = false;
			}
			else if (request.getParameter(PARAM_RETURNJSON) != null) {
				
				println(">> Servlet will return XML object.");
				
				responseFormat = "JSON";
				
				defaultResponseFormat = false;

			}
			
			// Check if we want to return raw text
			else if (request.getParameter(PARAM_RETURNRAW) != null) {
				
				println(">> Servlet will return raw text object.");
				
				responseFormat = "RAW";
				
				defaultResponseFormat = false;
			}
			
			// Get the callback function if we wish to return JSONP
			callbackFunction = request.getParameter(PARAM_CALLBACK);
			
			if (callbackFunction != null && !isCallbackName(callbackFunction)) {
				
				log.warn("Ignoring invalid callback function name");
				
				callbackFunction = null;
				
			}
			
			// Check if the client wants the SMD
			if (request.getParameter(PARAM_SMD) != null) {
				
				log.info("Client wants SMD for [" + scriptName + "]");
				
				try {
				
					Map availableServices = null;
					ServiceMappingDescription smd = null;
					ServiceScriptPool serviceScriptPool = null;
					String serviceScriptName = null;
					String returnString = null;
									
					// First, get a map of all the available services
					
					availableServices = ajaxToaster.getServicePool().getAvailableServices();
					
					// Now create the SMD description object
					
					smd = new ServiceMappingDescription(request.getRequestURL().toString(), request.getRequestURL().toString()+"?smd", null);
							
					Iterator it = availableServices.values().iterator();
					
					// Go through all of the services
					
					while (it.hasNext()) {
						
						serviceScriptPool = (ServiceScriptPool) it.next();
						
						serviceScriptName = serviceScriptPool.getPoolName();
						
						log.debug("scriptName = ["+scriptName+"], serviceScriptName = ["+serviceScriptName+"]");
						
						// If no name was given, or the service is under the given path,
						// or the name was an exact match, then go ahead
												
						if (scriptName.equals("") || serviceScriptName.startsWith(scriptName+"/") || serviceScriptName.equals(scriptName)) {
							
							// Found a matching service in the path
													
							smd.addOperation(serviceScriptName);
							
							service = serviceScriptPool.getService();
							
							smd.setOperationDescription(service.getScriptDescription());
							smd.setOperationTransport(service.getHTTPMethods());
							smd.setOperationEnvelope("URL");
							smd.setOperationContentType(service.getResponseFormat());
							smd.setOperationParameters(serviceScriptPool.getServiceParameters());
							smd.setOperationReturns(serviceScriptPool.getServiceReturns());
							
							serviceScriptPool.freeService(service);
							
						}
						
					} // while we have services
					
					returnString = smd.getSMDJSONString();
									
					writeResponse(returnString, "JSONRAW", callbackFunction, response);
			
				}
				catch (Exception ex) {
					
					log.error("Exception getting SMD: "+ex.toString());
					
					ex.printStackTrace();
					
					errorResponse(response, "Could not describe the services of ["+scriptName+"]: "+ex.toString(), responseFormat, callbackFunction);
					
				}
				
				// Quickly get out
				
				return;
				
			}
			
			println(">> Client wants to invoke the service ["+scriptName+"]");
							
			try {
				
				service = ajaxToaster.getServiceScript(scriptName);
				
			}
			catch (Exception ex) {
				
				errorResponse(response, "Could not get an instance of the service ["+scriptName+"]: "+ex.toString(), responseFormat, callbackFunction);
				
				return;
				
			}
			
			if (service == null) {
				
				errorResponse(response, "Service ["+scriptName+"] not found.", responseFormat, callbackFunction);
				
				return;
			}
								
			// Check if the operation requires the user to be logged in. If so,
			// then check the user name against the list of allowed users
			
			println(">> Checking login required");
			
			try {
				
				// Check if login required
				
				if (service.getLoginRequired().equals("true")) {

					// If we have a session object, then get it
					
					HttpSession session = request.getSession(false);

					Object loggedIn = null;
					
					if (session != null) {
					
						loggedIn = session.getAttribute(AjaxToaster.ATTRIB_LOGGED_IN);
					
					}
					
					log.trace("**** SESSION   = "+session);
					log.trace("**** Logged In = "+loggedIn);
										
					if (session == null || loggedIn == null || !loggedIn.equals("true")) {
						
						errorResponse(response, "The service "+scriptName+" requires you to be logged in to run it.", responseFormat, callbackFunction);
						
						// Free the operation
						
						freeServiceScript(service);
						
						return;
						
					}
									
					// Get the list of users that are allowed to run this service. We check
					// against all of these. We also check if the value is an asterisk, in which
					// case we allow anything
					
					String validUsers = service.getValidUsers();
					
					String[] validUsersArray = validUsers.split("[,]");
					
					String loggedInUser = (String) session.getAttribute(AjaxToaster.ATTRIB_LOGGED_IN_USER);
					
					// Check that the logged in user matches one of the users in the valid list
					
					boolean validUser = false;
					
					for (int a=0;a<validUsersArray.length;a++) {
						
						String user = validUsersArray[a].trim();
						
						if (user.equals("*")) {
							
							// Anyone is allowed to run this service
							
							validUser = true;
							
							break;
							
						}
						
						if (user.equals(loggedInUser)) {
							
							// Found an exact match
							
							validUser = true;
							
							break;
							
						}
						
					} // For each valid user
					
					if (!validUser) {
					
						log.error("The user ["+loggedInUser+"] is not authorised to invoke the service ["+scriptName+"]");
						
						errorResponse(response, "You are not authorised to invoke the service ["+scriptName+"]", responseFormat, callbackFunction);
						
						// Free the operation
						
						freeServiceScript(service);
												
						return;
						
					}
					
				} // If login required
			}
			catch (Exception ex) {
				
				errorResponse(response, "Could not check if login required for this service. "+ ex.toString(), responseFormat, callbackFunction);
				
				// Free the operation
				
				freeServiceScript(service);
				
				return;
				
			}
			
			boolean scriptInputSet = false;
			
			// Get the parameters and add them to the service, except for the script name and
			// the input parameters

			Enumeration e = request.getParameterNames();
			
			while (e.hasMoreElements())
			{
				String parameterName = (String) e.nextElement();
				
				// Note that the continue will restart thw while loop 
				
				if (parameterName.equals(PARAM_SCRIPTNAME1)) continue;
				if (parameterName.equals(PARAM_SCRIPTNAME2)) continue;
				
				if (parameterName.equals(PARAM_RETURNXML)) continue;
				if (parameterName.equals(PARAM_RETURNJSON)) continue;
				
				if (parameterName.equals(PARAM_CALLBACK)) continue;
				
				String parameterValue = request.getParameter(parameterName);
				
				// Check for the input xml
				
				if (parameterName.equals(PARAM_INPUTXML)) {
					
					service.setInputXML(parameterValue);
					
					scriptInputSet = true;
					
					continue; // Get the next parameter
					
				}
				
				// Check for the JSON version of the xml
				
				if (parameterName.equals(PARAM_INPUTJSON)) {
					
					try {
					
						JSONObject json = new JSONObject(parameterValue);
						
						// Convert to XML and save it, we can manipulate it in the scripts
						
						service.setInputXML(XML.toString(json));
						
						scriptInputSet = true;
						
						println("JSON converted to \n"+XML.toString(json));
						
					}
					catch (JSONException ex) {
						
						errorResponse(response, "Could not create JSON object." + ex.toString()
								+ ". " + ex.getStackTrace(), responseFormat, callbackFunction);
						
						// Free the operation
						
						freeServiceScript(service);
						
						return;
					}
					
				} 
				else {
								
					println("Query Parameter found... Setting "+parameterName+" to "+parameterValue);
					
					service.setParameter(parameterName, parameterValue);
				
				}
				
			} // While we have parameters
			
			// If this is an HTTP POST, then we also need to examine the posted data, which may
			// be in the form of XML or a JSON object, and set the input XML for the script
			// to work on
			
			if (requestType.equals("POST") && !scriptInputSet) {
				
				// There could be posted data and we haven't found a query parameter to set the 
				// input xml data ourselves
				
				try {
					
					BufferedReader reader = request.getReader();
					StringBuffer buf = new StringBuffer();
					int c;
					
					// Read every character, line breaks included
					while ((c = reader.read()) != -1)
					  buf.append((char) c);
					
					String postData = buf.toString();
					
					log.debug("POST DATA: "+postData);
															
					if (postData.startsWith("<")) {
						
						// We have posted XML data, use it as the input
						
						service.setInputXML(postData);
						
						scriptInputSet = true;
						
					}
					else {
						
						// It could be JSON
						
						try {
							
							JSONObject json = new JSONObject(postData);
							
							// Convert to XML and save it, we can manipulate it in the scripts
							
							service.setInputXML(XML.toString(json));
							
							scriptInputSet = true;
							
							log.debug("POST JSON converted to \n"+XML.toString(json));
							
						}
						catch (JSONException ex) {
							
							errorResponse(response, "Could not convert posted JSON object." + ex.toString()
									+ ". " + ex.getStackTrace(), responseFormat, callbackFunction);
							
							// Free the operation
							
							freeServiceScript(service);
							
							return;
						}						
					}
					
				} catch(Exception ex) {
										
					log.warn("Exception getting posted data: "+ex.toString());
					
					errorResponse(response, "Could not convert posted data.", responseFormat, callbackFunction);
					
					// Free the operation
					
					freeServiceScript(service);
					
					return; // Get out of here
				}
				
			} // If a post, but not script input set
						
			// If we set the parameters from the mapping, then set them here
					
			if (serviceMapping != null) {
				
				Properties serviceParameters = serviceMapping.getParameters();
				
				Enumeration<Object> en = serviceParameters.keys(); 
				
				while (en.hasMoreElements()) {
					
					String paramName = (String) en.nextElement();
					
					String paramValue = (String) serviceParameters.get(paramName);
					
					service.setParameter(paramName, paramValue);
					
				}
				
			} // If service mapping
			
			// Run the service
			
			String serviceResultString = null;
			
			// Give the service the session request and the servlet response
			
			service.setSessionRequest(request);
			service.setSessionResponse(response);
			service.setCallbackFunction(callbackFunction);
			
			// Since we're invoking and operation, check the response format of the operation, and use that
			// if we've not specified it in the query string
			
			String operationResponseFormat = service.getResponseFormat();
			
			if (defaultResponseFormat && (operationResponseFormat != null) && !operationResponseFormat.equals("")) 
 {
				responseFormat = operationResponseFormat;
			}
			
			// Tell the service what the response format is
			
			service.setInvokeResponseFormat(responseFormat);
			
			// Get the priviledged setting form the service and if true, then pass the helper 
			// object so that it can query the server
			
			String priviledgedOperation = service.getPriviledged();
			
			if ((priviledgedOperation.compareToIgnoreCase("true") == 0) || (priviledgedOperation.compareToIgnoreCase("yes") == 0) || (priviledgedOperation.compareToIgnoreCase("y") == 0)) {
				
				service.setPriviledgedHelper(ajaxToaster);
				
			}
							
			// Run the operation
			
			serviceResultString = service.invokeOperation();
			
			if (serviceResultString == null) {
								
				errorResponse(response, "Error invoking the operation.<br><b>" + 
						service.getScriptMessage() + "</b>", responseFormat, callbackFunction);
				
				// Free the operation
				
				freeServiceScript(service);
				
				return;
				
			}
			
			if (serviceResultString != null && !serviceResultString.equals("")) {
				writeResponse(serviceResultString, responseFormat, callbackFunction, response);
			}
			
			println(">> Service script executed successfully.");
			
			// Free the operation
			
			freeServiceScript(service);
			
		} catch (Exception ex) {
			
			errorResponse(response, "Exception processing request: "+ex.toString(), responseFormat, callbackFunction);
			
			// Print stack
			
			ex.printStackTrace();
			
			// Free the script
			
			try {
				freeServiceScript(service);
			}
			catch (Exception x) {
				log.warn("Exception freeing a service instance: "+x.toString());
			}
			
			return;
		}
		
		println(">> Finished processRequest() at " + new Date());

	} // Process Request
	
	private static boolean isCallbackName(String name) {
		return name.matches("[A-Za-z_$][\\w$]*(?:\\.[A-Za-z_$][\\w$]*|\\[\\d+\\])*");
	}
	
	private AjaxToaster getAjaxToaster() {
	
		// Get the instance of the AJAX Toaster

		ServletContext sc = getServletContext();
		
		AjaxToaster ajaxToaster = null;
		
		try {
			
			ajaxToaster = (AjaxToaster)sc.getAttribute(ATTRIB_AJAX_TOASTER);
			
			return ajaxToaster;
		} catch(Exception ex) {
			
			log.error("Error getting the toaster pool from the servlet context [" + ATTRIB_AJAX_TOASTER + "]");
			
			return null;
		}
		
	} // Get AjaxToaster
	
	private void returnHealth(HttpServletResponse response) throws Exception {
		
		// Return information about the AjaxToaster server
				
		AjaxToaster ajaxToaster = getAjaxToaster();
		
		if (ajaxToaster == null) return;	
		
		StringBuffer healthInfo = new StringBuffer();
				
		healthInfo.append("AjaxToaster version "+AjaxToaster.getVersion()+"<br>");
		healthInfo.append("Using XMLToaster version "+Version.getVersion()+"<br>");
		
		healthInfo.append("Properties file name ["+ajaxToaster.getPropertiesPath()+"]<br>");
		healthInfo.append("Script directory ["+ajaxToaster.getScriptPath()+"]<br>");
		
		healthInfo.append("Logging method ["+ajaxToaster.getLoggingType()+"]<br>");
		healthInfo.append("Sleep interval ["+ajaxToaster.getSleepInterval()+"]<br>");
		healthInfo.append("<br>");
		
		// Add the URI mappings
		
		healthInfo.append(ajaxToaster.getServiceMapper().getURIMappings().replaceAll("\\n", "<br>"));
		
		healthInfo.append("<br>");
		
		// List the operations that we have
		
		healthInfo.append("List of operations available;<br><br>");
		
		List<ServiceOperationInfo> serviceList = ajaxToaster.getServicePool().getOperationInfo();
		
		ServiceOperationInfo operation = null;
		
		Iterator<ServiceOperationInfo> it = serviceList.iterator();
		
		while (it.hasNext()) {
			
			operation = it.next();
			
			healthInfo.append("-- "+operation.getServiceName()+"/"+operation.getOperationName()+"<br>");
			
		}
		
		// Add any small statistics
		
		Runtime rt = Runtime.getRuntime();
		
		healthInfo.append("<br>JVM: Total Mem ["+rt.totalMemory()+"], Free Mem ["+rt.freeMemory()+"], Max Mem ["+rt.maxMemory()+"]<br>");
		
		// Write the results
		
		writeResponse(healthInfo.toString(), "HTML", null, response);

	} // Return Health
	
	private void returnHTMLLog(HttpServletResponse response) throws Exception {
		// Retrieve the log from the logger and return it
		
		String logdata = Logger.getHTMLLog();
		
		writeResponse(logdata, "HTML", null, response);

	} // Get the log
	
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		processRequest("GET", request, response);
	} // Do Get

	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		processRequest("POST", request, response);
	} // Do Post

	public String getServletInfo() {
		return "AjaxToaster Servlet";
	} // Get Servlet Info

	@Override
	public void destroy() {
		
		log.info("Destroy the servlet...");
		
		ServletContext sc = getServletContext();
		
		AjaxToaster ajaxToaster = null;
		
		try {
			
			ajaxToaster = (AjaxToaster)sc.getAttribute(ATTRIB_AJAX_TOASTER);
			
		} catch(Exception ex) {
			
			log.error("Error getting the toaster pool from the servlet context [" + ATTRIB_AJAX_TOASTER + "]");
			
		}
		
		
		if (ajaxToaster != null) {
			ajaxToaster.destroy();
		}
		
		super.destroy();

	} // Destroy the servlet

	@Override
	public void init(ServletConfig config) throws ServletException {

		super.init(config);

		ServletContext sc = getServletContext();
		
		try {
			
			AjaxToaster ajaxToaster = new AjaxToaster();
			
			// See if the script directory is set
			
			String scriptPath = sc.getInitParameter(SCRIPT_PATH_INIT_PARAM);
			
			if (scriptPath != null) {
				
				ajaxToaster.setScriptDirectory(scriptPath);
				
			} else {
			
				// Ok, set the default real path for our webapp
				
				scriptPath = sc.getRealPath("/");
				
				if (scriptPath == null) {
					
					throw new Exception("Could not get the directory that the XMLToaster scripts are in.");
					
				}
				
				// If the scripts are in a separate "services" directory, check
				// this directory and if it exists, then use it
				
				String servicesPath = scriptPath + File.separator + "services";
				
				File scriptDirectory;
				
				try {
					scriptDirectory = ajaxToaster.checkScriptPath(servicesPath);
					
					if (scriptDirectory != null) {
						
						// Use the services directory
						
						ajaxToaster.setScriptDirectory(servicesPath);
					}
									
				} catch (Exception x) {
					
					// Fall back to the webapp directory
					
					ajaxToaster.setScriptDirectory(scriptPath);
								
				}
			
			}
			
			// The script path is now set, initialise the toaster object
			
			ajaxToaster.init();
			
			sc.setAttribute(ATTRIB_AJAX_TOASTER, ajaxToaster);
			
		} catch(Exception ex) {
			
			log = Logger.getLogger(AjaxToasterServlet.class.getName());
			
			log.error("Exception initialising", ex);
		}
		
	} // Initialise the servlet, done automatically by the servlet container
	
	private void respondWithMessage(HttpServletResponse response, String messageType,
			String description, Exception exception, String responseFormat, String callbackFunction) throws ServletException, IOException {
		
		try {
		
			PrintWriter out = response.getWriter();
									
			String format = null;
			String callbackFunctionTail = ");";
			
			if (responseFormat == null) responseFormat = "JSON";
			if (callbackFunction == null) {
				callbackFunction = "";
				callbackFunctionTail = "";
			} else {
				callbackFunction = callbackFunction + "(";
			}
			
			format=convertResponseFormat(responseFormat);
			
			response.setContentType(format);
	
			response.setHeader("Cache-Control", "no-cache, must-revalidate");
			response.setHeader("Expires", "Mon, 26 Jul 1997 05:00:00 GMT");
	
			if (responseFormat.equals("XML")) {
							
				out.println(callbackFunction+"<" + messageType + ">" + "<description>"
					+ XML.escape(description) + "</description>");
		
				if (exception != null) {
					
					out.println("<detail>" + XML.escape(exception.toString()) + "</detail>");
					
				}
				else {
					
					out.println("<detail/>");
	
				}
						
				out.println("</" + messageType + ">" + callbackFunctionTail);
				
			}
			else if (responseFormat.equals("JSON")) {
				
				// If we just want to return JSON
				
				out.println(callbackFunction+"{\""+messageType+"\":{\"description\":"+JSONObject.quote(description) +
						",\"detail\":"+JSONObject.quote((exception==null)?"":exception.toString()) +
						"}}" + callbackFunctionTail);
				
			}
			else {
				
				out.println(messageType+":" + description);
				
				out.println("Exception: "+((exception==null)?"":exception.toString()));
				
			}
				
			out.close();
		}
		catch(Exception ex) {
			log.error("ERROR printing error - " + ex.toString() + ". " + ex.getStackTrace());
		}

	} // Respond with message

	public void errorResponse(HttpServletResponse response, String errString, String responseFormat, String callbackFunction) {	

		println(errString);

		try {
			
			respondWithMessage(response, "error", errString, null, responseFormat, callbackFunction);

		} catch(ServletException ex) {
			
			log.error("ERROR Servlet exception printing error - " + ex.toString() + ". " + ex.getStackTrace());
			
		} catch(IOException ex) {
			
			log.error("ERROR IO Exception printing error - " + ex.toString() + ". " + ex.getStackTrace());
			
		}
		
	} // Error Response

	public void successResponse(HttpServletResponse response, String message, String responseFormat, String callbackFunction) {
		
		println(message);

		try {

			respondWithMessage(response, "success", message, null, responseFormat, callbackFunction);

		} catch(ServletException ex) {
			
			log.error("ERROR Servlet exception printing error - " + ex.toString() + ". " + ex.getStackTrace());
			
		} catch(IOException ex) {
			
			log.error("ERROR IO Exception printing error - " + ex.toString() + ". " + ex.getStackTrace());
			
		}

	} // Success response
	
	public void writeResponse(String responseMessage, String responseFormat, String callbackFunction, HttpServletResponse response) throws Exception {
		
		String format = null;
		String callbackFunctionTail = ");";
		String callbackName = callbackFunction;
		
		if (responseFormat == null) responseFormat = "JSON";
		
		if (callbackFunction == null) {
			callbackFunction = "";
			callbackFunctionTail = "";
		} else {
			callbackFunction = callbackFunction + "(";
		}
		
		format=convertResponseFormat(responseFormat);
		
		response.setContentType(format);

		response.setHeader("Cache-Control", "no-cache, must-revalidate");
		response.setHeader("Expires", "Mon, 26 Jul 1997 05:00:00 GMT");
		
		PrintWriter out = response.getWriter();
		
		JSONObject json;
		
		if (responseFormat.equals("JSON")) {
			
			try {
			
				json = XML.toJSONObject(responseMessage, new XMLParserConfiguration().withKeepStrings(true).withForceList(Collections.singleton("rows")));
				
				println(">> Return JSON: "+json.toString());
				
				out.println(callbackFunction+json.toString()+callbackFunctionTail);
			}
			catch (JSONException ex) {
				
				errorResponse(response, "ERROR - JSON Exception converting XML to JSON object. " + ex.toString()
						+ ". " + ex.getStackTrace(), responseFormat, callbackName);					

			return;
			}
		}
		else {
			
			// If this is not JSON, send it straight as it is
			
			out.println(callbackFunction+responseMessage+callbackFunctionTail);
			
			log.debug(">> Return Data: "+responseMessage);
			
		}
		
		out.close();
	} // Write Response
	
	private String convertResponseFormat(String responseFormat) {
		String outputFormat;
		
		if (responseFormat.equals("XML"))
			outputFormat="text/xml;charset=UTF-8";
		else if ((responseFormat.equals("JSON")) || (responseFormat.equals("JSONRAW")))
			outputFormat="text/json;charset=UTF-8";
		else if (responseFormat.equals("RAW"))
			outputFormat="text/plain";
		else if (responseFormat.equals("HTML"))
			outputFormat="text/html";
		else
			outputFormat="text/plain";
		
		return outputFormat;
	} // Convert resonse format
	
	public void freeServiceScript(ServiceOperationInterface toaster) throws Exception {
		
		ServletContext sc = getServletContext();
		
		AjaxToaster ajaxToaster = (AjaxToaster)sc.getAttribute(ATTRIB_AJAX_TOASTER);
		
		if (ajaxToaster != null) {
			
			ajaxToaster.freeServiceScript(toaster);
			
		}
		
	} // Free the service script
	
	public void errorResponse(String errString, String responseFormat, ServiceOperationInterface service) {
		
		errorResponse(service.getSessionResponse(), errString, responseFormat, service.getCallbackFunction());
		
	} // Error response for a script instance
	
	public void successResponse(String message, String responseFormat, ServiceOperationInterface service) {
		
		successResponse(service.getSessionResponse(), message, responseFormat, service.getCallbackFunction());
		
	} // Success response for script instance

	public void writeResponse(String responseMessage, String responseFormat, ServiceOperationInterface service) throws Exception {
		
		writeResponse(responseMessage, responseFormat, service.getCallbackFunction(), service.getSessionResponse());
		
	} // Write response for a script instance
	
} // End Class
