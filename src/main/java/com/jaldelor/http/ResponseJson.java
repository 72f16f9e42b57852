package com.jaldelor.http;

/**
 * The JSON answer of a resource: a status, a message and the data.
 */
public class ResponseJson {
	private final String status;
	private final String message;
	private final Object data;

	public ResponseJson(String status, String message, Object data) {
		this.status = status;
		this.message = message;
		this.data = data;
	}

	public String getStatus() {
		return this.status;
	}

	public String getMessage() {
		return this.message;
	}

	public Object getData() {
		return this.data;
	}
}
