package com.rentevio.ajaxtoaster;

import static org.junit.Assert.assertTrue;

import com.rentevio.util.Logger;

import org.junit.Test;

public class RunInJettyTest {

	@Test
	public void startsOnPortContextAndMappingAndServesHealthAndLog() throws Exception {
		ToasterServer server = new ToasterServer().start("/toaster/api", "-c", "/toaster", "-m", "/api/*");
		String health = server.client().get("/health");
		assertTrue(health, health.contains("Using XMLToaster version " + com.rentevio.xmltoaster.Version.getVersion()));
		assertTrue(health, health.contains("Script directory [" + server.directory.getPath() + "/services]"));
		assertTrue(health, health.contains("-- demo/customers<br>"));
		assertTrue(server.client().get("/log").contains("AjaxToaster version 1.0.1"));
	}

	@Test(timeout = 20000)
	public void portThatIsNotANumberStartsNothing() throws Exception {
		// Returns at once: a started server would block main until it stops.
		RunInJetty.main(new String[] { "-p", "eighty", "-d", "." });
		assertTrue(Logger.getHTMLLog().contains("Could not convert port [eighty] to an integer"));
	}
}
