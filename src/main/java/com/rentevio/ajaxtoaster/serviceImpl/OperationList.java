package com.rentevio.ajaxtoaster.serviceImpl;

import com.rentevio.ajaxtoaster.ServiceOperationInfo;
import com.rentevio.ajaxtoaster.ServicePool;
import com.rentevio.ajaxtoaster.interfaces.CustomOperationInterface;
import com.rentevio.ajaxtoaster.interfaces.PriviledgedServiceHelper;
import com.rentevio.ajaxtoaster.interfaces.ServiceOperationInterface;
import com.rentevio.ajaxtoaster.interfaces.ServiceScriptHelper;
import com.rentevio.util.Logger;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * This service returns a list of all available operations.
 */
public class OperationList implements CustomOperationInterface
{
	private static Logger log = Logger.getLogger(OperationList.class.getName());
	private Properties parameters = new Properties();
	private ServiceOperationInterface parentService;

	// Reference to a priviledgedHelper class providing access to privileged 
	// methods of the framework.
	private PriviledgedServiceHelper priviledgedHelper;
	
	public OperationList()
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
		// This operation uses no database, so it always returns null.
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
		StringBuffer svc = new StringBuffer();
		
		// The pool is reached only through the helper, so setPriviledgedHelper must have been
		// called before the operation is invoked.
		ServicePool pool = this.priviledgedHelper.getServicePool();
		// Maps each service name to its XML so far: the service and name tags, the operationList
		// opening tag and every operation added so far. The closing tags are written only when the
		// map is read out.
		HashMap<String, String> services = new HashMap<String, String>();

		List<ServiceOperationInfo> serviceList = pool.getOperationInfo();

		Iterator<ServiceOperationInfo> it = serviceList.iterator();
		while (it.hasNext())
		{
			svc.setLength(0);
			ServiceOperationInfo theOp = it.next();

			// The first operation seen for a service opens its element. Later operations reuse the
			// stored prefix, so operations are grouped by service whatever order the pool returns
			// them in.
			if (!services.containsKey(theOp.getServiceName()))
			{
				svc.append("<service><name>" + theOp.getServiceName() + "</name><operationList>");
				services.put(theOp.getServiceName(), svc.toString());
			}			

			// svc still holds the prefix just stored. It is cleared and refilled from the map so
			// the text is never doubled.
			svc.setLength(0);
			svc.append(services.get(theOp.getServiceName()));
			svc.append("<operation>");
			// Values are joined with string concatenation, so a null from any getter appears as
			// the text null.
			svc.append("<name>" + theOp.getOperationName() + "</name>");
			svc.append("<description>" + theOp.getScriptDescription() + "</description>");
			svc.append("<scriptpath>" + theOp.getFullScriptName() + "</scriptpath>");
			svc.append("<propertiesfile>" + theOp.getPropertiesFilename() + "</propertiesfile>");
			svc.append("<jndiname>" + theOp.getDbJNDI() + "</jndiname>");
			svc.append("<jdbcpool>" + theOp.getJDBCpoolname() + "</jdbcpool>");
			svc.append("<implementationclass>" + theOp.getImplementationClassName() + "</implementationclass>");
			svc.append("<responseformat>" + theOp.getResponseFormat() + "</responseformat>");
			svc.append("<loginrequired>" + theOp.getLoginRequired() + "</loginrequired>");
			svc.append("<validusers>" + theOp.getValidUsers() + "</validusers>");
		
			svc.append("<http>");
			// Each HTTP method is written using its toString.
			Iterator i = theOp.getHTTPMethods().iterator();
			while(i.hasNext())
			{
				svc.append("<method>" + i.next() + "</method>");
			}
			svc.append("</http>");
			svc.append("</operation>");
	
			// Replaces the service's entry with the text extended by this operation.
			services.put(theOp.getServiceName(), svc.toString());
		}
		ret.append("<servicelist>");
	
		// HashMap iteration order is unspecified, so services may come out in any order.
		// Operations inside one service keep the pool's order.
		Iterator<Map.Entry<String, String>> itServices = services.entrySet().iterator();
		while (itServices.hasNext())
		{
			Map.Entry<String, String> entry = itServices.next();
			ret.append(entry.getValue());
			// Stored values never contain their closing tags, so they are added here once per
			// service. With an empty pool the result is an empty servicelist element.
			ret.append("</operationList></service>");
		}
		ret.append("</servicelist>");

		// parentService is the one saved in initialise, so initialise must run before this method.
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
	public String getLiteralParametersDefinition()
	{
		String def = "{}";
		return( def  );
	}

	public String getLiteralReturnsDefinition()
	{
		String def = "       {\t\t" + 
					 "    'description' : 'List of services and their operations',\t\t" + 
					 "    'type'        : 'object',\t\t" + 
					 "    'properties'  : {\t\t" + 
					 "        'ServiceList' : {\t\t" + 
					 "            'type'       : 'array',\t\t" + 
					 "            'properties' : {\t\t" + 
					 "                'Service' :  {\t\t" + 
					 "                    'type'       : 'object',\t\t" + 
					 "                    'properties' : {\t    \t\t\t\t\t\t" + 
					 "'name'   : {'type' : 'string' },\t\t\t\t\t\t" + 
					 "        'OperationList' : {\t\t        \t\t\t    'type'       : 'array',\t\t\t\t\t            'properties' : {\t\t     \t\t\t           'Operation' :  {\t\t                \t\t\t    'type'       : 'object',\t\t         \t\t\t            'properties' : {\t    \t\t\t\t\t\t\t\t\t'name'               : {'type' : 'string' },\t    \t\t\t\t\t\t\t\t\t'description'        : {'type' : 'string' },\t\t\t\t    \t\t\t\t\t\t'scriptpath'         : {'type' : 'string' },\t    \t\t\t\t\t\t\t\t\t'propertiesfile'     : {'type' : 'string' },\t    \t\t\t\t\t\t\t\t\t'jndiname'           : {'type' : 'string' },\t    \t\t\t\t\t\t\t\t\t'jdbcpool'           : {'type' : 'string' },\t    \t\t\t\t\t\t\t\t\t'implementationclass': {'type' : 'string' },\t    \t\t\t\t\t\t\t\t\t'responseformat'     : {'type' : 'string' },\t    \t\t\t\t\t\t\t\t\t'Loginrequired'      : {'type' : 'string' },\t    \t\t\t\t\t\t\t\t\t'validusers'         : {'type' : 'string' },\t\t\t\t\t\t\t\t\t\t\t" +
					 "'http'               : {   \t\t\t\t\t\t\t\t\t\t\t\t" +
					 "'type' : 'array',\t\t\t\t\t\t\t\t\t\t\t\t" +
					 "'properties' : { \t\t\t\t\t\t\t\t\t\t\t\t\t" +
					 "'method' : {'type':'string' }\t\t\t\t\t\t\t\t\t\t\t\t" +
					 "}\t\t\t\t\t\t\t\t\t\t\t" +
					 "}\t\t\t\t\t\t\t\t\t\t}\t\t\t\t\t\t\t\t\t}\t\t\t\t\t\t\t\t}\t\t                    }\t\t                }\t\t            }\t\t        }\t\t    }       }    }";
		// The schema uses single quotes to keep the Java literals readable. Every single quote
		// becomes a double quote, so no text in it may contain an apostrophe.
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
