package com.rentevio.ajaxtoaster;

import com.rentevio.ajaxtoaster.interfaces.PriviledgedServiceHelper;
import com.rentevio.ajaxtoaster.interfaces.ServiceOperationInterface;
import com.rentevio.ajaxtoaster.interfaces.ServiceScriptHelper;
import com.rentevio.ajaxtoaster.urimapping.ServiceURIMapper;
import com.rentevio.util.Logger;
import com.rentevio.xmltoaster.Version;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.naming.InitialContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.sql.DataSource;

import org.apache.log4j.PropertyConfigurator;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;
import org.json.XMLParserConfiguration;

/**
 * Provides the connection between the AjaxToaster servlet and the back-end script
 * operations. This class provides the interface between AjaxToaster classes (e.g.
 * the servlet and service pool) and the application classes (i.e. the XML toaster
 * scripts that act as 'controllers' for requests from the user interface).
 *  
 * Runs its own thread to monitor changes to the AjaxToaster properties file and
 * refreshes those properties at runtime if required.
 * 
 */
public class AjaxToaster implements ServiceScriptHelper, PriviledgedServiceHelper, Runnable
{
	public static final int VERSION_MAJOR = 1;
	public static final int VERSION_MINOR = 0;
	public static final String VERSION_BUILD = "1";
	static final long serialVersionUID = 1L;
	public static final int DEFAULT_POOL_CHECK_INTERVAL = 30000;
  
	public static String PROPERTIES_FILE = "AjaxToaster.properties";
	public static String URI_MAPPINGS_FILE =  "AjaxToaster.urimappings";
	public static String SCRIPT_PATH_INIT_PARAM = "toaster.script.path";
	public static String PROP_DEFAULT_JNDI_DATABASE = "default_db_jndi_name";
	public static String PROP_DEFAULT_JDBC_POOL = "default_db_jdbc_pool";
	public static String PROP_LOGIN_CLASS = "LoginClass";
	public static String PROP_TOASTERPOOL_REFRESH_INTERVAL = "ToasterPoolRefreshInterval";
	public static String LOGGING_TYPE = "toaster.logging";
	public static String ATTRIB_SERVICE_POOL = "ServicePool";
	public static String ATTRIB_LOGGED_IN = "LoggedIn";
	public static String ATTRIB_LOGGED_IN_USER = "LoggedUser";

	private String default_db_jndi_name = null;
	private String default_db_jdbc_name = null;
	// Replaced whole on a reload, so request threads never see a half-filled map.
	private volatile HashMap dbConnPool;
	private ServicePool servicePool;
	private ServiceURIMapper serviceMapper;
	private Thread monitorPropertiesThread;
	private boolean monitorProperties;
	private String scriptPath;
	private String propertiesPath;
	private long sleepInterval;
	private long propertiesFileLastChanged;
	private String loggingType;
	private File scriptDirectory;
	private static Logger log;
	
	/**
	 * Returns a String representation of the version of AjaxToaster
	 * 
	 * @return String MM.mm.BUILD e.g. 1.0.1
	 */
	public static String getVersion() {
		return VERSION_MAJOR + "." + VERSION_MINOR + "." + VERSION_BUILD;
	}

	/**
	 * TAKE CARE WITH THIS METHOD. Returns a String representation of the file path
	 * of the current working directory (i.e. the path to where the toaster is
	 * looking for scripts and properties). This is generally used internally by the
	 * toaster, and shouldn't be needed in your service scripts.
	 */
	public String getWorkingDirectory() {
		return scriptPath;
	}

	/**
	 * DO NOT EDIT THIS METHOD. Returns a String representation of the Servlet properties
	 * file path (i.e. the path to the AjaxToaster properties file). 
	 */
	public String getPropertiesPath() {
		return propertiesPath;
	}

	/**
	 * DO NOT EDIT THIS METHOD. Sets the properties file path and name.
	 * 
	 * @param propertiesPath  the file path for the properties file. 
	 */
	public void setPropertiesPath(String propertiesPath) {
		this.propertiesPath = propertiesPath;
	}
	
	/**
	 * DO NOT EDIT THIS METHOD. Returns the path where the toaster will look for service scripts.
	 */
	public String getScriptPath() {
		return scriptPath;
	}
	
	/**
	 * DO NOT EDIT THIS METHOD. Sets the path that AjaxToaster will look for service scripts
	 * on the file system.
	 * 
	 * @param scriptPath  String containing the file path to the scripts. 
	 */
	public void setScriptPath( String scriptPath) {
		this.scriptPath = scriptPath;
	}
	
	public String getLoggingType() {
		return loggingType;
	}
	
	public void setLoggingType(String type)
	{
		this.loggingType = type;
	}


	public long getSleepInterval() {
		return sleepInterval;
	}

	public void setSleepInterval( long interval) {
		this.sleepInterval = interval;
	}

	public ServiceURIMapper getServiceMapper()
	{
		return serviceMapper;
	}
	
	public void setServiceMapper( ServiceURIMapper mapper) {
		this.serviceMapper = mapper;
	}

	private Properties getAjaxToasterProperties() throws Exception {
		return getAjaxToasterProperties(false);
	}
	
	private Properties getAjaxToasterProperties(boolean withMessages) throws Exception {
		
		File scriptDirectory = getScriptDirectory();
		if (scriptDirectory == null) {
			throw new Exception("**** ERROR: Could not locate the toaster script directory.");
		} else if (withMessages) {
			println(">> TOASTER SCRIPT DIRECTORY: [" + scriptDirectory + "]");
		}
 	  scriptPath = scriptDirectory.toString();
	  propertiesPath = scriptDirectory + File.separator + PROPERTIES_FILE;

	  Properties servletProperties = new Properties();
    try
    {
      File servletPropertiesFile = new File(propertiesPath);
    	propertiesFileLastChanged = servletPropertiesFile.lastModified();
      FileInputStream in = new FileInputStream(servletPropertiesFile);
      try {
        servletProperties.load(in);
      } finally {
        in.close();
      }
      return servletProperties;
    }
    catch (Exception ex) {
      String message = "ERROR: Exception reading properties file ("+propertiesPath+") : " + ex.toString() ;
			throw new Exception(message);
    }
	}
	
	private long getSleepInterval(Properties servletProperties)
	{
		String sleepIntervalRaw = "";
		
		sleepInterval = DEFAULT_POOL_CHECK_INTERVAL;

	  try
	  {
      sleepIntervalRaw = "0" + servletProperties.getProperty( PROP_TOASTERPOOL_REFRESH_INTERVAL).trim();
      println( "sleepInterval==" + sleepIntervalRaw);
      sleepInterval = Long.parseLong(sleepIntervalRaw);
    }
    catch (Exception ex) {
      println(
        "Exception reading the toaster pool refresh interval: " + ex.toString() + " - defaulting.");
      sleepInterval = DEFAULT_POOL_CHECK_INTERVAL;
    }
    return sleepInterval;
	}
	
	private void initDBPools( Properties servletProperties)
	{
		default_db_jndi_name = servletProperties.getProperty( PROP_DEFAULT_JNDI_DATABASE);
		default_db_jdbc_name = servletProperties.getProperty( PROP_DEFAULT_JDBC_POOL);
		HashMap pools = new HashMap();
		
	  // Creation of JDBC connection pools, each referenced by the suffix of its
    // "jdbc.database." property name
    println( "**** Default JDBC pool = " + default_db_jdbc_name);
    println( "**** Default JNDI name = " + default_db_jndi_name);
    
    for( Enumeration propertyNames=servletProperties.propertyNames(); 
    	propertyNames.hasMoreElements(); ) {
    	String propertyName = (String) propertyNames.nextElement();
            
      println("**** checking property.... " + propertyName);
               
    	if ( propertyName.startsWith( "jdbc.database.")) {
        
    		String poolId = propertyName.substring( propertyName.lastIndexOf( "."));
    		poolId = poolId.replaceFirst( "\\.", "");
        
    		String driver = servletProperties.getProperty( "jdbc.driver." + poolId);
    		String url = servletProperties.getProperty( "jdbc.database." + poolId);
    		String username = servletProperties.getProperty( "jdbc.username." + poolId);
    		String password = servletProperties.getProperty( "jdbc.password." + poolId);
				
    		println("**** INFO: JDBC CONNECTION PROPERTIES FOR "
    				+ poolId + " - (" + servletProperties.getProperty(propertyName) + ")");
    		println( "****       driver=" + driver);
    		println( "****       url=" + url);
    		println( "****       username=" + username);
    		println( "****       password=" + (password == null ? "null" : "********"));
				
    		try
    		{
    			String contextDirectory = "/";
    			DBConnectionPool dbpool = 
    				new DBConnectionPool(poolId,                   
    						driver,
    				        url, 
    				        username,
    				        password,
    				        contextDirectory);
    			println( "Storing JDBC pool in " + poolId);
    			pools.put(poolId, dbpool);
    		}
    		catch (Exception ex) {
    			println("**** ERROR: Exception creating a database connection pool: " + ex.toString());           
    		}
    	}	
    }
    dbConnPool = pools;
	}
	
  public void destroy()
  {
  	log.info( "Shutdown Ajax Toaster...");
  	// init may have stopped before the pools were made
  	if ( servicePool != null) {
			servicePool.stopMonitoring();
		}
  	if ( serviceMapper != null) {
  		serviceMapper.stopMonitoring();
  	}
	  Iterator it = (dbConnPool == null) ? Collections.emptyIterator() : dbConnPool.values().iterator();
	  while (it.hasNext()) {
			DBConnectionPool pool = (DBConnectionPool) it.next();
			pool.closePool();
		}
	  monitorProperties = false;
	  try
	  {
	  	monitorPropertiesThread.interrupt();	  	
	  }
	  catch( Exception ex) {

	  }
  }	
	
	/**
	 * Attempts to start an instance of AjaxToaster, attaching to the existing servlet
	 * or servlet context. An exception might happen here if the initialisation of Ajax
     * Toaster fails for some reason. Think a little deeper about this should it happen to you.
	 * 
	 * @throws ServletException  if the initialisation fails
	 */
  public void init() throws ServletException
  {
  	Properties servletProperties = null;
  	try {
  		servletProperties = getAjaxToasterProperties();

  		// Check the type of logging used in this instance
  		loggingType = servletProperties.getProperty( LOGGING_TYPE);
  		Logger.setLoggerType( loggingType);
  		log = Logger.getLogger( AjaxToasterServlet.class.getName());
  		
  		if ( loggingType.equals( "log4j")) {
		  	// Have log4j watch the properties file for changes
		  	PropertyConfigurator.configureAndWatch( propertiesPath);	  		
  		}
  	} catch(Exception ex) {
  		log = Logger.getLogger( AjaxToasterServlet.class.getName());
  		log.error( "Exception initialising",ex);
  	}
  	log.info( "AjaxToaster version " + getVersion());
  	log.info( "Using XMLToaster version " + Version.getVersion());
  	
	  if (servletProperties == null) {
	    println("**** ERROR: Could not cache the AjaxToaster properties file.");
	    return;
	  }
	    
	  sleepInterval = getSleepInterval( servletProperties);

	  servicePool = new ServicePool( sleepInterval, this);
    // Initialise and start the AjaxToaster service pool
    try
    {
      println(
        "**** INFO: CREATING NEW SERVICE POOL - " + "sleepInterval = "
          + sleepInterval
          + ", "
          + "scriptPath="
          + scriptPath);
      servicePool.initialise(scriptPath);
      servicePool.start();
    }
    catch (Exception ex)
    {
      throw new ServletException(
        "**** ERROR: Exception creating AjaxToaster service pool: "
          + ex.toString(), ex);
    }

    // Create a new AjaxToaster URI to Service Mapper
    try
    {
      serviceMapper = new ServiceURIMapper(scriptPath, URI_MAPPINGS_FILE);
      serviceMapper.start();
    }
    catch (Exception ex)
    {
      log.error("Exception setting up the Service URI Mapper: " + ex.toString());
      ex.printStackTrace();
    }
    
    initDBPools( servletProperties);

	  // Finally, start the thread that monitors the AjaxToaster properties file for changes
		try
		{
			monitorProperties = true;
			monitorPropertiesThread = new Thread( this);
			monitorPropertiesThread.start();	  	
		}
		catch(Exception ex) 
		{
			log.warn( "Could not start a thread to watch for changes in the properties file: " + ex.toString());
		}
  }
  
  /**
   * Gets the File object representing the AjaxToaster scripts directory.
   * 
   * @return File Returns a File object for the scripting directory or null
   * if it has not been set.
   */
  public File getScriptDirectory() throws Exception {
  	return this.scriptDirectory;
  }

  /**
   * Sets the path from which AjaxToaster will look for service scripts
   * 
   * @param String directory the location from which the services will be sourced
   * @throws Exception if the path cannot be used
   */
  public void setScriptDirectory(String directory) throws Exception {
  	this.scriptDirectory = checkScriptPath(directory);
  }

  /**
   * Checks that the given path is an existing, readable directory
   * 
   * @param String path the location from which the services will be sourced
   * @return the File reference to the scripts directory
   * @throws Exception if the path cannot be used
   */
  public File checkScriptPath(String path) throws Exception {
  	File scriptDirectory = new File(path);
    if (!scriptDirectory.exists()) {
      throw new Exception("The AjaxToaster script directory ["
      		+ path
          + "] does not exist!");
    } else if (!scriptDirectory.isDirectory()) {
      throw new Exception("The AjaxToaster script directory ["
          + path
          + "] is not a directory!");
    } else if (!scriptDirectory.canRead()) {
      throw new Exception("The AjaxToaster script directory ["
          + path
          + "] is not readable!");
    }
    return scriptDirectory;
  }
  
  private void println(String msg) 
  {
  	log.info( "{" + hashCode() + "} " + msg);
  }  
  
  // Send an error or success message
  private void respondWithMessage(
    HttpServletResponse response,
    String messageType,
    String description,
    Exception exception,
    String responseFormat,
    String callbackFunction)
    throws ServletException, java.io.IOException
  {
  	try {
  		PrintWriter out = response.getWriter();
  		String format = null;
  		String callbackFunctionTail = ");";
	
  		if ( responseFormat == null) {
  			responseFormat = "JSON";
  		}
  		if ( callbackFunction == null) {
  			callbackFunction = "";
  			callbackFunctionTail = "";
  		} else {
  			callbackFunction += "(";
  		}
	    	format = convertResponseFormat( responseFormat);
	    	response.setContentType(format);
	    	response.setHeader("Cache-Control", "no-cache, must-revalidate");
	    	response.setHeader("Expires", "Mon, 26 Jul 1997 05:00:00 GMT");
	    	if ( responseFormat.equals( "XML")) {
	    		out.println( callbackFunction + "<" + messageType+">"
		      		+ "<description>" + XML.escape(description) + "</description>"
		      		);
	    		if ( exception != null) {
	    			out.println("<detail>" + XML.escape(exception.toString()) + "</detail>");
	    		} else {
	    			out.println("<detail/>");
	    		}
	    		out.println( "</" + messageType + ">" + callbackFunctionTail);
	    	} else if ( responseFormat.equals("JSON")) {
	    		out.println( callbackFunction + "{\"" + messageType+"\":"
		      		+ "{\"description\":" + JSONObject.quote(description) + ","
		      		+ "\"detail\":" + JSONObject.quote(exception==null?"":exception.toString()) 
		      		+ "}}" + callbackFunctionTail);
	    	} else {
	    		out.println(messageType + ":" + description);
	    		out.println("Exception: " + (exception==null?"":exception.toString()));
	    	}
	    	out.close();
  	}
    catch(Exception ex) {
    	log.error("ERROR printing error - " + ex.toString() + ". "
  			+ ex.getStackTrace()); 
    }
  }
  
  /**
   * Handles an error response from the server. Builds an appropriate HttpServletResponse
   * based on the specified error message.
   * 
   * @param  HttpServletResponse response the response object to write the message to
   * @param  String errString the error message to serve as as the HTTP response
   * @param  String responseFormat the format of data to be written to the response. The
   * 		 current supported format types
   * @return void
   */
  public void errorResponse(
    HttpServletResponse response,
    String errString,
    String responseFormat,
    String callbackFunction) {
  	
    println( errString);
    try
    {
      respondWithMessage( response, "error", errString, null, responseFormat, callbackFunction);
    }
    catch (ServletException ex)    {    	
      log.error(
        "ERROR Servlet exception printing error - "
          + ex.toString()
          + ". "
          + ex.getStackTrace());    	
    }
    catch (java.io.IOException ex) {    	
      log.error(
        "ERROR IO Exception printing error - "
          + ex.toString()
          + ". "
          + ex.getStackTrace());    	
    }
  }

  /**
   * Handles a successful response from the server. Builds an appropriate HttpServletResponse
   * containing the specified message.
   * 
   * @param  HttpServletResponse response the response object to write the message to
   * @param  String message the message to be written to the response stream
   * @param  String responseFormat the type of data format
   * 		 current supported format types
   * @return void
   */
  public void successResponse(
    HttpServletResponse response,
    String message, String responseFormat, String callbackFunction) {
  	
    println( message);
    try {
      respondWithMessage( response, "success", message, null, responseFormat, callbackFunction);
    }
    catch (ServletException ex) {    	
      log.error(
        "ERROR Servlet exception printing error - "
          + ex.toString()
          + ". "
          + ex.getStackTrace());    	
    }
    catch (java.io.IOException ex) {    	
      log.error(
        "ERROR IO Exception printing error - "
          + ex.toString()
          + ". "
          + ex.getStackTrace());    	
    }
  }
  
  /**
   * Handles a response from the server. Builds an appropriate HttpServletResponse based
   * on the output data format set in the request and writes the response; JSON output
   * is converted from the XML response message.
   * 
   * @param  String responseMessage the String to be written to the response stream
   * @param  String responseFormat the format of data to be written to the response. The
   * 		 current supported format types
   * @param  HttpServletResponse response
   * @return void
   */
  public void writeResponse(
      String responseMessage, 
      String responseFormat, 
      String callbackFunction, 
      HttpServletResponse response)
			throws Exception
	{
  		String callbackFunctionTail = ");";
  		String callbackName = callbackFunction;
		
	    if ( responseFormat == null) {
	      responseFormat = "JSON";
	    }
	    if ( callbackFunction == null) {
	    	callbackFunction = "";
	    	callbackFunctionTail = "";
	    } else {
	    	callbackFunction += "(";
	    }
	    	
    	String format = convertResponseFormat( responseFormat);
	    
    	response.setContentType(format);
    	response.setHeader("Cache-Control", "no-cache, must-revalidate");
    	response.setHeader("Expires", "Mon, 26 Jul 1997 05:00:00 GMT");
    	PrintWriter out = response.getWriter();
	    
	    if ( responseFormat.equals( "JSON")) {
        JSONObject json = null;
	    	try {
	        json = XML.toJSONObject( responseMessage, new XMLParserConfiguration().withKeepStrings(true).withForceList(Collections.singleton("rows")));
					println( ">> Return JSON: " + json.toString());
		      out.println( callbackFunction + json.toString() + callbackFunctionTail);
	    	} catch( JSONException ex) {
        	// Handle any errors converting the XML response to JSON and produce a valid response
        	errorResponse( response, "ERROR - JSON Exception converting XML to JSON object. " 
        		+ ex.toString() + ". " + ex.getStackTrace(), responseFormat, callbackName);
        	return;
	    	}
	    } else {
	    	out.println( callbackFunction + responseMessage + callbackFunctionTail);
	    	log.debug(">> Return Data: " + responseMessage);
	    }
    	
    	out.close();
	}	
	
  /**
   * Converts a type into an actual server MIME type
   * 
   * @param  String responseFormat the response format in non-standard MIME format
   * @return String responseFormat the response format in standard MIME format
   */
  private String convertResponseFormat( String responseFormat) {
  	String convertedFormat;
  	
		if ( responseFormat.equals( "XML")) {
			convertedFormat = "text/xml;charset=UTF-8";			
		} else if ( responseFormat.equals("JSON") || responseFormat.equals("JSONRAW")) {
			convertedFormat = "text/json;charset=UTF-8";
		} else if ( responseFormat.equals("RAW")) {
			convertedFormat = "text/plain";				
		} else if ( responseFormat.equals("HTML")) {
			convertedFormat = "text/html";								
		} else {
  		convertedFormat = "text/plain";			
  	}
  	return convertedFormat; 		
  }
  
  /**
   * Gets an instance of a service script to process an incoming request. The script
   * passed into this method when called by the HTTP servlet has been identified
   * from the URI mapping if exists or the URI directly. 
   * 
   * @param scriptName  the file name (or possible name) of the service to be used
   * @return ServiceOperationInterface  an instance of the toaster class associated with the
   * 		service being requested
   * @throws Exception if no service instance or database connection can be obtained
   */
  public ServiceOperationInterface getServiceScript(String scriptName) 
  		throws Exception
  {
  	ServiceOperationInterface toaster = null;
  	Connection connection = null;
    DBConnectionPool dbpool = null;
    InitialContext ic = null;

		String db_jndi_name = null;
    String db_jdbc_poolname = null;
    
    try {
      toaster = servicePool.getService( scriptName);
    }
    catch( Exception ex) {
    	log.error("Exception getting a toaster instance: " + ex.toString());
    	throw new Exception( "ERROR - could not get toaster instance from pool for "
    			+ scriptName + ": " + ex.toString(), ex);
    }
    
	  println(">> Starting database connection");
		     
	  db_jndi_name = toaster.getDbJNDI();
	  db_jdbc_poolname = toaster.getJDBCpoolname();
		            
	  if ( 	db_jndi_name == null
	  		&& default_db_jndi_name == null) 
			{
			if ( db_jdbc_poolname != null 
					|| default_db_jdbc_name != null)
			{
				if ( db_jdbc_poolname == null)
				{
					db_jdbc_poolname = default_db_jdbc_name;
				}
		    
				// If we're here in the code, we know that we are going to be connecting to a JDBC compliant database connection pool
		    try {
		      println( ">> Trying to get DB connection pool (" + db_jdbc_poolname + ")");      
		      
		      dbpool = (DBConnectionPool) dbConnPool.get(db_jdbc_poolname);
		    } catch( Exception ex) {
		    	
		    	log.error("Could not get a database connection from the pool: " + ex.toString());
		    	throw new Exception( "ERROR - could not get DB connection pool from server context (" + db_jdbc_poolname
		    			+ ") "
		    			+ ex.toString(), ex);
		    }
        
	    if (dbpool == null)
	    {
        // We just check that the dbpool has been created. If it hasn't, we don't do any more toaster stuff but instruct users
        // that the connection pool hasn't been created
	    	if ( toaster != null) {
		      servicePool.freeService( scriptName, toaster);
		    }
	      throw new Exception( "ERROR - The database connection pool has not been created (dbpool for "
	      		+ db_jdbc_poolname
	      		+ " is null).");
	    }
	    else
	    {
	    	try {
		      connection = dbpool.getConnection();
		    }
		    catch( Exception ex) {
		    	if ( toaster != null) {
			      servicePool.freeService( scriptName, toaster);
			    }
		    	throw new Exception("ERROR - could not get DB connection from DB connection pool. " + ex.toString(), ex);
		    }
	    }
			}
    }
	  else 
	  {
	  	if ( db_jndi_name == null) {
	    	db_jndi_name = default_db_jndi_name;
	    }
	    // Get a connection to the datbase using JNDI

	    println(
	        "Looking up database connection for JNDI name "+db_jndi_name+"... " 
	    		+ "An exception here probably indicates that the JNDI name or corresponing connection pool "
	    		+ "isn't setup on your application server.");	    
	
      DataSource dataSource = null;
    	try {
    		ic = new InitialContext();
        dataSource = (DataSource) ic.lookup(db_jndi_name);
        connection = dataSource.getConnection();
        
      }
      catch (Exception ex) {    	
      	log.error("Exception getting JNDI database connection: " + ex.toString());
      	servicePool.freeService( scriptName, toaster);
      	throw new Exception("ERROR - getting a connection to the database (using JNDI name " + db_jndi_name + "): " 
	    			+ ex.toString(), ex);
      }
    } 
	  toaster.setConnection(connection);
  	return toaster;
  }

  /**
   * Returns a service script to the service pool, freeing its database connection
   * back to its JDBC connection pool (the default one when it names none), or closing
   * it when it came from a JNDI DataSource.
   * 
   * @param toaster  ServiceOperationInterface instance to return to the pool; ignored if null
   * @throws Exception if the service cannot be returned to the pool
   */
  public void freeServiceScript( ServiceOperationInterface toaster)
  throws Exception
  {
  	DBConnectionPool dbpool = null;

  	if ( toaster != null) {
	    Connection connection = toaster.getConnection();

	    if (connection != null ) {
			  String poolName = toaster.getJDBCpoolname();
			  if ( poolName == null) {
			  	poolName = default_db_jdbc_name;
			  }
	    	dbpool = (DBConnectionPool) dbConnPool.get( poolName);
	      toaster.setConnection( null);
	    	if ( dbpool != null) {
		      dbpool.freeConnection(connection);
		    } else {
		      connection.close();
		    }
      }

	    servicePool.freeService(toaster.getScriptName(), toaster);
  	}
  }

  /**
   * Provides a method for a service script to respond to an incoming HTTP request with
   * an error message.
   * 
   * @param errString  the error message to send to the client
   * @param responseFormat  a String representation of the type of AJAX response to be returned
   * 		e.g. "XML", "JSON"
   * @param service  the XML Toaster service object instance processing the request
   */
  public void errorResponse( String errString, String responseFormat, 
  		ServiceOperationInterface service)
  {
    errorResponse( service.getSessionResponse(), 
      errString, responseFormat, service.getCallbackFunction());
  }

  /**
   * Provides a method for a service script to respond to an incoming HTTP request with
   * a success message. The successful response will be returned in the response string using
   * the format type specified.
   * 
   * @param message  the success message to send to the client
   * @param responseFormat  a String representation of the type of AJAX response to be returned
   * 		e.g. "XML", "JSON"
   * @param service  the XML Toaster service object instance processing the request
   */
  public void successResponse( String message, String responseFormat, 
  		ServiceOperationInterface service)
  {
    successResponse( service.getSessionResponse(), 
      message, responseFormat, service.getCallbackFunction());
  }

  /**
   * Provides a method for a service script to respond to an incoming HTTP request.
   * 
   * @param responseMessage  a Strng representation of the XML response
   * @param responseFormat  a String representation of the type of AJAX response to be returned
   * 		e.g. "XML", "JSON"
   * @param service  the XML Toaster instance processing the request
   */
  public void writeResponse(
      String responseMessage, 
      String responseFormat, 
      ServiceOperationInterface service)
			throws Exception
	{
  	writeResponse( responseMessage, responseFormat, 
  			service.getCallbackFunction(), service.getSessionResponse());
	}
  
  public String getLoggedInUser(ServiceOperationInterface service) {
  	HttpServletRequest request = service.getSessionRequest();
  	HttpSession session = request.getSession();
  	if ( session == null) {
  		return null;
  	}
  	String loggedInUser = (String) session.getAttribute( ATTRIB_LOGGED_IN_USER);
  	return loggedInUser;
  }
  
  public void setLoggedInUser( ServiceOperationInterface service, String username) {
  	HttpServletRequest request = service.getSessionRequest();
  	HttpSession session = request.getSession( true);
  	session.setAttribute( ATTRIB_LOGGED_IN, "true");
  	session.setAttribute( ATTRIB_LOGGED_IN_USER, username);
  }
  
  public void logout( ServiceOperationInterface service) {
  	HttpServletRequest request = service.getSessionRequest();
  	HttpSession session = request.getSession( true);
  	session.setAttribute( ATTRIB_LOGGED_IN, "false");
  	session.removeAttribute( ATTRIB_LOGGED_IN_USER);
  }
  
  public void resetServices( ServiceOperationInterface service) 
  		throws Exception
  {
  	throw new Exception( "This method is not currently supported.");
  }

  public ServicePool getServicePool()
  {
  	return servicePool;
  }
  
	public List getJDCBConnectionPoolList() {
		DBConnectionPool pool = null;
		ArrayList poolList = new ArrayList();
		
    Set keys = dbConnPool.keySet();    
    Iterator it = keys.iterator();   
    while ( it.hasNext()) {
      String attribName = (String) it.next();
      
      pool = (DBConnectionPool) dbConnPool.get( attribName);

      if ( pool != null) {
      	poolList.add( pool);
      }
    }
		return poolList;
	}
	
  public void run() {
  	
  	long propertiesFileLastRefreshed = propertiesFileLastChanged;
  	
  	while (monitorProperties) {
  		
  		try
  		{
  			Thread.sleep( sleepInterval);
  		}
  		catch(Exception ex ) {
  	  	log.warn( "Properties monitor thread had exception: " + ex.toString());
  	  	continue;
  		}
  		try 
  		{
  			Properties servletProperties = getAjaxToasterProperties();
  			
  			if ( propertiesFileLastChanged > propertiesFileLastRefreshed) {
  				
  	  		log.info("Servlet properties file has changed... will refresh...");
  	  		
  	  		long sleep = getSleepInterval( servletProperties);
  	  		servicePool.setSleepInterval( sleep);
  	  		HashMap oldPools = dbConnPool;
  	  		initDBPools(servletProperties);
  	  		// the replaced pools close their connections
  	  		Iterator it = oldPools.values().iterator();
  	  		while (it.hasNext()) {
  	  			((DBConnectionPool) it.next()).closePool();
  	  		}
  	  		
  	  		propertiesFileLastRefreshed = propertiesFileLastChanged;
  			}
  		}
  		catch( Exception ex) {
  	  		log.error("Exception monitoring the properties file.", ex);
  		}
  	}
  }
}
