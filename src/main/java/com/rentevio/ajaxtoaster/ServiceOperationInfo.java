/*
 * Holds the descriptive settings and usage figures of one service operation as plain properties,
 * written through setters and read back through the matching getters. No method checks, converts
 * or derives a value: each setter stores its argument as given, including null, and each getter
 * returns the stored field. Reference fields start as null and int counters start at 0 until a
 * setter runs, so readers must allow for unset values.
 */
package com.rentevio.ajaxtoaster;

import com.rentevio.ajaxtoaster.interfaces.ServiceOperationInfoInterface;

import java.util.Date;
import java.util.List;

/**
 <p>A class that represents an AJAX Toaster service operation.

 */
public class ServiceOperationInfo implements ServiceOperationInfoInterface {

  /**
   * Both instance counts are stored as given; nothing here keeps them consistent with each other
   * or with usageCount, so any relation between them is up to the caller that sets them.
   */
  private int availableInstances;
  private int busyInstances;
  /**
   * Only the Date reference is kept, so a caller that later changes the same Date object also
   * changes what getCreatedTime returns.
   */
  private Date createdTime;
  private String dbJNDI;
  private String fullScriptName;
  private String implementationClassName;
  private String JDBCpoolname;
  private String loginRequired;
  private String serviceName;
  private String operationName;
  private String parameters;
  private String propertiesFilename;
  private String responseFormat;
  private String returns;
  private String scriptDescription;
  private String scriptName;
  private String validUsers;
  /**
   * The list reference itself is stored and handed back by getHTTPMethods, so changes made through
   * either side show up in this object.
   */
  private List   httpMethods;
  private int usageCount;

  public int getAvailableInstances() { return availableInstances; }
  public void setAvailableInstances(int availableInstances) { this.availableInstances=availableInstances; }
  public int getBusyInstances() { return busyInstances; }
  public void setBusyInstances(int busyInstances) { this.busyInstances=busyInstances; }
  public Date getCreatedTime() { return createdTime; }
  public void setCreatedTime(Date createdTime) { this.createdTime=createdTime; }
  public String getDbJNDI() { return dbJNDI; }
  public void setDbJNDI(String dbJNDI) { this.dbJNDI=dbJNDI; }
  public String getFullScriptName() { return fullScriptName; }
  public void setFullScriptName(String fullScriptName) { this.fullScriptName=fullScriptName; }
  public String getImplementationClassName() { return implementationClassName; }
  public void setImplementationClassName(String implementationClassName) { this.implementationClassName=implementationClassName; }
  public String getJDBCpoolname() { return JDBCpoolname; }
  public void setJDBCpoolname(String JDBCpoolname) { this.JDBCpoolname=JDBCpoolname; }
  public String getLoginRequired() { return loginRequired; }
  public void setLoginRequired(String loginRequired) { this.loginRequired=loginRequired; }
  public String getOperationName() { return operationName; }
  public void setOperationName(String operationName) { this.operationName=operationName; }
  public String getParameters() { return parameters; }
  public void setParameters(String parameters) { this.parameters=parameters; }
  public String getPropertiesFilename() { return propertiesFilename; }
  public void setPropertiesFilename(String propertiesFilename) {
		this.propertiesFilename = propertiesFilename;
		}
  public String getResponseFormat() { return responseFormat; }
  public void setResponseFormat(String responseFormat) { this.responseFormat=responseFormat; }
  public String getReturns() { return returns; }
  public void setReturns(String returns) { this.returns=returns; }
  public String getScriptDescription() { return scriptDescription; }
  public void setScriptDescription(String scriptDescription) { this.scriptDescription=scriptDescription; }
  public String getScriptName() { return scriptName; }
  public void setScriptName(String scriptName) { this.scriptName=scriptName; }
  public String getValidUsers() { return validUsers; }
  public void setValidUsers(String validUsers) { this.validUsers=validUsers; }
  public List   getHTTPMethods() { return httpMethods; }
  public void setHTTPMethods(List httpMethods) { this.httpMethods = httpMethods; }
  /**
   * Like the other setters, this one replaces the count outright; nothing in this class increments
   * it.
   */
  public int getUsageCount() { return usageCount; }
  public void setUsageCount(int usageCount) { this.usageCount=usageCount; }
  public String getServiceName() { return serviceName; }
  public void setServiceName(String serviceName) { this.serviceName=serviceName; }
}
