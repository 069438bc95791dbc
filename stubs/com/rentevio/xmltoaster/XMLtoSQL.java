/*
 * Stand-in for the XML to SQL class of the maker's XML toaster engine, which no package registry
 * serves: runs the statements of an .xts script with values from the posted XML.
 */
package com.rentevio.xmltoaster;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class XMLtoSQL {

	private String rootDirectory;
	private List<ScriptStatement> statements;
	private Connection connection;
	private Properties parameters = new Properties();
	private String inputXML;
	private String scriptMessage = "";
	private Exception lastException;

	public void setRootDirectory(String rootDirectory) {
		this.rootDirectory = rootDirectory;
	}

	/**
	 * Reads the script from the file of this name in the root directory.
	 *
	 * @return false when the file can't be read
	 */
	public boolean setScriptFromFile(String name) {
		try {
			statements = ScriptStatement.parse(ScriptStatement.readFile(rootDirectory, name), true);
			return true;
		}
		catch (Exception ex) {
			lastException = ex;
			return false;
		}
	}

	public void setDatabaseConnection(Connection connection) {
		this.connection = connection;
	}

	public void setParameter(String name, String value) {
		parameters.setProperty(name, value);
	}

	/**
	 * Clears the parameters and the input XML.
	 */
	public void clearParameters() {
		parameters.clear();
		inputXML = null;
	}

	public void setInputXML(String xml) {
		inputXML = xml;
	}

	public String getScriptMessage() {
		return scriptMessage;
	}

	public Exception getLastException() {
		return lastException;
	}

	/**
	 * Runs each statement once for every element that the parent path of its first xml:{...}
	 * placeholder matches, and once if it has none.
	 *
	 * @return result/updated holding the sum of the update counts, or null with the message
	 */
	public Document runScript() {
		scriptMessage = "";
		lastException = null;
		int updated = 0;
		try {
			Document input = null;
			if (inputXML != null) {
				SAXBuilder builder = new SAXBuilder();
				builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				input = builder.build(new StringReader(inputXML));
			}
			for (ScriptStatement statement : statements) {
				String rowPath = null;
				for (String[] placeholder : statement.placeholders) {
					if (placeholder[0] == null) {
						if (input == null) {
							throw new Exception("The script needs input XML for xml:{" + placeholder[1] + "}");
						}
						rowPath = (rowPath != null) ? rowPath : parentPath(placeholder[1]);
					}
				}
				List<Element> rows = (rowPath == null || rowPath.equals("")) ? Collections.<Element>singletonList(null) : select(input, rowPath);
				try (PreparedStatement update = connection.prepareStatement(statement.sql)) {
					for (Element row : rows) {
						for (int i = 0; i < statement.placeholders.size(); i++) {
							String[] placeholder = statement.placeholders.get(i);
							update.setString(i + 1, (placeholder[0] != null) ? ScriptStatement.parameterValue(placeholder, parameters)
									: xmlValue(input, row, rowPath, placeholder[1]));
						}
						updated += update.executeUpdate();
					}
				}
			}
		}
		catch (Exception ex) {
			lastException = ex;
			scriptMessage = (ex.getMessage() == null) ? ex.toString() : ex.getMessage();
			return null;
		}
		return new Document(new Element("result").addContent(new Element("updated").setText(String.valueOf(updated))));
	}

	private static String parentPath(String path) {
		return (path.lastIndexOf('.') == -1) ? "" : path.substring(0, path.lastIndexOf('.'));
	}

	/**
	 * The text of the path's element in this row when the path is under the row's path, else of
	 * its first match in the document; null when there is none.
	 */
	private static String xmlValue(Document input, Element row, String rowPath, String path) {
		if (row != null && parentPath(path).equals(rowPath)) {
			return row.getChildText(path.substring(path.lastIndexOf('.') + 1));
		}
		List<Element> matches = select(input, path);
		return matches.isEmpty() ? null : matches.get(0).getText();
	}

	/**
	 * The elements on a dotted path that starts with the root element's name.
	 */
	private static List<Element> select(Document input, String path) {
		List<String> names = Arrays.asList(path.split("\\."));
		List<Element> found = new ArrayList<Element>();
		if (input.getRootElement().getName().equals(names.get(0))) {
			found.add(input.getRootElement());
		}
		for (String name : names.subList(1, names.size())) {
			List<Element> children = new ArrayList<Element>();
			for (Element element : found) {
				children.addAll(element.getChildren(name));
			}
			found = children;
		}
		return found;
	}
}
