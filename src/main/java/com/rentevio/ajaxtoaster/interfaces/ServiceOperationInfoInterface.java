package com.rentevio.ajaxtoaster.interfaces;

import java.util.Date;
import java.util.List;

/**
 * A class implementing the {@link ServiceOperationInfoInterface ServiceOperationInfoInterface} has the sole
 * purpose of making the information about a service operation read-only to the ServiceHelper class.
 */
public interface ServiceOperationInfoInterface {
	public String getServiceName();
	public String getOperationName();
	public String getScriptName();
	public String getResponseFormat();
	public String getDbJNDI();
	public String getJDBCpoolname();
	public String getLoginRequired();
	public String getFullScriptName();
	public String getValidUsers();
	public String getScriptDescription();
	public List getHTTPMethods();
	public String getPropertiesFilename();
	/**
	 * Returns a Date, whereas ServiceOperationInterface.getCreatedTime returns a long, so values
	 * moved between the two need converting.
	 */
	public Date getCreatedTime();
	public String getImplementationClassName();
	public String getParameters();
	public String getReturns();
	
	/**
	 * Pool counters for this operation's instances.
	 */
	public int getAvailableInstances();
	public int getBusyInstances();
	public int getUsageCount();
}
