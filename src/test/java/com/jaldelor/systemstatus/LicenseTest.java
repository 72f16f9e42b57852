/*
 * Tests how License classifies license files by writing Java-serialized objects into fresh
 * temporary files and reading them back. The sample license from SampleInstallation is read both
 * as written and with its start time changed, to check the expiry of the license and of its
 * entries.
 */
package com.jaldelor.systemstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sample.SampleInstallation;

public class LicenseTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Any serializable object can be written here, which lets a test feed License a String or a
	 * short Vector as well as a proper license.
	 */
	private License read(Object content) throws Exception {
		File file = folder.newFile();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(content);
		}
		return new License(file.getPath());
	}

	/**
	 * Round-trips the sample through a file to get its Vector, so a test can change one component
	 * and pass the result to read.
	 */
	private Vector<Object> sampleVector() throws Exception {
		File file = folder.newFile();
		SampleInstallation.writeLicense(file);
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			@SuppressWarnings("unchecked")
			Vector<Object> v = (Vector<Object>) in.readObject();
			return v;
		}
	}

	@Test
	public void invalidOrMissingFiles() throws Exception {
		License missing = new License(new File(folder.getRoot(), "license.dat").getPath());
		assertFalse(missing.getExists());
		assertEquals(License.Type.UNKNOWN, missing.getType());
		assertEquals("License file not found in default location.", missing.getTitle());

		License notAVector = read("not a vector");
		assertEquals(License.Type.INVALID, notAVector.getType());
		assertTrue(notAVector.getTitle().startsWith("Invalid License: "));

		License tooFew = read(new Vector<>(Arrays.asList("title", "date")));
		assertEquals(License.Type.INVALID, tooFew.getType());
		assertEquals("Invalid License: Too few components", tooFew.getTitle());
		assertTrue(tooFew.getEntries().isEmpty());
	}

	@Test
	public void sampleLicenseHasExpiredWithItsEntries() throws Exception {
		License license = read(sampleVector());
		assertEquals(License.Type.TEMPORARY, license.getType());
		assertTrue(license.getHasExpired());
		assertEquals("Sample Temporary License", license.getTitle());
		// These are pairs of database type and sequence. The two Derby (11) connections are
		// numbered 1 and 2 and the MySQL (7) one is numbered 1, so the numbering runs per type.
		int[][] typeAndSeq = { { 11, 1 }, { 11, 2 }, { 7, 1 } };
		// Every entry gets a Derby name, the MySQL one included.
		String[] derbyNames = { "mrcdb_derby1", "mrcdb_derby2", "mrcdb_mysql1" };
		for (int i = 0; i < 3; i++) {
			License.Entry entry = license.getEntries().get(i);
			assertEquals(typeAndSeq[i][0], entry.getDbType());
			assertEquals(typeAndSeq[i][1], entry.getSeq());
			assertEquals(derbyNames[i], entry.getDerbyName());
			assertEquals(SampleInstallation.LICENSED_DAYS, entry.getLicensedDays());
			assertTrue(entry.getHasExpired());
		}
		assertEquals(3, license.getEntries().size());
	}

	@Test
	public void entriesHaveThirtyDaysOfGrace() throws Exception {
		Vector<Object> v = sampleVector();
		// Example: with LICENSED_DAYS at 30 the start lies 50 days back, and the same 123456789
		// offset that the sample subtracts at index 3 is applied here. Fifty days is past the 30
		// licensed days, so the test expects the license to have expired. It is still within 30
		// days plus 30 more, so the first entry is expected to be still valid.
		long start = System.currentTimeMillis() - (SampleInstallation.LICENSED_DAYS + 20) * 86400000L;
		v.set(3, String.valueOf(start - 123456789));
		License license = read(v);
		assertTrue(license.getHasExpired());
		assertFalse(license.getEntries().get(0).getHasExpired());
	}
}
