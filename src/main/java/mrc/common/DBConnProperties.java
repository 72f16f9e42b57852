/*
 * Holds one database's connection settings in public mutable fields, serializable for transfer or
 * storage, and prints as its dbName.
 */
package mrc.common;

import java.io.Serializable;

public class DBConnProperties implements Serializable {

	public String dbName;
	public String HostIP;
	public String port;
	public String sid;
	public int dbtype;
	public int dbNumEncode;
	
	public String description = "";
	public String HostIPDsp = "";
	public String HostIPCoded = "";
	public String portDsp = "";
	public String portCoded = "";

	@Override
	public String toString() {
		// Returns dbName alone, which is null until assigned.
		return dbName;
	}
}
