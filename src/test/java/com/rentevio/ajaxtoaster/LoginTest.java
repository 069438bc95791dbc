/*
 * Checks login, logout and password changes against a password file of hex SHA-256 hashes, and how
 * a login-required service treats sessions. A client's session lasts across its own requests,
 * while a fresh server.client() starts logged out. All tests share one server and password file,
 * and the last one rewrites the file and changes a password in it.
 */
package com.rentevio.ajaxtoaster;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class LoginTest {

	private static ToasterServer server;

	@BeforeClass
	public static void start() throws Exception {
		// admin's password is "secret" and guest's "guest", each the hex SHA-256 that sha256sum prints.
		server = new ToasterServer()
				.write("auth/AjaxToaster.passwd",
						"admin=2bb80d537b1da3e38bd30361aa855686bde0eacd7162fef6a25fe97bf527a25b\n"
						+ "guest=84983c60f7daadc1cb8698621f802c0d9f9a3c3c295c810748fb048115c186ec\n")
				.start();
	}

	@Test
	public void loginRequiredServiceRefusesNoSessionAndUnlistedUserAndServesListedUser() throws Exception {
		ToasterServer.Client client = server.client();
		// Without a login the service asks for one; guest logs in but is not among demo/count's
		// users, so it gets a different refusal; admin is served.
		assertTrue(client.get("/demo/count").contains("requires you to be logged in"));
		client.get("/auth/login?username=guest&password=guest");
		assertTrue(client.get("/demo/count").contains("You are not authorised to invoke the service [demo/count]"));
		client.get("/auth/login?username=admin&password=secret");
		assertTrue(client.get("/demo/count").startsWith("{\"customers\":{\"rows\":[{\"count\":"));
		// A new client has no session, so the earlier login does not carry over.
		assertTrue(server.client().get("/demo/count").contains("requires you to be logged in"));
	}

	@Test
	public void loginChecksPasswordAndFieldsAndLogoutEndsTheLogin() throws Exception {
		ToasterServer.Client client = server.client();
		// A wrong password and an unknown user give the same failure text.
		assertTrue(client.get("/auth/login?username=admin&password=wrong").contains("Login failed."));
		assertTrue(client.get("/auth/login?username=nobody&password=secret").contains("Login failed."));
		assertTrue(client.get("/auth/login?username=admin").contains("You must supply a username and password"));
		assertTrue(client.get("/demo/count").contains("requires you to be logged in"));
		assertTrue(client.get("/auth/login?username=admin&password=secret").contains("Successfully logged in."));
		assertTrue(client.get("/demo/count").contains("count"));
		// After logout the same client must log in again.
		assertTrue(client.get("/auth/logout").contains("Successfully logged out."));
		assertTrue(client.get("/demo/count").contains("requires you to be logged in"));
	}

	@Test
	public void setPasswordNeedsLoginThenChangesThePassword() throws Exception {
		// Puts carol first with the same hash as admin and keeps the existing lines, so changing
		// carol's password can be shown not to touch admin's.
		server.write("auth/AjaxToaster.passwd", "carol=2bb80d537b1da3e38bd30361aa855686bde0eacd7162fef6a25fe97bf527a25b\n"
				+ new String(java.nio.file.Files.readAllBytes(server.file("auth/AjaxToaster.passwd").toPath())));
		ToasterServer.Client client = server.client();
		assertTrue(client.get("/auth/setpassword?password=other").contains("You must be logged in to change your password."));
		client.get("/auth/login?username=carol&password=secret");
		assertTrue(client.get("/auth/setpassword").contains("You must supply a new password"));
		assertTrue(client.get("/auth/setpassword?password=other").contains("Password changed."));
		// Fresh clients show the new password is stored and the old one refused, while admin's
		// line still works.
		assertTrue(server.client().get("/auth/login?username=carol&password=secret").contains("Login failed."));
		assertTrue(server.client().get("/auth/login?username=carol&password=other").contains("Successfully logged in."));
		assertTrue(server.client().get("/auth/login?username=admin&password=secret").contains("Successfully logged in."));
	}
}
