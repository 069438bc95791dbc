package com.rentevio.ajaxtoaster.urimapping;

import java.util.Properties;

/**
 * The service that a URI mapping leads to, with the parameters taken from the URI.
 */
public class ServiceMapping
{
	private String serviceName;

	private Properties parameters = new Properties();

	public String getServiceName()
	{
		return serviceName;
	}

	public void setServiceName(String serviceName)
	{
		this.serviceName = serviceName;
	}

	public void setParameter(String name, String value)
	{
		parameters.setProperty(name, value);
	}

	public Properties getParameters()
	{
		return parameters;
	}
}
