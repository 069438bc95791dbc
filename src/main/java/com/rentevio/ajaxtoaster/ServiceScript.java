package com.rentevio.ajaxtoaster;

import com.rentevio.ajaxtoaster.interfaces.CustomOperationInterface;
import com.rentevio.ajaxtoaster.interfaces.PriviledgedServiceHelper;
import com.rentevio.ajaxtoaster.interfaces.ServiceOperationInterface;
import com.rentevio.ajaxtoaster.interfaces.ServiceScriptHelper;
import com.rentevio.ajaxtoaster.servicedescription.JSONSchemaObject;
import com.rentevio.util.Logger;
import com.rentevio.xmltoaster.SQLtoXML;
import com.rentevio.xmltoaster.XMLtoSQL;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Document;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * This class wraps functionality that is both SQL to XML, and XML to SQL according
 * to the configuration file found in the scripts directory.
 */
public class ServiceScript implements ServiceOperationInterface
    {
    private static Logger log = Logger.getLogger(ServiceScript.class.getName());

    private ArrayList httpMethods;

    private long createdTime;

    /**
     * JNDI name for datasource (pool of connections).
     */
    private String dbJNDI;

    /**
     * Name of the JDBC connection pool.
     */
    private String jdbcPoolName;

    /**
     * Is a login required to use this service?
     */
    private String loginRequired;

    /**
     * Format of return value for the response.
     */
    private String responseFormat;
    
    /**
     * Format of return format for the response when invoked internally..
     */
    private String invokeResponseFormat;

    /**
     * XML output style (default is 'compact').
     */
    private String xmlOutputStyle;

    /**
     * Name of service script.
     */
    private String poolName;
    
    /**
     * Name of service.
     */
    private String serviceName;
    
    /**
     * Name of service operation.
     */
    private String operationName;

    private String propertiesFilename;

    /**
     * Name of service script including path and extension.
     */
    private String fullScriptName;

    /**
     * Who can run the script?
     */
    private String whoCanRunScript;

    /**
     * Description of the script.
     */
    private String scriptDescription;

    /**
     * For 'custom' implementation, it will be a JAVA class name.
     */
    private String serviceImplClassName;
    
    /**
     * Contains messages indicating the success/failure of running the script.
     */
    private String scriptMessage = "";
    
    /**
     * The database connection for running scripts.
     */
    private Connection connection;
    
    /**
     * General service level config properties.
     */
    private Properties serviceConfig;
    
    /**
     * A custom service implementation object instance.
     */
    private CustomOperationInterface customServiceImpl = null;
    
    /**
     * The object instance to use to generate SQL to XML.
     */
    private SQLtoXML sqlToXML = null;
    
    /**
     * The object instance to use to generate XML to SQL.
     */
    private XMLtoSQL xmlToSQL = null;

    /**
     * Helper for operation invocation if required.
     */
    private ServiceScriptHelper helper = null;

    /**
     * The servlet request of the current session.
     */
    private HttpServletRequest request;
    
    /**
     * The servlet response of the current session.
     */
    private HttpServletResponse response;

    /**
     * Name of the callback function for the response.
     */
    private String callbackFunction;

    /**
     * Does this script require admin privilege?
     */
    private String priviledged;

    /**
     * The priviledged helper interface implementation.
     */
    private PriviledgedServiceHelper priviledgedHelper;

    /**
     * The extension value of the script.
     */
    private String scriptExtension;

    /**
     * The parameters that the operation expects.
     */
    private List parameters;

    /**
     * The returns of the operation.
     */
    private List returns;

    public static String PROP_DB_JNDI_NAME = "db_jndi_name";
    public static String PROP_JDBC_POOL_NAME = "jdbc_pool_name";
    public static String PROP_LOGIN_REQUIRED = "login_required";
    public static String PROP_OUTPUT_STYLE = "output_style";
    public static String PROP_VALID_USERS = "valid_users";
    public static String PROP_SCRIPT_DESC = "script_description";
    public static String PROP_SCRIPT_CLASS = "script_impl_class";
    public static String PROP_PRIVILEDGED = "priviledged";
    public static String PROP_RESPONSE_FORMAT = "response_format";

    public static String PROP_HTTP_GET = "http_get";
    public static String PROP_HTTP_PUT = "http_put";
    public static String PROP_HTTP_POST = "http_post";
    public static String PROP_HTTP_DELETE = "http_delete";

    public String getXMLOutputStyle()
        {
        return xmlOutputStyle;
        }
    
    public void setXMLOutputStyle(String outputStyleIn)
        {
        this.xmlOutputStyle = outputStyleIn;
        }

    public String getDbJNDI()
        {
        return dbJNDI;
        }
    
    public void setDbJNDI(String dbJNDIIn)
        {
        dbJNDI = dbJNDIIn;
        }
    
    public String getJDBCpoolname()
        {
        return jdbcPoolName;
        }
    
    public void setJDBCpoolname(String jdbcPoolNameIn)
        {
        jdbcPoolName = jdbcPoolNameIn;
        }
    

    /**
     * Is a login required to use this service?
     */
    public String getLoginRequired()
        {
        // A null from setLoginRequired(null) is reported as "false".
        if(loginRequired == null)
            {
            return "false";
            }

        return loginRequired;
        }
    
    public void setLoginRequired(String loginRequiredIn)
        {
        loginRequired = loginRequiredIn;
        }

    /**
     * Returns poolName, which the constructor fills from its poolName argument.
     */
    public String getScriptName()
        {
        return poolName;
        }
    
    public void setScriptName(String scriptNameIn)
        {
        poolName = scriptNameIn;
        }
    
    public void setPropertiesFilename(String filename)
        {
        propertiesFilename = filename;
        }
    
    public String getPropertiesFilename()
        {
        return propertiesFilename;
        }
    
    public String getFullScriptName()
        {
        return fullScriptName;
        }
    
    public void setFullScriptName(String fullScriptNameIn)
        {
        fullScriptName = fullScriptNameIn;
        }
    
    /**
     * Who can run the script?
     */
    public String getValidUsers()
        {
        return whoCanRunScript;    
        }

    public void setValidUsers(String validUsers)
        {
        whoCanRunScript = validUsers;
        }

    public String getScriptDescription()
        {
        return scriptDescription;
        }

    public void setScriptDescription(String scriptDescription)
        {
        this.scriptDescription = scriptDescription;
        }

    public long getCreatedTime()
        {
        return createdTime;
        }

    public void setHelper(ServiceScriptHelper helper)
        {
        this.helper = helper;
        }

    public void setSessionRequest(HttpServletRequest request)
        {
        this.request = request;
        }

    public void setSessionResponse(HttpServletResponse response)
        {
        this.response = response;
        }

    /**
     * A null from setPriviledged(null) is reported as "false".
     */
    public String getPriviledged()
        {
        return priviledged == null ? "false" : priviledged;
        }
    
    public void setPriviledged(String priviledged)
        {
        this.priviledged = priviledged;
        }
    
    public void setPriviledgedHelper(PriviledgedServiceHelper helper)
        {
        this.priviledgedHelper = helper;
        }

    public String getImplementationClassName()
        {
        return serviceImplClassName;
        }

    public List getHTTPMethods()
        {
        return httpMethods;
        }

    /**
     * Fans out to whichever implementations were created; implementations that are null are
     * skipped.
     */
    public void clearParameters()
        {
        if(sqlToXML != null)
            {
            sqlToXML.clearParameters();
            }

        if(xmlToSQL != null)
            {
            xmlToSQL.clearParameters();
            }

        //
        // Custom service implementation class.
        if(customServiceImpl != null)
            {
            customServiceImpl.clearParameters();
            }
        }

    public void setParameter(String parameter, String value)
        {
        if(sqlToXML != null)
            {
            sqlToXML.setParameter(parameter, value);
            }
        
        if(xmlToSQL != null)
            {
            xmlToSQL.setParameter(parameter, value);
            }

        //
        // Custom service implementation class.
        if(customServiceImpl != null)
            {
            customServiceImpl.setParameter(parameter, value);
            }
        }

    /**
     * The connection is stored even when no implementation exists, so getConnection returns it
     * either way.
     */
    public void setConnection(Connection connection)
        {
        if(sqlToXML != null)
            {
            sqlToXML.setDatabaseConnection(connection);
            }

        if(xmlToSQL != null)
            {
            xmlToSQL.setDatabaseConnection(connection);
            }

        //
        // Custom service implementation class.
        if(customServiceImpl != null)
            {
            customServiceImpl.setConnection(connection);
            }
        this.connection = connection;
        }
    
    public Connection getConnection()
        {
        return connection;
        }


    /**
     * Pass an XML object into the operation for processing.
     * @param xml
     */
    public void setInputXML(String xml)
        {
        if(xmlToSQL != null)
            {
            xmlToSQL.setInputXML(xml);
            }

        //
        // Custom service implementation class.
        if(customServiceImpl != null)
            {
            customServiceImpl.setInputXML(xml);
            }
        }
    
    public String getScriptMessage()
        {
        // A custom implementation always reports an empty message, even if toaster objects are
        // also set. With no implementation at all, null is returned.
        if(customServiceImpl != null)
            {
            return "";
            }

        if(sqlToXML != null)
            {
            return sqlToXML.getReturnMessage();
            }

        if(xmlToSQL != null)
            {
            return xmlToSQL.getScriptMessage();
            }
        
        return null;
        }

    /**
     * Sets configuration properties used by the service
     * implementation.
     * 
     * @param key   The property Key.
     * @param value The property Value.
     */
    public void setProperty(String key, String value)
        {
        //
        // Custom service implementation class.
        if(customServiceImpl != null)
            {
            customServiceImpl.setProperty(key, value);
            }
        }

    /**
     * Invoke the service implementation using the parameters that 
     * have been set up.
     */
    public String invokeOperation() throws Exception
        {
        // The toaster path wins over a custom implementation. When both toaster objects are set,
        // SQLtoXML is used and XMLtoSQL is ignored.
        if(sqlToXML != null  ||  xmlToSQL != null)
            {
            try
                {
                Document document = null;
    
                scriptMessage = "";
                if(sqlToXML != null)
                    {
                    document = sqlToXML.makeXML();
    
                    if(document == null)
                        {
                        scriptMessage = sqlToXML.getReturnMessage();
                        }
                    }
                else 
                    {
                    document = xmlToSQL.runScript();
    
                    if(document == null)
                        {
                        scriptMessage = xmlToSQL.getScriptMessage();
                        
                        Exception e = xmlToSQL.getLastException();
                        
                        if(e != null)
                            {
                            scriptMessage += "\nException: " +(e.toString());
                            }
                        }
                    }
    
                // The exception thrown here is caught by the handler below this block. Toaster
                // failures therefore reach the caller as a null return, never as an exception.
                if (document == null)
                    {
                    throw new Exception(scriptMessage);
                    }
                else
                    {
                    XMLOutputter xmlout = new XMLOutputter();
                    StringWriter outbuf = new StringWriter();
    
                    String outputStyle = getXMLOutputStyle();
    
                    // Use a default of compact format
                    // 
                    if (outputStyle == null)
                        {
                        outputStyle = "compact";
                        }
    
                    // Only "pretty" and "raw" are recognised. Any other value, including a
                    // misspelt one, gets the compact format.
                    if(outputStyle.equals("pretty"))
                        {
                        xmlout.setFormat(Format.getPrettyFormat());
                        }
                    else if(outputStyle.equals("raw"))
                        {
                        xmlout.setFormat(Format.getRawFormat());
                        }
                    else
                        {
                        xmlout.setFormat(Format.getCompactFormat());
                        }
    
                    xmlout.output(document, outbuf);
                    return outbuf.getBuffer().toString();
                    }
                }
            catch (Exception ex)
                {
                log.error("**** ERROR: Exception running the toaster: " +ex.toString());
                ex.printStackTrace();
                return null;
                }
            }

        //
        // Custom service implementation class.
        if(customServiceImpl != null)
            {
            // The privileged helper is handed over on every call, so a helper set after initialise
            // still takes effect.
            customServiceImpl.setPriviledgedHelper(priviledgedHelper);

            customServiceImpl.invokeOperation(invokeResponseFormat, helper);
            // A custom operation yields no string result; the empty string only marks that the
            // call completed.
            return "";
            }
        else
            {
            throw new Exception("The service script [" +poolName +"] has not been initialised.");
            }
        }
    
    /**
     * Sets the defaults that the properties files may later override: no login, compact output,
     * "*" as the valid users, not privileged.
     */
    public ServiceScript(String serviceName, String operationName, String poolName, String fullScriptName, long createdTime, Properties serviceConfig, String scriptExtension) throws Exception
        {
        this.poolName = poolName;
        this.serviceName = serviceName;
        this.operationName = operationName;
        this.dbJNDI = null;
        this.jdbcPoolName = null;
        this.loginRequired = "false";
        this.xmlOutputStyle = "compact";
        this.responseFormat = null;
        this.whoCanRunScript = "*";
        this.scriptDescription = "Not available";
        this.createdTime = createdTime;
        this.serviceConfig = serviceConfig;
        this.priviledged = "false";
        this.scriptExtension = scriptExtension;
        this.httpMethods= new ArrayList();
        }

    public void initialise(String fullScriptName) throws Exception
        {
        File scriptFile = new File(fullScriptName);
        // Stored as an absolute path, while the custom implementation's initialise receives the
        // name exactly as passed in.
        this.fullScriptName = scriptFile.getAbsolutePath();
        String scriptName = scriptFile.getName();
        // Swaps the text after the last dot for ".properties", so "/svc/getUser.stx" gives
        // "/svc/getUser.properties". A name with no dot makes lastIndexOf return -1 and substring
        // throw, before the existence check below runs.
        String scriptPropertiesFileName = fullScriptName.substring(0, fullScriptName.lastIndexOf(".")) +".properties";
        File scriptPropertiesFile = new File(scriptPropertiesFileName);
        String rootDirectory = scriptFile.getParentFile().getAbsolutePath();

        setPropertiesFilename(scriptPropertiesFileName);

        // A missing script file only logs and returns, leaving all three implementations null. No
        // exception is raised here; invokeOperation later throws its "not been initialised" error
        // instead.
        if(!scriptFile.exists())
            {
            log.error("**** ERROR: The service script " +fullScriptName +" cannot be found!");
            return;
            }

        //
        // Try create a JAVA object for the service script that was parsed in.
        if(scriptExtension.equals(ServicePool.OPERATION_SUFFIX_CUSTOM))
            {
            try
                {
                // For custom operations the script file itself is a properties file naming the
                // implementation class. It is loaded here and again by
                // initialiseFromProperties(scriptFile) below.
                Properties scriptProps = new Properties();
                FileInputStream in = new FileInputStream(scriptFile);

                String paramsDefLit = null;
                String returnsDefLit = null;

                try
                    {
                    scriptProps.load(in);
                    }
                finally
                    {
                    in.close();
                    }

                serviceImplClassName = scriptProps.getProperty(PROP_SCRIPT_CLASS);
                if(serviceImplClassName == null  ||  serviceImplClassName.equals(""))
                    {
                    throw new Exception("No implementation class name defined for [" +fullScriptName +"]");
                    }
                    
                // The class must have a public no-argument constructor and implement
                // CustomOperationInterface. Otherwise the exception lands in the catch below and
                // customServiceImpl is left null.
                Class serviceClass = Class.forName(serviceImplClassName);
                customServiceImpl = (CustomOperationInterface) serviceClass.newInstance();

                // Setup the impl parameters etc
                //
                initialiseFromProperties(scriptFile);
                customServiceImpl.initialise(fullScriptName, this);
                try
                    {
                    //parameters is actually a list of JSONSchemaObject s
                    //
                    this.parameters = customServiceImpl.getParametersDefinition();
                    }
                catch(UnsupportedOperationException uoe)
                    {
                    // The literal fallback does not build a new list. It writes into the first
                    // entry of the list already given through setParameters, so that list must
                    // hold at least one JSONSchemaObject. An empty or null list throws here, and
                    // the outer catch then discards the whole custom implementation.
                    try
                        {
                        //Call the literal string version instead of list...
                        //
                        paramsDefLit = customServiceImpl.getLiteralParametersDefinition();

                        //paramsDefLit is a string literal,
                        //force the JSONSchemaObject to have and return this exact object
                        //
                        JSONSchemaObject jso = (JSONSchemaObject) this.parameters.get(0);
                        jso.setPreDefinedObject(paramsDefLit);
                        }
                    catch(UnsupportedOperationException uoe2)
                        {
                        //Must be one or the other,
                        //silently fail
                        //
                        }
                    }

                try
                    {
                    //returns is actually a list of JSONSchemaObject s
                    //
                    this.returns = customServiceImpl.getReturnsDefinition();
                    }
                catch(UnsupportedOperationException uoe)
                    {
                    // Same rule as for parameters: the literal returns definition goes into the
                    // first entry of the list already given through setReturns.
                    try
                        {
                        //Call the literal string version instead of list...
                        //
                        returnsDefLit = customServiceImpl.getLiteralReturnsDefinition();

                        //returnsDefLit is a string literal,
                        //force the JSONSchemaObject to have and return this exact object
                        //
                        JSONSchemaObject jso = (JSONSchemaObject) this.returns.get(0);
                        jso.setPreDefinedObject(returnsDefLit);
                        }
                    catch(UnsupportedOperationException uoe2)
                        {
                        //Must be one or the other,
                        //silently fail
                        //
                        }
                    }
                }
            catch(Exception ex)
                {
                // Any failure above, including one from the implementation's own initialise, nulls
                // customServiceImpl. The final check then reports the script as not callable.
                log.error("Exception creating custom service implementation: " +ex.toString());
                customServiceImpl = null;
                }
            }


        //
        // Try create an toaster object XMLtoSQL for the service script that was parsed in.
        if(scriptExtension.equals(ServicePool.OPERATION_SUFFIX_XTS))
            {
            try
                {
                log.trace(">>>>> Create a XMLtoSQL() - script [" +scriptName +"]");
                xmlToSQL = new XMLtoSQL();
  
                xmlToSQL.setRootDirectory(rootDirectory);
                boolean sts = xmlToSQL.setScriptFromFile(scriptName);
                log.debug("XMLtoSQL setup status = " +sts);
                if(!sts)
                    {
                    log.debug("Create XMLtoSQL failed.");
                    throw new Exception("Create XMLtoSQL failed.");
                    }

                // Only reached when the script loaded, so a failed script never applies its
                // properties or HTTP methods.
                initialiseFromProperties(scriptPropertiesFile);
                }
            catch(Exception ex)
                {
                // Whoops failed!
                //
                log.debug("Script would not convert into SQLtoXML...");
                xmlToSQL = null;
                }
            }


        //
        // Try create an toaster object SQLtoXML for the service script that was parsed in.
        if(scriptExtension.equals(ServicePool.OPERATION_SUFFIX_STX))
            {
            try
                {
                log.trace(">>>>> Attempting to create a SQLtoXML() - script [" +scriptName +"]");
  
                sqlToXML = new SQLtoXML();
  
                sqlToXML.setRootDirectory(rootDirectory);
                sqlToXML.setSQLFromFile(scriptName);

                initialiseFromProperties(scriptPropertiesFile);
                }
            catch(Exception ex)
                {
                // Whoops failed!
                //
                log.debug("Script would not convert into SQLtoXML...");
                sqlToXML = null;
                }
            }


        //
        // Check that we have actually created something!
        if(sqlToXML == null  &&  xmlToSQL == null  &&  customServiceImpl == null)
            {
            log.error("No service class could be instantiated.");

            throw new Exception("The service script configuration file [" 
                +fullScriptName +"] could not be converted into a callable service.");
            }
        }  


    /**
     *  
     * @param scriptPropertiesFile The properties file that is associated with the script.
     * @throws Exception
     */
    private void initialiseFromProperties(File scriptPropertiesFile) throws Exception
        {
        Properties scriptProps = new Properties();

        // Read the script properties file (Not required).
        //
        if(scriptPropertiesFile.exists())
            {
            FileInputStream in = new FileInputStream(scriptPropertiesFile);
            try
                {
                scriptProps.load(in);
                }
            finally
                {
                in.close();
                }
            }

        // Read the servicepool/toast configuration properties.
        // Supply some defaults only if they have not been supplied already.
        //
        if(serviceConfig != null)
            {
            // Keys are cast to String, so the service config must hold only String keys.
            Enumeration en = this.serviceConfig.keys();
            while(en.hasMoreElements()) 
                {
                String key = (String) en.nextElement();
                String value = this.serviceConfig.getProperty(key);
                // Script-level settings win; for example, db_jndi_name in the script file
                // overrides the same key in the service config.
                if(!scriptProps.containsKey(key))
                    {
                    scriptProps.setProperty(key, value);
                    }
                }
            }

        //
        // Extract specific properties that the service pool understands 
        // for its own purposes (db_jndi_name, etc...). 
        // Pass everything else through to the custom implementation.
        //
        Enumeration e = scriptProps.keys();
        
        while(e.hasMoreElements()) 
            {
            String propertyKey = (String) e.nextElement();
            String propertyValue = scriptProps.getProperty(propertyKey);
            
            if(propertyKey.equals(PROP_SCRIPT_CLASS))
                {
                serviceImplClassName = propertyValue;
                }
            //
            // Pool user level property  (db_jndi_name)
            else  if(propertyKey.equals(PROP_DB_JNDI_NAME))
                {
                setDbJNDI(propertyValue);
                }
            else if(propertyKey.equals(PROP_JDBC_POOL_NAME))
                {
                setJDBCpoolname(propertyValue);
                }
            else if(propertyKey.equals(PROP_LOGIN_REQUIRED))
                {
                setLoginRequired(propertyValue);
                }
            else if(propertyKey.equals(PROP_OUTPUT_STYLE))
                {
                setXMLOutputStyle(propertyValue);
                }
            else if(propertyKey.equals(PROP_VALID_USERS))
                {
                // An empty or missing valid_users value falls back to "*", the same as the
                // constructor default.
                if(propertyValue == null  ||  propertyValue.equals(""))
                    {
                    propertyValue = "*";
                    }
                setValidUsers(propertyValue);
                }
            else if(propertyKey.equals(PROP_SCRIPT_DESC))
                {
                setScriptDescription(propertyValue);
                }
            else if(propertyKey.equals(PROP_PRIVILEDGED))
                {
                setPriviledged(scriptProps.getProperty(PROP_PRIVILEDGED));
                }
            else if(propertyKey.equals(PROP_RESPONSE_FORMAT))
                {
                setResponseFormat(scriptProps.getProperty(PROP_RESPONSE_FORMAT));
                }
            else if(propertyKey.equals(PROP_HTTP_GET) && propertyValue.equals("true"))
                {
                httpMethods.add("GET");
                }
            else if(propertyKey.equals(PROP_HTTP_PUT) && propertyValue.equals("true"))
                {
                httpMethods.add("PUT");
                }
            else if(propertyKey.equals(PROP_HTTP_POST) && propertyValue.equals("true"))
                {
                httpMethods.add("POST");
                }
            else if(propertyKey.equals(PROP_HTTP_DELETE) && propertyValue.equals("true"))
                {
                httpMethods.add("DELETE");
                }
            else 
                {
                //
                // Custom service implementation class.
                if(customServiceImpl != null)
                    {
                    customServiceImpl.setProperty(propertyKey, propertyValue);
                    }
                }
            }

        // Default HTTP methods if none have been specified.
        //
        if(httpMethods.size() == 0)
            {
            httpMethods.add("POST");
            }
        }

    public HttpServletRequest getSessionRequest()
        {
        return request;
        }

    public HttpServletResponse getSessionResponse()
        {
        return response;
        }

    /**
     * Joins each parameter's JSON schema text with commas and adds no surrounding brackets. Two
     * parameters A and B give "A,B"; an empty list gives "". The list must have been set by
     * setParameters or by a custom implementation during initialise, or this throws.
     */
    public String getParameters()
        {
        StringBuffer ret = new StringBuffer();
        boolean firstParam = true;

        Iterator it = this.parameters.iterator();
        while(it.hasNext())
            {
            JSONSchemaObject param = (JSONSchemaObject)it.next();
            //Add commas to separate the parameter definitions
            if(!firstParam)
                {
                ret.append(",");
                }
            else
                {
                firstParam = false;
                }

            ret.append(param.getJSONSchemaObject());
            }

        return ret.toString();
        }

    /**
     * Same format as getParameters, built from the returns list.
     */
    public String getReturns()
        {
        StringBuffer ret = new StringBuffer();
        boolean firstParam = true;

        Iterator it = this.returns.iterator();
        while(it.hasNext())
            {
            JSONSchemaObject param = (JSONSchemaObject)it.next();
            //Add commas to separate the return definitions
            if(!firstParam)
                {
                ret.append(",");
                }
            else
                {
                firstParam = false;
                }

            ret.append(param.getJSONSchemaObject());
            }

        return ret.toString();      }

    public void setParameters(List parameters)
        {
        this.parameters = parameters;
        }

    public void setReturns(List returns)
        {
        this.returns = returns;
        }

    public String getResponseFormat()
        {
        return this.responseFormat;
        }

    public void setResponseFormat(String responseFormat)
        {
        this.responseFormat = responseFormat;
        }

    /**
     * Sets the response format used by invokeOperation().
     * 
     * @param responseFormat The response format.
     */
    public void setInvokeResponseFormat(String responseFormat)
        {
        this.invokeResponseFormat = responseFormat;
        }

    public String getCallbackFunction()
        {
        return callbackFunction;
        }
    
    public void setCallbackFunction(String callbackFunction)
        {
        this.callbackFunction = callbackFunction;
        }  
    }
