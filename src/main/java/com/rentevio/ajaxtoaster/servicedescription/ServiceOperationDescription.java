/*
 * Holds one operation's settings for a service description and normalises some of them on the way
 * out: content type codes become MIME types, the short name is the last path segment, and the
 * transport list is joined with commas.
 */
package com.rentevio.ajaxtoaster.servicedescription;

import java.util.Iterator;
import java.util.List;

public class ServiceOperationDescription {

	private String operationName;
	private String target;
	private String description;
	private List transportList;
	private String envelope;
	private String contentType;
	private String parameters;
	private String returns;
	
	
	public String getParameters() {
		return parameters;
	}


	public void setParameters(String parameters) {
		this.parameters = parameters;
	}


	public String getReturns() {
		return returns;
	}


	public void setReturns(String returns) {
		this.returns = returns;
	}


	public ServiceOperationDescription(String operationName, String target) {
		this.operationName = operationName;
		this.target = target;
		// Default content type code, translated by getContentType.
		this.contentType = "JSON";
	}
	
	

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}


	public void setDescription(String description) {
		this.description = description;
	}


	public void setEnvelope(String envelope) {
		this.envelope = envelope;
	}


	public void setOperationName(String operationName) {
		this.operationName = operationName;
	}


	public void setTarget(String target) {
		this.target = target;
	}


	public void setTransportList(List transportList) {
		this.transportList = transportList;
	}


	public String getContentType() {
		// A null code is reset to JSON and stored. XML, JSON and RAW map to text/xml, text/json
		// and text/plain; any other value, such as "application/pdf", is returned unchanged.
		if (this.contentType==null) {
			this.contentType="JSON";
		}
		if (this.contentType.equals("XML")) {
			return "text/xml";
		} else if (this.contentType.equals("JSON")) {
			return "text/json";
		} else if (this.contentType.equals("RAW")) {
			return "text/plain";
		} else {
			return this.contentType;
		}
	}

	public String getDescription() {
		return description;
	}

	public String getEnvelope() {
		return envelope;
	}

	public String getOperationName() {
		return operationName;
	}
	
	public String getOperationShortName() {
		// For "store/orders/list" this gives "list".
		String[] name = this.operationName.split("/");
		int idx = name.length -1;
		return name[idx];
	}

	public String getTarget() {
		return target;
	}

	public String getTransport() {
		boolean firstTime = true;
		String transport;
		StringBuffer buf = new StringBuffer();
		// setTransportList must have been called first; ["GET", "POST"] yields "GET,POST" and an
		// empty list yields "".
		Iterator it = this.transportList.iterator();
		
		while(it.hasNext()) {
			transport = (String)it.next();
			if (firstTime) {
				firstTime = false;
			} else {
				buf.append(",");
			}
			
			buf.append(transport);
		}
		return buf.toString();
	}

}
