/*
 * A checked exception that offers the four standard Exception constructors for message and cause,
 * and adds no state or behaviour of its own.
 */
package com.dalravex.wally;

public class BleServiceNotStartedException extends Exception {
	public BleServiceNotStartedException() {
	}

	public BleServiceNotStartedException(String detailMessage) {
		super(detailMessage);
	}

	public BleServiceNotStartedException(Throwable throwable) {
		super(throwable);
	}

	public BleServiceNotStartedException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
