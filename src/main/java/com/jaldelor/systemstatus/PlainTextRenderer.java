/*
 * Builds each section of a plain-text status report as a separate string, all in one layout: a
 * heading underlined with as many '=' as it has characters, then one "label: value" line per item.
 * Each public method either takes a model that has already been read (License, ToolProperties, a
 * map of DerbyDatabase, XmlFile) or reads the JVM directly, and all of them share the three static
 * helpers. The class keeps no state, so the sections can be rendered in any order.
 */
package com.jaldelor.systemstatus;

import java.util.Map;
import java.util.TreeMap;

/**
 * Renders the sections of the plain text system status report:
 * a title, a line of '=' as long as it, then "label: value" lines.
 */
public class PlainTextRenderer {

	/**
	 * For "License" this gives "License\n=======\n". The builder is returned still open so that
	 * callers can append lines after it.
	 */
	private static StringBuilder title(String title) {
		StringBuilder sb = new StringBuilder(title).append("\n");
		for (int i = 0; i < title.length(); i++) {
			sb.append('=');
		}
		return sb.append("\n");
	}

	/**
	 * Values go through StringBuilder.append(Object), so null prints as "null" and a list prints
	 * in its toString form, such as "[ADMIN, DEVELOPER]".
	 */
	private static StringBuilder line(StringBuilder sb, String label, Object value) {
		return sb.append(label).append(": ").append(value).append("\n");
	}

	private static String lines(String title, Map<?, ?> values) {
		StringBuilder sb = title(title);
		// Copying into a TreeMap sorts the entries by key so the section has a stable order. This
		// needs keys that compare with each other, as the String keys of system properties and
		// environment variables do.
		for (Map.Entry<?, ?> e : new TreeMap<>(values).entrySet()) {
			line(sb, String.valueOf(e.getKey()), e.getValue());
		}
		// Only these sections end with a blank line; the other render methods stop right after
		// their last line.
		return sb.append("\n").toString();
	}

	public String renderLicense(License license) {
		StringBuilder sb = title("License");
		line(sb, "File", license.getFilename());
		line(sb, "Found", license.getExists());
		line(sb, "Title", license.getTitle());
		line(sb, "Date Information", license.getDateInformation());
		line(sb, "Type", license.getType());
		line(sb, "Expired", license.getHasExpired());
		// A blank line goes before each licence entry, so every entry stands as its own block
		// under the header lines.
		for (License.Entry entry : license.getEntries()) {
			sb.append("\n");
			line(sb, "Name", entry.getName());
			line(sb, "Description", entry.getDescription());
			line(sb, "Host", entry.getHost());
			line(sb, "Port", entry.getPort());
			line(sb, "Derby Name", entry.getDerbyName());
			line(sb, "Licensed Days", entry.getLicensedDays());
			line(sb, "Expired", entry.getHasExpired());
		}
		return sb.toString();
	}

	public String renderToolProperties(ToolProperties toolProperties) {
		StringBuilder sb = title("Tool Properties");
		line(sb, "File", toolProperties.getFilename());
		line(sb, "Found", toolProperties.getExists());
		line(sb, "Derby Mode", toolProperties.getDerbyMode());
		// getProperties() returns a copy sorted by key, so these lines follow key order after the
		// fixed lines.
		for (Map.Entry<String, String> e : toolProperties.getProperties().entrySet()) {
			line(sb, e.getKey(), e.getValue());
		}
		return sb.toString();
	}

	public String renderDerbyDatabases(Map<String, DerbyDatabase> derbyDatabases) {
		StringBuilder sb = title("Derby Databases");
		// The separator starts empty, so the first database follows the heading directly and each
		// later one is set off by a blank line. The output follows the map's iteration order,
		// which is insertion order for the LinkedHashMap that Service.getDerbyDatabases builds.
		String separator = "";
		for (DerbyDatabase db : derbyDatabases.values()) {
			sb.append(separator);
			separator = "\n";
			line(sb, "Name", db.getName());
			line(sb, "Path", db.getFilepath());
			line(sb, "Mode", db.getEmbedded() ? "embedded" : "server");
			line(sb, "Exists", db.getExists());
			line(sb, "Users", db.getUsers());
			line(sb, "Data Dictionary Schemas", db.getSchemas());
		}
		return sb.toString();
	}

	public String renderConfigFile(XmlFile xmlFile) {
		// There is no heading here: each file gives only its Path, Found and Well-formed lines,
		// and any heading above them is left to the caller.
		StringBuilder sb = line(new StringBuilder(), "Path", xmlFile.getFilename());
		line(sb, "Found", xmlFile.getExists());
		// A missing file gets no Well-formed line. For a file that failed to parse, the parser's
		// message is printed instead, and that message may be null.
		if (xmlFile.getExists()) {
			line(sb, "Well-formed", xmlFile.getIsValid() ? "yes" : xmlFile.getError());
		}
		return sb.toString();
	}

	public String renderSystemProperties() {
		return lines("System Properties", System.getProperties());
	}

	public String renderEnvironmentVariables() {
		return lines("Environment Variables", System.getenv());
	}

	public String renderMemorySettings() {
		Runtime runtime = Runtime.getRuntime();
		StringBuilder sb = title("Memory Settings");
		// Integer division truncates to whole mebibytes: 1,610,612,736 bytes prints as "1536 MB",
		// and anything under 1 MiB prints as "0 MB".
		line(sb, "Max Memory", runtime.maxMemory() / (1024 * 1024) + " MB");
		line(sb, "Total Memory", runtime.totalMemory() / (1024 * 1024) + " MB");
		line(sb, "Free Memory", runtime.freeMemory() / (1024 * 1024) + " MB");
		return sb.toString();
	}
}
