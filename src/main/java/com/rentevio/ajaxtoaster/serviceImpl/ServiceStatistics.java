package com.rentevio.ajaxtoaster.serviceImpl;

import com.rentevio.ajaxtoaster.DBConnectionPool;
import com.rentevio.ajaxtoaster.interfaces.CustomOperationInterface;
import com.rentevio.ajaxtoaster.interfaces.PriviledgedServiceHelper;
import com.rentevio.ajaxtoaster.interfaces.ServiceOperationInterface;
import com.rentevio.ajaxtoaster.interfaces.ServiceScriptHelper;
import com.rentevio.util.Logger;

import java.sql.Connection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class ServiceStatistics implements CustomOperationInterface
{
	private static Logger log = Logger.getLogger(ServiceStatistics.class.getName());
	private Properties parameters = new Properties();
	private ServiceOperationInterface parentService;

	// Reference to a priviledgedHelper class providing access to privileged 
	// methods of the framework.
	private PriviledgedServiceHelper priviledgedHelper;
	
	public ServiceStatistics()
	{
	}

	/**
		Clear out all parameters/properties ready for the next request.
	*/
	public void clearParameters()
	{
		this.parameters.clear();
	}		
	
	/**
	Get the connection to the database.
	@return Connection
	*/
	public Connection getConnection()
	{
		// This operation uses no database and always returns null.
		return null;
	}

	/**
		Initialise the service operation class. This method is called immediately
		after the ServiceOperationInterface has been instantiated by the system.
		It will be called each time the operation is run. If it is likely you will need
		to access a file, determine the full filename from the scriptFullName parameter.
		@param scriptFullName Script full name.
		@param parent The parent service operation class. Required to call setOutputParameter.
	*/
	public void initialise(String scriptFullName, ServiceOperationInterface parent)
	{
		// Save away the parent service operation class. We need it to save
		// any output parameters.
		this.parentService = parent;
	}



	/**
		Invoke the operation.
		@param responseFormat The format to return the results in.
		@param scriptHelper Class to help the invoked script to call back to the service. Provides
			absactions for reading input parameters and returning output parameters.
	*/
	public void invokeOperation(String responseFormat, ServiceScriptHelper scriptHelper) throws Exception
	{
		StringBuffer ret = new StringBuffer();
		
		// The response is AdminStats holding an empty OperationStatistics element and a
		// DBPoolStats element with one fragment per pool. With no pools, DBPoolStats is empty.
		ret.append("<AdminStats>");

		ret.append("<OperationStatistics>");
		// Operation statistics are not reported yet.
		ret.append("</OperationStatistics>");
		
		// DB Connection Pool Stats
		ret.append("<DBPoolStats>");
		// Every element is cast to DBConnectionPool, so a list holding any other type fails here
		// with a ClassCastException.
		List dbPoolList = this.priviledgedHelper.getJDCBConnectionPoolList();
		Iterator it = dbPoolList.iterator();
		while (it.hasNext())
		{
			DBConnectionPool dbPool = (DBConnectionPool) it.next();
			// The pool's statistics text is appended as is, so it must be well-formed XML to sit
			// inside DBPoolStats.
			ret.append(dbPool.getStatistics());
		}
		ret.append("</DBPoolStats>");
		
		ret.append("</AdminStats>");

		// Uses the parent saved in initialise, so initialise must run first.
		scriptHelper.writeResponse(ret.toString(), responseFormat, this.parentService);
	}

	/**
		Sets a database connection. Used for services that require a dedicated connection.
		@param conn Connection
	*/
	public void setConnection(java.sql.Connection conn)
	{
	}	
	
	 /**
		Pass the xml posted in the body of a request to the operation.
		@param xml Input XML
	*/
	public void setInputXML(String xml)
	{
	}

	/**
		Setup a parameter to send to the invoked operation. Parameters can be extracted in the
		invoke operation. These are different to properties. 
		@param parameter Name of the parameter.
		@param value Value of the parameter.
	*/
	public void setParameter(String parameter, String value)
	{
	}

	/**
		Pass an instance of a priviledgedHelper class that can be used by the operation to 
		access priviledged methods of the AjaxToaster framework.
		@param helper PriviledgedServiceHelper
	*/
	public void setPriviledgedHelper(PriviledgedServiceHelper helper)
	{
		this.priviledgedHelper = helper;
	}

	/**
		Setting a parameter to send to the operation. Properties are not set from
		within a servlet request, but are configured from within the script file.
		@param propertyKey Name of the property.
		@param propertyValue Value of the property.
	*/
	public void setProperty(String propertyKey, String propertyValue)
	{
	}

	/**
	 * This operation takes no parameters, so its definition is an empty JSON object.
	 */
	public String getLiteralParametersDefinition() throws java.lang.UnsupportedOperationException
	{
		String def = "{}";
		return( def  );
	}

	public String getLiteralReturnsDefinition() throws java.lang.UnsupportedOperationException
	{
		String def = "{" + 
			"'description' : 'Statistics for the services and DB connection pools',"+
			"'type'        : 'object'," +
			"'properties'  : {" +
			"'ServicePool' : {" +
				"'type'       : 'array'," +
				"'properties' : {" +
					"'Operation' :  {" +
						"'type'       : 'object'," +
						"'properties' : {"+
							"'ServiceName'        : {'type' : 'string'}," +
							"'OperationName'      : {'type' : 'string'}," +
							"'Description'        : {'type' : 'string'}," +
							"'LastRefreshed'      : {'type' : 'string'}," +
							"'FreeInstances'      : {'type' : 'integer'}," +
							"'BusyInstances'      : {'type' : 'integer'}," +
							"'UsageCount'         : {'type' : 'integer'}," +
							"'PropertiesFilename' : {'type' : 'string'}," +
							"'OutputStyle'        : {'type' : 'string'}," +
							"'DBJNDIName'         : {'type' : 'string'}," +
							"'DBJDBCPoolName'     : {'type' : 'string'}," +
							"'LoginRequired'      : {'type' : 'string'}," +
							"'ValidUsers'         : {'type' : 'string'}," +
							"'ImplentationClass'  : {'type' : 'string'}," +
							"'HTTPMethods'        : {'type' : 'string'}" +
						"}" +
					"}" +
				"}" +
			"}," +
			"'DBPoolStats' : {" +
				"'type'       : 'array'," +
				"'properties' : {" +
					"'DBConnectionPool'   : {" +
						"'type' : 'object'," +
						"'properties' : {" +
							"'PoolName'           : {'type' : 'string'}," +
							"'URL'                : {'type' : 'string'}," +
							"'FreeConnections'    : {'type' : 'integer'}," +
							"'BusyConnections'    : {'type' : 'integer'}," +
							"'UsageCount'         : {'type' : 'integer'}," +
							"'PoolCreatedDate'    : {'type' : 'string'}" +
						"}" +
					"}" +
				"}" +
			"}" +
		"}}";
		// Single quotes are turned into double quotes to make JSON, so no description may contain
		// an apostrophe.
		return( def.replaceAll("'", "\"") );
	}

	/**
	 * Only the literal string definitions are supported. The List forms always throw.
	 */
	public List getParametersDefinition() throws UnsupportedOperationException
	{
		throw( new UnsupportedOperationException() );
	}

	public List getReturnsDefinition() throws UnsupportedOperationException
	{
		throw( new UnsupportedOperationException() );
	}
}
