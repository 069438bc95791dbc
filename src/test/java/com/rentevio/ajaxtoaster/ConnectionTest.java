/*
 * Checks how services get and give back JDBC connections: from a JNDI DataSource, from the default
 * pool named in the properties, after a timed rescan that picks up a new script and rebuilt pools,
 * and when the JNDI lookup fails. Each test builds its own server and writes its config files
 * before starting it, so the tests share no pools. Open connections to the H2 in-memory databases
 * are counted through INFORMATION_SCHEMA.SESSIONS.
 */
package com.rentevio.ajaxtoaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.Test;

public class ConnectionTest {

	@Test
	public void serviceTakesItsConnectionFromAJndiDataSource() throws Exception {
		// Points JNDI at Jetty's in-memory naming so that the rebind below works without a
		// container; the setting is a JVM-wide system property.
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.mortbay.naming.InitialContextFactory");
		JdbcDataSource dataSource = new JdbcDataSource();
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes,
		// and INIT creates and fills the table on each connect; MERGE keyed on id keeps row 7
		// single however often INIT runs.
		dataSource.setURL("jdbc:h2:mem:jndi;DB_CLOSE_DELAY=-1;INIT=CREATE TABLE IF NOT EXISTS customer(id INT, name VARCHAR(100))\\;MERGE INTO customer KEY(id) VALUES (7, 'Jay')");
		new InitialContext().rebind("jdbcJndiDemo", dataSource);
		ToasterServer server = new ToasterServer();
		// The jndi service folder must exist before files are written into it.
		new java.io.File(server.file("jndi").getPath()).mkdir();
		// service.config names the JNDI entry instead of a pool, and the answer carries the column
		// names ID and NAME in upper case, as H2 reports them.
		server.write("jndi/service.config", "db_jndi_name=jdbcJndiDemo\n")
				.write("jndi/customers.stx", "SELECT id, name FROM customer")
				.start();
		// Three requests in a row: a connection kept after any of them would raise the session
		// count checked below above one.
		for (int request = 0; request < 3; request++) {
			String answer = server.client().get("/jndi/customers?returnxml");
			assertTrue(answer, answer.contains("<result><rows><ID>7</ID><NAME>Jay</NAME></rows></result>"));
		}
		// Each connection went back to the DataSource: only this one is open.
		try (java.sql.Connection connection = dataSource.getConnection();
				java.sql.ResultSet sessions = connection.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS")) {
			sessions.next();
			assertEquals(1, sessions.getInt(1));
		}
	}

	@Test
	public void serviceWithoutPoolNameUsesAndFreesTheDefaultPool() throws Exception {
		ToasterServer server = new ToasterServer();
		// Appends default_db_jdbc_pool to the server's own properties and writes an empty
		// demo/service.config, so the demo service names no pool and must fall back to the
		// default.
		String properties = new String(java.nio.file.Files.readAllBytes(server.file("AjaxToaster.properties").toPath()));
		server.write("AjaxToaster.properties", properties + "default_db_jdbc_pool=demo\n").write("demo/service.config", "").start();
		// Three requests check that the default-pool connection is handed back each time.
		for (int request = 0; request < 3; request++) {
			assertTrue(server.client().get("/demo/customers?name=Ann").contains("\"name\":\"Ann\""));
		}
		// Busy: only the one that the statistics operation itself holds.
		assertTrue(server.client().get("/admin/statistics?returnxml").contains("<BusyConnections>1</BusyConnections>"));
	}

	@Test
	public void scriptAddedToTheFolderIsServedAfterTheRefreshInterval() throws Exception {
		ToasterServer server = new ToasterServer();
		String properties = new String(java.nio.file.Files.readAllBytes(server.file("AjaxToaster.properties").toPath()));
		// A 1500 ms refresh interval lets a rescan happen within the 100 × 100 ms polling below,
		// and the separate database name reload keeps this test's session count apart.
		properties = properties.replace("ToasterPoolRefreshInterval=30000", "ToasterPoolRefreshInterval=1500").replace("jdbc:h2:mem:demo", "jdbc:h2:mem:reload");
		server.write("AjaxToaster.properties", properties).start();
		// Before the script exists the service is unknown.
		assertTrue(server.client().get("/demo/names").startsWith("{\"error\":{\"description\":\"Could not get an instance of the service [demo/names]"));
		// The alias xml:{names.name} turns the column into a name element under names, as the
		// expected JSON below shows.
		server.write("demo/names.stx", "SELECT name AS \"xml:{names.name}\" FROM customer WHERE id = 1");
		String answer = "";
		// Polls every 100 ms, for at most 100 tries, until the rescan serves the new script.
		for (int tries = 0; tries < 100 && !answer.startsWith("{\"names\""); tries++) {
			Thread.sleep(100);
			answer = server.client().get("/demo/names");
		}
		assertTrue(answer, answer.equals("{\"names\":{\"rows\":[{\"name\":\"Ann\"}]}}"));
		// A changed properties file makes new JDBC pools and closes the old ones' connections.
		String created = poolCreated(server);
		server.write("AjaxToaster.properties", properties + "# changed\n");
		for (int tries = 0; tries < 100 && created.equals(poolCreated(server)); tries++) {
			Thread.sleep(100);
		}
		int sessions = 0;
		try (java.sql.Connection connection = java.sql.DriverManager.getConnection("jdbc:h2:mem:reload", "sa", "")) {
			// Three sessions means this connection plus the new pool's only; waits up to 30 × 100
			// ms for the old pool's connections to close.
			for (int tries = 0; tries < 30 && sessions != 3; tries++) {
				Thread.sleep(100);
				try (java.sql.ResultSet count = connection.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS")) {
					count.next();
					sessions = count.getInt(1);
				}
			}
		}
		assertEquals(3, sessions);
	}

	private static String poolCreated(ToasterServer server) throws Exception {
		// The greedy leading .* makes this take the last PoolCreatedDate in the statistics XML,
		// and (?s) lets it span line breaks.
		return server.client().get("/admin/statistics?returnxml").replaceAll("(?s).*<PoolCreatedDate>([^<]*)<.*", "$1");
	}

	@Test
	public void failedJndiLookupHandsTheInstanceBack() throws Exception {
		ToasterServer server = new ToasterServer();
		server.file("jndi").mkdir();
		server.write("jndi/service.config", "db_jndi_name=jdbcMissing\n").write("jndi/customers.stx", "SELECT 1");
		// Drives AjaxToaster directly, without HTTP, so the exception from getServiceScript
		// reaches the test.
		AjaxToaster toaster = new AjaxToaster();
		toaster.setScriptDirectory(server.file("").getPath());
		toaster.init();
		try {
			// jdbcMissing is not bound in this test, so getting the service instance must throw.
			toaster.getServiceScript("jndi/customers");
			fail();
		}
		catch (Exception expected) {
		}
		ServiceOperationInfo info = ((ServiceScriptPool) toaster.getServicePool().getAvailableServices().get("jndi/customers")).getOperation();
		// Busy: only the one that getOperation itself holds.
		assertEquals(1, info.getBusyInstances());
		toaster.destroy();
	}
}
