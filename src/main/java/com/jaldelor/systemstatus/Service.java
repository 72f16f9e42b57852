/*
 * Locates and reads the parts of an m-Power installation under one root folder given at
 * construction, where every file path is the root plus fixed folder names. Each getter builds a
 * fresh model object; XmlFile and ToolProperties read their file when they are built, so repeated
 * calls see the current state of the disk. isMpowerUp probes the web GUI over HTTP.
 * getDerbyServerModeConnectionConfig turns derby.properties into the config whose connection
 * string getDerbyDatabases hands to each DerbyDatabase.
 */
package com.jaldelor.systemstatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Reads the parts of the m-Power installation under its root path.
 */
public class Service {
	private static final int TIMEOUT_MILLISECONDS = 3000;

	private final String mpowerRootPath;

	public Service(String mpowerRootPath) {
		this.mpowerRootPath = mpowerRootPath;
	}

	/**
	 * Example: root "/opt/m" with ("derby", "bin", "derby.properties") gives
	 * "/opt/m/derby/bin/derby.properties" on Unix. The root is used exactly as given.
	 */
	private String path(String... names) {
		return this.mpowerRootPath + File.separator + String.join(File.separator, names);
	}

	private String webappPath(String webapp, String filename) {
		return path("tomcat", "webapps", webapp, "WEB-INF", filename);
	}

	public boolean isMpowerUp(String hostURL) {
		try {
			// hostURL is expected without a trailing slash, because "/mrcwebgui/" is appended
			// directly. Any failure to build the URL, connect or read within the timeouts is an
			// IOException and is reported as down.
			HttpURLConnection c = (HttpURLConnection) new URL(hostURL + "/mrcwebgui/").openConnection();
			c.setConnectTimeout(TIMEOUT_MILLISECONDS);
			c.setReadTimeout(TIMEOUT_MILLISECONDS);
			// Redirects are not followed, so a 3xx answer itself counts as up. Answers from 200 to
			// 399 count as up; 4xx and 5xx do not.
			c.setInstanceFollowRedirects(false);
			int status = c.getResponseCode();
			c.disconnect();
			return status >= 200 && status < 400;
		} catch (IOException e) {
			return false;
		}
	}

	public License getLicense() {
		return new License(webappPath("mrcjava", "license.dat"));
	}

	public ToolProperties getToolProperties() {
		return new ToolProperties(webappPath("mrcwebgui", "tool.properties"));
	}

	public DerbyDatabase.ServerModeConnectionConfig getDerbyServerModeConnectionConfig() {
		Properties derbyProperties = new Properties();
		File f = new File(path("derby", "bin", "derby.properties"));
		// A missing or unreadable file leaves derbyProperties empty, so the defaults below apply:
		// localhost and port 1527.
		if (f.exists()) {
			try (InputStream in = new FileInputStream(f)) {
				derbyProperties.load(in);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		DerbyDatabase.ServerModeConnectionConfig config = new DerbyDatabase.ServerModeConnectionConfig();
		config.url = "jdbc:derby://";
		config.host = derbyProperties.getProperty("derby.drda.host", "localhost");
		try {
			// trim() tolerates spaces around the number. A value such as "none" fails to parse.
			config.port = Integer.parseInt(derbyProperties.getProperty("derby.drda.portNumber", "1527").trim());
		} catch (NumberFormatException e) {
			// left 0, which getIsValid() reports
		}
		config.connectionProperties = "";
		return config;
	}

	public Map<String, DerbyDatabase> getDerbyDatabases(List<License.Entry> entries, boolean isEmbedded, DerbyDatabase.ServerModeConnectionConfig config) {
		Map<String, DerbyDatabase> databases = new LinkedHashMap<>();
		for (License.Entry entry : entries) {
			// Entries are keyed by Derby name, so when two entries share a name the later database
			// replaces the earlier one. config must not be null, because its connection string is
			// built for every entry, even in embedded mode.
			databases.put(entry.getDerbyName(), new DerbyDatabase(entry.getDerbyName(), this.mpowerRootPath, isEmbedded, config.getConnectionString()));
		}
		return databases;
	}

	public XmlFile getMrcJavaWebXmlFile() {
		return new XmlFile(webappPath("mrcjava", "web.xml"));
	}

	public XmlFile getMrcWebGuiWebXmlFile() {
		return new XmlFile(webappPath("mrcwebgui", "web.xml"));
	}

	public XmlFile getMrcJavaSpringContextXmlFile() {
		return new XmlFile(webappPath("mrcjava", "applicationContext.xml"));
	}

	public XmlFile getMrcWebGuiSpringContextXmlFile() {
		return new XmlFile(webappPath("mrcwebgui", "applicationContext.xml"));
	}
}
