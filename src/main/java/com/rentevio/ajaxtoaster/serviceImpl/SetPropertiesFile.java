/*
 * Overwrites a named properties file under a configured directory with key and value pairs posted
 * as XML. Configuration arrives through setProperty, which sets the start directory and the
 * allowed extensions. initialise then resolves that directory against the script's location, so
 * setProperty calls must come first. Each request supplies the body through setInputXML and the
 * file name through setParameter, and clearParameters resets both. invokeOperation parses the XML,
 * checks the name, the extension and containment in the start directory, then replaces the file's
 * contents with exactly the posted pairs.
 */
package com.rentevio.ajaxtoaster.serviceImpl;

import com.rentevio.ajaxtoaster.interfaces.CustomOperationInterface;
import com.rentevio.ajaxtoaster.interfaces.PriviledgedServiceHelper;
import com.rentevio.ajaxtoaster.interfaces.ServiceOperationInterface;
import com.rentevio.ajaxtoaster.interfaces.ServiceScriptHelper;
import com.rentevio.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class SetPropertiesFile implements CustomOperationInterface
{
  public static String FILE_NAME_PARAM = "filename";

  private static Logger log = Logger.getLogger(SetPropertiesFile.class.getName());

  private Properties parameters = new Properties();		
  /**
   * Holds the configured value until initialise runs, and the resolved directory afterwards.
   */
  private String startDirectory;
  private String inputXML;
  private ServiceOperationInterface parentService;
  // Unset, no extension check is made.
  private String[] validExtensions = new String[0];

  public SetPropertiesFile() {
  }

  public void clearParameters() {
    parameters.clear();
    inputXML = null;
  }

  public void initialise(String scriptFullName, ServiceOperationInterface parentService) {
    File file = new File(scriptFullName);
    String currentDirectory = file.getParent();				
    // A configured path starting with "." is taken relative to the script's directory: for a
    // script in /srv/svc and "../conf", the path becomes /srv/svc/../conf and canonicalises to
    // /srv/conf. Any other configured path is used unchanged, and with none configured the
    // script's directory is used.
    if (startDirectory != null) {
      if (startDirectory.startsWith(".")) {
        startDirectory = currentDirectory + File.separator + startDirectory;
        file = new File(startDirectory);
        try {
          // If canonicalisation fails, the joined but unnormalised path is kept and only a warning
          // is logged.
          startDirectory = file.getCanonicalPath();
        } catch (Exception ex) {
          log.warn("Could not convert the path [" + file.getAbsolutePath() + "]: " + ex.toString());
        }
      }
    } else {
      startDirectory = currentDirectory;
    }
    log.info("startDirectory => [" + startDirectory + "]");
    this.parentService = parentService;
  }

  public void invokeOperation(String responseFormat, ServiceScriptHelper helper) throws Exception {

    // Check if we have already received some input XML

    if (inputXML == null) {
      helper.errorResponse("No input data has been specified.", responseFormat, parentService);
      return;
    }

    // Parse the input string

    Element root;

    try {
      SAXBuilder xmlReader = new SAXBuilder();
      // External entities and an external DTD are not fetched
      xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      xmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      // The string is turned into bytes with the platform default charset before parsing.
      Document document = xmlReader.build(new ByteArrayInputStream(inputXML.getBytes()));
      root = document.getRootElement();
    } catch (Exception ex) {
      log.error("Error parsing the input XML [" + inputXML + "]: " + ex.toString());
      helper.errorResponse("Error parsing the input xml: " + ex.toString(), responseFormat, parentService);
      return;
    }


    // The empty default makes a missing file name and an empty one fail the same check.
    String filename = parameters.getProperty(FILE_NAME_PARAM, "");
    if (filename.equals("")) {
      helper.errorResponse("The [" + FILE_NAME_PARAM + "] parameter has not been specified.", responseFormat, parentService);
      return;
    }

    if (this.validExtensions.length > 0) {
      boolean valid = false;
      for (int idx = 0; idx < this.validExtensions.length; idx++) {
        // Matching is a case-sensitive suffix test on each trimmed entry, so a configured
        // "properties, txt" accepts "app.properties" and "notes.txt" but not "APP.PROPERTIES".
        if (filename.endsWith(this.validExtensions[idx].trim())) {
          valid = true;
          break;
        }
      }

      if (!valid) {
        log.error("User tried to create a properties file [" + filename + "] with an invalid file extension.");
        helper.errorResponse("The extension of the file you are trying to create is invalid.", 
                             responseFormat, parentService);
        return;
      }
    }

    String propertiesFileName = startDirectory + File.separator + filename;

    File propertiesFile = new File(propertiesFileName);
    // Both paths are canonicalised, so a name such as "../other.properties" resolves outside the
    // start directory and is refused before any file is created. An IOException from that
    // resolution propagates out of invokeOperation.
    if (!isWithinDirectory(new File(startDirectory + File.separator), propertiesFile)) {
      log.error("User tried to create a properties file [" + filename + "] outside the start directory.");
      helper.errorResponse("The name of the file you are trying to create is invalid.", 
                           responseFormat, parentService);
      return;
    }

    // Creating the file first means the read below never fails because the file is missing.
    if (!propertiesFile.exists()) {
      if (!propertiesFile.createNewFile()) {
        log.error("Could not create the properties file [" + propertiesFileName + "]");
        helper.errorResponse("Could not create your properties file.", responseFormat, parentService);
        return;
      }
    }

    Properties properties = new Properties();

    // First read in the existing properties

    try {
      // The loaded values are discarded straight after; the read only surfaces an unreadable file
      // as an error before anything is written.
      FileInputStream in = new FileInputStream(propertiesFile);
      try {
        properties.load(in);
      } finally {
        in.close();
      }
    } catch (Exception ex) {
      helper.errorResponse("There was an exception reading the properties file [" + filename + "]: " + ex.toString(), 
                           responseFormat, parentService);
      return;
    }

    // Now delete all the properties we have just read, so that the below is the sole list of properties

    properties.clear();


    // Only direct children of the root are considered, and the root's own name is not checked.
    // Each must be a "property" element with "key" and "value" children; other entries are skipped
    // with a warning. Text is trimmed, and a repeated key keeps its last value.
    Iterator it = root.getChildren().iterator();
    while(it.hasNext()) {
      Element propertyElement = (Element)it.next();

      if (!propertyElement.getName().equals("property")) {
        log.warn("Unexpected element [" + propertyElement.getName() + "] found in input XML.");
        continue;
      }

      Element childElement = propertyElement.getChild("key");
      if (childElement == null) {
        log.warn("No 'key' element found under property element.");
        continue;
      }

      String key = childElement.getTextTrim();

      childElement = propertyElement.getChild("value");
      if (childElement == null) {
        log.warn("No 'value' element found under property element.");
        continue;
      }

      String value = childElement.getTextTrim();

      properties.setProperty(key,value);
    }


    // Now save the properties back to the file

    try {
      FileOutputStream out = new FileOutputStream(propertiesFile);
      try {
        // The written file holds only the posted pairs, headed by this comment with the current
        // date.
        properties.store(out, "Updated by SetPropertiesFile service at " + new Date());
      } finally {
        out.close();
      }
    } catch (Exception ex) {
      log.error("Exception saving properties file [" + propertiesFile.getAbsolutePath() + "]: " + ex.toString());
      helper.errorResponse("Error saving properties file: " + ex.toString(), responseFormat, parentService);
      return;
    }

    // Return the result

    helper.successResponse("Changes saved.", responseFormat, parentService);
  }

  /**
   * Appending the separator before the prefix test stops a sibling such as /data/config2 from
   * passing as inside /data/config.
   */
  private static boolean isWithinDirectory(File baseDirectory, File target) throws IOException {
    String basePath = baseDirectory.getCanonicalPath();
    String targetPath = target.getCanonicalPath();
    if (!basePath.endsWith(File.separator)) {
      basePath = basePath + File.separator;
    }
    return targetPath.startsWith(basePath);
  }

  public void setConnection(Connection connection) {
  }

  public void setInputXML(String xml) {
    this.inputXML = xml;
  }

  public void setParameter(String parameter, String value) {
    parameters.setProperty(parameter, value);
  }

  // This is used to set the properties from the xml configuration.
  public void setProperty(String propertyKey, String propertyValue) {
    if (propertyKey.equals(GetPropertiesFile.START_DIRECTORY)) {
      this.startDirectory = propertyValue;
    } else if (propertyKey.equals(GetPropertiesFile.VALID_EXTENSIONS))  {
      // Entries are split on commas without trimming; the trim happens at the extension check.
      this.validExtensions = propertyValue.split(",");
    } else {
      // Unknown keys are ignored apart from this warning.
      log.warn("The property [" + propertyKey + "] is not supported by the SetPropertiesFile class.");
    }
  }

  public Connection getConnection() {
    return null;
  }

  /**
   * The helper is not kept; this operation never consults the logged-in user.
   */
  public void setPriviledgedHelper(PriviledgedServiceHelper helper){}

  /**
   * Describes the file name and an optional postable body parameter; the single quotes are swapped
   * for double quotes to form JSON.
   */
  public String getLiteralParametersDefinition() throws UnsupportedOperationException {
    String def = ""
         +"{"
         +"'description' : 'Name of the properties file to save data into',"
         +"'name'        : 'filename',"
         +"'optional'    :  false,"
         +"'type'        : 'string'"
         +"},"
         +"{"
         +"'description' : 'Content of the properties file',"
         +"'name'        : 'inputjson',"
         +"'optional'    :  true,"
         +"'postable'    :  true,"
         +"'type'        : 'object'"
         +"}"
         ;

    return def.replaceAll("'","\"");

  }

  public String getLiteralReturnsDefinition() throws UnsupportedOperationException {
    String def = ""
         +"{"
         +"'description' : 'Information message',"
         +"'type'        : 'object',"
         +"'properties'  : {"
         +"                'success' : {"
         +"                            'type'       : 'object',"
         +"                            'properties' : {"
         +"                                            'description' : {'type' : 'string'},"
         +"                                            'detail'      : {'type' : 'string'}"
         +"                                           }"
         +"                           }"
         +"               }"
         +"}"
         ;

    return def.replaceAll("'","\"");

  }

  public List getParametersDefinition() throws UnsupportedOperationException {
    throw new UnsupportedOperationException();
  }

  public List getReturnsDefinition() throws UnsupportedOperationException {
    throw new UnsupportedOperationException();
  }
}
