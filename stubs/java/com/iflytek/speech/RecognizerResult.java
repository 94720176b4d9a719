// Stand-in for com.iflytek.speech.RecognizerResult of the iFlytek MSC SDK (speech recognition):
// one recognized text.
package com.iflytek.speech;

public class RecognizerResult {
	public String text;
}
