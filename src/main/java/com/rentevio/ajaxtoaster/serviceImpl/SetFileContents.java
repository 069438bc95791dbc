package com.rentevio.ajaxtoaster.serviceImpl;

import com.rentevio.ajaxtoaster.interfaces.CustomOperationInterface;
import com.rentevio.ajaxtoaster.interfaces.PriviledgedServiceHelper;
import com.rentevio.ajaxtoaster.interfaces.ServiceOperationInterface;
import com.rentevio.ajaxtoaster.interfaces.ServiceScriptHelper;
import com.rentevio.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.sql.Connection;
import java.util.List;
import java.util.Properties;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import java.util.Base64;

/**
	Writes content to a file below the configured start directory. For the RAW response
	format the posted body is written as is; otherwise the posted XML carries the
	filename and the base64 encoded content.
*/
public class SetFileContents implements CustomOperationInterface
{
	/**
	 * Name of the request parameter. It takes precedence over the filename element in the posted
	 * XML.
	 */
	public static String FILE_NAME_PARAM = "filename";
	public static String FILENAME_ELEMENT = "filename";
	public static String ENCODEDCONTENT_ELEMENT = "encodedContent";
	private static Logger log = Logger.getLogger(GetPropertiesFile.class.getName());
	private Properties parameters = new Properties();
	/**
	 * Set by setProperty and resolved in initialise, so the property must be set before initialise
	 * runs.
	 */
	private String startDirectory;
	private String inputXML;
	private ServiceOperationInterface parentService;
	// Unset, no extension check is made.
	private String[] validExtensions = new String[0];

	/**
		Clear out all parameters/properties ready for the next request.
	*/
	public void clearParameters()
	{
		this.parameters.clear();
		this.inputXML = null;
	}

	/**
		Initialise the operation.
	*/
	public void initialise(String scriptFullName, ServiceOperationInterface parent)
	{
		// Get the directory that files are written below
		File file = new File(scriptFullName);
		// getParent returns null when scriptFullName has no directory part.
		String currentDirectory = file.getParent();
		if (this.startDirectory != null)
		{
			// Resolve relative paths against the script's directory
			if (this.startDirectory.startsWith("."))
			{
				// Only values starting with "." are taken as relative to the script's directory.
				// For example, "./files" under /app/svc becomes /app/svc/./files, then
				// /app/svc/files once canonicalised. Absolute values are kept as given. Once
				// canonicalised, the value no longer starts with ".", so later calls to initialise
				// leave it unchanged.
				this.startDirectory = currentDirectory + File.separator + this.startDirectory;
				file = new File(this.startDirectory);
				try
				{
					this.startDirectory = file.getCanonicalPath();
				}
				catch (Exception ex)
				{
					// If canonicalisation fails, the joined but unresolved path is kept.
					log.warn("Could not convert the path [" + file.getAbsolutePath() + "]: " + ex.toString());
				}
			}
		}
		else
		{
			this.startDirectory = currentDirectory;
		}

		log.info("startDirectory => [" + this.startDirectory + "]");
		// Save away the parent service operation class. We need it to save any output parameters.
		this.parentService = parent;
	}

	/**
		Invoke the operation:

		@param responseFormat The format to return the results in.
		@param scriptHelper Class to help the invoked script to call back to the service. Provides
			absactions for reading input parameters and returning output parameters.
	*/
	public void invokeOperation(String responseFormat, ServiceScriptHelper scriptHelper) throws Exception
	{
		Document document = null;
		Element root = null;

		// clearParameters resets inputXML, so every request must supply a body again.
		if (this.inputXML == null)
		{
			scriptHelper.errorResponse("No input data has been specified.", responseFormat, this.parentService);
			return;
		}

		// Parse the message being posted to the server
		if (responseFormat.equals("RAW") == false)
		{
			// For RAW the body is the file content itself, not XML, so it is not parsed and root
			// stays null. The code below reads root only when the format is not RAW.
			try
			{
				SAXBuilder xmlReader = new SAXBuilder();
				// External entities are switched off, and any remaining entity resolves to empty
				// input, so a DOCTYPE cannot make the parser fetch files or URLs.
				xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				xmlReader.setExpandEntities(false);
				xmlReader.setEntityResolver(new EntityResolver()
				{
					public InputSource resolveEntity(String publicId, String systemId)
					{
						return new InputSource(new StringReader(""));
					}
				});
				// getBytes uses the platform default charset.
				document = xmlReader.build(new ByteArrayInputStream(inputXML.getBytes()));
				root = document.getRootElement();
			}
			catch (Exception ex)
			{
				log.error("Error parsing the input XML [" + inputXML + "]: " + ex.toString());
				scriptHelper.errorResponse("Error parsing the input xml: " + ex.toString(), responseFormat, this.parentService);
				return;
			}
		}

		// In RAW mode this request parameter is the only source of the filename.
		String filename = this.parameters.getProperty(FILE_NAME_PARAM, "");
		// Try to get the filename that the user wants to update.
		if (filename.equals("") && responseFormat.equals("RAW") == false)
		{
			Element filenameElement = root.getChild(FILENAME_ELEMENT);
			if (filenameElement != null)
			{
				filename = filenameElement.getTextTrim();
			}
		}

		if (filename.equals(""))
		{
			scriptHelper.errorResponse("A [" + FILE_NAME_PARAM + "] has not been specified.", responseFormat, this.parentService);
			return;
		}

		// The check below compares canonical paths, which resolves ".." and symbolic links. The
		// separator appended to the prefix means /data/files2 does not match a start of
		// /data/files, and the start directory itself is refused.
		File file = new File(this.startDirectory + File.separator + filename);
		log.info("***-> startDirectory = [" + file.getAbsolutePath() + "]");

		// Refuse files that resolve outside the start directory
		if (this.startDirectory != null
			&& !file.getCanonicalPath().startsWith(new File(this.startDirectory).getCanonicalPath() + File.separator))
		{
			log.error("User tried to access a file [" + filename + "] outside the start directory.");
			scriptHelper.errorResponse("The file you are trying to access is outside the permitted directory.", responseFormat, this.parentService);
			return;
		}

		// Check that the extension of the file being requested is valid.
		if (this.validExtensions.length > 0)
		{
			boolean valid = false;
			for (int idx = 0; idx < this.validExtensions.length; idx++)
			{
				// A plain suffix match against each trimmed entry. For example, "txt, xml" accepts
				// "a.xml".
				if (filename.endsWith(this.validExtensions[idx].trim()))
				{
					valid = true;
					break;
				}
			}

			if (valid == false)
			{
				// Log the attempt
				log.error("User tried to access a file [" + filename + "] with an invalid file extension.");
				// Set the error message
				scriptHelper.errorResponse("The extension of the file you are trying to access is invalid.", responseFormat, this.parentService);
				return;
			}
		}

		// If the file does not exist yet, then create it.
		if (!file.exists())
		{
			// createNewFile returns false if the file already exists, and throws IOException if a
			// parent directory is missing. The exception propagates out of invokeOperation.
			if (file.createNewFile() == false)
			{
				scriptHelper.errorResponse("Could not create the file [" + filename + "].", responseFormat, this.parentService);
				return;
			}
		}

		if (responseFormat.equals("RAW") == true)
		{
			// We don't need to decode the HTTP posted content - just write it to disk
			try (FileOutputStream fos = new FileOutputStream(file))
			{
				// Writes the raw body in the platform default charset, replacing any existing
				// content.
				fos.write(inputXML.getBytes());
			}
			catch (Exception ex)
			{
				scriptHelper.errorResponse("Exception writing to the file [" + filename + "]: " + ex.toString(), responseFormat, this.parentService);
				return;
			}

			scriptHelper.successResponse("Changes saved.", responseFormat, this.parentService);
			return;
		}

		// Get the content
		Element contentElement = root.getChild(ENCODEDCONTENT_ELEMENT);

		if (contentElement == null)
		{
			log.error("No content element in message sent to set file contents service.");
			scriptHelper.errorResponse("No content specified in the message.", responseFormat, this.parentService);
			return;
		}

		// getTextTrim also collapses runs of internal whitespace before decoding.
		String encodedContent = contentElement.getTextTrim();
		Base64.Decoder decoder = Base64.getMimeDecoder();
		byte content[] = decoder.decode(encodedContent);

		// Write the content to the file
		try (FileOutputStream fos = new FileOutputStream(file))
		{
			// FileOutputStream truncates the file first, so the decoded bytes replace the whole
			// content.
			fos.write(content);
   		}
		catch (Exception ex)
		{
			log.error("Exception writing to file [" + filename + "]: " + ex.toString());
			scriptHelper.errorResponse("Error writing to the file [" + filename + "].", responseFormat, this.parentService);
			return;
		}

		// Everything is ok - send the user a success message
		scriptHelper.successResponse("Changes saved.", responseFormat, this.parentService);
	}

	/**
		Sets a database connection. Used for services that require a dedicated connection.
		@param conn Connection
	*/
	public void setConnection(java.sql.Connection conn)
	{
	}

	/**
		Pass the xml posted in the body of a request to the operation.
		@param xml Input XML
	*/
	public void setInputXML(String xml)
	{
		this.inputXML = xml;
	}

	/**
		Setup a parameter to send to the invoked operation. Parameters can be extracted in the
		invoke operation. These are different to properties.
		@param parameter Name of the parameter.
		@param value Value of the parameter.
	*/
	public void setParameter(String parameter, String value)
	{
		this.parameters.setProperty(parameter, value);
	}

	/**
		Setting a parameter to send to the operation. Properties are not set from
		within a servlet request, but are configured from within the script file.
		@param propertyKey Name of the property.
		@param propertyValue Value of the property.
	*/
	public void setProperty(String propertyKey, String propertyValue)
	{
		// The directory below which files are written
   		if (propertyKey.equals(GetPropertiesFile.START_DIRECTORY))
		{
			this.startDirectory = propertyValue;
		}
		else if (propertyKey.equals(GetPropertiesFile.VALID_EXTENSIONS))
		{
			// File extensions that may be written
			this.validExtensions = propertyValue.split(",");
		}
		else
		{
			log.warn("The property [" + propertyKey + "] is not supported by the GetFileContents class.");
		}
	}

	/**
	Get the connection to the database.
	@return Connection
	*/
	public Connection getConnection()
	{
		return null;
	}

	/**
		Pass an instance of a priviledgedHelper class that can be used by the operation to
		access priviledged methods of the AjaxToaster framework.
		@param helper PriviledgedServiceHelper
	*/
	public void setPriviledgedHelper(PriviledgedServiceHelper helper)
	{
	}

	public String getLiteralParametersDefinition() throws java.lang.UnsupportedOperationException
	{
		String def = "{" +
			"'description' : 'Name of the file to return the contents of'," +
			"'name'        : 'filename'," +
			"'optional'    :  false," +
			"'type'        : 'string'" +
		"}";
		// Single quotes become double quotes to form JSON, so the text must not contain
		// apostrophes.
		return( def.replaceAll("'", "\"") );
	}

	public String getLiteralReturnsDefinition() throws java.lang.UnsupportedOperationException
	{
		String def = "{" +
			"'description' : 'Contents of the file'," +
			"'type'        : 'object'," +
			"'properties'  : {" +
				"'fileContents' : {" +
					"'type'       : 'object'," +
					"'properties' : {" +
					   "'filename' :  {'type' : 'string'}," +
					   "'encodedContent' : {'type' : 'string'}" +
					"}" +
				"}" +
			"}" +
		"}";
		return( def.replaceAll("'", "\"") );
	}

	public List getParametersDefinition() throws UnsupportedOperationException
	{
		throw( new UnsupportedOperationException() );
	}

	public List getReturnsDefinition() throws UnsupportedOperationException
	{
		throw( new UnsupportedOperationException() );
	}
}
