/*
 * Stand-in for the SQL to XML class of the maker's XML toaster engine, which no package registry
 * serves: runs the one query of an .stx script and returns its rows as XML.
 */
package com.rentevio.xmltoaster;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.List;
import java.util.Properties;

import org.jdom.Document;
import org.jdom.Element;

public class SQLtoXML {

	private String rootDirectory;
	private ScriptStatement statement;
	private Connection connection;
	private Properties parameters = new Properties();
	private String returnMessage = "";

	public void setRootDirectory(String rootDirectory) {
		this.rootDirectory = rootDirectory;
	}

	/**
	 * Reads the query from the file of this name in the root directory.
	 */
	public void setSQLFromFile(String name) throws Exception {
		List<ScriptStatement> statements = ScriptStatement.parse(ScriptStatement.readFile(rootDirectory, name), false);
		if (statements.isEmpty()) {
			throw new Exception("The script [" + name + "] holds no query.");
		}
		statement = statements.get(0);
	}

	public void setDatabaseConnection(Connection connection) {
		this.connection = connection;
	}

	public void setParameter(String name, String value) {
		parameters.setProperty(name, value);
	}

	public void clearParameters() {
		parameters.clear();
	}

	public String getReturnMessage() {
		return returnMessage;
	}

	/**
	 * One rows element a row under a result root, one element a column named by its label. A
	 * label xml:{a.b.c} names the root a and puts the value at b/c in the row.
	 *
	 * @return the document, or null with the reason in getReturnMessage
	 */
	public Document makeXML() {
		returnMessage = "";
		Element root = new Element("result");
		try (PreparedStatement query = connection.prepareStatement(statement.sql)) {
			for (int i = 0; i < statement.placeholders.size(); i++) {
				query.setString(i + 1, ScriptStatement.parameterValue(statement.placeholders.get(i), parameters));
			}
			ResultSet results = query.executeQuery();
			ResultSetMetaData columns = results.getMetaData();
			while (results.next()) {
				Element row = new Element("rows");
				root.addContent(row);
				for (int column = 1; column <= columns.getColumnCount(); column++) {
					String label = columns.getColumnLabel(column);
					Element parent = row;
					if (label.startsWith("xml:{") && label.endsWith("}")) {
						String[] path = label.substring(5, label.length() - 1).split("\\.");
						root.setName(path[0]);
						for (int depth = 1; depth < path.length - 1; depth++) {
							if (parent.getChild(path[depth]) == null) {
								parent.addContent(new Element(path[depth]));
							}
							parent = parent.getChild(path[depth]);
						}
						label = path[path.length - 1];
					}
					String value = results.getString(column);
					parent.addContent(new Element(label).setText(value == null ? "" : value));
				}
			}
			return new Document(root);
		}
		catch (Exception ex) {
			returnMessage = (ex.getMessage() == null) ? ex.toString() : ex.getMessage();
			return null;
		}
	}
}
