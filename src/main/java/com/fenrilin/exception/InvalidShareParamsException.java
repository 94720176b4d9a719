/*
 * Checked exception with the four usual Exception constructors and no state of its own.
 * GeneralPlatform.getUrl catches it from BSUtils.buildUrl, logs it and returns null.
 */
package com.fenrilin.exception;

public class InvalidShareParamsException extends Exception {
	
	private static final long serialVersionUID = -4281052455185327140L;

	public InvalidShareParamsException() {
		
	}

	public InvalidShareParamsException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public InvalidShareParamsException(String detailMessage) {
		super(detailMessage);
	}

	public InvalidShareParamsException(Throwable throwable) {
		super(throwable);
	}

}
