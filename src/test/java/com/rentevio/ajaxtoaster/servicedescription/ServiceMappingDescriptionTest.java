/*
 * Checks what ServiceMappingDescription writes into its JSON: the target URL built from a URL root
 * and an operation path, and the envelope and parameter schema of an operation. describe builds a
 * description with a single GET operation and returns that operation's entry under services, keyed
 * by the last segment of its path, so demo/customers is read as customers.
 */
package com.rentevio.ajaxtoaster.servicedescription;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

public class ServiceMappingDescriptionTest {

	private static JSONObject describe(String urlRoot, String operation, String parameters) {
		ServiceMappingDescription smd = new ServiceMappingDescription(urlRoot, urlRoot + "?smd", "Shop");
		smd.addOperation(operation);
		smd.setOperationTransport(Arrays.asList("GET"));
		smd.setOperationEnvelope("JSON");
		smd.setOperationParameters(parameters);
		smd.setOperationReturns("{}");
		return new JSONObject(smd.getSMDJSONString()).getJSONObject("services")
				.getJSONObject(operation.substring(operation.lastIndexOf('/') + 1));
	}

	private static String target(String urlRoot, String operation) {
		return describe(urlRoot, operation, "").getString("target");
	}

	@Test
	public void targetAppendsOnlyTheSegmentsThatTheUrlLacks() {
		assertEquals("http://h/ctx/demo/customers", target("http://h/ctx", "demo/customers"));
		assertEquals("http://h/ctx/demo/customers", target("http://h/ctx/demo", "demo/customers"));
		assertEquals("http://h/ctx/demo/customers", target("http://h/ctx/demo/customers", "demo/customers"));
		assertEquals("http://h/ctx/demo/customers", target("http://h/ctx/", "demo/customers"));
		assertEquals("http://h/ctx/demo/customers", target("http://h/ctx", "/demo/customers"));
	}

	@Test
	public void operationKeepsItsEnvelopeAndQuotesInItsSchema() {
		JSONSchemaObject parameter = new JSONSchemaObject();
		parameter.setName("o'name");
		parameter.setDescription("The customer's \"name\"");
		parameter.addProperties("first");
		JSONObject operation = describe("http://h/ctx", "demo/customers", parameter.getJSONSchemaObject());
		assertEquals("JSON", operation.getString("envelope"));
		assertEquals("The customer's \"name\"", operation.getJSONArray("parameters").getJSONObject(0).getString("description"));
		assertEquals("o'name", operation.getJSONArray("parameters").getJSONObject(0).getString("name"));
	}
}
