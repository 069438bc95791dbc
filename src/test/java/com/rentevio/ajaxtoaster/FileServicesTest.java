package com.rentevio.ajaxtoaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Base64;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class FileServicesTest {

	private static ToasterServer server;
	private static ToasterServer.Client client;

	@BeforeClass
	public static void start() throws Exception {
		server = new ToasterServer().start();
		client = server.client();
	}

	@Test
	public void getFileContentsAnswersBase64InXmlOrRaw() throws Exception {
		JSONObject contents = new JSONObject(client.get("/files/getfile?filename=hello.txt")).getJSONObject("fileContents");
		assertEquals("hello.txt", contents.getString("filename"));
		assertEquals("Hello from the data folder.\n", new String(Base64.getMimeDecoder().decode(contents.getString("encodedContent"))));
		assertEquals("Hello from the data folder.", client.get("/files/getfile?filename=hello.txt&returnraw"));
	}

	@Test
	public void getFileContentsRefusesFilesOutsideTheDirectoryOrWithUnlistedExtension() throws Exception {
		assertTrue(client.get("/files/getfile?filename=../getfile.custom").contains("could not be found"));
		assertTrue(client.get("/files/getfile?filename=../../AjaxToaster.properties").contains("could not be found"));
		assertTrue(client.get("/files/getfile?filename=settings.properties").contains("The extension of the file you are trying to access is invalid."));
		assertTrue(client.get("/files/getfile").contains("The [filename] parameter has not been specified."));
	}

	@Test
	public void setFileContentsWritesBase64XmlOrRawThenReadsBack() throws Exception {
		String encoded = Base64.getMimeEncoder().encodeToString("line one\nline two\n".getBytes());
		assertTrue(client.post("/files/setfile", "text/xml", "<fileContents><filename>notes.txt</filename><encodedContent>"
				+ encoded + "</encodedContent></fileContents>").contains("Changes saved."));
		assertEquals("line one\nline two", client.get("/files/getfile?filename=notes.txt&returnraw"));
		client.get("/files/setfile?filename=raw.txt&returnraw&inputxml=plain+text");
		assertEquals("plain text", client.get("/files/getfile?filename=raw.txt&returnraw"));
		assertTrue(client.post("/files/setfile", "text/xml", "<fileContents><filename>../escape.txt</filename><encodedContent>"
				+ encoded + "</encodedContent></fileContents>").contains("outside the permitted directory"));
	}

	@Test
	public void propertiesFileWrittenThenReadBackAndFilenameRequired() throws Exception {
		assertTrue(client.post("/files/setproperties?filename=colours.properties", "text/xml",
				"<properties><property><key>sky</key><value>blue</value></property><property><key>grass</key><value>green</value></property></properties>")
				.contains("Changes saved."));
		String read = client.get("/files/getproperties?filename=colours.properties&returnxml");
		assertTrue(read, read.contains("<property><key>sky</key><value>blue</value></property>"));
		assertTrue(read, read.contains("<property><key>grass</key><value>green</value></property>"));
		assertTrue(client.post("/files/setproperties", "text/xml", "<properties/>").contains("The [filename] parameter has not been specified."));
		assertTrue(client.get("/files/getproperties").contains("The [filename] parameter has not been specified."));
		assertTrue(client.get("/files/getproperties?filename=hello.txt").contains("invalid"));
	}
}
