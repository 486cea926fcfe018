/*
 * An HTTP error answer from the server, carrying its status code alongside the message text.
 */
package com.talratia.server;

/**
 * An error answer from the check-in server: its HTTP status code and the server's message.
 */
public class ServerException extends Exception {
	private final int code;

	public ServerException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
