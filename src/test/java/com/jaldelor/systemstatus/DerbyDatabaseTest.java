/*
 * Checks that DerbyDatabase reads users and data dictionary schemas from the sample Derby
 * database, both embedded and through a Derby network server, and that a database never created
 * gives empty lists. The sample is laid out once for the whole class in a temporary folder.
 */
package com.jaldelor.systemstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import org.apache.derby.drda.NetworkServerControl;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sample.SampleInstallation;

public class DerbyDatabaseTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private static String root;

	@BeforeClass
	public static void layOutInstallation() throws Exception {
		root = folder.getRoot().getPath();
		SampleInstallation.layOut(folder.getRoot());
	}

	private static void assertSample(DerbyDatabase db) {
		assertTrue(db.getExists());
		assertEquals(Arrays.asList("ADMIN", "DEVELOPER"), db.getUsers());
		assertEquals(Arrays.asList("DICTLIB"), db.getSchemas());
	}

	@Test
	public void embeddedReadsUsersAndDataDictionarySchemas() {
		// Embedded mode is given a null connection string.
		assertSample(new DerbyDatabase("mrcdb_derby1", root, true, null));
	}

	@Test
	public void absentDatabaseGivesEmptyLists() {
		DerbyDatabase db = new DerbyDatabase("mrcdb_derby2", root, true, null);
		assertTrue(db.getUsers().isEmpty());
		assertTrue(db.getSchemas().isEmpty());
	}

	@Test
	public void serverModeReadsThroughTheClientDriver() throws Exception {
		int port;
		// Binding port 0 on loopback picks a free port, which is released at once so that the
		// Derby server can take it.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		try (Writer w = new FileWriter(new File(root, "derby/bin/derby.properties"))) {
			// Service reads the host and port from this file, so the config built below points at
			// the server started next.
			w.write("derby.drda.host=localhost\nderby.drda.portNumber=" + port + "\n");
		}
		NetworkServerControl server = new NetworkServerControl(InetAddress.getLoopbackAddress(), port);
		server.start(null);
		try {
			// ping fails until the server accepts connections. 51 tries 100 ms apart give it about
			// five seconds before the last failure is rethrown.
			for (int i = 0; ; i++) {
				try {
					server.ping();
					break;
				} catch (Exception notYet) {
					if (i == 50) throw notYet;
					Thread.sleep(100);
				}
			}
			DerbyDatabase.ServerModeConnectionConfig config = new Service(root).getDerbyServerModeConnectionConfig();
			assertSample(new DerbyDatabase("mrcdb_derby1", root, false, config.getConnectionString()));
		} finally {
			// shutdown runs even when an assertion fails, so the server does not outlive the test.
			server.shutdown();
		}
	}
}
