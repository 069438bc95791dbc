/*
 * Keeps an in-memory list of URI mappings read from a properties file and, while running as a
 * thread, re-reads the file every 30 seconds whenever its modification time moves forward. Each
 * property key is a from-URI whose last part ends in an HTTP method, and each value is a service
 * name with optional parameters. Every pair becomes a URIMapping, and pairs that fail to parse are
 * logged and skipped. The mappings list also serves as the lock shared by reloading, listing and
 * lookup.
 */
package com.rentevio.ajaxtoaster.urimapping;

import com.rentevio.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

public class ServiceURIMapper extends Thread
{
	private static Logger log = Logger.getLogger(ServiceURIMapper.class.getName());

	private String uriMappingsFileName;
	private long mappingsFileLastModified;

	private ArrayList<URIMapping> mappings;

	private boolean running;

	public ServiceURIMapper(String scriptDirectory, String uriMappingFileName) throws Exception
	{
		this.uriMappingsFileName = scriptDirectory + File.separator + uriMappingFileName;
		// A value of -1 means the file has never been loaded, which lets cacheMappingsFile tell a
		// file that never existed apart from one that was removed.
		mappingsFileLastModified = -1L;

		mappings = new ArrayList<URIMapping>();

		running = false;

		log.info("Check for mappings URI mappings file [" + uriMappingsFileName + "]");

		cacheMappingsFile();
	}
	
	private void cacheMappingsFile() throws Exception
	{
		synchronized(mappings)
		{
			File mappingsFile = new File(uriMappingsFileName);
			//
			// If the file does not exist and has never existed - just return.
			//
			if(!mappingsFile.exists() && mappingsFileLastModified==-1L)
			{
				log.debug("The URI mappings file [" + uriMappingsFileName + "] does not exist - no mappings defined.");
				
				return;
			}
			//
			// If the file previously existed but doesn't any more then clear the mappings.
			//
			if(!mappingsFile.exists() && mappingsFileLastModified>=0)
			{
				log.info("The URI mappings file [" + uriMappingsFileName + "] has been removed - clearing cache.");
				
				mappings.clear();
				
				return;
			}
			//
			// If the modified date of the file is after the cache date - re-cache.
			//
			if(!(mappingsFile.lastModified() > mappingsFileLastModified))
			{
				log.debug("The URI mappings file [" + uriMappingsFileName + "] has not changed since it was cached.");
				
				return;
			}
			//
			// Re-cache the map file.
			//
			log.info("Caching the URI mappings file [" + uriMappingsFileName + "].");
			try
			{
				FileInputStream fis = new FileInputStream(mappingsFile);
				
				Properties properties = new Properties();
				
				try
				{
					properties.load(fis);
				}
				finally
				{
					fis.close();
				}
					
				// The list is cleared only after the file has loaded, so a read failure leaves the
				// previous mappings in place.
				mappings.clear();
				
				Enumeration<Object> en = properties.keys();
				while(en.hasMoreElements())
				{
					String key = (String)en.nextElement();
					String value = properties.getProperty(key);
					
					try
					{
						URIMapping mapping = new URIMapping(key, value);
						
						mappings.add(mapping);
					}
					catch(Exception ex)
					{
						log.error("URI Mapping [" + key + "] to [" + value + "] is not valid - ignored: " + ex.toString());
					}
				}
				// The time is recorded only after a successful parse, so a failed read is tried
				// again on the next pass.
				mappingsFileLastModified = mappingsFile.lastModified();
				
				showURIMappings();
			}
			catch(Exception ex)
			{
				throw new Exception("**** ERROR: Exception reading URI mappings file " + uriMappingsFileName + "] : " + ex.toString());
			}
		}
	}
	
	public void showURIMappings()
	{
		log.info(getURIMappings());
	}
	
	public String getURIMappings()
	{
		if(mappings.size()==0)
			return "No URI mappings defined.";

		StringBuffer buf = new StringBuffer();
		buf.append("Contents of URI Mapping Cache:\n");
		synchronized(mappings)
		{
			Iterator<URIMapping> it = mappings.iterator();
			while(it.hasNext())
			{
				URIMapping mapping = it.next();
				
				buf.append(mapping.toString() + "\n");
			}
		}
		return buf.toString();
	}

	public void run()
	{
		while(running)
		{
			try
			{
				cacheMappingsFile();
			}
			catch(Exception ex)
			{
				log.error("Exception checking the URI mappings file: " + ex.toString());
				ex.printStackTrace();
			}
			try
			{
				// stopMonitoring interrupts this sleep, and the loop then exits because running is
				// already false.
				Thread.sleep(30000L);
			} catch(Exception ex) {}
		}
	}

	public void start()
	{
		// The flag is set before the thread starts, so the first check in run sees true.
		running = true;
		super.start();
	}
	
	public void stopMonitoring()
	{
		running = false;
		interrupt();
	}
	
	public ServiceMapping getURIMapping(String context, String pathInfo, String httpMethod)
	{
		// For example, context "/api" and pathInfo "/users/7" give "/api/users/7". The first
		// mapping in the list that accepts it wins, and null means no mapping matched.
		String uriString = context + pathInfo;
		
		log.info("Checking for URI mapping for [" + uriString + "] - HTTP method [" + httpMethod + "]");
		
		synchronized(mappings)
		{
			Iterator<URIMapping> it = mappings.iterator();
			while(it.hasNext())
			{
				URIMapping mapping = it.next();
			
				ServiceMapping serviceMapping = mapping.makeServiceMapping(uriString, httpMethod);
			
				if(serviceMapping!=null)
				{
					log.info("URI mapping found to service [" + serviceMapping.getServiceName() + "]");
				
					return serviceMapping;
				}
			}
		}
		return null;
	}
}
