/*
 * Runs a list of service calls described in XML and merges their XML replies into one result
 * document, which it sends back through the helper as the response. The description is either a
 * preset taken from the aggregation.config property, into which a caller's message can only inject
 * its InputParameters, or, with dynamic aggregation on, the message set by setInputXML when there
 * is one. invokeOperation parses and merges the inputs, then hands each Service element to
 * invokeService, which finds destinations with getDataLocations, calls invokeAjaxToasterService
 * once per parameter set and grafts each reply in place. Any failure sends one error response and
 * ends the run.
 */
package com.rentevio.ajaxtoaster.serviceImpl;

import com.rentevio.ajaxtoaster.interfaces.CustomOperationInterface;
import com.rentevio.ajaxtoaster.interfaces.PriviledgedServiceHelper;
import com.rentevio.ajaxtoaster.interfaces.ServiceOperationInterface;
import com.rentevio.ajaxtoaster.interfaces.ServiceScriptHelper;
import com.rentevio.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;

/**
 * Per-run data lives in instance fields that each invokeOperation overwrites, while properties,
 * the parsed preset and setParameter values persist across runs until they are replaced or
 * cleared.
 */
public class ServiceAggregator
    implements CustomOperationInterface
{
    // properties 

    public static String DYNAMIC_AGGR        = "dynamic.aggregation";
    /**
     * Property keys handled by setProperty: DYNAMIC_AGGR switches dynamic mode, and AGGR_CONFIG
     * carries the preset aggregation XML as text, which is parsed as soon as it is set.
     */
    public static String AGGR_CONFIG         = "aggregation.config";

    // xml element names
    
    public static String PRESET_XML_EL  = "PresetXML";

    /**
     * Element names inside a Service entry; PARAMS_PARAM_EL and SERVICE_PARAMS_PARAM_EL share the
     * value Param but are looked up under different parents, InputParameters and ServiceParams.
     */
    public static String SERVICE_EL                       = "Service";
    /**
     * InputParameters is a child of the description root, and each Param under it has Name and
     * Value children giving a named input that $ sources can read.
     */
    public static String PARAMS_EL                        = "InputParameters";
    public static String PARAMS_PARAM_EL                  = "Param";
    public static String PARAMS_PARAM_NAME_EL             = "Name";
    public static String PARAMS_PARAM_VALUE_EL            = "Value";
    public static String SERVICE_DESC_EL                  = "Description";
    public static String SERVICE_TYPE_EL                  = "ServiceType";
    public static String SERVICE_URI_EL                   = "ServiceURI";
    public static String SERVICE_DATA_LOC_EL              = "ServiceDataLocation";
    /**
     * ServiceParams holds an optional ParamSource XPath and Param entries with Name and Source,
     * where Source is either $key or an XPath.
     */
    public static String SERVICE_PARAMS_EL                = "ServiceParams";
    /**
     * The only ServiceType value invokeService accepts; any other value is rejected with an error
     * response.
     */
    public static String AJAX_TOASTER_SERVICE             = "AJAXTOASTER";
    public static String PARAM_SOURCE_EL                  = "ParamSource";
    public static String SERVICE_PARAMS_PARAM_EL          = "Param";
    public static String SERVICE_PARAM_NAME_EL            = "Name";
    public static String SERVICE_PARAM_SOURCE_EL          = "Source";

    private static Logger log = Logger.getLogger(ServiceAggregator.class.getName() );

    /**
     * Every property set is recorded here as given, including the two keys that setProperty also
     * acts on.
     */
    private Properties properties = new Properties();
    /**
     * Values from setParameter; invokeOperation adds them only for keys that the message's
     * InputParameters lack, and they persist across runs until clearParameters.
     */
    private Properties parameters = new Properties();

    /**
     * Raw message from setInputXML, parsed only when invokeOperation runs and set back to null
     * once the working description has been chosen.
     */
    private String inputXMLString;
    /**
     * Working description for the current run, either the parsed message or a clone of the preset;
     * later steps detach nodes from it.
     */
    private Document inputMessage;
    private Element inputMessageRoot;
    /**
     * Result being built for the current run; its root may be replaced by the PresetXML document
     * and renamed by the first data location.
     */
    private Document returnDataObject;
    private Element returnDataObjectRoot;

    /**
     * False by default, which means a preset configuration must be present before invokeOperation
     * will run.
     */
    private boolean dynamicAggr = false;
    private String aggregationConfigString;
    /**
     * Parsed preset, kept untouched between runs because invokeOperation only ever works on a
     * clone of it.
     */
    private Document aggregationConfig;
    private Element aggregationConfigRoot;

    /**
     * Calling service passed to every helper.errorResponse and writeResponse call so replies go
     * out on its behalf.
     */
    private ServiceOperationInterface parentService;

    /**
     * Resets setParameter values and any pending message, but leaves properties, the dynamic flag
     * and the parsed preset alone.
     */
    public void clearParameters()
    {
        parameters.clear();
        inputXMLString = null;
    }

    /**
     * Only forgets a pending message and records the parent; parameters set earlier remain and
     * will still be merged into the next run.
     */
    public void initialise( String scriptFullName,
                            ServiceOperationInterface parentService )
    {
        // make sure that any previous input data is cleared

        inputXMLString = null;

        // store the calling service for responses

        this.parentService = parentService;
    }

    /**
     * The aggregator runs no queries itself, so the connection is ignored; each called script is
     * obtained and released through the helper instead.
     */
    public void setConnection(Connection connection)
    {
        // do nothing
    }

    /**
     * Stores the message unparsed, so malformed XML is only reported when invokeOperation runs.
     */
    public void setInputXML( String xml )
    {
        log.debug( "setInputXML to [" + xml + "]" );
        inputXMLString = xml;
    }

    public void setParameter( String parameter,
                              String value )
    {
        log.debug( "setParameter > " + parameter + " = " + value );
        // A later call with the same name replaces the earlier value.
        parameters.setProperty(parameter,value);
    }

    public void setProperty(String propertyKey, String propertyValue)
    {
        log.debug( "setProperty > " + propertyKey + " = " + propertyValue );

        properties.setProperty(propertyKey, propertyValue);

        // Boolean.valueOf returns true only for "true" in any letter case and does not throw, so a
        // value such as "yes" simply leaves dynamic aggregation off.
        if ( propertyKey.equals(DYNAMIC_AGGR) )
        {
            try
            {
                dynamicAggr = Boolean.valueOf( propertyValue ).booleanValue();
            }
            catch ( Exception ex )
            {
                log.warn( "The value of property [" + DYNAMIC_AGGR + "] must be boolean, not [" + propertyValue + "]" );
                dynamicAggr = false;
            }
        }

        // An empty value is recorded in properties but leaves an earlier preset in place, whereas
        // a value that fails to parse clears it, so a preset-mode run then reports the service as
        // not configured.
        if ( propertyKey.equals(AGGR_CONFIG) && !propertyValue.equals("") )
        {
            // save the aggregation configuration
            
            aggregationConfigString = propertyValue;
            log.info( "Aggregation configuration defined as [" + aggregationConfigString + "]" );
            
            // parse into XML

            try
            {
                // parse the input

                SAXBuilder xmlReader = new SAXBuilder();
                aggregationConfig = xmlReader.build( new ByteArrayInputStream(aggregationConfigString.getBytes()) );
                aggregationConfigRoot = aggregationConfig.getRootElement();
            }
            catch ( Exception ex )
            {
                log.error("Exception parsing the preset aggregation configuration string: " + ex.toString() );
                aggregationConfigString = null;
                aggregationConfig = null;
                aggregationConfigRoot = null;
            }
        }
    }

    /**
     * Entry point for one run: checks the mode, picks the description, seeds the result, merges
     * parameters, runs each Service element in order and writes the compact XML result. Every
     * failure path sends its own error response and returns normally; exceptions from the final
     * output step propagate to the caller.
     */
    public void invokeOperation( String responseFormat, ServiceScriptHelper helper ) throws Exception
    {          
        log.info("Run Service Aggregator for [" + inputXMLString + "]" );

        // do some basic input validation

        if ( !dynamicAggr && aggregationConfig == null )
        {
            // Preset mode needs a parsed preset; a message alone is not enough, since in that mode
            // the message only contributes its InputParameters.
            log.error( "This is a preconfigured aggregation object but the aggregation definition has not been set.");
            helper.errorResponse("The aggregation service is not properly configured.",responseFormat, parentService );  
            return;
        }

        // Dynamic mode without a preset needs a message, while dynamic mode with a preset falls
        // back to the preset when no message is pending.
        if ( inputXMLString == null && dynamicAggr && aggregationConfig == null )
        {
            log.error("The input XML has not been set when the service has tried to be run." );
            helper.errorResponse("The input message must be set before calling this service.",responseFormat, parentService );  
            return;
        }

        // if there is an input XML string, parse it into a document

        if ( inputXMLString != null )
        {
            // parse the input XML 

            try
            {
                // parse the input without resolving external entities
                
                SAXBuilder xmlReader = new SAXBuilder();
                // These three features stop the parser from reading external entities and external
                // DTDs referenced by the message.
                xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                xmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                inputMessage = xmlReader.build( new ByteArrayInputStream(inputXMLString.getBytes()) );  
                inputMessageRoot = inputMessage.getRootElement();
            }
            catch ( Exception ex )
            {
                // The pending string is not cleared on this path, so a later run without a new
                // setInputXML parses the same text again.
                log.error("Exception parsing the input XML [" + inputXMLString + "]: " + ex.toString() ); 
                helper.errorResponse("There was an error parsing the input message.",responseFormat, parentService );
                return;
            }
            
            // use the preset config, keeping only the input parameters of the message

            if ( aggregationConfig != null && !dynamicAggr )
            {
                // Read before inputMessage is replaced, because the message root is no longer
                // reachable afterwards. Example: in preset mode a message carrying Service
                // elements and an InputParameters block keeps only the block; its Service elements
                // are ignored.
                Element inputParamsEl = inputMessageRoot.getChild(PARAMS_EL);

                // Cloning keeps the stored preset intact, which matters because later steps detach
                // nodes, such as the PresetXML child, from the working copy; without it a second
                // run would find those nodes gone.
                inputMessage = (Document)aggregationConfig.clone();
                inputMessageRoot = inputMessage.getRootElement();

                if ( inputParamsEl != null )
                {
                    // The preset's own InputParameters are dropped wholesale rather than merged,
                    // so a preset parameter absent from the message's block is lost for this run.
                    inputMessageRoot.removeChildren(PARAMS_EL);
                    // detach is required because a JDOM element can have only one parent.
                    inputMessageRoot.addContent(inputParamsEl.detach());
                }
            }
        }
        else
        {
            // no input XML, this must be a preconfigured object

            if ( aggregationConfig == null )
            {
                log.error("There is not input XML and not preconfigured aggregation." );
                helper.errorResponse("No service aggregation configuration available.", responseFormat, parentService );
                return;
            }

            // use the configuration

            inputMessage = (Document)aggregationConfig.clone();
            inputMessageRoot = inputMessage.getRootElement();
        }

        // clear up

        inputXMLString = null;

        // We need to create a return object to add to

        returnDataObject = new Document();
        // The placeholder name "root" tells invokeService that the root may still be renamed; for
        // example a first data location of "/Results/Item" renames it to Results.
        returnDataObjectRoot = new Element("root");
        returnDataObject.setRootElement(returnDataObjectRoot);

        // check for a preset XML object - this is a document
        // that the service data will be added to
        // - merge it in before starting to place the service data
        //   results within it

        Element presetXML = inputMessageRoot.getChild(PRESET_XML_EL);
        if ( presetXML != null )
        {
            List children = presetXML.getChildren();
            // More than one child is rejected; with no child the default root stays, and with
            // exactly one, that element, detached from the working copy, becomes the result root.
            if ( children.size() > 1 )
            {
                String msg = "The element [" + PRESET_XML_EL + "] must contain a document, i.e. have a single root element.";
                log.error( msg );
                helper.errorResponse(msg,responseFormat, parentService );
                return;
            }

            if ( children.size() == 1 )
            {
                Object [] childArray = children.toArray();
                Element child = (Element)childArray[0];
                child.detach();
                returnDataObject.setRootElement(child);
                returnDataObjectRoot = child;
            }

            // Logged after the child has been moved out, so a used PresetXML shows here without
            // its document.
            outputXML("Preset XML: ",presetXML);
        }


        // The input message has processed the main parameters handling overrides
        // - combine into a properties object with the internal params superceeding
        //   any parameters passed in to the object

        Element inputParamsEl = inputMessageRoot.getChild(PARAMS_EL);
        // Message parameters take precedence: they are read first and setParameter values are
        // added only for missing keys. Example: message city=Paris with setParameter city=Rome
        // gives city=Paris, while setParameter lang=en is added as is.
        Properties inputParams = new Properties();

        if ( inputParamsEl != null )
        {
            // Duplicate Name entries are not rejected; the later Param overwrites the earlier one
            // in inputParams.
            List paramsList = inputParamsEl.getChildren(PARAMS_PARAM_EL);

            Element paramsEl = null;
            Element paramNameEl = null;
            String paramName = null;
            Element paramValueEl = null;
            String paramValue = null;

            Iterator it = paramsList.iterator();
            while ( it.hasNext() )
            {
                paramsEl = (Element)it.next();

                paramNameEl = paramsEl.getChild(PARAMS_PARAM_NAME_EL);
                paramValueEl = paramsEl.getChild(PARAMS_PARAM_VALUE_EL);

                // validate 

                if ( paramNameEl==null || paramValueEl==null )
                {
                    log.error("A parameter specification does not contain name or value.");
                    helper.errorResponse("Error processing input parameter description.", responseFormat, parentService ); 
                    return;
                }

                paramName = paramNameEl.getTextTrim();
                paramValue = paramValueEl.getTextTrim();

                // Name and value are trimmed first, so a whitespace-only entry also counts as
                // blank and stops the run.
                if ( paramName.equals("") || paramValue.equals("") )
                {
                    log.error("A input parameter specification contains blank information." );
                    helper.errorResponse("Error processing input parameter description - blank data found.",responseFormat, parentService ); 
                    return;
                }

                inputParams.setProperty(paramName,paramValue);

                log.debug("Parameter: " + paramName + " = [" + paramValue + "]" );
            }
        }
        // add in the parameters sent into the service

        Enumeration en = parameters.keys();
        while ( en.hasMoreElements() )
        {
            String key = (String)en.nextElement();

            if ( inputParams.getProperty(key,null) == null )
            {
                String value = parameters.getProperty(key);
                inputParams.setProperty(key,value);
                log.debug("Parameter: " + key + " = [" + value + "]" );
            }
        }

        // having got all the run parameters, run the service calls

        List serviceCalls = inputMessageRoot.getChildren(SERVICE_EL);
        // A description without Service children is an error even when PresetXML alone could form
        // a result.
        if ( serviceCalls.size()==0 )
        {
            log.warn("There are no service calls specified in [" + SERVICE_EL + "] elements." );
            helper.errorResponse("There are no service calls specified.",responseFormat, parentService ); 
            return;            
        }

        // loop around the service calls, invoking them and placing the results in the 
        // expected portions of the return data object

        Iterator it = serviceCalls.iterator();
        // Services run in document order against the same result tree, so a later service's
        // ParamSource or Param XPaths can read data placed by an earlier one; on a false return
        // invokeService has already sent the error response and nothing is written.
        while ( it.hasNext() )
        {
            Element serviceCall = (Element)it.next();
            if ( invokeService( returnDataObjectRoot,
                                serviceCall,
                                inputParams,
                                helper,
                                responseFormat) == false )
            {
                return;
            }
        }

        // output the final results
        
        XMLOutputter xmlout = new XMLOutputter();
        // Only the result root element is serialised, in compact form, so the response carries no
        // XML declaration.
        StringWriter outbuf = new StringWriter();
        String responseString=null;

        xmlout.setFormat( Format.getCompactFormat() );
        xmlout.output(returnDataObjectRoot,outbuf);     
        responseString = outbuf.getBuffer().toString();

        helper.writeResponse(responseString, responseFormat, parentService );
    }

    /**
     * Debug logging aid; serialisation errors are logged and swallowed so they never interrupt a
     * run.
     */
    private void outputXML(String message, Element element)
    {
        XMLOutputter xmlout = new XMLOutputter();
        StringWriter outbuf = new StringWriter();
        
        try
        {
            xmlout.setFormat( Format.getCompactFormat() );
            xmlout.output(element,outbuf);
            log.debug(message + outbuf.getBuffer().toString());
        }
        catch ( Exception ex )
        {
            log.error("Exception outputing an XML Message: " + ex.toString() );
        }
    }

    /**
     * Runs one Service element: checks its URI, type and data location, resolves destination
     * elements, builds one parameter set per source element, calls the service once per set and
     * places each reply. Returns false only after an error response has been sent, here or inside
     * invokeAjaxToasterService, and returns true when no call was made at all.
     */
    private boolean invokeService( Element returnDataObjectRoot, 
                                   Element serviceCall, 
                                   Properties inputParams,
                                   ServiceScriptHelper helper,
                                   String responseFormat )
    {

        Element serviceDescriptionEl = null;
        // Used only in the log line, so a missing Description is harmless.
        String  serviceDescription = "n/a";
        Element serviceTypeEl = null;
        String  serviceType = null;
        Element serviceURIEl = null;
        String  serviceURI = null;
        Element serviceDataLocationEl = null;
        String  serviceDataLocation = null;
        Element serviceParamsEl = null;
        XPath   xpath = null;

        ArrayList serviceCallParamsList = new ArrayList();

        // get the top level elements

        serviceDescriptionEl = serviceCall.getChild(SERVICE_DESC_EL);
        serviceTypeEl = serviceCall.getChild(SERVICE_TYPE_EL);
        serviceURIEl = serviceCall.getChild(SERVICE_URI_EL);
        serviceDataLocationEl = serviceCall.getChild(SERVICE_DATA_LOC_EL);
        serviceParamsEl = serviceCall.getChild(SERVICE_PARAMS_EL);

        // validate some of them

        if ( serviceURIEl == null )
        {
            log.error( "The service call definition must specify the service URI in the element [" + SERVICE_URI_EL + "].");
            helper.errorResponse("A service has been specified with no URI.",responseFormat, parentService );  
            return false;
        }

        // The URI is trimmed but not checked for emptiness; an empty one is passed to
        // helper.getServiceScript as is.
        serviceURI = serviceURIEl.getTextTrim(); 

        if ( serviceDescriptionEl != null )
        {
            serviceDescription = serviceDescriptionEl.getTextTrim();
        }

        log.info("Service Aggregator calling [" + serviceURI + "] - description: " + serviceDescription );

        if ( serviceTypeEl == null )
        {
            log.error( "The service call definition must specify the type of the service in the element [" + SERVICE_TYPE_EL + "].");
            helper.errorResponse("No service type speficied.",responseFormat, parentService );  
            return false;
        }

        serviceType = serviceTypeEl.getTextTrim();

        if ( !serviceType.equals(AJAX_TOASTER_SERVICE) )
        {
            log.error("The service type [" + serviceType + "] is not supported." );
            helper.errorResponse("The service aggregator does not support [" + serviceType + "] type services.",responseFormat, parentService ); 
            return false;
        }

        log.debug("Service type: " + serviceType );

        if ( serviceDataLocationEl == null )
        {
            log.error( "The service does not specify a data location in the [" + SERVICE_DATA_LOC_EL + "] element.");
            helper.errorResponse("No location specified for where the response data should be placed.",responseFormat, parentService );  
            return false;
        }

        serviceDataLocation = serviceDataLocationEl.getTextTrim(); 

        log.debug("Service Data Location = [" + serviceDataLocation  +"]");

        // service params is optional - but we fake one if not set, for easier code later

        if ( serviceParamsEl == null )
        {
            // An empty ServiceParams has no ParamSource and no Param entries, so each data
            // location yields one call with no parameters at all.
            serviceParamsEl = new Element(SERVICE_PARAMS_EL);
        }

        // destination elements where the data will be placed 

        List dataLocationList = new ArrayList();

        // split the data location up into it's component xpaths so that the elements can be 
        // broken up and added into the structure

        String [] xpathElements = serviceDataLocation.split("/");

        // Will need to add the data into the the return object
        // - get the name of the root element in the return object

        String rootName = returnDataObjectRoot.getName();
        // Only a root still named "root" is renamed, so the first service to run fixes the name
        // and every later data location must begin with it; a PresetXML root keeps its own name
        // unless it too is called root.
        if ( rootName.equals("root") && xpathElements.length >= 2 && !xpathElements[1].equals("") )
        {
            returnDataObjectRoot.setName(xpathElements[1]);
            rootName = returnDataObjectRoot.getName();
        }
        // data location must start from that root element

        if ( xpathElements.length < 2 || !rootName.equals(xpathElements[1]) )
        {
            // Paths of fewer than two parts, or whose first step is not the root name, end here;
            // with root Results, "/Orders/Line" fails.
            log.error("The data location xpath [" + serviceDataLocation  + "] does not start at the root [" + rootName + "]." );
            helper.errorResponse("Invalid data location specified [" + serviceDataLocation + "]", responseFormat, parentService ); 
            return false;
        }

        // deal with the shortcut of just a single element

        if ( xpathElements.length==2 )
        {
            // A path of just "/Results" targets the root itself.
            dataLocationList.add(returnDataObjectRoot);
        }
        else
        {
            // sort out the details the the service call

            if ( getDataLocations( returnDataObjectRoot,
                                   xpathElements,
                                   2,
                                   dataLocationList ) == false )
            {
                // getDataLocations returns false only when an exception occurred, such as an
                // invalid XPath step or a step that cannot be an element name.
                log.error("There was a problem getting the data locations." );
                helper.errorResponse("There was a problem determining where the data for the service [" + serviceURI + "] should go.", responseFormat, parentService );
                return false;
            }
        }

        log.debug("There are [" + dataLocationList.size() + "] data locations for this service data." );

        // where are the service parameters coming from?

        List paramSourceList = null;

        Element paramSourceEl = null;
        String  paramSource = null;

        paramSourceEl = serviceParamsEl.getChild(PARAM_SOURCE_EL);
        if ( paramSourceEl != null )
        {
            paramSource = paramSourceEl.getTextTrim();
        }
        // select the location

        if ( paramSource == null )
        {
            // Without ParamSource the destinations themselves are the contexts for the Param
            // XPaths, giving one call per destination, paired by position.
            paramSourceList = dataLocationList; 
        }
        else
        {
            try
            {
                // ParamSource is evaluated from the result root, so it can select nodes added by
                // earlier services; each selected node must be an Element, since it is cast as one
                // below.
                xpath = XPath.newInstance( paramSource );
                paramSourceList = xpath.selectNodes( returnDataObjectRoot );
            }
            catch ( Exception ex )
            {
                log.error("Exception selecting parameter source location using XPath [" + paramSource + "]: " + ex.toString() );
                helper.errorResponse("Could not select the parameter source location.",responseFormat, parentService ); 
                return false;
            }
        }
               
        // With ParamSource, sources or destinations may be many but not both. Example: three
        // source elements and one destination give three calls all placed in that destination; one
        // source and three destinations give one call whose reply goes only to the first
        // destination.
        if ( paramSource!=null && paramSourceList.size() > 1 && dataLocationList.size() > 1 )
        {
            log.error("Error, cannot specify many data destinations AND many parameter source locations." ); 
            helper.errorResponse("The service invocation specification is not valid.", responseFormat, parentService );
            return false;
            
        }

        // loop around all the parameter source elements, building a set of service call parameters for each one. 

        List paramsList = serviceParamsEl.getChildren(SERVICE_PARAMS_PARAM_EL);

        Element paramsEl = null;
        Element paramsNameEl = null;
        String  paramsName = null;
        Element paramsSourceEl = null;
        String  paramsSource = null;

        Iterator sourceIt = paramSourceList.iterator();
        while ( sourceIt.hasNext() )
        {
            Element sourceElement = (Element)sourceIt.next();

            // A fresh set per source element, so values never carry over between calls.
            Properties params = new Properties();
            Iterator it = paramsList.iterator();
            while ( it.hasNext() )
            {
                paramsEl = (Element)it.next();

                paramsNameEl = paramsEl.getChild(SERVICE_PARAM_NAME_EL);
                paramsSourceEl = paramsEl.getChild(SERVICE_PARAM_SOURCE_EL);

                // validate 

                if ( paramsNameEl==null || paramsSourceEl==null )
                {
                    log.error("A parameter specification does not contain name or source.");
                    helper.errorResponse("Error processing service parameter description.",responseFormat, parentService );
                    return false;
                }

                paramsName = paramsNameEl.getTextTrim();
                paramsSource = paramsSourceEl.getTextTrim();

                if ( paramsName.equals("") || paramsSource.equals("") )
                {
                    log.error("A parameter specification contains blank information." );
                    helper.errorResponse("Error processing service parameter description - blank data found.",responseFormat, parentService );
                    return false;
                }

                // Is it coming from inputs 

                if ( paramsSource.startsWith("$") )
                {
                    // Yes it is coming from the input parameters
                    // - get the parameter name

                    String key = paramsSource.substring(1,paramsSource.length());

                    // get the value for the parameter from the input params

                    String value = inputParams.getProperty(key);

                    // throw an error if not found

                    if ( value==null )
                    {
                        // A Source beginning with $ names a merged input parameter without the $;
                        // for example "$city" reads key city, and a missing key stops the whole
                        // aggregation here.
                        log.error( "The parameter [" + paramsSource + "] does not exist in the input parameters." );
                        helper.errorResponse( "No value found for parameter [" + paramsSource + "]",responseFormat, parentService );
                        return false;
                    }

                    // add the parameter

                    params.setProperty(paramsName,value);
                    
                }
                else
                {
                    // Coming from return data
                    // - get the data from the root of that element
                    
                    // it's an xpath expression so get the data

                    List paramValues = null;
                    try
                    {
                        // Any Source not starting with $ is an XPath evaluated relative to the
                        // current source element; for example "@id" on an Item element with id="7"
                        // yields "7".
                        xpath = XPath.newInstance( paramsSource );
                        paramValues = xpath.selectNodes(sourceElement);
                    }
                    catch ( Exception ex )
                    {
                        log.error("Exception evaluating param source XPath expression [" + paramsSource + "]: " + ex.toString() );  
                        helper.errorResponse("Error evaluating input service call parameters.",responseFormat, parentService ); 
                        return false;
                    }

                    // simple cardinality check

                    if ( paramValues.size() > 1 )
                    {
                        // More than one matching node is refused rather than joined.
                        log.error("The parameter XPath expression [" + paramsSource + "] return more than one element - this is not supported." );
                        helper.errorResponse("Multiple items selected for a parameter value.",responseFormat, parentService );
                        return false;
                    }

                    // Loop around over as it it is only the type that we need to know

                    Object paramValueObj=null;
                    String paramValue=null;
                    
                    // No match is not an error: the parameter is sent as an empty string.
                    if ( paramValues.size()==0 )
                    {
                        paramValue = "";
                    }

                    // At most one node remains, so this loop runs at most once; an attribute gives
                    // its raw value, an element its trimmed text, and any other node, such as a
                    // text() result, stops the run.
                    Iterator paramValueIt = paramValues.iterator();
                    while ( paramValueIt.hasNext() )
                    {
                        paramValueObj = paramValueIt.next();
                        if ( paramValueObj instanceof Attribute )
                        {
                            paramValue = ((Attribute)paramValueObj).getValue();
                        }
                        else if ( paramValueObj instanceof Element )
                        {
                            // Add in the trimmed text - don't want too much white space!!
                            
                            paramValue = ((Element)paramValueObj).getTextTrim();
                        }
                        else
                        {
                            log.error("Value of parameter source XPath does not specify an Element or Attribute [" + paramsSource + "]." );
                            helper.errorResponse("Parameter source is not an element or attribute - this is not supported.",responseFormat, parentService );
                            return false;
                        }
                    }

                    // add the parameter to the list

                    params.setProperty(paramsName,paramValue);
                }
            }

            // Only these per-source values are sent to the service; the merged input parameters
            // reach it solely through $ sources.
            serviceCallParamsList.add(params);
        }

        log.debug("The service call params list has [" + serviceCallParamsList.size() + "] elements.");

        // run through the service calls 

        int loopCounter = 0;

        // This local returnDataObject shadows the field of the same name and holds the root
        // element of one reply.
        Element returnDataObject = null;
        Properties serviceCallParams = null;
        Element  dataLocation = null;

        String returnDataObjectRootName = null;
        String dataLocationRootName = null;

        Iterator it = serviceCallParamsList.iterator();
        while ( it.hasNext() )
        {
            serviceCallParams = (Properties)it.next();

            // run our service call

            log.debug("Calling service [" + serviceURI + "]" ); 

            if ( serviceType.equals(AJAX_TOASTER_SERVICE) )
            {
                returnDataObject = invokeAjaxToasterService( serviceCallParams,
                                                             serviceURI,
                                                             helper,
                                                             responseFormat );
            }

            log.debug("Service [" + serviceURI + "] returned." );

            // null means invokeAjaxToasterService has already sent the error response, so none is
            // sent here.
            if ( returnDataObject == null )
            {
                log.error("Call to a service returned null which indicates an error." );
                return false;
            }

            // which data Location?

            try
            {
                // The n-th call's result goes to the n-th data location, so calls and destinations
                // are paired by position; a single destination takes every call's result.
                dataLocation = (Element)dataLocationList.get(dataLocationList.size() == 1 ? 0 : loopCounter);
            }
            catch ( Exception ex )
            {
                // Reached when there are no destinations, for example a predicate step such as
                // Item[@id='9'] matched nothing, yet ParamSource still selected elements to call
                // with.
                log.error ("Exception getting the data location at index [" + loopCounter + "]: " + ex.toString() );
                helper.errorResponse("There is no data location for the call [" + loopCounter + "] of the service [" + serviceURI + "].", responseFormat, parentService );
                return false;
            }
            // Is the root of the returned data the same as the data location

            returnDataObjectRootName = returnDataObject.getName();
            dataLocationRootName = dataLocation.getName();

            // When the reply root has the destination's name the two are merged rather than
            // nested. Example: a reply Order with no="5" and a Line child, placed into an Order
            // destination, adds no="5" and the Line to it; attributes of the same name are
            // overwritten, and text directly under the reply root is dropped because only child
            // elements move.
            if ( returnDataObjectRootName.equals(dataLocationRootName) )
            {
                // add the attributes to the data location

                log.debug("Merging returned data into [" + dataLocationRootName + "]" );

                List attributeList = returnDataObject.getAttributes();
                Iterator attIt = attributeList.iterator();
                while ( attIt.hasNext() )
                {
                    Attribute att = (Attribute)attIt.next();
                    // a copy, as the attribute still belongs to the returned element
                    dataLocation.setAttribute((Attribute)att.clone());
                }

                // add all the children

                List childList = returnDataObject.getChildren();
                // Copying to an array first is needed because detach removes each child from the
                // live list being walked.
                Object [] childListArray = childList.toArray();
                for ( int idx=0; idx<childListArray.length; idx ++ )
                {
                    Element child = (Element)childListArray[idx];
                    child.detach();
                    dataLocation.addContent(child);
                }
            }
            else
            {
                // detach the objet and add it in full
                log.debug("Adding returned data to [" + dataLocationRootName + "]" );
                // The reply root is detached from its parsed document so it can take a new parent.
                returnDataObject.detach();
                dataLocation.addContent(returnDataObject);
            }

            // Advanced once per call so the next reply pairs with the next destination.
            loopCounter++;
        }            
        return true;
    }

    /**
     * Walks the split data location one step at a time from idx, evaluating each step as an XPath
     * relative to the current element, and appends every element matched by the last step to
     * destinationElements. Example: "/Results/Order/Line" on an empty Results creates Order, then
     * Line, and returns that Line; if Results already holds two Orders with one Line each, both
     * Lines are returned. Returns false only when an exception occurs.
     */
    private boolean getDataLocations( Element element, String [] xpathElements, int idx, List destinationElements )
    {
        try
        {
            XPath xpath = XPath.newInstance(xpathElements[idx]);

            List selectedElements = xpath.selectNodes(element);
            Element selectedElement;

            if ( selectedElements.size() == 0 )
            {
                // need to create the element
                // - will need to ignore anything with [

                if ( xpathElements[idx].indexOf("[") != -1 )
                {
                    // A step with a predicate cannot become an element name, so when it matches
                    // nothing it adds no destination and this branch ends with success.
                    return true;
                }

                // Plain steps are created, so one call can build a nested path; a step that is not
                // a valid element name, such as "*", makes this constructor throw and the whole
                // lookup fail.
                Element newElement = new Element(xpathElements[idx]);
                element.addContent(newElement);
                selectedElements = new ArrayList(1);
                selectedElements.add(newElement);
            }

            // reached the end of the xpath

            if ( idx >= (xpathElements.length-1) )
            {
                // The last step's matches, whether found or just created, are the destinations.
                destinationElements.addAll(selectedElements);
                return true;
            }

            // need to go deeper

            Iterator it = selectedElements.iterator();
            // Each match is descended into in turn, so destinations from all branches accumulate
            // branch by branch.
            while ( it.hasNext() )
            {
                selectedElement = (Element)it.next();
                if ( getDataLocations( selectedElement,
                                       xpathElements,
                                       idx+1,
                                       destinationElements) == false )
                {
                    return false;
                }
            }

            return true;
        }
        catch ( Exception ex )
        {
            log.error( "Exception getting data locations for [" + xpathElements[idx] + "]: " + ex.toString() ); 
            return false;
        }
    }

    /**
     * Obtains the script for serviceURI from the helper, replaces its parameters with this call's
     * set, runs it, returns it to the helper and parses its reply into a root element. Every null
     * return is preceded by an error response, which invokeService relies on.
     */
    private Element invokeAjaxToasterService( Properties inputParams,
                                              String serviceURI, 
                                              ServiceScriptHelper helper,
                                              String responseFormat )
    {
        ServiceOperationInterface service;

        try
        {
            service = helper.getServiceScript(serviceURI);
        }
        catch ( Exception ex )
        {
            String msg = "Exception getting an instance of the toaster script [" + serviceURI + "]: " + ex.toString();
            log.error(msg);
            helper.errorResponse(msg,responseFormat, parentService ); 
            return null;
        }

        // Both lookup failures return before the try and finally below, so freeServiceScript is
        // only called for a script that was obtained.
        if ( service == null )
        {
            log.error("Could not locate an instance of the toaster script [" + serviceURI + "]" );
            helper.errorResponse("The service [" + serviceURI + "] not found.", responseFormat, parentService );
            return null;
        }

        // clear any previous parameters

        service.clearParameters();

        // add in the input parameters

        Enumeration en = inputParams.keys();
        // Only this call's values are set, after clearParameters removed any left by an earlier
        // use of the script.
        while ( en.hasMoreElements() )
        {
            String key = (String)en.nextElement();
            String value = inputParams.getProperty(key);
            service.setParameter(key,value);
        }

        // invoke  - wrapped in a try catch

        String serviceResponseString=null;
        try
        {
            serviceResponseString = service.invokeOperation();

            // A null reply without an exception marks a script-level failure whose reason comes
            // from getScriptMessage.
            if ( serviceResponseString ==null )
            {
                String msg = "Error running the toaster service [" + serviceURI + "]: " + service.getScriptMessage();
                log.error(msg);
                helper.errorResponse(msg,responseFormat, parentService ); 
                return null;
            }
        }
        catch ( Exception ex )
        {
            log.error("Exception invoking a service: " + ex.toString() );
            helper.errorResponse("Exception invoking service: " + ex.toString(),responseFormat, parentService);
            return null;
        }
        finally
        {
            // the instance and its database connection go back to their pools
            try
            {
                helper.freeServiceScript(service);
            }
            catch ( Exception ex )
            {
                // Failure to free is only logged, so a good reply is still used.
                log.warn("Exception freeing the toaster script [" + serviceURI + "]: " + ex.toString() );
            }
        }

        // parse the response                      

        try
        {
            SAXBuilder xmlReader = new SAXBuilder();
            // Parsing happens after the script is freed; the reply string is already held, so
            // releasing the script first does not affect it.
            Document serviceResponse = xmlReader.build( new ByteArrayInputStream(serviceResponseString.getBytes()) );
            // The root stays attached to its Document; invokeService detaches it before adding it
            // whole, or moves only its children when merging.
            return serviceResponse.getRootElement();
        }
        catch ( Exception ex )
        {
            log.error("Exception parse the reponse from toaster service [" +
                      serviceURI +
                      "]: " + 
                       ex.toString() );
            helper.errorResponse("Error parsing response from service [" + serviceURI + "]",responseFormat, parentService ); 
            return null;
        }                                                                                
    }

    /**
     * No connection is held, so there is none to return.
     */
    public Connection getConnection()
    {
        // do nothing
        return null;
    }

    /**
     * The privileged helper is not used, so the argument is ignored.
     */
    public void setPriviledgedHelper(PriviledgedServiceHelper helper){}

    /**
     * Parameter and return introspection is not offered: all four definition getters throw
     * UnsupportedOperationException, so callers must handle that exception.
     */
    public String getLiteralParametersDefinition() throws UnsupportedOperationException
    {
        // literal not supported
        throw new UnsupportedOperationException();
    }

    public String getLiteralReturnsDefinition() throws UnsupportedOperationException
    {
        // literal not supported
        throw new UnsupportedOperationException();
    }

    public List getParametersDefinition() throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException();
    }   

    public List getReturnsDefinition() throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException();
    }
}
