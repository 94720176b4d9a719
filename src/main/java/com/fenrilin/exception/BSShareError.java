/*
 * Checked exception whose constructors each pass an optional message and cause straight to
 * Exception; it adds no state of its own.
 */
package com.fenrilin.exception;

public class BSShareError extends Exception {

	private static final long serialVersionUID = -5194772296473440605L;

	public BSShareError() {
		
	}

	public BSShareError(String detailMessage) {
		super(detailMessage);

	}

	public BSShareError(Throwable throwable) {
		super(throwable);

	}

	public BSShareError(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);

	}

}
