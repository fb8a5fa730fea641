/*
 * A checked exception offering only the standard message and cause constructors, with no fields of
 * its own.
 */
package com.dalravex.wally;

public class ContextNullException extends Exception {
	public ContextNullException() {
	}

	public ContextNullException(String detailMessage) {
		super(detailMessage);
	}

	public ContextNullException(Throwable throwable) {
		super(throwable);
	}

	public ContextNullException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
