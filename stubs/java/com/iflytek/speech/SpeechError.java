// Stand-in for com.iflytek.speech.SpeechError of the iFlytek MSC SDK (speech recognition): why a
// recognition session ended without success.
package com.iflytek.speech;

public class SpeechError extends Exception {
	private static final long serialVersionUID = 1L;

	/** The SDK's code for "no network connection". */
	public static final int ERROR_NO_NETWORK = 20001;

	private final int mErrorCode;

	public SpeechError(int errorCode, String errorDesc) {
		super(errorDesc);
		mErrorCode = errorCode;
	}

	public int getErrorCode() {
		return mErrorCode;
	}
}
