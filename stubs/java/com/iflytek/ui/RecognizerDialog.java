// Stand-in for com.iflytek.ui.RecognizerDialog of the iFlytek MSC SDK (dictation through iFlytek's
// speech recognition service). The service cannot be reached from here: show() ends the session at
// once through the listener's onEnd with a SpeechError, on the UI thread, as the SDK reports a
// session that could not reach its server; no text is ever delivered.
package com.iflytek.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.iflytek.speech.SpeechError;

public class RecognizerDialog extends Dialog {
	private final String mInitParams;
	private String mEngine;
	private RecognizerDialogListener mListener;

	public RecognizerDialog(Context context, String initParams) {
		super(context);
		mInitParams = initParams;
	}

	public void setEngine(String engine, String params, String grammar) {
		mEngine = engine;
	}

	public void setListener(RecognizerDialogListener listener) {
		mListener = listener;
	}

	@Override
	public void show() {
		final RecognizerDialogListener listener = mListener;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onEnd(new SpeechError(SpeechError.ERROR_NO_NETWORK,
							"speech service unreachable (" + mInitParams + ", engine " + mEngine + ")"));
				}
			}
		});
	}
}
