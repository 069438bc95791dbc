/*
 * Returns the key/value pairs of one properties file found below a configured start directory, as
 * an XML list of property elements. It follows the same lifecycle as GetFileContents: setProperty
 * before initialise, which fixes the start directory, then setParameter for the filename.
 * invokeOperation then checks containment and extension, loads the file and writes the result
 * through the ServiceScriptHelper. Its two property-key constants are also read by
 * GetFileContents.
 */
package com.rentevio.ajaxtoaster.serviceImpl;

import com.rentevio.ajaxtoaster.interfaces.CustomOperationInterface;
import com.rentevio.ajaxtoaster.interfaces.PriviledgedServiceHelper;
import com.rentevio.ajaxtoaster.interfaces.ServiceOperationInterface;
import com.rentevio.ajaxtoaster.interfaces.ServiceScriptHelper;
import com.rentevio.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.json.XML;

public class GetPropertiesFile implements CustomOperationInterface {
	public static final String VALID_EXTENSIONS = "valid.extensions";
	/**
	 * Either an absolute directory or one starting with a dot, which initialise resolves against
	 * the script's directory.
	 */
	public static final String START_DIRECTORY = "start.directory";
	
	/**
	 * Name of the request parameter that gives the file path relative to the start directory.
	 */
	public static String FILE_NAME_PARAM = "filename";
	private static Logger log = Logger.getLogger(GetPropertiesFile.class.getName());
	
	/**
	 * Values persist until clearParameters, and setParameter overwrites them per name.
	 */
	private Properties parameters = new Properties();
	private String startDirectory;
	private ServiceOperationInterface parentService;
	/**
	 * Empty until valid.extensions is set, which leaves the extension test switched off.
	 */
	private String[] validExtensions = new String[0];
	
	public void clearParameters() {
		this.parameters.clear();
	}
	
	public void initialise(String scriptFullName, ServiceOperationInterface parentService) {
		File f = new File(scriptFullName);

		String currentDirectory = f.getParent();
		
		if (this.startDirectory != null) {
			// For example, script /app/svc/props.xml with ../conf gives /app/svc/../conf, which is
			// canonicalised to /app/conf; an absolute value is not touched.
			if (this.startDirectory.startsWith(".")) {
				this.startDirectory = currentDirectory + File.separator + this.startDirectory;
				f = new File(this.startDirectory);
				try {
					this.startDirectory = f.getCanonicalPath();
				}
				catch (Exception ex) {
					// On failure the joined path is kept uncanonicalised.
					log.warn("Could not convert the path [" + f.getAbsolutePath() + "]: " + ex.toString());
				}
			}
		}
		else {
			// With no start.directory configured, files are served from the script's own
			// directory.
			this.startDirectory = currentDirectory;
		}
		
		log.info("startDirectory => [" + this.startDirectory + "]");
		
		this.parentService = parentService;
	}
	
	public void invokeOperation(String responseFormat, ServiceScriptHelper helper) throws Exception {
		// The buffer is started before validation, and any early return simply drops it.
		StringBuffer responseString = new StringBuffer();
		
		responseString.append("<properties>");
		
		// Absent and empty filenames are treated alike.
		String filename = this.parameters.getProperty(FILE_NAME_PARAM, "");
		
		if (filename.equals("")) {
			helper.errorResponse("The [" + FILE_NAME_PARAM + "] parameter has not been specified.", responseFormat, this.parentService);
			return;
		}
		
		File propertiesFile = new File(this.startDirectory + File.separator + filename);
		
		log.info("***-> startDirectory = [" + propertiesFile.getAbsolutePath() + "]");
		
		// Containment is checked before existence and uses the same not-found message, so a path
		// outside the directory reveals nothing about itself.
		if (!isInsideDirectory(new File(this.startDirectory + File.separator), propertiesFile)) {
			log.error("User tried to access a properties file [" + filename + "] outside the start directory.");
			helper.errorResponse("The properties file [" + filename + "] could not be found.", responseFormat, this.parentService);
			return;
		}
		
		if (!propertiesFile.exists()) {
			helper.errorResponse("The properties file [" + filename + "] could not be found.", responseFormat, this.parentService);
			return;
		}

		// A case-sensitive suffix test with trimmed entries. Without valid.extensions, or with an
		// empty value, every file is admitted.
		if (this.validExtensions.length > 0) {
			boolean valid = false;
			
			for (int idx = 0; idx < this.validExtensions.length; idx++) {
				if (filename.endsWith(this.validExtensions[idx].trim())) {
					valid = true;
					break;
				}
			}
			
			if (!valid) {
				log.error("User tried to access a properties file [" + filename + "] with an invalid file extension.");
				helper.errorResponse("The extension of the file you are trying to access is invalid.", responseFormat, this.parentService);
				return;
			}
		}
		
		Properties properties = new Properties();
		FileInputStream fis = null;
		
		try {
			fis = new FileInputStream(propertiesFile);
			properties.load(fis);
			
			// A file with no entries, such as one holding only comments, is reported as an error;
			// the finally block still closes the stream after this return.
			if (properties.size() == 0) {
				helper.errorResponse("The properties file [" + filename + "] does not contain any properties.", responseFormat, this.parentService);
				return;
			}
		}
		catch (Exception ex) {
			// Any open or parse failure is answered with the exception text.
			helper.errorResponse(
				"There was an exception reading the properties file [" + filename + "]: " + ex.toString(), 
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
		
		// Keys come from a hash table, so the order of the response need not match the file's
		// order.
		Enumeration e = properties.keys();
		
		while (e.hasMoreElements()) {
			// load stores only String keys, so the cast holds.
			String key = (String) e.nextElement();
			String value = properties.getProperty(key);
			responseString.append("<property>");
			// XML.escape turns characters such as < and & into entities, so a value like a<b is
			// written as a&lt;b.
			responseString.append("<key>" + XML.escape(key) + "</key>");
			responseString.append("<value>" + XML.escape(value) + "</value>");
			responseString.append("</property>");
		}
		
		responseString.append("</properties>");
		
		helper.writeResponse(responseString.toString(), responseFormat, this.parentService);
	}
	
	/**
	 * This is the same containment test as in GetFileContents: canonical paths, with a trailing
	 * separator on the base so that /base2 is not inside /base. An IOException here propagates out
	 * of invokeOperation uncaught.
	 */
	private static boolean isInsideDirectory(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return filePath.startsWith(basePath);
	}
	
	private File findPropertiesFile(String root, String propertiesFileName) {
		File fileDirectory = new File(root);
		File[] files = fileDirectory.listFiles();
		File foundFile = null;
		
		if (files == null) {
			return null;
		}
		
		for (int idx = 0; idx < files.length && foundFile == null; idx++) {
			String fileName = files[idx].getName();
			
			if (files[idx].isDirectory()) {
				foundFile = this.findPropertiesFile(files[idx].getAbsolutePath(), propertiesFileName);
			}
			else {
				if (fileName.equals(propertiesFileName)) {
					foundFile = files[idx];
				}
			}
		}
		
		return foundFile;
	}

	public void setConnection(Connection connection) {}
	public void setInputXML(String xml) {}
	
	public void setParameter(String parameter, String value) {
		this.parameters.setProperty(parameter, value);
	}
	
	public void setProperty(String propertyKey, String propertyValue) {
		// Unrecognised keys are logged and otherwise ignored.
		if (propertyKey.equals(START_DIRECTORY)) {
			this.startDirectory = propertyValue;
		}
		else if (propertyKey.equals(GetPropertiesFile.VALID_EXTENSIONS)) {
			this.validExtensions = propertyValue.split(",");
		}
		else {
			log.warn("The property [" + propertyKey + "] is not supported by the GetPropertiesFile class.");
		}
	}

	/**
	 * Always null; setConnection discards its argument.
	 */
	public Connection getConnection() {
		return null;
	}

	public void setPriviledgedHelper(PriviledgedServiceHelper helper) {}

	public String getLiteralParametersDefinition() throws UnsupportedOperationException {
		String def = 
			"{" +
				"'description' : 'Name of the properties file to return'," + 
				"'name'        : 'filename'," +
				"'optional'    :  false," +
				"'type'        : 'string'" +
			"}";
		
		// replaceAll converts the single quotes into double quotes to give JSON, so an apostrophe
		// in a description would be converted too.
		return def.replaceAll("'", "\"");
	}

	public String getLiteralReturnsDefinition() throws UnsupportedOperationException {
		String def =
		 	"{" +
		 		"'description' : 'Contents of the properties file'," +
		 		"'type'        : 'object'," +
		 		"'properties'  : {" +
			 		"'properties' : {" +
			 			"'type'       : 'array'," +
			 			"'properties' : {" +
			 				"'property' :  {" +
			 					"'type'       : 'object'," +
			 					"'properties' : {" +
			 						"'key'        : {" +
			 							"'type' : 'string'" +
			 						"}," +
			 						"'value'      : {" +
		 								"'type' : 'string'" +
		 							"}" +
			 					"}" +
			 				"}" +
		 				"}" +
		 			"}" +
		 		"}"+
		 	"}";
		
	 	// Declares properties as an array of property objects holding key and value strings, the
	 	// shape of the XML built by invokeOperation.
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
