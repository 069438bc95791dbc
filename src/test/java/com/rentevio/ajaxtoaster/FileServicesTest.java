/*
 * Exercises the file operations of the files folder over HTTP. getfile answers a file as Base64
 * inside XML or as raw text, setfile writes one from Base64 XML, URL parameters or a raw body, and
 * the properties operations write and read key/value XML. The shared server adds setany and
 * setanyproperties, which write into the same data folder but set no valid.extensions, so the last
 * test can set them against the restricted operations. Files written by one test stay in
 * files/data for the rest of the class.
 */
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
		// The same operations without valid.extensions
		server = new ToasterServer().write("files/setany.custom", "script_impl_class=com.rentevio.ajaxtoaster.serviceImpl.SetFileContents\nstart.directory=./data\n")
				.write("files/setanyproperties.custom", "script_impl_class=com.rentevio.ajaxtoaster.serviceImpl.SetPropertiesFile\nstart.directory=./data\n")
				.start();
		client = server.client();
	}

	@Test
	public void getFileContentsAnswersBase64InXmlOrRaw() throws Exception {
		JSONObject contents = new JSONObject(client.get("/files/getfile?filename=hello.txt")).getJSONObject("fileContents");
		assertEquals("hello.txt", contents.getString("filename"));
		// The MIME decoder tolerates line breaks in the Base64 text; the raw form is expected
		// without the file's final newline.
		assertEquals("Hello from the data folder.\n", new String(Base64.getMimeDecoder().decode(contents.getString("encodedContent"))));
		assertEquals("Hello from the data folder.", client.get("/files/getfile?filename=hello.txt&returnraw"));
		// Byte values 0 to 2999 cast to byte cycle through all 256 values, so binary content,
		// including zero and high bytes, must survive the Base64 answer.
		byte[] bytes = new byte[3000];
		for (int idx = 0; idx < bytes.length; idx++) {
			bytes[idx] = (byte) idx;
		}
		java.nio.file.Files.write(server.file("files/data/bytes.txt").toPath(), bytes);
		contents = new JSONObject(client.get("/files/getfile?filename=bytes.txt")).getJSONObject("fileContents");
		assertTrue(java.util.Arrays.equals(bytes, Base64.getMimeDecoder().decode(contents.getString("encodedContent"))));
	}

	@Test
	public void getFileContentsRefusesFilesOutsideTheDirectoryOrWithUnlistedExtension() throws Exception {
		// Names that climb one or two folders out of the data folder are answered as not found.
		assertTrue(client.get("/files/getfile?filename=../getfile.custom").contains("could not be found"));
		assertTrue(client.get("/files/getfile?filename=../../AjaxToaster.properties").contains("could not be found"));
		// A .properties name is refused by getfile's extension list.
		assertTrue(client.get("/files/getfile?filename=settings.properties").contains("The extension of the file you are trying to access is invalid."));
		assertTrue(client.get("/files/getfile").contains("The [filename] parameter has not been specified."));
	}

	@Test
	public void setFileContentsWritesBase64XmlOrRawThenReadsBack() throws Exception {
		String encoded = Base64.getMimeEncoder().encodeToString("line one\nline two\n".getBytes());
		assertTrue(client.post("/files/setfile", "text/xml", "<fileContents><filename>notes.txt</filename><encodedContent>"
				+ encoded + "</encodedContent></fileContents>").contains("Changes saved."));
		// The written content is read back through getfile's raw form, which again drops the final
		// newline.
		assertEquals("line one\nline two", client.get("/files/getfile?filename=notes.txt&returnraw"));
		// With returnraw the inputxml parameter is stored as plain text, the + decoding to a
		// space.
		assertTrue(client.get("/files/setfile?filename=raw.txt&returnraw&inputxml=plain+text").contains("Changes saved."));
		assertEquals("plain text", client.get("/files/getfile?filename=raw.txt&returnraw"));
		// A raw POST body keeps its markup and its inner line breaks.
		client.post("/files/setfile?filename=page.txt&returnraw", "text/xml", "<p>\nline\n</p>");
		assertEquals("<p>\nline\n</p>", client.get("/files/getfile?filename=page.txt&returnraw"));
		assertTrue(client.post("/files/setfile", "text/xml", "<fileContents><filename>run.sh</filename><encodedContent>"
				+ encoded + "</encodedContent></fileContents>").contains("The extension of the file you are trying to access is invalid."));
		// A refused extension leaves no file behind.
		assertTrue(!server.file("files/data/run.sh").exists());
		// A filename that climbs out of the folder gets its own refusal message from setfile.
		assertTrue(client.post("/files/setfile", "text/xml", "<fileContents><filename>../escape.txt</filename><encodedContent>"
				+ encoded + "</encodedContent></fileContents>").contains("outside the permitted directory"));
	}

	@Test
	public void propertiesFileWrittenThenReadBackAndFilenameRequired() throws Exception {
		// Each property element becomes one entry, and getproperties returns the entries as
		// property elements again.
		assertTrue(client.post("/files/setproperties?filename=colours.properties", "text/xml",
				"<properties><property><key>sky</key><value>blue</value></property><property><key>grass</key><value>green</value></property></properties>")
				.contains("Changes saved."));
		String read = client.get("/files/getproperties?filename=colours.properties&returnxml");
		assertTrue(read, read.contains("<property><key>sky</key><value>blue</value></property>"));
		assertTrue(read, read.contains("<property><key>grass</key><value>green</value></property>"));
		assertTrue(client.post("/files/setproperties", "text/xml", "<properties/>").contains("The [filename] parameter has not been specified."));
		assertTrue(client.get("/files/getproperties").contains("The [filename] parameter has not been specified."));
		// getproperties refuses a .txt name.
		assertTrue(client.get("/files/getproperties?filename=hello.txt").contains("invalid"));
		client.post("/files/setproperties?filename=marks.properties", "text/xml",
				"<properties><property><key>a&amp;b</key><value>&lt;b&gt; &amp; more</value></property></properties>");
		JSONObject property = new JSONObject(client.get("/files/getproperties?filename=marks.properties")).getJSONObject("properties").getJSONObject("property");
		assertEquals("a&b", property.getString("key"));
		assertEquals("<b> & more", property.getString("value"));
	}

	@Test
	public void operationsWithoutValidExtensionsAdmitEveryFile() throws Exception {
		assertTrue(client.post("/files/setany", "text/xml", "<fileContents><filename>any.data</filename><encodedContent>"
				+ Base64.getEncoder().encodeToString("data".getBytes()) + "</encodedContent></fileContents>").contains("Changes saved."));
		assertTrue(client.post("/files/setanyproperties?filename=any.conf", "text/xml",
				"<properties><property><key>k</key><value>v</value></property></properties>").contains("Changes saved."));
		// Reads the file from disk to show the entry was written in key=value form.
		assertTrue(new String(java.nio.file.Files.readAllBytes(server.file("files/data/any.conf").toPath())).contains("k=v"));
	}
}
