/*
 * Starts one test server for the whole class and drives the admin, aggregation and process
 * operations over HTTP with one shared client. Before starting, it adds a process/broken.custom
 * operation whose definition does not convert. Answers are read as XML text with returnxml or
 * parsed as the default JSON with org.json. Several tests read /admin/statistics afterwards to
 * check that the JDBC pool shows no busy connections once a request is over. The server and client
 * are static and shared, so every test sees the same demo data, in which the customers include Ann
 * and Bob.
 */
package com.rentevio.ajaxtoaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class AdminServicesTest {

	private static ToasterServer server;
	private static ToasterServer.Client client;

	@BeforeClass
	public static void start() throws Exception {
		// The definition is an unclosed steps element; the broken-process test expects the JSON
		// conversion of this operation's answer to fail.
		server = new ToasterServer().write("process/broken.custom", "script_impl_class=com.rentevio.ajaxtoaster.serviceImpl.Process.StartProcess\n"
				+ "process.defintion=<steps>\n").start();
		client = server.client();
	}

	@Test
	public void operationListNamesThePoolsOperations() throws Exception {
		// returnxml gives the XML form so that exact element sequences can be matched: demo's
		// customers operation with its description, and an entry implemented by OperationList that
		// requires login, admits admin and answers GET.
		String list = client.get("/admin/operations?returnxml");
		assertTrue(list, list.contains("<service><name>demo</name><operationList>"));
		assertTrue(list, list.contains("<name>customers</name><description>Lists the customers whose name is like the name parameter</description>"));
		assertTrue(list, list.contains("<implementationclass>com.rentevio.ajaxtoaster.serviceImpl.OperationList</implementationclass>"));
		assertTrue(list, list.contains("<loginrequired>true</loginrequired><validusers>admin</validusers><http><method>GET</method></http>"));
	}

	@Test
	public void serviceStatisticsCountsTheJdbcPool() throws Exception {
		// Calling customers first makes sure the demo pool has been used, so UsageCount is at
		// least 1, and BusyConnections must be back to 0 once that call is over.
		client.get("/demo/customers");
		JSONObject pool = new JSONObject(client.get("/admin/statistics")).getJSONObject("AdminStats")
				.getJSONObject("DBPoolStats").getJSONObject("DBConnectionPool");
		assertEquals("demo", pool.getString("PoolName"));
		assertEquals("0", pool.getString("BusyConnections"));
		assertTrue(Integer.parseInt(pool.getString("UsageCount")) >= 1);
	}

	@Test
	public void dynamicAggregationPlacesTheServiceRowsAtItsDataLocation() throws Exception {
		// The input parameter who is Bo% and is passed as name through $who, and the answer is
		// placed under /report/people, so the JSON nests report, people, customers, rows; Bo%
		// matches Bob alone.
		JSONArray rows = new JSONObject(client.post("/aggregate/dynamic", "text/xml", "<Aggregation>"
				+ "<InputParameters><Param><Name>who</Name><Value>Bo%</Value></Param></InputParameters>"
				+ "<Service><ServiceType>AJAXTOASTER</ServiceType><ServiceURI>demo/customers</ServiceURI>"
				+ "<ServiceDataLocation>/report/people</ServiceDataLocation>"
				+ "<ServiceParams><Param><Name>name</Name><Source>$who</Source></Param></ServiceParams></Service>"
				+ "</Aggregation>")).getJSONObject("report").getJSONObject("people").getJSONObject("customers").getJSONArray("rows");
		assertEquals(1, rows.length());
		assertEquals("Bob", rows.getJSONObject(0).getString("name"));
		// An empty Aggregation element has no Service children and must be answered with an error
		// text, not an empty result.
		assertTrue(client.post("/aggregate/dynamic", "text/xml", "<Aggregation/>").contains("There are no service calls specified."));
		// ParamSource selects one element, but the data location's predicate matches none.
		String answer = client.post("/aggregate/dynamic", "text/xml", "<Aggregation><Service><ServiceType>AJAXTOASTER</ServiceType>"
				+ "<ServiceURI>demo/customers</ServiceURI><ServiceDataLocation>/report/people[@id='1']</ServiceDataLocation>"
				+ "<ServiceParams><ParamSource>/report</ParamSource></ServiceParams></Service></Aggregation>");
		// The index in the message counts Service calls from zero, so [0] names the first and only
		// one.
		assertTrue(answer, answer.contains("There is no data location for the call [0] of the service [demo/customers]."));
	}

	@Test
	public void presetAggregationRunsItsConfigurationAndFreesTheConnections() throws Exception {
		// The preset aggregation named report is set up on the server; its first customer row must
		// be Ann, and the statistics read afterwards shows it gave back the connections it took.
		JSONArray rows = new JSONObject(client.get("/aggregate/report")).getJSONObject("report")
				.getJSONObject("customers").getJSONArray("rows");
		assertEquals("Ann", rows.getJSONObject(0).getString("name"));
		assertTrue(client.get("/admin/statistics?returnxml").contains("<BusyConnections>0</BusyConnections>"));
	}

	@Test
	public void startProcessAnswersItsFixedDefinition() throws Exception {
		String process = client.get("/process/start?returnxml");
		// The id must end in a hyphen and digits, the definition must be the steps review then
		// approve, and the trailing \s* admits a final newline.
		assertTrue(process, process.matches("(?s)<process><id>[^<]+-\\d+</id><definition><steps><step>review</step><step>approve</step></steps></definition></process>\\s*"));
	}

	@Test
	public void unconvertibleAnswerGivesOneErrorInTheCallback() throws Exception {
		// The conversion error must arrive inside the show(...) wrapper as one object ending in
		// }}); without a callback the same failure answers a bare JSON error object.
		String answer = client.get("/process/broken?callback=show");
		assertTrue(answer, answer.startsWith("show({\"error\":{\"description\":\"ERROR - JSON Exception converting XML to JSON object.") && answer.endsWith("}});"));
		assertTrue(client.get("/process/broken").startsWith("{\"error\":"));
	}

	@Test
	public void smdOfTheAdminFolderIsValidJson() throws Exception {
		String smd = client.get("/admin?smd");
		// org.json takes a comma before a closing brace, which strict JSON parsers refuse
		assertTrue(smd, !smd.replaceAll("\\s", "").contains(",}"));
		JSONObject services = new JSONObject(smd).getJSONObject("services");
		// The statistics operation's smd entry must list DBPoolStats among its return properties.
		assertTrue(services.getJSONObject("statistics").getJSONObject("returns").getJSONObject("properties").has("DBPoolStats"));
	}

	@Test
	public void startProcessTakesTheDefinitionFromAServiceAndFreesIt() throws Exception {
		// Here the definition comes from running another service, whose customers rows are nested
		// under definition; the statistics check afterwards shows that service's connection was
		// freed.
		JSONObject process = new JSONObject(client.get("/process/fromservice")).getJSONObject("process");
		assertTrue(process.getString("id").matches(".+-\\d+"));
		assertEquals("Ann", process.getJSONObject("definition").getJSONObject("customers").getJSONArray("rows").getJSONObject(0).getString("name"));
		assertTrue(client.get("/admin/statistics?returnxml").contains("<BusyConnections>0</BusyConnections>"));
	}
}
