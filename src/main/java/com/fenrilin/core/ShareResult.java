package com.fenrilin.core;

/**
 * Outcome of one share. The result is the platform's reply (a String), a platform error object,
 * or null. It travels only inside in-process Messages, so it is not Parcelable.
 */
public class ShareResult {

	private boolean success;

	private Object result;

	public ShareResult() {
	}

	public ShareResult(boolean success, Object result) {
		this.success = success;
		this.result = result;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public void setResult(Object result) {
		this.result = result;
	}

	@Override
	public String toString() {
		return "ShareResult [success=" + success + ", result=" + result + "]";
	}
}
