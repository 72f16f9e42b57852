/*
 * Tests that ToolProperties takes server mode only from derby.mode, sorts its keys and tolerates a
 * missing file. It also tests that XmlFile tells well-formed, malformed and missing files apart.
 */
package com.jaldelor.systemstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ToolPropertiesAndXmlFileTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Each call writes a new temporary file and returns its path.
	 */
	private String write(String content) throws IOException {
		File file = folder.newFile();
		try (Writer w = new FileWriter(file)) {
			w.write(content);
		}
		return file.getPath();
	}

	@Test
	public void derbyModeIsServerOnlyWhenSaid() throws Exception {
		// "Server" differs in case from "server" and still selects SERVER. Keys written out of
		// order come back sorted.
		ToolProperties server = new ToolProperties(write("derby.mode=Server\nb=2\na=1\n"));
		assertEquals(ToolProperties.DerbyMode.SERVER, server.getDerbyMode());
		assertEquals("[a, b, derby.mode]", server.getProperties().keySet().toString());
		assertEquals(ToolProperties.DerbyMode.EMBEDDED, new ToolProperties(write("derby.mode=embedded\n")).getDerbyMode());
		ToolProperties missing = new ToolProperties(new File(folder.getRoot(), "tool.properties").getPath());
		assertFalse(missing.getExists());
		assertEquals(ToolProperties.DerbyMode.EMBEDDED, missing.getDerbyMode());
	}

	@Test
	public void xmlFileIsWellFormedMalformedOrMissing() throws Exception {
		// The DOCTYPE names a DTD that does not exist. Because XmlFile turns off the loading of
		// external DTDs, the file still counts as well-formed.
		XmlFile wellFormed = new XmlFile(write("<!DOCTYPE web-app SYSTEM \"absent.dtd\"><web-app><a/></web-app>"));
		assertTrue(wellFormed.getIsValid());

		// The unclosed <a> makes the parse fail, so the file exists but is not valid, and it keeps
		// the parser's message.
		XmlFile malformed = new XmlFile(write("<web-app><a></web-app>"));
		assertTrue(malformed.getExists());
		assertFalse(malformed.getIsValid());
		assertNotNull(malformed.getError());

		XmlFile missing = new XmlFile(new File(folder.getRoot(), "web.xml").getPath());
		assertFalse(missing.getExists());
		// A missing file is never parsed, so it is neither found nor valid.
		assertFalse(missing.getIsValid());
	}
}
