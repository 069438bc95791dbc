/*
 * Grows a tree of schema nodes from dotted paths passed to addProperties and renders it with
 * getJSONSchemaObject. The root writes description, name, optional and type, then getSubObjectDefs
 * walks the children in insertion order. Each child writes itself through getPropertyDefinition,
 * which recurses back into getSubObjectDefs for its own children. Children render only their name,
 * type and nested properties.
 */
package com.rentevio.ajaxtoaster.servicedescription;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Builds JSON schema text for an object and its nested properties. Names and descriptions are
 * written as quoted JSON strings.
 */
public class JSONSchemaObject {

	private String preDefinedObject;
	private String name;
	private String type;
	private String optional;
	private String description;
	private String defaultValue;
	/**
	 * Child nodes; addProperties keeps names unique at each level by reusing a child whose name
	 * matches.
	 */
	private ArrayList<JSONSchemaObject> properties = new ArrayList<JSONSchemaObject>();
	/**
	 * These defaults make an unconfigured node render as an optional string with a placeholder
	 * description.
	 */
	public JSONSchemaObject() {
		this.optional = "true";
		this.type = "string";
		this.description = "No Description Available";
	}
	/**
	 * @return the defaultValue
	 */
	public String getDefaultValue() {
		return defaultValue;
	}
	/**
	 * @param defaultValue the defaultValue to set
	 */
	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}
	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}
	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	/**
	 * @return the optional
	 */
	public String getOptional() {
		return optional;
	}
	/**
	 * @param optional the optional to set
	 */
	public void setOptional(String optional) {
		this.optional = optional;
	}
	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}
	/**
	 * @param type the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}
	public void setPreDefinedObject(String preDefinedObject) {
		this.preDefinedObject = preDefinedObject;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * A predefined object string is returned verbatim and bypasses every other field.
	 */
	public String getJSONSchemaObject() {
		
		if (this.preDefinedObject != null) {
			return preDefinedObject;
		} else {
			StringBuffer def = new StringBuffer();
			
			// optional is written unquoted, so it must hold a JSON literal such as true or false;
			// type is wrapped in quotes but not escaped. A null name or description becomes the
			// text "null" through String.valueOf.
			def.append("{\"description\" : "+JSONObject.quote(String.valueOf(this.getDescription()))+","+
					   "\"name\"        : "+JSONObject.quote(String.valueOf(this.getName()))+","+
					   "\"optional\"    :  "+this.getOptional()+","+
					   "\"type\"        : \""+this.getType()+"\"");
			
			def.append(this.getSubObjectDefs());
			
			def.append("}");
			
		return def.toString();
		}

	}
	
	private String getPropertyDefinition() {
		
		StringBuffer def = new StringBuffer();
		
		def.append(JSONObject.quote(String.valueOf(this.name))+" : {");
		def.append("\"type\" : \""+this.type+"\"");
		
		def.append(this.getSubObjectDefs());
		
		def.append("}");
		
		return def.toString();

		
	}

	private String getSubObjectDefs() {
		StringBuffer def = new StringBuffer();

		// With no children nothing is appended, so the node has no "properties" key at all.
		if (this.properties.size() != 0) {
			def.append(",\"properties\" : {");
			Iterator<JSONSchemaObject> it = this.properties.iterator();
			boolean firstProperty = true;
			while (it.hasNext()) {
				JSONSchemaObject json = it.next();
				if (firstProperty) {
					firstProperty = false;
				} else {
					def.append(",");
				}
				def.append(json.getPropertyDefinition());
			}
			def.append("}");
		}
		
			return def.toString();

		
	}
	public void addProperties(String propertiesString) {
		// Each call descends through existing children and adds at most one new node: on an empty
		// root "address.street" adds only "address", and a second identical call adds "street"
		// under it.
		String[] propertiesArray = propertiesString.split("\\.");

		boolean arrayProperty = false;
		String realPropertyName;
		
		// A "[]" suffix is stripped from the first segment and marks that node as an array,
		// whether it is new or already present.
		if (propertiesArray[0].endsWith("[]")){
			arrayProperty = true;
			realPropertyName = propertiesArray[0].substring(0, propertiesArray[0].length()-2);
		} else {
			realPropertyName = propertiesArray[0];
		}
		
		Iterator<JSONSchemaObject> it = this.properties.iterator();

		while (it.hasNext()) {
			JSONSchemaObject property = it.next();
			
			if (realPropertyName.equals(property.getName())) {
				StringBuffer buf = new StringBuffer();

			// Rejoins the remaining segments with dots, so "a.b.c" passes "b.c" to the matching
			// child "a".
			for (int i=1; i< propertiesArray.length; i++) {
				if (i !=1) {
					buf.append(".");
				}
				buf.append(propertiesArray[i]);
			}
				
			if (buf.length() != 0) {
				property.addProperties(buf.toString());
				}
			if (arrayProperty) {
				property.setType("array");
				}

			return;
				
			}
		}
		
		JSONSchemaObject property = new JSONSchemaObject();
		
		property.setName(realPropertyName);
		
		if (arrayProperty) {
			property.setType("array");
		}
		
		this.properties.add(property);
		
		
	}
}
