package com.rentevio.ajaxtoaster.servicedescription;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

public class ServiceMappingDescriptionTest {

	private static String target(String urlRoot, String operation) {
		ServiceMappingDescription smd = new ServiceMappingDescription(urlRoot, urlRoot + "?smd", "Shop");
		smd.addOperation(operation);
		smd.setOperationTransport(Arrays.asList("GET"));
		smd.setOperationParameters("");
		smd.setOperationReturns("{}");
		return new JSONObject(smd.getSMDJSONString()).getJSONObject("services")
				.getJSONObject(operation.substring(operation.lastIndexOf('/') + 1)).getString("target");
	}

	@Test
	public void targetAppendsOnlyTheSegmentsThatTheUrlLacks() {
		assertEquals("http://h/ctx/demo/customers", target("http://h/ctx", "demo/customers"));
		assertEquals("http://h/ctx/demo/customers", target("http://h/ctx/demo", "demo/customers"));
		assertEquals("http://h/ctx/demo/customers", target("http://h/ctx/demo/customers", "demo/customers"));
	}
}
