/*
 * Reads a serialized license Vector from a file and exposes its title, date text, type, expiry
 * flag and the database entries it grants. When the file holds at least twelve elements,
 * parseLicense reads fixed positions: 0 title, 1 date text, 3 start date, 8 duration, 9 connection
 * properties and 10 per-database day strings. A missing, short or unreadable file does not throw;
 * it leaves the type UNKNOWN or INVALID with an explanatory title. Each Entry gets a sequence
 * number within its type, which getDerbyName combines with dbNames to form a database name.
 */
package com.jaldelor.systemstatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import mrc.common.DBConnProperties;

import org.apache.commons.codec.binary.Base64;

public final class License {
	private final String filename;
	private final boolean exists;
	private String title;
	private String licenseDateInformation = "";
	private Type type;
	private boolean hasExpired = false;
	private final List<Entry> entries;
	private Map<String, Integer> entryLicensedDaysMap;

	/**
	 * Indexed by the decoded database type, so each name must keep its position for getDerbyName
	 * to find it.
	 */
	private static final String[] dbNames = new String[] {
			"as400_local", 
			"as400_remote", 
			"ms_access", 
			"ms_sqlserver",
			"oracle",
			"db2_net",
			"db2_app",
			"mysql",
			"postgresql",
			"progress",
			"hsqldb",
			"derby",
			"hadoop",
			"advantage"
	};
	
	public static class Entry {
		String name;
		String description;
		String host;
		String port;
		int dbType;
		int seq;
		int licensedDays;
		boolean hasExpired;
		
		public String getName() {
			return this.name;
		}
		
		public String getDescription() {
			return this.description;
		}
		
		public String getHost() {
			return this.host;
		}
		
		public String getPort() {
			return this.port;
		}
		
		public int getDbType() {
			return this.dbType;
		}
		
		public int getSeq() {
			return this.seq;
		}
		
		public int getLicensedDays() {
			return this.licensedDays;
		}
		
		public boolean getHasExpired() {
			return this.hasExpired;
		}
		
		/**
		 * Example: dbType 11 (derby) with seq 2 gives mrcdb_derby2; any type outside 0 to 13 gives
		 * Unknown.
		 */
		public String getDerbyName() {
			if (dbType < 0 || 
				dbType >= dbNames.length) {
				return "Unknown";
			}
			
			return String.format("mrcdb_%s%d", dbNames[dbType], seq);
		}
		
		@Override
		public String toString() {
			return String.format("Name: %s Description: %s Host: %s Port: %s", this.name, this.description, this.host, this.port);
		}
	}

	enum Type {
		PERMANENT,
		TEMPORARY,
		UNKNOWN,
		INVALID,
		ANNUAL
	}

	public License(String licenseFilepath) {
		this.filename = licenseFilepath;
		// entries is always created, so getEntries never returns null, even for a missing or
		// invalid file.
		this.exists = checkLicenseFileExists();
		this.entries = new ArrayList<>();
		
		if (this.exists) {
			Vector<Object> licenseVector = null;
		    ObjectInputStream in = null;
		    
		    try {
		    	in = new ObjectInputStream(new FileInputStream(filename));
				// Unchecked cast: if the file holds something other than a Vector, a
				// ClassCastException follows and the catch below marks the license INVALID.
				licenseVector = (Vector<Object>)in.readObject();

				if (licenseVector.size() >= 12) {
					parseLicense(licenseVector);
				} else {
				    	this.title = "Invalid License: Too few components";
				    	this.type = Type.INVALID;
				}
			} catch (Exception e) {
		    	e.printStackTrace();
		    	this.title = String.format("Invalid License: %s%nCause: %s", e.getMessage(), e.getCause());
		    	this.type = Type.INVALID;
			} finally {
				if(in != null){
			    	try{in.close();}
			    	catch (Exception e){}
			    }
			}
		} else {
			this.title = "License file not found in default location.";
			this.type = Type.UNKNOWN;
		}
	}
	
	private boolean checkLicenseFileExists() {
		File f = new File(this.filename);
		return f.exists();
	}
	
	private void parseLicense(Vector<Object> vec) {
		this.title = (String) vec.get(0);
		this.licenseDateInformation = (String) vec.get(1);
		
		// get the license duration (in days)
		// permanent license is 39483 or 202797
		String days = (String) vec.get(8);
		// Any other duration makes the license TEMPORARY; a non-numeric value then throws in
		// checkExpiryDate, and the constructor marks the license INVALID.
		if ("39483".equals(days) ||
			"202797".equals(days)) {
			this.type = Type.PERMANENT;
		} else  {
			this.type = Type.TEMPORARY;
			String licenseDate = (String) vec.get(3);
			this.hasExpired = checkExpiryDate(days, licenseDate);
		}
		
		// get the list of installed databases			
		buildEntryLicensedDaysMap(vec);
		// buildEntryLicensedDaysMap has just filled the map that this loop reads, so the two steps
		// must stay in this order.
		Map<Integer, Integer> seqMap = new HashMap<>(); // Map database type to an incrementing sequence.
		Vector<Object> v = (Vector<Object>) vec.get(9);
		for (int i=0; i<v.size();i++) {
			Object item = v.get(i);
			if (item instanceof DBConnProperties) {
				DBConnProperties p = (DBConnProperties) item;
				Entry dbEntry = new Entry();
				dbEntry.name = p.dbName;
				dbEntry.description = p.description;
				dbEntry.host = p.HostIPDsp;
				System.out.printf("Postion %d: %s %s %s %n", i, dbEntry.name, dbEntry.description, dbEntry.host);
				dbEntry.port = p.portDsp;
				// Example: a dbNumEncode of 2565 gives (2565 - 123) / 222 = 11, the derby slot in
				// dbNames; integer division drops any remainder.
				dbEntry.dbType = (p.dbNumEncode - 123) / 222;
				
				int dbType = (p.dbNumEncode - 123) / 222;
				Integer seq = seqMap.get(dbType);
				// Sequences start at 1 for each type and follow file order, so two derby entries
				// get seq 1 and 2.
				dbEntry.seq = (seq == null ? 1 : seq + 1);
				seqMap.put(dbType, dbEntry.seq);
				
				// Must match the text before -Z in a day string, which has the form type:host, for
				// example 11:10.0.0.5.
				String k = String.format("%d:%s", dbType, p.HostIPDsp);
				int licensedDays = 99999; // default when the entry has no licensed days
				try {
					// When the key is absent, unboxing the null result throws, and the catch keeps
					// the default of 99999.
					licensedDays = entryLicensedDaysMap.get(k);
				} catch (NullPointerException npe) {
				}
				
				dbEntry.licensedDays = licensedDays;

				// Entries with either permanent value never expire; all others are checked with a
				// 30-day margin beyond their licensed days.
				if (licensedDays == 39483 ||
					licensedDays == 202797) {
					dbEntry.hasExpired = false;
				} else {
					String licenseDate = (String) vec.get(3);
					dbEntry.hasExpired = checkEntryExpiryDate(licensedDays, licenseDate);
				}
				
				entries.add(dbEntry);
			}
		}	
	}
	
	private boolean checkExpiryDate(String days, String date) {
		// Get the starting date of the license
		long startDateInMilliseconds = Long.parseLong(date) + 123456789;
		// Get the current date
  	  	long todayDateInMilliseconds = new GregorianCalendar().getTime().getTime();
  	  	
  	  	// get the milliseconds passed subtracting start date from current date
  	  	// convert milliseconds to days by dividing with 86400000
  	  	long daysPassed = (todayDateInMilliseconds - startDateInMilliseconds) / 86400000;
  	  	
  	  	// Example: a duration of 2030 gives 2030 / 203 = 10, so the license expires once more than
  	  	// 10 whole days have passed since the adjusted start.
  	  	long licensedDays = Long.parseLong(days) / 203;

  	  	// If more days have passed than the licensed days, return true, else false
  	  	if (daysPassed > licensedDays) {
			return true; // license has expired
		} else {
			return false; // license is valid
		}

	}
	
	private boolean checkEntryExpiryDate(int days, String date) {
		// Get the starting date of the license
		long startDateInMilliseconds = Long.parseLong(date) + 123456789;
		// Get the current date
  	  	long todayDateInMilliseconds = new GregorianCalendar().getTime().getTime();
  	  	
  	  	// get the milliseconds passed subtracting start date from current date
  	  	// convert milliseconds to days by dividing with 86400000
  	  	long daysPassed = (todayDateInMilliseconds - startDateInMilliseconds) / 86400000;
  	  	
  	  	// Unlike checkExpiryDate, the day count is used as given and is only compared after adding
  	  	// a 30-day margin.
  	  	long licensedDays = days;

  	  	// If more days have passed than the licensed days plus 30, return true, else false
  	  	if (daysPassed > (licensedDays + 30)) {
			return true; // license has expired
		} else {
			return false; // license is valid
		}

	}

	/**
	 * A string is used only if -Z appears after its first character and it contains a colon. The
	 * text after -Z is Base64-decoded into a day count, and the text before -Z becomes the key.
	 * Strings that fail to decode or parse are skipped, and a later duplicate key overwrites an
	 * earlier one.
	 */
	private void buildEntryLicensedDaysMap(Vector<Object> vec) {
		entryLicensedDaysMap = new HashMap<>();
		String[] dbipdays = (String[])vec.get(10);
		for (String s : dbipdays){
			System.out.printf("%n==: %s", s);
			int pos = s.indexOf("-Z"),
				pos2 = s.indexOf(":");
		    if (pos > 0 && pos2 > 0) {
		    	try {
		    		String encodedLicensedDays = s.substring(pos + 2).trim();
		    		String decodedLicensedDays = new String(org.apache.commons.codec.binary.Base64.decodeBase64(encodedLicensedDays));
		    		int days = Integer.parseInt(decodedLicensedDays);
		    		
		    		String k = s.substring(0, pos);
		    		entryLicensedDaysMap.put(k, days);
				} catch (Exception e) {}
		    }
		}
	}

	public String getFilename() {
		return this.filename;
	}

	public boolean getExists() {
		return this.exists;
	}
	
	public String getTitle() {
		return this.title;
	}
	
	public String getDateInformation() {
		return this.licenseDateInformation;
	}
	
	public Type getType() {
		return this.type;
	}
	
	public boolean getHasExpired() {
		return this.hasExpired;
	}
	
	/**
	 * Returns the live list, so changes made by callers alter this license's entries.
	 */
	public List<Entry> getEntries() {
		return this.entries;
	}

}
