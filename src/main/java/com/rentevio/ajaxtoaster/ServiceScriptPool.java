package com.rentevio.ajaxtoaster;

import com.rentevio.ajaxtoaster.interfaces.ServiceOperationInterface;
import com.rentevio.ajaxtoaster.interfaces.ServiceScriptHelper;
import com.rentevio.ajaxtoaster.servicedescription.JSONSchemaObject;
import com.rentevio.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

/**
 * All instances of a specific STX or XTS script - queue manager for getting and replacing available instances. These provide a way to
 * allow each script to run independently.<p/>
 *
 * This class keeps a pool of instances of a script. <p/>
 *
 * The number of initial and incremental added instances are specified in the script properties file. The instances can be refreshed on
 * demand - extra instances will be automatically created when more simultaneous calls of a particular script are made than there are
 * instances available.
 *
 * @see com.rentevio.ajaxtoaster.ServicePool
 */
public class ServiceScriptPool
	{
	/**
	 * Property in operation properties file specifying fields expected by the service
	 */
	public static final String INTERFACE_PARAMS_PROP = "interface.parameters";

	/**
	 * Property in operation properties file specifying data returned by the service
	 */
	public static final String INTERFACE_RETURNS_PROP = "interface.returns";

	/**
	 * Property in operation properties file specifying the intial number of instances of this operation
	 */
	public static final String INSTANCES_INITIAL = "instances.initial";

	/**
	 * Property in operation properties file specifying the number of extra instances for this operation to create on demand
	 */
	public static final String INSTANCES_INCREASE = "instances.increase";
	private static Logger log = Logger.getLogger(ServiceScriptPool.class.getName());
	/**
	 * Initial number of instances
	 */
	public static String DEFAULT_INITIAL_INSTANCES = "2";
	/**
	 * Number of instances added when dynamic demand is exceeded
	 */
	public static String DEFAULT_INCREASE_INSTANCES = "2";
	private int initialInstances;
	private int increaseInstances;
	private String scriptName;
	private String poolName;
	private String serviceName;
	private String operationName;
	private ArrayList<ServiceOperationInterface> availableInstances;
	private ArrayList<ServiceOperationInterface> inUseInstances;
	private Date poolCreatedTime;
	private int usageCount;
	private Properties serviceConfig;
	private ServiceScriptHelper helper;
	private String scriptExtension;
	private ArrayList<JSONSchemaObject> interfaceParameters;
	private ArrayList<JSONSchemaObject> interfaceReturns;

	/**
	 * Constructor for a new service pool
	 *
	 * @param fullScriptName  Full path to the script file defining the service
	 * @param serviceName     Name of the service that defines the operation
	 * @param operationName   The operation name in the service
	 * @param serviceConfig   Service properties file
	 */
	public ServiceScriptPool(	String fullScriptName, String serviceName, String operationName, String poolName, Properties serviceConfig, ServiceScriptHelper helper,	String scriptExtension) throws Exception
		{
		scriptName = fullScriptName;
		this.poolName = poolName;
		this.serviceName = serviceName;
		this.operationName = operationName;
		this.serviceConfig = serviceConfig;
		this.helper = helper;
		poolCreatedTime = new Date();
		usageCount = 0;
		this.scriptExtension = scriptExtension;

		File propertiesFile = getPropertiesFile();

		// Values from the script's own properties file take precedence; serviceConfig only fills
		// keys the file does not set.
		Properties properties = cacheProperties(propertiesFile);
		// A file that fails to load leaves the defaults.
		if (properties == null)
			{
			properties = new Properties();
			}
		String instancesValue = properties.getProperty(INSTANCES_INITIAL, DEFAULT_INITIAL_INSTANCES);
		try
			{
			// A non-numeric value such as "two" falls back to the default of 2.
			initialInstances = Integer.parseInt(instancesValue);
			}
		catch (Exception ex)
			{
			initialInstances = Integer.parseInt(DEFAULT_INITIAL_INSTANCES);
			}
		instancesValue = properties.getProperty(INSTANCES_INCREASE, DEFAULT_INCREASE_INSTANCES);
		try
			{
			increaseInstances = Integer.parseInt(instancesValue);
			}
		catch (Exception ex)
			{
			increaseInstances = Integer.parseInt(DEFAULT_INCREASE_INSTANCES);
			}

		// Initial capacity only; the lists still grow when more instances are created on demand.
		availableInstances = new ArrayList<ServiceOperationInterface>(initialInstances);
		inUseInstances = new ArrayList<ServiceOperationInterface>(initialInstances);

		// Must run before makeNewAvailableInstances, because every new instance is given
		// interfaceParameters and interfaceReturns.
		generateInterfaceDefinition();

		makeNewAvailableInstances(initialInstances);
		}

	/**
	 * Gets the time when this pool was created - used to determine the insyances we need to discard.
	 *
	 * @return creation time
	 */
	public long getPoolCreatedTime()
		{
		return poolCreatedTime.getTime();
		}

	/**
	 * Gets the full script name (path) where this service comes from
	 *
	 * @return path of the srcipt file
	 */
	public String getScriptName()
		{
		return scriptName;
		}

	/**
	 * Clears out the current pool, and rebuilds with new instances. The instances that are currently in use will be discarded after
	 * their current run ends.
	 */
	public void refreshPool()
		{
		// The same lock as getService and freeService, which use the lists too.
		synchronized (this)
			{
			availableInstances.clear();
			try
				{
				makeNewAvailableInstances(initialInstances);
				// Instances whose creation time is earlier than this value are no longer returned
				// to the available list by freeService.
				poolCreatedTime = new Date();
				usageCount = 0;
				}
			catch (Exception ex)
				{
				log.error("**** ERROR: Exception refreshing the service pool [" + scriptName + "]: " + ex.toString());
				}
			}
		}

	/**
	 * Adds as many instances as requested to the pool
	 *
	 * @param count
	 * @throws Exception
	 */
	private synchronized void makeNewAvailableInstances(int count)	throws Exception		{
		for (int i = 0; i < count; i++)
			{
			ServiceScript service = new ServiceScript(serviceName, operationName, poolName, scriptName, poolCreatedTime.getTime(), serviceConfig, scriptExtension);
			service.setHelper(helper);
			service.setParameters(interfaceParameters);
			service.setReturns(interfaceReturns);
			service.initialise(scriptName);
			availableInstances.add(service);
			}
		}

	/**
	 * Gets an instance from the available list. If no instances are available, then more are created and returned.
	 *
	 * @return the instance requested, or null if new instances could not be created.
	 */
	public synchronized ServiceOperationInterface getService()
		{
		// This branch yields an instance only when the increase value is at least 1.
		if (availableInstances.isEmpty()) // need to create more instances
			{
			log.warn(">>>> Service pool [" + scriptName + "] is empty - adding new entries...");
			try
				{
				makeNewAvailableInstances(increaseInstances);
				}
			catch (Exception ex)
				{
				log.error("**** ERROR: Exception making a new instance of the service [" + scriptName + "]: " + ex.toString());
				ex.printStackTrace();
				return null ;
				}
			}
		// Grab the first free instance, mark it as busy, clear the parameters and bump the usage count
		ServiceOperationInterface returnService = availableInstances.get(0);
		availableInstances.remove(0);
		inUseInstances.add(returnService);
		// Parameters left over from the previous caller are cleared before the instance is reused.
		returnService.clearParameters();
		// Counts hand-outs since the pool was created or last refreshed.
		usageCount++;
		return returnService;
		}

	/**
	 * Signals to the queue that an intance of a service is no longer required.
	 *
	 * @param service the service instance.
	 */
	public synchronized void freeService(ServiceOperationInterface service)
		{
		// Only instances handed out by this pool and not yet freed are accepted, so a second free
		// of the same instance is ignored. An instance whose creation time is earlier than the
		// current pool time (set by refreshPool) is dropped rather than put back.
		if (inUseInstances.remove(service))
			{
			// Check that it is safe to put the instance back on the list - it may be an outdated version
			if (service.getCreatedTime() >= poolCreatedTime.getTime())
				{
				availableInstances.add(service);
				}
			}
		}

	/**
	 * In the case where the JSP or other caller would prefer to do formatting, getOperation can be used to extract some details
	 * of the operation. The service instance used is freed before returning.
	 *
	 * @return details of the operation
	 */
	public ServiceOperationInfo getOperation()
		{
		ServiceOperationInfo info = new ServiceOperationInfo();
		ServiceOperationInterface service = getService();
		info.setServiceName(serviceName);
		info.setOperationName(operationName);
		info.setScriptName(scriptName);
		// Without an instance only the names are known.
		if (service == null)
			{
			info.setHTTPMethods(new ArrayList());
			return info;
			}
		info.setScriptDescription(service.getScriptDescription());
		info.setFullScriptName(service.getFullScriptName());
		info.setPropertiesFilename(service.getPropertiesFilename());
		info.setResponseFormat(service.getResponseFormat());
		info.setDbJNDI(service.getDbJNDI());
		info.setJDBCpoolname(service.getJDBCpoolname());
		info.setLoginRequired(service.getLoginRequired());
		info.setValidUsers(service.getValidUsers());
		info.setImplementationClassName(service.getImplementationClassName());
		info.setCreatedTime(poolCreatedTime);
		info.setAvailableInstances(availableInstances.size());
		// Both counts are read while this method still holds its borrowed instance, so the busy
		// count includes it, and usageCount already includes this call.
		info.setBusyInstances(inUseInstances.size());
		info.setUsageCount(usageCount);
		info.setHTTPMethods(service.getHTTPMethods());

		freeService(service);
		return info;
		}

	public String getPoolName()
		{
		return poolName;
		}

	private File getPropertiesFile()
		{
		String propertiesFileName;
		// The suffix is used as a regular expression anchored at the end of the name. For custom
		// scripts, the script file itself is read as the properties file.
		if (scriptExtension.equals(ServicePool.OPERATION_SUFFIX_STX))
			{
			propertiesFileName = scriptName.replaceFirst(ServicePool.OPERATION_SUFFIX_STX + "$", ".properties");
			}
		else if (scriptExtension.equals(ServicePool.OPERATION_SUFFIX_XTS))
			{
			propertiesFileName = scriptName.replaceFirst(ServicePool.OPERATION_SUFFIX_XTS + "$", ".properties");
			}
		else if (scriptExtension.equals(ServicePool.OPERATION_SUFFIX_CUSTOM))
			{
			propertiesFileName = scriptName;
			}
		else
			{
			log.warn("Unknown script extension [" + scriptExtension + "]");
			return null ;
			}

		return new File(propertiesFileName);
		}

	private void generateInterfaceDefinition()
		{
		interfaceParameters = new ArrayList<JSONSchemaObject>();
		interfaceReturns = new ArrayList<JSONSchemaObject>();

		File propertiesFile = getPropertiesFile();

		if (scriptExtension.equals(ServicePool.OPERATION_SUFFIX_STX))
			{
			parseSTXInterface(new File(scriptName), propertiesFile);
			}
		else if (scriptExtension.equals(ServicePool.OPERATION_SUFFIX_XTS))
			{
			parseXTSInterface(new File(scriptName), propertiesFile);
			}
		else if (scriptExtension.equals(ServicePool.OPERATION_SUFFIX_CUSTOM))
			{
			parseCustomInterface();
			}
		else
			{
			log.warn("Script extension [" + scriptExtension + "] not recognised by generateInterfaceDefinition.");
			}
		}

	/**
	 * Builds the interface definition of an STX script, either from the predefined properties or by scanning the script text.
	 *
	 * @param stxFile
	 * @param propertiesFile
	 */
	private void parseSTXInterface(File stxFile, File propertiesFile)	{
		Properties properties = cacheProperties(propertiesFile);
		if (properties == null)
			{
			return;
			}

		String predefinedParameters = properties.getProperty(INTERFACE_PARAMS_PROP);
		String predefinedReturns = properties.getProperty(INTERFACE_RETURNS_PROP);
		// If either property is set, script scanning is skipped and the unset one is passed on as
		// null.
		if (predefinedParameters != null || predefinedReturns != null)
			{
			JSONSchemaObject params = new JSONSchemaObject();
			JSONSchemaObject returns = new JSONSchemaObject();
			params.setPreDefinedObject(predefinedParameters);
			returns.setPreDefinedObject(predefinedReturns);

			interfaceParameters.add(params);
			interfaceReturns.add(returns);
			return;
			}

		// ok, read in the script file.
		String scriptText = cacheScriptFile(stxFile);
		if (scriptText == null)
			{
			return;
			}

		// Horrible script parser
		boolean escaped = false;
		boolean throwNew = false;
		HashMap<String, JSONSchemaObject> parameters = new HashMap<String, JSONSchemaObject>();
		HashMap<String, String> xmlPaths = new HashMap<String, String>();

		for (int i = 0; i < scriptText.length(); i++)
			{
			char c = scriptText.charAt(i);

			if (c == '\\')
				{
				// A backslash escapes only the next character. Consecutive backslashes keep the
				// flag set.
				escaped = true;
				}
			else
				{
				if (c == '$' && !escaped && (i + 1) < scriptText.length() && scriptText.charAt(i + 1) == '{')
					{
					int n;
					// The name ends at the first character outside this set, normally the closing
					// brace.
					for (n = i + 2; n < scriptText.length()
							&& (Character.isLetterOrDigit(scriptText.charAt(n)) || scriptText.charAt(n) == '_' ||
									scriptText.charAt(n) == '[' || scriptText.charAt(n) == ']' || scriptText.charAt(n) == '@' || scriptText.charAt(n) == ':' || scriptText.charAt(n) == ' ' || scriptText.charAt(n) == '%' || scriptText.charAt(n) == '*' || scriptText.charAt(n) == '.'); n++)
						{
						;
						}
					String fieldName = scriptText.substring(i + 2, n);
					String defaultValue = null;
					// Splits on the first colon only, so ${a:b:c} gives name "a" and default
					// "b:c".
					String[] nameAndDefault = fieldName.split(":", 2);
					if (nameAndDefault.length == 2)
						{
						fieldName = nameAndDefault[0];
						defaultValue = nameAndDefault[1];
						}

					log.debug("PARAMETER FOUND [" + fieldName + "] (default value = [" + defaultValue + "]).");
					JSONSchemaObject jsonSchemaObj = new JSONSchemaObject();
					jsonSchemaObj.setName(fieldName);
					jsonSchemaObj.setOptional((defaultValue == null) ? "false" : "true");
					jsonSchemaObj.setDefaultValue(defaultValue);
					jsonSchemaObj.setType("string");
					jsonSchemaObj.setDescription("Parameter [" + fieldName + "] for operation [" + poolName + "]");
					// A repeated name replaces the earlier entry, so the last occurrence decides
					// the default.
					parameters.put(fieldName, jsonSchemaObj);
					}
				// The path ends at the first '}' or ':'. For example, xml:{order.item} gives
				// "order.item".
				if ((i + 5) < scriptText.length() && scriptText.substring(i, i + 5).compareToIgnoreCase("xml:{") == 0)
					{
					boolean endOfPathFound = false;
					int endIdx;
					for (endIdx = i + 5; endIdx < scriptText.length(); endIdx++)
						{
						if (scriptText.charAt(endIdx) == '}' || scriptText.charAt(endIdx) == ':')
							{
							endOfPathFound = true;
							break;
							}
						}

					if (endOfPathFound)
						{
						String xmlPath = scriptText.substring(i + 5, endIdx);
						// Every path found after a "thrownew" is marked as an array with "[]".
						if (throwNew)
							{
							xmlPath = xmlPath + "[]";
							}
						log.debug("XPATH FOUND [" + xmlPath + "]");
						xmlPaths.put(xmlPath, xmlPath);
						}
					}
				if ((i + 8) < scriptText.length() && scriptText.substring(i, i + 8).compareToIgnoreCase("thrownew") == 0)
					{
					// Matched case-insensitively, and stays set for the rest of the script.
					throwNew = true;
					}
				// a backslash only escapes the character directly after it
				escaped = false;
				}
			}

		Iterator it = parameters.values().iterator();
		while (it.hasNext())
			{
			JSONSchemaObject json = (JSONSchemaObject) it.next();
			interfaceParameters.add(json);
			}

		// All return paths share this one object. Its name is overwritten by each path's first
		// segment, so with several roots the HashMap's iteration order decides which name is kept.
		JSONSchemaObject json = new JSONSchemaObject();
		json.setType("object"); //$NON-NLS-1$
		Iterator<String> it1 = xmlPaths.keySet().iterator();
		while (it1.hasNext())
			{
			String xmlPathString = it1.next();
			String xmlPath[] = xmlPathString.split("\\.");
			json.setName(xmlPath[0]);
			xmlPathString = null;
			for (int i = 1; i < xmlPath.length; i++)
				{
				// For example, "order.item.qty" gives property "item.qty". A path without a dot
				// leaves this null.
				xmlPathString = (xmlPathString == null) ? (xmlPath[i]) : (xmlPathString + "." + xmlPath[i]);
				}
			json.addProperties(xmlPathString);
			}

		interfaceReturns.add(json);	}

	private void parseXTSInterface(File xtsFile, File propertiesFile)
		{
		Properties properties = cacheProperties(propertiesFile);
		if (properties == null)
			{
			return;
			}

		String predefinedParameters = properties.getProperty(INTERFACE_PARAMS_PROP);
		String predefinedReturns = properties.getProperty(INTERFACE_RETURNS_PROP);
		// XTS scripts are never scanned. The schema comes only from the properties, even when both
		// are unset.
		JSONSchemaObject params = new JSONSchemaObject();
		JSONSchemaObject returns = new JSONSchemaObject();
		params.setPreDefinedObject(predefinedParameters);
		returns.setPreDefinedObject(predefinedReturns);

		interfaceParameters.add(params);
		interfaceReturns.add(returns);
		}

	/**
	 * Converts a properties file into a properties object
	 *
	 * @param propertiesFile
	 */
	private Properties cacheProperties(File propertiesFile)
		{
		Properties properties = new Properties();
		// A missing file is not an error: only serviceConfig values are used. A file that exists
		// but fails to load makes this return null.
		if (propertiesFile.exists())
			{
			try
				{
				FileInputStream fis = new FileInputStream(propertiesFile);
				try
					{
					properties.load(fis);
					}
				finally
					{
					fis.close();
					}
				}
			catch (Exception ex)
				{
				log.error("Exception loading properties file [" + propertiesFile.getName() + "]");
				return null ;
				}
			}
		if (serviceConfig != null)
			{
			Enumeration en = serviceConfig.keys();
			while (en.hasMoreElements())
				{
				String key = (String) en.nextElement();
				String value = serviceConfig.getProperty(key);

				if (!properties.containsKey(key))
					{
					properties.setProperty(key, value);
					}
				}
			return properties;
			}
		else
			{
			return properties;
			}
		}

	private String cacheScriptFile(File scriptFile)
		{
		try
			{
			StringBuffer returnString = new StringBuffer();
			FileInputStream fis = new FileInputStream(scriptFile);
			byte buf[] = new byte[1024];
			int len;
			try
				{
				while ((len = fis.read(buf)) != -1)
					{
					// Bytes are decoded with the platform default charset.
					returnString.append(new String(buf, 0, len));
					}
				}
			finally
				{
				fis.close();
				}
			return returnString.toString();
			}
		catch (Exception ex)
			{
			log.error("Exception caching a script file" + scriptFile.getAbsolutePath() + "]: " + ex.toString());
			return null ;
			}
		}

	private void parseCustomInterface()
		{
		// A custom service gets one empty schema object for parameters and one for returns.
		interfaceParameters.add(new JSONSchemaObject()); //this service is a "catch all"
		interfaceReturns.add(new JSONSchemaObject());
		}

	public String getServiceParameters()
		{
		// Schemas are joined with commas without enclosing brackets. An empty list gives an empty
		// string.
		StringBuffer ret = new StringBuffer();
		boolean firstParam = true;
		Iterator it = interfaceParameters.iterator();
		while (it.hasNext())
			{
			JSONSchemaObject param = (JSONSchemaObject) it.next();
			if (!firstParam)
				{
				ret.append(",");
				}
			else
				{
				firstParam = false ;
				}
			ret.append(param.getJSONSchemaObject());
			}
		return ret.toString();
		}

	public String getServiceReturns()
		{
		StringBuffer ret = new StringBuffer();
		boolean firstParam = true;
		Iterator it = interfaceReturns.iterator();
		while (it.hasNext())
			{
			JSONSchemaObject param = (JSONSchemaObject) it.next();
			if (!firstParam)
				{
				ret.append(",");
				}
			else
				{
				firstParam = false ;
				}
			ret.append(param.getJSONSchemaObject());
			}
		return ret.toString();
		}
	}
