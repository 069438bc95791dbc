/*
 * Starts the servlet through RunInJetty and through a hand-built Jetty context, and checks the
 * health and log pages, init and destroy on a folder without properties, and a port option that is
 * not a number.
 */
package com.rentevio.ajaxtoaster;

import static org.junit.Assert.assertTrue;

import com.rentevio.util.Logger;

import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.ServletHolder;

public class RunInJettyTest {

	@Test
	public void startsOnPortContextAndMappingAndServesHealthAndLog() throws Exception {
		// admin's password is "secret"
		ToasterServer server = new ToasterServer().write("auth/AjaxToaster.passwd", "admin=2bb80d537b1da3e38bd30361aa855686bde0eacd7162fef6a25fe97bf527a25b\n")
				.start("/toaster/api", "-c", "/toaster", "-m", "/api/*");
		String health = server.client().get("/health");
		assertTrue(health, health.contains("Using XMLToaster version " + com.rentevio.xmltoaster.Version.getVersion()));
		// The health page names the services folder under the server directory and lists each
		// service on a line ending in <br>.
		assertTrue(health, health.contains("Script directory [" + server.directory.getPath() + "/services]"));
		assertTrue(health, health.contains("-- demo/customers<br>"));
		// Without a login the log page refuses; after admin logs in it shows the startup lines.
		assertTrue(server.client().get("/log").contains("The log requires you to be logged in to view it."));
		ToasterServer.Client client = server.client();
		client.get("/auth/login?username=admin&password=secret");
		assertTrue(client.get("/log").contains("AjaxToaster version 1.0.1"));
	}

	@Test
	public void scriptPathInitParameterIsUsedBeforeTheWebappFolder() throws Exception {
		ToasterServer services = new ToasterServer();
		Server jetty = new Server(0);
		// Context.SESSIONS gives the servlet HTTP sessions; the webapp resource base is an empty
		// temporary folder, so the expected script directory can only have come from the init
		// parameter.
		Context context = new Context(jetty, "/", Context.SESSIONS);
		context.setResourceBase(Files.createTempDirectory("webapp").toString());
		context.setInitParams(Collections.singletonMap(AjaxToasterServlet.SCRIPT_PATH_INIT_PARAM, services.file("").getPath()));
		context.addServlet(new ServletHolder(new AjaxToasterServlet()), "/*");
		jetty.start();
		try {
			// Port 0 lets Jetty pick a free port, and the client's base URL is built from the one
			// it chose.
			services.base = "http://localhost:" + jetty.getConnectors()[0].getLocalPort();
			String health = services.client().get("/health");
			assertTrue(health, health.contains("Script directory [" + services.file("").getPath() + "]"));
		}
		finally {
			jetty.stop();
		}
	}

	@Test
	public void destroyAfterAnInitWithoutPropertiesStopsQuietly() throws Exception {
		// A fresh folder holds no properties file; init followed by destroy must not throw.
		AjaxToaster toaster = new AjaxToaster();
		toaster.setScriptDirectory(Files.createTempDirectory("empty").toString());
		toaster.init();
		toaster.destroy();
	}

	@Test(timeout = 20000)
	public void portThatIsNotANumberStartsNothing() throws Exception {
		// Returns at once: a started server would block main until it stops.
		RunInJetty.main(new String[] { "-p", "eighty", "-d", "." });
		// The failure is reported through the shared Logger's HTML log, not by an exception.
		assertTrue(Logger.getHTMLLog().contains("Could not convert port [eighty] to an integer"));
	}
}
