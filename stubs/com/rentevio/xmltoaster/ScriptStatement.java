/*
 * Part of the stand-in XML toaster engine (see Version): one SQL statement of a script, its
 * ${name}, ${name:default} and xml:{a.b.c} placeholders turned into JDBC parameters.
 */
package com.rentevio.xmltoaster;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

class ScriptStatement {

	/** The SQL text with a ? in place of each placeholder. */
	final String sql;

	/** One entry a placeholder, in order: {name, default} for ${...}, {null, path} for xml:{...}. */
	final List<String[]> placeholders;

	private ScriptStatement(String sql, List<String[]> placeholders) {
		this.sql = sql;
		this.placeholders = placeholders;
	}

	static String readFile(String directory, String name) throws Exception {
		return new String(Files.readAllBytes(new File(directory, name).toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Splits the script into statements at each ; outside single quotes. A \ before $ keeps the
	 * $ as text. xml:{...} is a placeholder only where xmlPlaceholders is set.
	 */
	static List<ScriptStatement> parse(String text, boolean xmlPlaceholders) {
		List<ScriptStatement> statements = new ArrayList<ScriptStatement>();
		StringBuilder sql = new StringBuilder();
		List<String[]> placeholders = new ArrayList<String[]>();
		boolean quoted = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			int end = (c == '$' || c == 'x' || c == 'X') ? text.indexOf('}', i) : -1;
			if (c == '\\' && text.startsWith("$", i + 1)) {
				sql.append('$');
				i++;
			}
			else if (text.startsWith("${", i) && end != -1) {
				String[] nameAndDefault = text.substring(i + 2, end).split(":", 2);
				placeholders.add(new String[] { nameAndDefault[0], nameAndDefault.length == 2 ? nameAndDefault[1] : null });
				sql.append('?');
				i = end;
			}
			else if (xmlPlaceholders && text.regionMatches(true, i, "xml:{", 0, 5) && end != -1) {
				placeholders.add(new String[] { null, text.substring(i + 5, end) });
				sql.append('?');
				i = end;
			}
			else if (c == ';' && !quoted) {
				add(statements, sql, placeholders);
				sql = new StringBuilder();
				placeholders = new ArrayList<String[]>();
			}
			else {
				quoted ^= (c == '\'');
				sql.append(c);
			}
		}
		add(statements, sql, placeholders);
		return statements;
	}

	private static void add(List<ScriptStatement> statements, StringBuilder sql, List<String[]> placeholders) {
		if (sql.toString().trim().length() > 0) {
			statements.add(new ScriptStatement(sql.toString().trim(), placeholders));
		}
	}

	/**
	 * The value of a ${...} placeholder: the parameter, else its default.
	 *
	 * @throws Exception naming the placeholder when it has neither
	 */
	static String parameterValue(String[] placeholder, Properties parameters) throws Exception {
		String value = parameters.getProperty(placeholder[0], placeholder[1]);
		if (value == null) {
			throw new Exception("No value for the parameter [" + placeholder[0] + "]");
		}
		return value;
	}
}
