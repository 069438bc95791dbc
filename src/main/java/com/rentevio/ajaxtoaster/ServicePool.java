package com.rentevio.ajaxtoaster;

import com.rentevio.ajaxtoaster.interfaces.ServiceOperationInterface;
import com.rentevio.ajaxtoaster.interfaces.ServiceScriptHelper;
import com.rentevio.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 <p>A class that represents a pool of <code>ServiceOperationInterface</code>
 (in other words a pool of AJAX Toaster service scripts).</p>
 
 */
public class ServicePool extends Thread {
	// Pool/object usage logging
	private static Logger log = Logger.getLogger(ServicePool.class.getName());
	/**
	 * Interval in milliseconds between rescans of the script directory.
	 */
	public static int DEFAULT_SLEEP_INTERVAL = 30*1000; // 30 seconds by default
	public static String OPERATION_SUFFIX_STX = ".stx";
	public static String OPERATION_SUFFIX_XTS = ".xts";
	public static String OPERATION_SUFFIX_CUSTOM = ".custom";
	public static String SERVICE_CONFIG_FILE = "service.config";

	private Map instancePool;
	private String scriptDirectory;
	private boolean running;
	private long sleepInterval = DEFAULT_SLEEP_INTERVAL;
	private Properties baseProperties;
	private ServiceScriptHelper helper;

	/**
	 This creates a new (essentially empty) pool object
 	*/
	public ServicePool(long sleepIntervalIn, ServiceScriptHelper helper) {
		// Values of 1000 ms or less are ignored and the default is kept.
		if (sleepIntervalIn > 1000) {
			this.sleepInterval = sleepIntervalIn;
		}
		this.helper = helper;

		// Read by request threads while the monitor thread rescans, so it is a concurrent map.
		instancePool = new ConcurrentHashMap();
	}

	/**
	 This is the method that searches for and reads in the actual service
	 scripts from a specified directory.
	*/
	private int readServices(String root, String basedir) throws Exception {
		int poolsCreated=0;
		String shortName="";
		String extension="";
		String serviceName="";
		String operationName="";
		ServiceScriptPool pool = null;
		// Stays at -1 when no service.config exists, so a missing config file never triggers a
		// refresh.
		long serviceConfigFileLastMod=-1;
		File serviceConfigFile;
		File fileDirectory;

		try {
			fileDirectory = new File(root);
			File[] files = fileDirectory.listFiles();
			String propertiesFileName = root+File.separator+SERVICE_CONFIG_FILE;

			Properties serviceConfig = null;

			// Get the properties
			try {
				serviceConfigFile = new File(propertiesFileName);
				serviceConfig = new Properties();

				// A missing or unreadable service.config leaves the properties empty. Scripts are
				// still read.
				if (serviceConfigFile.exists()) {
					serviceConfigFileLastMod = serviceConfigFile.lastModified();
					FileInputStream in = new FileInputStream(propertiesFileName);
					try {
						serviceConfig.load(in);
					}
					finally {
						in.close();
					}
				}
			}
			catch (Exception ex) {
				log.debug("Exception reading the service configuration file ["+propertiesFileName+"]: "+ex.toString());
				// Ignore the error
			}


			for (int idx=0; idx<files.length; idx++) {
				String fileName = files[idx].getCanonicalPath();
				// Names are taken relative to basedir, which must be the leading part of each
				// canonical path. For example, basedir "/srv/s" and file "/srv/s/orders/get.stx"
				// give shortName "orders/get", serviceName "orders", operationName "get" and
				// extension ".stx".
				shortName = fileName.substring(basedir.length()+1);

				serviceName = fileName.substring(basedir.length()+1);


				if (files[idx].isDirectory()) {
					// Subdirectories are scanned with the same basedir, so keys keep their
					// directory path.
					poolsCreated += readServices(fileName,basedir);
				}

				// Process file as a service script
				if ((fileName.endsWith(OPERATION_SUFFIX_STX)) || (fileName.endsWith(OPERATION_SUFFIX_XTS)) || (fileName.endsWith(OPERATION_SUFFIX_CUSTOM))) {
					// See if we have an existing entry in the pool map for this file/service object
					shortName = shortName.replaceAll("\\\\","/");
					shortName = shortName.substring(0,shortName.lastIndexOf("."));
					extension = fileName.substring(fileName.lastIndexOf("."),fileName.length());

					serviceName = serviceName.replaceAll("\\\\","/");
					serviceName = serviceName.substring(0,serviceName.lastIndexOf("."));
					operationName = serviceName.substring(serviceName.lastIndexOf("/")+1,serviceName.length());
					// A script directly in the script directory has an empty service name.
					serviceName = serviceName.substring(0,Math.max(0,serviceName.lastIndexOf("/")));

					log.debug(">>>> Service operation script file found ["+fileName+"] servicename:["+serviceName+"] shortname: "+shortName+" (extension: "+extension+")");
					pool = (ServiceScriptPool)instancePool.get(shortName);

					if (pool == null) {
						log.info(">>>> New service script "+shortName+" - adding it to the pool...");

						pool = new ServiceScriptPool(fileName,serviceName,operationName,shortName,serviceConfig,helper,extension);
						instancePool.put(shortName,pool);
						poolsCreated++;
					}
					else {
						log.debug(">>>> Service "+shortName+" already in the pool... Checking it.");
						log.debug("lastMod:"+files[idx].lastModified()+"  PoolCreated:"+pool.getPoolCreatedTime());

						// A pool is rebuilt when its script or the directory's service.config
						// changed after the pool was created.
						if ((files[idx].lastModified() > pool.getPoolCreatedTime()) || (serviceConfigFileLastMod > pool.getPoolCreatedTime())) {
							SimpleDateFormat dateFmt = new SimpleDateFormat("dd-MMM hh:mm:ss");

							if (files[idx].lastModified() > pool.getPoolCreatedTime()) {
								log.info(">>>> The service script "+shortName+" changed at "+dateFmt.format(new Date(files[idx].lastModified()))+"... will refresh the pool");
							}
							else {
								log.info(">>>> The service config script has changed... will refresh the pool ["+shortName+"]");
							}

							log.debug(">>>> Calling refreshPool");
							pool.refreshPool();
						}
					}
				}
			}
			if (poolsCreated>0) {
				log.debug(">>>> "+poolsCreated+" new service pool(s) where created from the directory ["+root+"]");
			}
		}
		catch (Exception ex) {
			log.error("**** ERROR: There was an exception initialising a toaster service pool \n\t\t("+shortName+" in "+root+") :\n "+ex.toString());
			ex.printStackTrace();
			// Logged and rethrown, so initialise reports failure.
			throw ex;
		}

		return poolsCreated;
	}

	/**
	 This method initialises the service pool
	*/
	public boolean initialise(String scriptDirectory) {
		// Load the properties
		int poolsCreated=0;
		if (scriptDirectory==null) {
			log.debug(">>>> Null script directory will be converted to current directory.");
			scriptDirectory=new File("").getAbsolutePath();
		}
		this.scriptDirectory = scriptDirectory;
		// The base properties file is optional. If it cannot be read, a warning is logged and
		// loading continues.
		String propertiesFileName = scriptDirectory+File.separator+AjaxToaster.PROPERTIES_FILE;

		try {
			baseProperties = new Properties();
			FileInputStream in = new FileInputStream(propertiesFileName);
			try {
				baseProperties.load(in);
			}
			finally {
				in.close();
			}
		}
		catch (Exception ex) {
			log.warn("Exception reading the servlet properties file ["+propertiesFileName+"]: "+ex.toString());
			// Ignore the error
		}

		try {
			// First check if any of the pools don't exist any more...
			// (If so, remove it, so that we don't leave it's pool holders running)
			int poolsRemoved=0;
			log.debug("Checking for any service scripts that have been removed from the file system...");
			// Pools whose script file has gone are dropped before the rescan. Removal goes through
			// the iterator so the map can change during iteration.
			Iterator it = instancePool.keySet().iterator();

			while (it.hasNext()) {
				String poolKey = (String)it.next();
				ServiceScriptPool pool = (ServiceScriptPool)instancePool.get(poolKey);
				String scriptName = pool.getScriptName();
				File scriptFile = new File(scriptName);

				log.debug("Checking if script ["+poolKey+"] file ("+scriptFile+") still exists...");

				if (!scriptFile.exists()) {
					log.info("The file ["+scriptName+"] does not exists anymore... removing service pool ["+poolKey+"]");
					poolsRemoved++;
					it.remove();
				}
			}
			if (poolsRemoved>0) {
				log.debug(">>>> "+poolsRemoved+" service pool(s) where removed.");
			}

			poolsCreated = readServices(scriptDirectory,scriptDirectory);
		}
		catch (Exception ex) {
			// Something went wrong...
			return false;
		}

		// Returns false whenever no new pool was created, including rescans where every script was
		// already pooled.
		if (poolsCreated <=0) return false;

		return true;
	}

	/**
	 This method returns a service from the pool
	*/
	public ServiceOperationInterface getService(String scriptName) {
		// Accepts names with or without a script suffix, so "orders/get.stx" and "orders/get" find
		// the same pool.
		if ((scriptName.endsWith(OPERATION_SUFFIX_CUSTOM)) || (scriptName.endsWith(OPERATION_SUFFIX_STX)) || (scriptName.endsWith(OPERATION_SUFFIX_XTS))) {
			scriptName = scriptName.substring(0,scriptName.lastIndexOf("."));
		}
		ServiceScriptPool pool = (ServiceScriptPool)instancePool.get(scriptName);

		if (pool == null) {
			log.warn(">>>> The service pool does not contain an entry for ["+scriptName+"]");
			return null;
		}

		return pool.getService();
	}

	/**
	 This method frees a service
	*/
	public void freeService(String scriptName, ServiceOperationInterface service) {
		// The key must already be suffix-free, since no suffix is stripped here.
		ServiceScriptPool pool = (ServiceScriptPool)instancePool.get(scriptName);

		if (pool == null) {
			log.warn(">>>> The service pool does not contain an entry for ["+scriptName+"]");
			return;
		}

		pool.freeService(service);
	}

	/**
	 This method returns a list of ServiceOperationInfo objects
	*/
	public List getOperationInfo() {
		ArrayList operationList = new ArrayList();
		ServiceScriptPool pool;

		Iterator it = instancePool.values().iterator();
		while(it.hasNext())	{
			pool = (ServiceScriptPool)it.next();
			operationList.add(pool.getOperation());
		}
		return operationList;
	}

	/**
	 This method returns the map of the current services
	*/
	public Map getAvailableServices() {
		// Returns the live map, not a copy.
		return instancePool;
	}

	/**
	 Method to change the sleep interval for the service pool thread
	*/
	public void setSleepInterval(long newSleepInterval) {
		// Unlike the constructor, no minimum is applied here.
		this.sleepInterval = newSleepInterval;
	}

	public void start() {
		running=true;
		super.start();
	}

	/**
	 Main code that calls the update service pool method
	*/
	public void run() {
		try {
			while (running) {
				// The first rescan only happens after a full interval. Any exception, including an
				// interrupt, ends monitoring.
				Thread.sleep(sleepInterval);
				log.info("---------------------------------------------------------------------------------------");
				log.info(">> Service pool initialize ("+scriptDirectory+")");
				this.initialise(scriptDirectory);
			}
		}
		catch (Exception ex) {
			log.error(">>>> Service pool thread exception: "+ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 Called to stop the service pool thread (so it doesn't monitor the service directory anymore)
	*/
	public void stopMonitoring() {
		// Takes effect only when the current sleep ends.
		running=false;
	}
}
