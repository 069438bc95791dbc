/*
 * Runs .stx query scripts and an .xts insert script of the demo folder over HTTP and checks how a
 * request picks a service, passes parameters and chooses the answer format. A service is named in
 * the path, by the service or toast parameter, or through a URI mapping such as /customers/2.
 * Answers are JSON unless returnxml, returnraw or an Accept header asks otherwise, and a valid
 * callback wraps the JSON in a call. The class shares one server, and the insert test adds
 * customers 101 to 106 to the demo database.
 */
package com.rentevio.ajaxtoaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class ScriptServiceTest {

	private static ToasterServer server;
	private static ToasterServer.Client client;

	@BeforeClass
	public static void start() throws Exception {
		server = new ToasterServer().start();
		client = server.client();
	}

	/**
	 * Fetches the path and returns the rows array under customers in its JSON answer; org.json
	 * throws if either is missing.
	 */
	private static JSONArray rows(String path) throws Exception {
		return new JSONObject(client.get(path)).getJSONObject("customers").getJSONArray("rows");
	}

	@Test
	public void stxQueryByPathBindsParametersAndAnswersJson() throws Exception {
		// %25 is a URL-encoded %, so name is the pattern An%; ids come back as strings such as
		// "1".
		assertTrue(rows("/demo/customers?name=An%25").similar(new JSONArray("[{\"id\":\"1\",\"name\":\"Ann\"}]")));
		assertEquals("Bob", rows("/demo/customers?name=Bob").getJSONObject(0).getString("name"));
	}

	@Test
	public void stxQueryByServiceOrToastParameterAnswersXmlOrRaw() throws Exception {
		// Path / with a service parameter; returnxml must also set a text/xml content type.
		HttpResponse<String> xml = client.send(HttpRequest.newBuilder(), "/?service=demo/customers&name=Ann&returnxml");
		assertTrue(xml.headers().firstValue("Content-Type").get().startsWith("text/xml;"));
		assertTrue(xml.body(), xml.body().contains("<customers><rows><id>1</id><name>Ann</name></rows></customers>"));
		// toast names the service as well, and returnraw answers text/plain that still holds the
		// XML.
		HttpResponse<String> raw = client.send(HttpRequest.newBuilder(), "/?toast=demo/customers&name=Bob&returnraw");
		assertTrue(raw.headers().firstValue("Content-Type").get().startsWith("text/plain"));
		assertTrue(raw.body(), raw.body().contains("<name>Bob</name>"));
	}

	@Test
	public void callbackWrapsJsonpAndAnInvalidNameIsIgnored() throws Exception {
		assertTrue(client.get("/demo/customers?name=Ann&callback=app.show").startsWith("app.show({\"customers\":"));
		// alert(1)// is not taken as a callback name, so the answer is bare JSON.
		assertTrue(client.get("/demo/customers?name=Ann&callback=alert(1)//").startsWith("{\"customers\":"));
	}

	@Test
	public void unknownServiceAnswersError() throws Exception {
		assertTrue(new JSONObject(client.get("/demo/nothing")).getJSONObject("error").getString("description")
				.startsWith("Could not get an instance of the service [demo/nothing]"));
		// %26 makes the service name demo/a&b; the XML error must escape the & so that SAXBuilder
		// parses it and getChildText gives it back unescaped.
		String xml = client.get("/?service=demo/a%26b&returnxml");
		assertTrue(xml, new org.jdom.input.SAXBuilder().build(new java.io.StringReader(xml)).getRootElement()
				.getChildText("description").startsWith("Could not get an instance of the service [demo/a&b]"));
	}

	@Test
	public void stxWithoutValueOrDefaultNamesTheParameter() throws Exception {
		// demo/customer is called without id, and the error must name that parameter.
		String answer = client.get("/demo/customer");
		assertTrue(answer, answer.startsWith("{\"error\":") && answer.contains("[id]"));
	}

	@Test
	public void xtsInsertsRowsFromPostedXmlJsonAndParameters() throws Exception {
		// Posted XML with two customer elements inserts two rows, and JSON with one customer
		// object inserts one; the answer reports how many rows were updated.
		assertEquals("{\"result\":{\"updated\":\"2\"}}", client.post("/demo/addcustomers", "text/xml",
				"<customers><customer><id>101</id><name>Xa</name></customer><customer><id>102</id><name>Xb</name></customer></customers>"));
		assertEquals("{\"result\":{\"updated\":\"1\"}}", client.post("/demo/addcustomers", "text/json",
				"{\"customers\":{\"customer\":{\"id\":103,\"name\":\"Xc\"}}}"));
		// inputxml and inputjson carry the same input as URL parameters on a GET.
		client.get("/demo/addcustomers?inputxml=" + URLEncoder.encode("<customers><customer><id>104</id><name>Xd</name></customer></customers>", "UTF-8"));
		client.get("/demo/addcustomers?inputjson=" + URLEncoder.encode("{\"customers\":{\"customer\":{\"id\":105,\"name\":\"Xe\"}}}", "UTF-8"));
		// A line break inside a value must reach the database unchanged, checked directly through
		// JDBC.
		client.post("/demo/addcustomers", "text/xml", "<customers><customer><id>106</id><name>Line one\nLine two</name></customer></customers>");
		try (java.sql.Connection connection = java.sql.DriverManager.getConnection("jdbc:h2:mem:demo", "sa", "");
				java.sql.ResultSet name = connection.createStatement().executeQuery("SELECT name FROM customer WHERE id = 106")) {
			name.next();
			assertEquals("Line one\nLine two", name.getString(1));
		}
		JSONArray rows = rows("/demo/customers?name=X%25");
		// X% matches 101 to 105 only, since 106 is named Line one; the fifth row must be 105, Xe.
		assertEquals(5, rows.length());
		assertEquals("105", rows.getJSONObject(4).getString("id"));
		assertEquals("Xe", rows.getJSONObject(4).getString("name"));
	}

	@Test
	public void malformedJsonOrFailingXtsAnswersError() throws Exception {
		// Malformed JSON in a body and in inputjson give different messages, and a request with no
		// input names the input XML.
		assertTrue(client.post("/demo/addcustomers", "text/json", "{\"customers\":").contains("Could not convert posted JSON object."));
		assertTrue(client.get("/demo/addcustomers?inputjson=%7Bbad").contains("Could not create JSON object."));
		assertTrue(client.get("/demo/addcustomers").contains("input XML"));
		// Id 1 already exists, so the insert fails and the database's PRIMARY KEY error is passed
		// on.
		String duplicate = client.post("/demo/addcustomers", "text/xml", "<customers><customer><id>1</id><name>Again</name></customer></customers>");
		assertTrue(duplicate, duplicate.contains("Error invoking the operation") && duplicate.contains("PRIMARY KEY"));
	}

	@Test
	public void uriMappingRunsMappedServiceAndHonoursAccept() throws Exception {
		// The mapping takes 2 from the path as the parameter and runs a service whose answer root
		// is customer.
		assertTrue(new JSONObject(client.get("/customers/2")).similar(new JSONObject("{\"customer\":{\"rows\":[{\"id\":\"2\",\"name\":\"Bob\"}]}}")));
		// Accept: text/xml chooses XML without returnxml.
		String xml = client.send(HttpRequest.newBuilder().header("Accept", "text/xml"), "/customers/2").body();
		assertTrue(xml, xml.contains("<customer><rows><id>2</id><name>Bob</name></rows></customer>"));
	}

	@Test
	public void smdDescribesTheFolderOperations() throws Exception {
		JSONObject services = new JSONObject(client.get("/demo?smd")).getJSONObject("services");
		JSONObject customers = services.getJSONObject("customers");
		// target is the operation's full URL under the server's base.
		assertEquals(server.base + "/demo/customers", customers.getString("target"));
		assertEquals("GET", customers.getString("transport"));
		JSONObject parameter = customers.getJSONArray("parameters").getJSONObject(0);
		assertEquals("name", parameter.getString("name"));
		assertTrue(parameter.getBoolean("optional"));
		JSONObject returns = customers.getJSONObject("returns");
		assertEquals("customers", returns.getString("name"));
		assertTrue(returns.getJSONObject("properties").has("id") && returns.getJSONObject("properties").has("name"));
		// addcustomers is described with POST transport, and the demo folder's description must
		// not list login.
		assertEquals("POST", services.getJSONObject("addcustomers").getString("transport"));
		assertTrue(!services.has("login"));
	}
}
