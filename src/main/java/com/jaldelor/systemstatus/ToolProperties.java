/*
 * Loads a Java properties file once at construction and answers from that snapshot: whether the
 * file exists, a key-sorted copy of all string properties, and the Derby mode taken from
 * derby.mode.
 */
package com.jaldelor.systemstatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class ToolProperties {
	private final String filename;
	private final boolean exists;
	private final Properties properties = new Properties();

	public enum DerbyMode {
		EMBEDDED,
		SERVER
	}

	public ToolProperties(String filepath) {
		this.filename = filepath;
		this.exists = new File(filepath).exists();
		// A missing file or a read error leaves the properties empty, and getDerbyMode then
		// answers EMBEDDED.
		if (this.exists) {
			try (InputStream in = new FileInputStream(filepath)) {
				this.properties.load(in);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public String getFilename() {
		return this.filename;
	}

	public boolean getExists() {
		return this.exists;
	}

	public Map<String, String> getProperties() {
		Map<String, String> sorted = new TreeMap<>();
		for (String key : this.properties.stringPropertyNames()) {
			sorted.put(key, this.properties.getProperty(key));
		}
		return sorted;
	}

	public DerbyMode getDerbyMode() {
		// Only a value equal to "server", ignoring case, selects SERVER. An absent value, an empty
		// one or any other value, such as "embedded", gives EMBEDDED.
		return "server".equalsIgnoreCase(this.properties.getProperty("derby.mode")) ? DerbyMode.SERVER : DerbyMode.EMBEDDED;
	}
}
