package com.fenrezo.csr.base.abst;

/** The server could not be reached or did not answer with 2xx. */
public class ApiNotAvailableException extends Exception {

	public ApiNotAvailableException(String message, Throwable cause) {
		super(message, cause);
	}
}
