/*
 * Serves the contents of one file below a configured start directory, either as raw text or as
 * base64 inside a small XML document. Configuration arrives through setProperty and must come
 * before initialise, which turns a relative start directory into an absolute one beside the
 * operation's script. For each call, setParameter supplies the filename, and invokeOperation
 * validates it, reads the bytes and answers through the ServiceScriptHelper. Validation and read
 * failures are sent as error responses, while an IOException thrown while canonicalising paths
 * propagates instead.
 */
package com.rentevio.ajaxtoaster.serviceImpl;

import com.rentevio.ajaxtoaster.interfaces.CustomOperationInterface;
import com.rentevio.ajaxtoaster.interfaces.PriviledgedServiceHelper;
import com.rentevio.ajaxtoaster.interfaces.ServiceOperationInterface;
import com.rentevio.ajaxtoaster.interfaces.ServiceScriptHelper;
import com.rentevio.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.util.List;
import java.util.Properties;

import java.util.Base64;

/**
 * Implementation class used by a service operation defined in an XML file. This class
 * retrieves the contents of the file named by the filename parameter, either raw or
 * base64 encoded.
 */
public class GetFileContents implements CustomOperationInterface {
	/**
	 * Name of the request parameter that gives the file's path relative to the start directory.
	 */
	public static String FILE_NAME_PARAM = "filename";
	
	private static Logger log = Logger.getLogger(GetPropertiesFile.class.getName());

	/**
	 * Values persist until clearParameters is called, so a filename left from an earlier call is
	 * reused unless it is replaced.
	 */
	private Properties parameters = new Properties();
	/**
	 * Null until start.directory is set or initialise runs; after that it is the root under which
	 * every requested file must resolve.
	 */
	private String startDirectory;
	/**
	 * Handed to every helper response call as the parent service.
	 */
	private ServiceOperationInterface parentService;
	/**
	 * Set only from the valid.extensions property; without it no extension check is made. An
	 * empty value splits into one empty entry, which every filename ends with, so all extensions
	 * pass.
	 */
	private String[] validExtensions = new String[0];
	
	public void clearParameters() {
		this.parameters.clear();
	}
	
	/**
	 * @see com.rentevio.ajaxtoaster.interfaces.CustomOperationInterface
	 * 	{@link CustomOperationInterface#initialise(String, ServiceOperationInterface)}
	 */
	public void initialise(String scriptFullName, ServiceOperationInterface parentService) {
		// The script's parent directory anchors relative start directories and is the default when
		// none was configured.
		File f = new File(scriptFullName);

		String currentDirectory = f.getParent();
		
		if (this.startDirectory != null) {
			// Only values beginning with a dot are joined to the script directory, and an absolute
			// value is kept as configured. For example, script /srv/ops/get.xml with ./files gives
			// /srv/ops/./files, which is canonicalised to /srv/ops/files.
			if (this.startDirectory.startsWith(".")) {
				this.startDirectory = currentDirectory + File.separator + this.startDirectory;
				f = new File(this.startDirectory);
				try {
					this.startDirectory = f.getCanonicalPath();
				}
				catch (Exception ex) {
					// If canonicalisation fails, the joined but uncanonicalised path stays in use.
					log.warn("Could not convert the path [" + f.getAbsolutePath() + "]: " + ex.toString());
				}
			}
		}
		else {
			this.startDirectory = currentDirectory;
		}
		
		log.info("startDirectory => [" + this.startDirectory + "]");
		
		this.parentService = parentService;
	}

	/**
	 * @see com.rentevio.ajaxtoaster.interfaces.CustomOperationInterface
	 * 	{@link CustomOperationInterface#invokeOperation(String, ServiceScriptHelper)}
	 */
	public void invokeOperation(String responseFormat, ServiceScriptHelper helper) throws Exception {
		// A missing parameter defaults to the empty string, so absent and empty filenames get the
		// same error.
		String filename = this.parameters.getProperty(FILE_NAME_PARAM, "");
		
		if (filename.equals("")) {
			helper.errorResponse("The [" + FILE_NAME_PARAM + "] parameter has not been specified.", responseFormat, this.parentService);
			return;
		}

		
		// The filename is appended as given, so it may hold subdirectories or .. segments; only
		// the containment test below limits where it points.
		File file = new File(this.startDirectory + File.separator + filename);
		
		log.info("***-> startDirectory = [" + file.getAbsolutePath() + "]");

		// This runs before the existence check and gives the same message as a missing file, so a
		// response cannot tell whether a path outside the directory exists.
		if (!isInsideDirectory(new File(this.startDirectory + File.separator), file)) {
			log.error("User tried to access a file [" + filename + "] outside the start directory.");
			helper.errorResponse("The file [" + filename + "] could not be found.", responseFormat, this.parentService);
			return;
		}

		if (!file.exists()) {
			helper.errorResponse("The file [" + filename + "] could not be found.", responseFormat, this.parentService);
			return;
		}
		
		// The suffix test uses the filename as sent, is case-sensitive and trims each entry. With
		// .txt, .log configured, a/b.log passes and a.TXT fails.
		if (this.validExtensions.length > 0) {
			boolean valid = false;
			
			for (int idx = 0; idx < this.validExtensions.length; idx++) {
				if (filename.endsWith(this.validExtensions[idx].trim())) {
					valid = true;
					break;
				}
			}
			
			if (!valid) {
				log.error("User tried to access a file [" + filename + "] with an invalid file extension.");
				helper.errorResponse("The extension of the file you are trying to access is invalid.", responseFormat, this.parentService);
				return;
			}
		}
		
		
		// The bytes are kept as read, so binary files and multibyte characters survive.
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		FileInputStream fis = null;
		
		try {
			fis = new FileInputStream(file);
			byte[] buf = new byte[1024];
			int len = 0;
			
			// read returns -1 at end of file. Only the len bytes actually read are copied, because
			// the last chunk is usually shorter than the buffer.
			while ((len = fis.read(buf)) != -1) {
				content.write(buf, 0, len);
			}
		}
		catch (Exception ex) {
			// A failed open or read answers with the exception text, and the finally block still
			// closes the stream after the return below.
			helper.errorResponse(
				"There was an exception reading the contents of the file [" + filename + "]: " + ex.toString(), 
				responseFormat, 
				this.parentService
			);
			return;
		}
		finally {
			if (fis != null) {
				try {
					fis.close();
				}
				catch (Exception ignore) {}
			}
		}

		// The match is case-sensitive, and toString decodes the bytes with the platform's default
		// charset.
		if (responseFormat.equals("RAW")) {
			helper.writeResponse(content.toString(), responseFormat, this.parentService);
			return;
		}
		
		// Any non-RAW response is written as XML.
		
		//
		// Encode and write the base64 encoded content.
		//
		Base64.Encoder encoder = Base64.getMimeEncoder();
		// The MIME encoder breaks its output into 76-character lines separated by CRLF. A 100-byte
		// file gives 136 characters over two lines.
		String encodedContent = encoder.encodeToString(content.toByteArray());
		StringBuffer responseString = new StringBuffer();
		
		responseString.append("<fileContents>");
		// Element names come from SetFileContents constants, and the filename is the one
		// requested, not the canonical path.
		responseString.append("<" + SetFileContents.FILENAME_ELEMENT + ">" + filename + "</" + SetFileContents.FILENAME_ELEMENT + ">");
		responseString.append("<" + SetFileContents.ENCODEDCONTENT_ELEMENT + ">" + encodedContent + "</" + SetFileContents.ENCODEDCONTENT_ELEMENT + ">");
		responseString.append("</fileContents>");

		helper.writeResponse(responseString.toString(), responseFormat, this.parentService);
	}

	/**
	 * Canonical paths resolve . and .. and typically symbolic links, so a name like ../secret is
	 * judged by where it actually lands.
	 */
	private static boolean isInsideDirectory(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// The trailing separator stops a sibling such as /data2/x from passing for base /data. It
		// also means naming the base directory itself, for example with ".", fails the test.
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return filePath.startsWith(basePath);
	}

	/**
	 * @see com.rentevio.ajaxtoaster.interfaces.CustomOperationInterface
	 * 	{@link CustomOperationInterface#setConnection(java.sql.Connection)}
	 */
	public void setConnection(Connection connection) {}

	/**
	 * @see com.rentevio.ajaxtoaster.interfaces.CustomOperationInterface
	 * 	{@link CustomOperationInterface#setInputXML(String)}
	 */
	public void setInputXML(String xml) {}

	/**
	 * @see com.rentevio.ajaxtoaster.interfaces.CustomOperationInterface
	 * 	{@link CustomOperationInterface#setParameter(String, String)}
	 */
	public void setParameter(String parameter, String value) {
		// A later value for the same name replaces the earlier one.
		this.parameters.setProperty(parameter, value);
	}

	/**
	 * @see com.rentevio.ajaxtoaster.interfaces.CustomOperationInterface
	 * 	{@link CustomOperationInterface#setProperty(String, String)}
	 */
	public void setProperty(String propertyKey, String propertyValue) {
		// These keys are shared with GetPropertiesFile; any other key is only logged and ignored.
		if (propertyKey.equals(GetPropertiesFile.START_DIRECTORY)) {
			this.startDirectory = propertyValue;
		}
		else if (propertyKey.equals(GetPropertiesFile.VALID_EXTENSIONS)) {
			this.validExtensions = propertyValue.split(",");
		}
		else {
			log.warn("The property [" + propertyKey + "] is not supported by the GetFileContents class.");
		}
	}

	/**
	 * Always null, because setConnection keeps nothing.
	 */
	public java.sql.Connection getConnection() {
		return null;
	}

	public void setPriviledgedHelper(PriviledgedServiceHelper helper) {}

	public String getLiteralParametersDefinition() throws UnsupportedOperationException {
		String def = 
			"{" +
				"'description' : 'Name of the file to return the contents of'," + 
				"'name'        : 'filename'," +
				"'optional'    :  false," +
				"'type'        : 'string'" +
			"}";
		
		// replaceAll turns every single quote into a double quote to give JSON, so an apostrophe
		// inside a description would be converted too.
		return def.replaceAll("'", "\"");
	}

	public String getLiteralReturnsDefinition() throws UnsupportedOperationException {
		String def =
		 	"{" +
		 		"'description' : 'Contents of the file'," +
		 		"'type'        : 'object'," +
		 		"'properties'  : {" +
			 		"'fileContents' : {" +
			 			"'type'       : 'object'," +
			 			"'properties' : {" +
			 				"'filename' :  {" +
			 					"'type' : 'string'" +
			 				"}," +
			 				"'encodedContent' : {" +
			 					"'type' : 'string'" +
			 				"}" +
		 		"}}}}";
		
		return def.replaceAll("'", "\"");
	}

	/**
	 * Method not implemented. Please use the {@link CustomOperationInterface#getLiteralParametersDefinition()}
	 * method.
	 * @see com.rentevio.ajaxtoaster.interfaces.CustomOperationInterface
	 * 	{@link CustomOperationInterface#getParametersDefinition()}
	 */
	public List getParametersDefinition() throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Method not implemented. Please use the {@link CustomOperationInterface#getLiteralReturnsDefinition()}
	 * method.
	 * @see com.rentevio.ajaxtoaster.interfaces.CustomOperationInterface
	 * 	{@link CustomOperationInterface#getReturnsDefinition()}
	 */
	public List getReturnsDefinition() throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}
}
