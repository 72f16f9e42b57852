/*
 * Describes one Derby database named by a license entry and queries it over JDBC to list its users
 * and data dictionary schemas. The constructor fixes the file path under derby/bin of the root
 * path and picks the embedded or client driver. select opens a new connection for each query,
 * binds parameters in order, passes each row to a ResultSetProcessor callback and then closes
 * everything. getUsers and getSchemas return an empty list when the database path is absent and
 * null when a query fails, so callers must tell the two apart. ServerModeConnectionConfig builds
 * the URL prefix used in client mode.
 */
package com.jaldelor.systemstatus;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DerbyDatabase {
	private static final String DERBY_CONNECTION_USER = "sa";
	private static final String DERBY_CONNECTION_PASS = "DERBY_PASSWORD_PLACEHOLDER";

	private final String name;
	private final String filepath;
	private final boolean isEmbedded;
	private final String serverModeConnectionString;
	private final String driverClass;
	
	public DerbyDatabase(
			String licensedDatabaseName, 
			String mpowerRootPath, 
			boolean isEmbedded, 
			String serverModeConnectionString) {
		this.name = licensedDatabaseName;
	    // Example: root /opt/app and name mrcdb_derby1 on Unix give
	    // /opt/app/derby/bin/mrcdb_derby1.
	    this.filepath = String.format("%1$s%2$sderby%2$sbin%2$s%3$s", mpowerRootPath, File.separator, this.name);
	    this.isEmbedded = isEmbedded;
	    this.serverModeConnectionString = serverModeConnectionString;
	    this.driverClass = isEmbedded ? "org.apache.derby.jdbc.EmbeddedDriver" : "org.apache.derby.jdbc.ClientDriver";
	}

	public String getName() {
		return this.name;
	}

	public String getFilepath() {
		return this.filepath;
	}

	public boolean getEmbedded() {
		return this.isEmbedded;
	}
	
	/**
	 * Tests only that the path exists on disk; getUsers and getSchemas use it to skip queries when
	 * the path is missing.
	 */
	public boolean getExists() {
		File f = new File(this.filepath);
		return f.exists();
	}
	
	public List<String> getUsers() {
		final List<String> users = new ArrayList<>();
		if (!this.getExists()) return users;
		
		// Each row adds its USRPRF value; if the query fails, null is returned and any users
		// already collected are dropped.
		if (!this.select("Select * From MRCAPPLLIB.MRCPRFIL", (rs, row) -> {
			users.add(rs.getString("USRPRF"));
			System.out.printf("At row %d: Users are %s%n", row, users);
		})) return null;

		return users;
	}
	
	public List<String> getSchemas() {
		final List<String> schemas = new ArrayList<>();
		if (!this.getExists()) return schemas;
		
		if (!this.select("Select SCHEMAID, SCHEMANAME From SYS.SYSSCHEMAS", (rs, row) -> {
			// Runs a nested query for each schema row, so a second connection opens while the
			// outer result set is still open.
			if (isMPowerDataDictionary(rs.getString("SCHEMAID"))) {
				schemas.add(rs.getString("SCHEMANAME"));
			}
		})) return null;
		
		return schemas; 
	}
	
	/**
	 * The callback runs only when a row matches. The flag therefore stays false both when the
	 * schema has no MRCDCT01 table and when the query fails, because the result of select is not
	 * checked.
	 */
	private boolean isMPowerDataDictionary(String schemaId) throws SQLException {
		final boolean[] isMPower = new boolean[1];
		this.select("Select 1 From SYS.SYSTABLES Where SCHEMAID=? and TABLENAME=?", (rs, row) -> {
			System.out.printf("%s is an mPower Data Dictionary", schemaId);
			isMPower[0] = true;
		}, schemaId, "MRCDCT01");
		return isMPower[0];
	}

	private boolean select(String sql, ResultSetProcessor rsp, Object... params) {
		String protocol = this.isEmbedded ? "jdbc:derby:" : this.serverModeConnectionString;
		// create=false makes Derby refuse to create a missing database, so the connection fails
		// instead.
		String connectionUrl = String.format("%s%s;create=false", protocol, this.filepath);
		
		Connection c = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			Class.forName(this.driverClass);
	        c = DriverManager.getConnection(connectionUrl, DERBY_CONNECTION_USER, DERBY_CONNECTION_PASS);
	        if (c != null) {
		        ps = c.prepareStatement(sql);
		        int paramIndex = 1;
	        	for(Object p : params) {
	        		ps.setObject(paramIndex++, p);
	        	}
		        rs = ps.executeQuery();
				int row = 0;
	
			    while (rs.next()) {
					rsp.process(rs, row++);
			    }
			}
		} catch (ClassNotFoundException | SQLException e) {
            // Errors from loading the driver or from SQL, including an SQLException thrown by the
            // row processor, give false; the finally closes the result set, statement and
            // connection in reverse order of opening.
            e.printStackTrace();
            return false;
		} finally {
			try {
				if (rs != null) rs.close();
				if (ps != null) ps.close();
				if (c != null) c.close();
			} catch (Exception e) {
				 e.printStackTrace();
			}
		}
		return true;
	}


	/**
	 * Handles one row of a select.
	 */
	interface ResultSetProcessor {
		void process(ResultSet rs, int row) throws SQLException;
	}

	/**
	 * Connection details for Derby in server mode
	 */
	public static final class ServerModeConnectionConfig {
		String url;
		String host;
		int port;
		String connectionProperties;
		
		public String getConnectionString() {
			return String.format("%s%s:%s/%s", this.url, this.host, this.port, this.connectionProperties);
		}
	 	
		/**
		 * Valid means a non-blank url, a non-blank host and a positive port; connectionProperties
		 * is not checked.
		 */
		public boolean getIsValid() {
			if (url		  == null || "".equals(url.trim())  || 
				host 	  == null || "".equals(host.trim()) || 
				port 	  <= 0) {
				return false;
			}
			
			return true;
		}
	}

}
