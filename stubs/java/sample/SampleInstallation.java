package sample;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;
import java.util.Vector;
import java.util.stream.Stream;

import mrc.common.DBConnProperties;

/**
 * Stand-in for the platform installation that preflight.war is deployed into: lays out the
 * sample installation under a root folder, that is the static files of stubs/installation, an
 * expired temporary license file and the Derby databases mrcdb_derby1 and mrcdb_mysql1.
 * Usage: java sample.SampleInstallation ROOT
 */
public final class SampleInstallation {
	public static final int DERBY = 11, MYSQL = 7;
	public static final int LICENSED_DAYS = 30;
	public static final long START_MILLISECONDS = System.currentTimeMillis() - 3L * 365 * 86400000;

	public static void main(String[] args) throws Exception {
		layOut(new File(args[0]).getAbsoluteFile());
	}

	public static void layOut(File root) throws Exception {
		Path from = Paths.get("stubs", "installation");
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				Path to = root.toPath().resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(to);
				} else {
					Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		writeLicense(new File(root, "tomcat/webapps/mrcjava/WEB-INF/license.dat"));
		String derbyBin = new File(root, "derby/bin").getPath() + File.separator;
		createDatabase(derbyBin + "mrcdb_derby1",
				"CREATE TABLE MRCAPPLLIB.MRCPRFIL (USRPRF VARCHAR(10))",
				"INSERT INTO MRCAPPLLIB.MRCPRFIL VALUES ('ADMIN'), ('DEVELOPER')",
				"CREATE TABLE DICTLIB.MRCDCT01 (ID INT)",
				"CREATE TABLE DATALIB.CUSTOMERS (ID INT)");
		createDatabase(derbyBin + "mrcdb_mysql1");
	}

	/** The license as License reads it: a serialized Vector of at least 12 components. */
	public static void writeLicense(File file) throws Exception {
		Vector<Object> connections = new Vector<>();
		connections.add(connection("Derby One", "First Derby database", DERBY, "1527"));
		connections.add(connection("Derby Two", "Second Derby database", DERBY, "1527"));
		connections.add(connection("MySQL One", "MySQL database", MYSQL, "3306"));
		String encodedDays = Base64.getEncoder().encodeToString(String.valueOf(LICENSED_DAYS).getBytes(StandardCharsets.UTF_8));

		Vector<Object> license = new Vector<>();
		license.add("Sample Temporary License");
		license.add("Temporary license for " + LICENSED_DAYS + " days");
		license.add("");
		license.add(String.valueOf(START_MILLISECONDS - 123456789));
		for (int i = 4; i < 8; i++) {
			license.add("");
		}
		license.add(String.valueOf(LICENSED_DAYS * 203));
		license.add(connections);
		license.add(new String[] { DERBY + ":localhost-Z" + encodedDays, MYSQL + ":localhost-Z" + encodedDays });
		license.add("");
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(license);
		}
	}

	private static DBConnProperties connection(String name, String description, int dbType, String port) {
		DBConnProperties p = new DBConnProperties();
		p.dbName = name;
		p.description = description;
		p.HostIPDsp = "localhost";
		p.portDsp = port;
		p.dbtype = dbType;
		p.dbNumEncode = dbType * 222 + 123;
		return p;
	}

	private static void createDatabase(String path, String... statements) throws SQLException {
		try (Connection c = DriverManager.getConnection("jdbc:derby:" + path + ";create=true", "sa", "");
				Statement s = c.createStatement()) {
			for (String sql : statements) {
				s.execute(sql);
			}
		}
		try {
			DriverManager.getConnection("jdbc:derby:" + path + ";shutdown=true");
		} catch (SQLException closed) {
			// Derby answers a database shutdown with an exception
		}
	}
}
