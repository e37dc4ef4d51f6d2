package com.belraria.novacom;

/**
 * A failed novacom command. The error code is negative, as the daemon and the device give it.
 */
public class NovacomException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int errorCode;
	private final String errorMessage;

	public NovacomException(int errorCode, String errorMessage) {
		super(errorMessage);
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
