package com.rentevio.ajaxtoaster.servicedescription;

import com.rentevio.util.Stack;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Builds an SMD 2.0 JSON description. addOperation sets the current operation, and all
 * setOperation* methods modify that one.
 */
public class ServiceMappingDescription {

	private String urlRoot;
	private String id;
	private String description;
	private ArrayList operationList;
	private ServiceOperationDescription operationDescription;

	public ServiceMappingDescription(String urlRoot, String id, String description) {
		this.urlRoot = urlRoot;
		this.id = id;
		this.description = description;
		operationList = new ArrayList();
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void addOperation(String operationName) {

		// we have an operation name of the form foo/bar/foobar
		// and a url of .net3web/xyz/abc/def/goohoo/foo
		// so we need .net3web/xyz/abc/def/goohoo/foo/bar/foobar

		String targetURL = this.urlRoot;

		// now compare the operation name to the url and only append those bits
		// of the operationName which aren't at the end of the urlRoot
		// we need to be careful with the order of comparison because the
		// interface name we're passed could be foo/bar/hello/hello/there
		// but the servlet mapping could be foo/bar/hello/hello

		if (!targetURL.endsWith(operationName)) {

			// so, we need to work backwards.
			String[] opNameArray = operationName.split("/");

			String[] urlArray = targetURL.split("/");

			Stack stack = new Stack();

			// urlIdx never moves, so every operation segment is compared only against the last
			// segment of the URL root.
			int urlIdx = urlArray.length - 1;

			// Segments after the last match are pushed; the leading "" from a name starting with
			// "/" is skipped.
			for (int opIdx = opNameArray.length - 1; opIdx >= 0; opIdx--) {

				if (opNameArray[opIdx].equals(urlArray[urlIdx]))
					break;
				else if (!opNameArray[opIdx].equals(""))
					stack.push(opNameArray[opIdx]);
			}

			String segment = null;

			// The loop stops at the first null pop; each popped segment is appended with a "/"
			// separator, unless the URL already ends with one.
			while ((segment = (String) stack.pop()) != null) {
				targetURL += (targetURL.endsWith("/") ? "" : "/") + segment;
			}

		}

		// Until the first addOperation call the current operation is null, so any setOperation*
		// call before it throws NullPointerException.
		this.operationDescription = new ServiceOperationDescription(operationName, targetURL);
		this.operationList.add(this.operationDescription);
	}

	public void setOperationContentType(String contentType) {
		this.operationDescription.setContentType(contentType);
	}

	public void setOperationDescription(String description) {
		this.operationDescription.setDescription(description);
	}

	public void setOperationEnvelope(String envelope) {
		this.operationDescription.setEnvelope(envelope);
	}

	public void setOperationOperationName(String operationName) {
		this.operationDescription.setOperationName(operationName);
	}

	public void setOperationTarget(String target) {
		this.operationDescription.setTarget(target);
	}

	public void setOperationTransport(List transportList) {
		this.operationDescription.setTransportList(transportList);
	}

	public void setOperationParameters(String parameters) {
		this.operationDescription.setParameters(parameters);
	}

	public void setOperationReturns(String returns) {
		this.operationDescription.setReturns(returns);
	}

	public String getSMDJSONString() {

		StringBuffer ret = new StringBuffer();

		ret.append("{");

		ret.append("\"SMDVersion\":\"2.0\",");

		ret.append("\"id\":\"" + this.id + "\",");

		// description is omitted when null. id is always written, as the text null if unset.
		if (this.description != null) {
			ret.append("\"description\":\"" + this.description + "\",");
		}

		ret.append("\"services\":{");

		boolean firstService = true;

		Iterator it = this.operationList.iterator();
		ServiceOperationDescription op;

		while (it.hasNext()) {

			op = (ServiceOperationDescription) it.next();

			// A comma goes before every service except the first.
			if (!firstService) {
				ret.append(",");
			}

			ret.append("\"" + op.getOperationShortName() + "\":{");
			ret.append("\"name\":\"" + op.getOperationName() + "\",");
			ret.append("\"description\":\"" + op.getDescription() + "\",");
			ret.append("\"target\":\"" + op.getTarget() + "\",");
			ret.append("\"transport\":\"" + op.getTransport() + "\",");
			ret.append("\"envelope\":\"" + op.getEnvelope() + "\",");
			ret.append("\"contentType\":\"" + op.getContentType() + "\",");
			// parameters is wrapped in brackets, so it must hold comma-separated JSON items.
			// returns is inserted raw and must itself be valid JSON.
			ret.append("\"parameters\":[" + op.getParameters() + "],");
			ret.append("\"returns\":" + op.getReturns());
			ret.append("}");
			
			if (firstService) {
				firstService = false;
			}

		}

		ret.append("}");
		ret.append("}");

		return ret.toString();

	}
}
