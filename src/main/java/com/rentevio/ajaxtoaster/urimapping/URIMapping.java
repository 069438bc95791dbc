package com.rentevio.ajaxtoaster.urimapping;

import com.rentevio.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * One mapping from a properties entry. The key is a slash-separated URI whose last part ends in
 * ".METHOD". The value is a service name with optional "?name={param}&..." pairs.
 */
class URIMapping
{
	private static Logger log = Logger.getLogger(URIMapping.class.getName());
	
	String httpMethod;

	ArrayList<String> uri;
	
	String serviceName;
	
	HashMap<String, String> serviceParams;

	
	/**
	 * Example: "/app/users/{id}.GET" = "userService?userId={id}" gives uri ["", "app", "users",
	 * "{id}"], method GET and serviceParams {"{id}" -> "userId"}. The leading slash yields an
	 * empty first part, and input URIs split the same way.
	 */
	public URIMapping(String mappingFromString, String mappingToString) throws Exception
	{
		//
		// Build the URI to match.
		//
		String[] fromParts = mappingFromString.split("/");

		//
		// Must have at least one part.
		//
		if(fromParts.length==0)
			throw new Exception("The mapping from URI must not be empty.");

		//
		// Break mapping to up into the service and parameter parts.
		//
		String[] toParts = mappingToString.split("\\?");

		//
		// Must have at least one part.
		//
		if(toParts.length==0)
			throw new Exception("The mapping to service must not be empty.");

		//
		// Must not contain more than one "?".
		//
		if(toParts.length>2)
			throw new Exception("Mapping to service must contain at most one \"?\" character.");

		//
		// First part is the service name.
		//
		serviceName = toParts[0];

		//
		// Extract the HTTP method.
		//
		// Split at the last dot only, so a part such as "readme.txt.GET" keeps its own dot.
		String[] httpMethodSplit = fromParts[fromParts.length-1].split("\\.(?=[^.]*$)");

		//
		// Must have at least two parts.
		//
		if(httpMethodSplit.length<=1)
			throw new Exception("The last part of the from URI mapping must contain the HTTP method.");

		//
		// Check that the method extracted is one that is known.
		//
		if(!httpMethodSplit[1].equals("GET") &&
		   !httpMethodSplit[1].equals("PUT") &&
		   !httpMethodSplit[1].equals("POST") &&
		   !httpMethodSplit[1].equals("DELETE"))
			throw new Exception("Unknown HTTP method found [" + httpMethodSplit[1] + "].");

		//
		// This is the HTTP method of this mapping.
		//
		httpMethod = httpMethodSplit[1];

		//
		// So that the split to parameters below works correctly
		//   fix up the last part of the URI split by the HTTP method.
		//
		fromParts[fromParts.length-1] = httpMethodSplit[0];
		
		//
		// Copy all the from URI parts into the URI to match field.
		//
		uri = new ArrayList<String>();
		// The last part has already had ".METHOD" removed, so uri holds only path parts.
		for(int idx=0;idx<fromParts.length;idx++)
		{
			uri.add(fromParts[idx]);
		}
		
		serviceParams = new HashMap<String, String>();
		
		//
		// If there are parameters to the service ...
		//
		if(toParts.length==2)
		{
			//
			// Split on the next level of parts.
			//
			String[] paramsSplit = toParts[1].split("\\&");
			
			//
			// The parts are name/value pairs.
			//
			for(int idx=0;idx<paramsSplit.length;idx++)
			{
					// Limit 2 keeps any later "=" in the value. An entry without "=" is dropped
					// without error.
					String[] nameValueSplit = paramsSplit[idx].split("=", 2);
					//
					// Name and value must each be supplied.
					//
					if(nameValueSplit.length==2)
					{
						//
						// Add the inverted name/value pair - name from the URI (value from param) and service parameter name (nameValueSplit[0]).
						//
						serviceParams.put(nameValueSplit[1], nameValueSplit[0]);
					}
			}
		}
	}
	
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		boolean firstTime;
		
		buf.append("URI [");
		
		firstTime = true;
		Iterator<String> it = uri.iterator();
		while(it.hasNext())
		{
			if(firstTime)
				firstTime = false;
			else
				buf.append("/");

			buf.append(it.next());
		}
		buf.append("] with HTTP method [" + httpMethod + "] mapped to [" + serviceName + "]");
		
		firstTime = true;
		
		// HashMap order, so parameters print in no fixed order.
		Iterator<String> it2 = serviceParams.keySet().iterator();
		while(it2.hasNext())
		{
			if(firstTime)
			{
				firstTime = false;
				buf.append(" with parameters; ");
			}
			else
				buf.append(", ");
			
			String key = it2.next();
			String value = serviceParams.get(key);
			
			buf.append(key + "=" + value);
		}
		return buf.toString();
	}
	
	/**
	 * Matches only when the method is equal, case-sensitively, and the part count is exactly the
	 * same. Literal parts must be equal, and parts starting with "{" take whatever segment is in
	 * that position.
	 */
	public ServiceMapping makeServiceMapping(String inputURI, String httpMethod)
	{
		//
		// Check the HTTP method.
		//
		if(!this.httpMethod.equals(httpMethod))
			return null;
			
		//
		// Break the input URI up.
		//
		String[] uriSplit = inputURI.split("/");
		
		//
		// Compare the numbers of parts.
		//
		if(uriSplit.length!=uri.size())
			return null;
		
		int idx = 0;
		ServiceMapping serviceMapping = new ServiceMapping();
		
		Iterator<String> it = uri.iterator();
		while(it.hasNext())
		{
			String uriPart = it.next();
			//
			// If a parameter (to the URIMapping) ...
			//
			if(uriPart.startsWith("{"))
			{
				// The lookup key keeps its braces, so the mapping's parameter value must be
				// written as "{id}" exactly.
				String paramName = uriPart;
				//
				// Find the mapped to service parameter name.
				//
				String serviceParamName = serviceParams.get(paramName);
				
				//
				// Not found?
				//
				if(serviceParamName==null)
				{
					// An unmapped placeholder does not stop the match; the mapping is returned
					// without that parameter.
					log.warn("URI parameter [" + paramName + "] not found in service parameter list.");
				}
				else
				{
					//
					// Add the name/value pair to the mapped to service.
					//
					serviceMapping.setParameter(serviceParamName, uriSplit[idx]);
				}
			}
			else
			{
				if(!uriPart.equals(uriSplit[idx]))
					return null;
			}
			idx++;
		}
		
		serviceMapping.setServiceName(serviceName);
		
		return serviceMapping;
	}
}
