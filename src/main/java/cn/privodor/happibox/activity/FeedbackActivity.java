/*
 * Collects a feedback message, typed or dictated, and sends it to the server through FeedbackTask.
 * onCreate binds the widgets and creates the speech recognizer dialog, then wires the buttons.
 * Pressing submit checks the text, starts the task and shows a non-cancelable progress dialog.
 * Each of the task's four callbacks shows a toast and dismisses that dialog. The last text the
 * server accepted is kept in mSentMessage, so submitting the same text again only shows a notice
 * instead of sending it twice.
 */
package cn.privodor.happibox.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import cn.privodor.happibox.common.Util;
import cn.privodor.happibox.task.FeedbackTask;
import cn.brivotor.recollection.R;

import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechError;
import com.iflytek.ui.RecognizerDialog;
import com.iflytek.ui.RecognizerDialogListener;

import java.util.ArrayList;

/**
 * 该Activity实现用户反馈功能。
 *
 */
public class FeedbackActivity extends Activity {
	
	
	private EditText mFeedback; // 用户反馈的内容。
	private Button bFeedback;
	private Button bCancelButton;
	/**
	 * Text of the last feedback the server accepted; it stays null until the first success and no
	 * failure callback changes it.
	 */
	private String mSentMessage;
	
	private ImageButton bVoiceInput;
	private RecognizerDialog isrDialog;
	private ProgressDialog mProgressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_us);
		initWidget();
		addListener();
		showFeedbackInfo();
	}
	
	/**
	 * Must run before addListener, which dereferences these fields; the recognizer dialog is built
	 * once here and reused on every voice-button press.
	 */
	private void initWidget(){
		mFeedback = (EditText) findViewById(R.id.suggestion_content);
		bVoiceInput = (ImageButton) findViewById(R.id.voice_input_feedback);
		bFeedback = (Button) findViewById(R.id.commit_suggestion);
		bCancelButton = (Button) findViewById(R.id.cancel_button);
		
		// 语音识别
		isrDialog = new RecognizerDialog(this, "appid=YOUR_APP_ID");
		isrDialog.setEngine("sms", null, null);
	}
	
	/**
	 * Resolves a string resource through Util.getLocaleString, passing the application context
	 * rather than the activity.
	 */
	private String rString(int id){
		return Util.getLocaleString(getApplicationContext(), id);
	}
	
	/**
	 * Start a new task to send feedback to server.
	 */
	private void sendFeedback(final String message){
		// A new task is built for every send, so each submit runs its own instance with its own
		// listener.
		final FeedbackTask feedbackTask = new FeedbackTask(FeedbackActivity.this, message);
		feedbackTask.setFeedbackListener(new FeedbackTask.FeedbackListener() {
			
			@Override
			public void onSuccess() {
				Util.toastLong(FeedbackActivity.this, rString(R.string.sent));
				if(mProgressDialog!=null)
					mProgressDialog.dismiss();
				// Set only on success, so the same text can still be retried after a timeout,
				// connection failure or server error.
				mSentMessage = message;
			}
			
			@Override
			public void onConnectionFail() {
				Util.toastLong(FeedbackActivity.this, rString(R.string.connection_failed_please_check_network));
				if(mProgressDialog!=null)
					mProgressDialog.dismiss();
			}
			
			@Override
			public void onFeedbackError(String errMessage) {
				Util.toastLong(FeedbackActivity.this, errMessage);
				if(mProgressDialog!=null)
					mProgressDialog.dismiss();
			}
			
			@Override
			public void onConnectionTimeout() {
				Util.toastLong(FeedbackActivity.this, rString(R.string.connection_timeout));
				if(mProgressDialog!=null)
					mProgressDialog.dismiss();
			}
		});
		feedbackTask.execute();
	}
	
	private void addListener(){
		bVoiceInput.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				RecognizerDialogListener recoListener = new RecognizerDialogListener() {

					@Override
					public void onResults(ArrayList<RecognizerResult> results,
							boolean isLast) {
						// Only the first candidate of each result batch is used, and it is
						// appended after whatever text is already in the field.
						mFeedback.append(results.get(0).text);
					}
					
					@Override
					public void onEnd(SpeechError error) {
					}
				};
				isrDialog.setListener(recoListener);
				isrDialog.show();
			}
		});
		bFeedback.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final String message = mFeedback.getText().toString();
				// Only the exact empty string is rejected; whitespace such as " " is not equal to
				// "" and is sent.
				if(message.equals("")){
					Util.toastShort(FeedbackActivity.this, rString(R.string.feedback_text_required));
				}else if(mSentMessage != null 
						&& message.equals(mSentMessage)){
					Util.toastShort(FeedbackActivity.this, rString(R.string.feedback_sent));
				}else{
					sendFeedback(message);
					showProgressDialog();
				}
			}
		});
		bCancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FeedbackActivity.this.finish();
			}
		});
	}
	
	private void showProgressDialog(){
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(rString(R.string.sending));
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}
	
	/**
	 * Empty; onCreate calls it last and it has no effect.
	 */
	private void showFeedbackInfo(){
	}
}
