/*
 * Checks that URIMapping rejects malformed mappings, and that makeServiceMapping answers null
 * unless the method, the segment count and the literal segments all match.
 */
package com.rentevio.ajaxtoaster.urimapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class URIMappingTest {

	@Test
	public void rejectsMappingsWithoutAKnownMethodOrWithTwoQuestionMarks() {
		for (String[] mapping : new String[][] { { "/customers/{id}", "demo/customer" }, { "/customers/{id}.PATCH", "demo/customer" },
				{ "/customers/{id}.GET", "demo/customer?id={id}?x=1" } }) {
			try {
				new URIMapping(mapping[0], mapping[1]);
				// fail throws an AssertionError, which is not an Exception, so it gets past the
				// catch below and fails the test whenever the constructor accepts a mapping.
				fail(mapping[0] + " = " + mapping[1]);
			}
			catch (Exception expected) {
			}
		}
	}

	@Test
	public void matchesOnlyTheSameMethodPartCountAndLiteralParts() throws Exception {
		URIMapping mapping = new URIMapping("/shops/{shop}/items/{item}.DELETE", "shop/remove?shopId={shop}&x");
		ServiceMapping found = mapping.makeServiceMapping("/shops/7/items/9", "DELETE");
		assertEquals("shop/remove", found.getServiceName());
		assertEquals("7", found.getParameters().getProperty("shopId"));
		// The bare x after the & adds no parameter, so shopId is the only one set.
		assertEquals(1, found.getParameters().size());
		assertNull(mapping.makeServiceMapping("/shops/7/items/9", "GET"));
		assertNull(mapping.makeServiceMapping("/shops/7/items", "DELETE"));
		assertNull(mapping.makeServiceMapping("/shops/7/things/9", "DELETE"));
		// Only the last dot sets the method, so readme.txt stays a literal segment.
		URIMapping dotted = new URIMapping("/docs/{name}/readme.txt.GET", "files/getfile?filename={name}");
		assertEquals("files/getfile", dotted.makeServiceMapping("/docs/a/readme.txt", "GET").getServiceName());
	}
}
