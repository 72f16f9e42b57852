/*
 * Checks once, at construction, whether a file exists and parses as XML, and keeps the outcome and
 * any parser message for the getters.
 */
package com.jaldelor.systemstatus;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

public class XmlFile {
	private final String filename;
	private final boolean exists;
	private boolean isValid = false;
	private String error;

	public XmlFile(String filepath) {
		this.filename = filepath;
		this.exists = new File(filepath).exists();
		if (this.exists) {
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// check well-formedness only: no external DTD is fetched
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				factory.newDocumentBuilder().parse(new File(filepath));
				// isValid becomes true only if parse returns. Any exception, including a
				// ParserConfigurationException from setFeature, leaves it false and records its
				// message; for a missing file, error stays null.
				this.isValid = true;
			} catch (Exception e) {
				this.error = e.getMessage();
			}
		}
	}

	public String getFilename() {
		return this.filename;
	}

	public boolean getExists() {
		return this.exists;
	}

	public boolean getIsValid() {
		return this.isValid;
	}

	public String getError() {
		return this.error;
	}
}
