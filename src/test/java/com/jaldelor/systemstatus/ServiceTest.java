/*
 * Tests Service against a local HTTP server, and against derby.properties files written into an
 * empty temporary root.
 */
package com.jaldelor.systemstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class ServiceTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void mpowerIsUpWhenMrcWebGuiAnswers() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Only paths under /mrcwebgui/ reach this handler, which answers 200 with no body (length
		// -1).
		server.createContext("/mrcwebgui/", exchange -> {
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		String hostURL = "http://localhost:" + server.getAddress().getPort();
		Service service = new Service(folder.getRoot().getPath());
		try {
			assertTrue(service.isMpowerUp(hostURL));
			// This probes /other/mrcwebgui/, which no context handles, so the server answers 404.
			assertFalse(service.isMpowerUp(hostURL + "/other"));
		} finally {
			server.stop(0);
		}
		// After stop the connection is refused, which is an IOException, so the probe reports
		// down.
		assertFalse(service.isMpowerUp(hostURL));
	}

	@Test
	public void serverModeConfigComesFromDerbyProperties() throws Exception {
		Service service = new Service(folder.getRoot().getPath());
		// With no derby.properties present, the defaults give localhost and port 1527.
		assertEquals("jdbc:derby://localhost:1527/", service.getDerbyServerModeConnectionConfig().getConnectionString());

		File bin = folder.newFolder("derby", "bin");
		try (Writer w = new FileWriter(new File(bin, "derby.properties"))) {
			// The unparseable port is left at 0, which shows in the connection string and makes
			// the config invalid; the same Service rereads the file on each call.
			w.write("derby.drda.host=dbhost\nderby.drda.portNumber=none\n");
		}
		DerbyDatabase.ServerModeConnectionConfig config = service.getDerbyServerModeConnectionConfig();
		assertEquals("jdbc:derby://dbhost:0/", config.getConnectionString());
		assertFalse(config.getIsValid());
	}
}
