package com.rentevio.ajaxtoaster.interfaces;

import com.rentevio.ajaxtoaster.ServicePool;

import java.util.List;

/**
 * This interface should be implemented by all the classes that want to use the resources provided
 * by the ServicePool object.
 */
public interface PriviledgedServiceHelper {
	public String getWorkingDirectory();
	/**
	 * The logged-in user is read and written per operation, so each call names the operation it
	 * acts for.
	 */
	public String getLoggedInUser(ServiceOperationInterface operation);
	public void setLoggedInUser(ServiceOperationInterface operation, String value);
	public void logout(ServiceOperationInterface operation);
	public void resetServices(ServiceOperationInterface operation) throws Exception;
	public ServicePool getServicePool();
	public List getJDCBConnectionPoolList();
}
