// Stand-in for com.iflytek.ui.RecognizerDialogListener of the iFlytek MSC SDK (speech
// recognition): receives the texts recognized by a RecognizerDialog, then the end of the session.
package com.iflytek.ui;

import java.util.ArrayList;

import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechError;

public interface RecognizerDialogListener {
	void onResults(ArrayList<RecognizerResult> results, boolean isLast);

	/** error is null when the session ended normally. */
	void onEnd(SpeechError error);
}
