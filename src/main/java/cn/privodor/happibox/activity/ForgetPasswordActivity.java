/*
 * Sends a password-recovery request for the e-mail the user typed and reports the server's answer
 * in a message dialog. Submit first checks connectivity through NetworkManager, then runs
 * ForgetPasswordTask. Its onPreExecute disables the button, copies the e-mail and shows a spinner.
 * doInBackground sends the address as the findback_login_password API call, and onPostExecute maps
 * errCode to a failure or success message. Dismissing a success dialog finishes the activity.
 */
package cn.privodor.happibox.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import cn.privodor.happibox.common.NetworkManager;
import cn.privodor.happibox.common.Util;
import cn.privodor.happibox.task.APIRequest;
import cn.privodor.happibox.widget.MsgDialog;
import cn.brivotor.recollection.R;

import org.json.JSONObject;

public class ForgetPasswordActivity extends Activity {
	private EditText mLoginEmail;
	private Button bSubmit;
	private Button bCancel;
	/**
	 * Created in init; an AsyncTask instance can execute only once, so a finished one is replaced
	 * on the next submit.
	 */
	private ForgetPasswordTask mForgetPasswordTask;
	/**
	 * Copied from the input on the UI thread in onPreExecute, so doInBackground reads a plain
	 * string instead of touching the EditText.
	 */
	private String mEmailAddress;
	/**
	 * Created on first use and then reused; showMsg replaces its dismiss listener each time, so
	 * only the latest success flag decides whether closing it finishes the activity.
	 */
	private MsgDialog mDialog;
	private NetworkManager nm;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forget_password);
		init(savedInstanceState);
		addListener();
	}
	
	private void init(Bundle savedInstanceState){
		nm = NetworkManager.getInstance(this);
		mLoginEmail = (EditText)findViewById(R.id.forget_email_input);		// 忘记密码的邮箱
		bSubmit = (Button)findViewById(R.id.forget_email_submit_button);	// 提交忘记密码请求
		bCancel = (Button)findViewById(R.id.forget_email_cancel_button);
		mForgetPasswordTask = new ForgetPasswordTask();
	}
	
	/**
	 * 添加监听器
	 */
	private void addListener(){
		bSubmit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View argv) {
				submitForgetEmail();
			}
		});
		
		bCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View argv) {
				finish();
			}
		});
	}
	
	/**
	 * 自定义消息对话框
	 * @param message
	 * @param success_flag
	 */
	private void showMsg(String message, final boolean success_flag){
		if(mDialog == null){
			mDialog = new MsgDialog(ForgetPasswordActivity.this, R.style.dialog); 
		}
		
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){

			@Override
			public void onDismiss(DialogInterface dialog) {
				// With success_flag true, dismissing the dialog closes this screen; a failure
				// leaves the user on the form to correct the address.
				if(success_flag){
					finish();
				}
			}
			
		});
		
		if(success_flag){
			mDialog.showSuccess(message);
		}else{
			mDialog.showFail(message);
		}
	}
	
	private void showSuccess(String message){
		showMsg(message, true);
	}
	private void showFail(String message){
		showMsg(message, false);
	}
	
	private String rString(int id){
		return Util.getLocaleString(getApplicationContext(),id);
	}
	
	private void submitForgetEmail(){
		// Checked before touching the task, so an offline tap shows no_network and never starts a
		// request.
		if(nm.isOffline()){
			showFail(rString(R.string.no_network));
			return;
		}
		// On the first submit the task from init is still PENDING and runs directly; on later
		// submits a finished task is swapped for a new instance.
		if (mForgetPasswordTask.getStatus() == AsyncTask.Status.FINISHED) {
			mForgetPasswordTask = new ForgetPasswordTask();
		}
		mForgetPasswordTask.execute();
	}
	
	private class ForgetPasswordTask extends AsyncTask<Void, String, JSONObject>{
		private ProgressDialog dialog;
		@Override
		protected JSONObject doInBackground(Void... params) {
			// 通过API向服务器发送忘记密码请求
			APIRequest request = new APIRequest(
					ForgetPasswordActivity.this, "findback_login_password");
			// The address is not checked locally; an empty field is sent as is.
			request.addParam("login_email", mEmailAddress);
			return request.getJSONResponse();
		}
		
		@Override
		protected void onPreExecute(){
			// Submit is unclickable while the task runs; onPostExecute enables it again.
			bSubmit.setClickable(false);
			mEmailAddress = mLoginEmail.getText().toString();
			
			// show waiting dialog
			dialog = new ProgressDialog(ForgetPasswordActivity.this);
			dialog.setCancelable(false);
			dialog.setMessage(rString(R.string.submitting));
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// show throws BadTokenException if the activity window is no longer valid; the
			// exception is caught, so the request still runs without the spinner.
			try {
				dialog.show();
			} catch (WindowManager.BadTokenException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		protected void onProgressUpdate(String... values){}
		
		@Override
		protected void onPostExecute(JSONObject result){
			dialog.dismiss();
			// Negative errCode shows the generic submit_failed text, positive shows the server's
			// errMsg, and zero shows result.message as success; optInt returns 0 for a missing
			// key, so a reply without errCode takes the success path.
			if(result.optInt("errCode") < 0){
				showFail(rString(R.string.submit_failed));
			}else if(result.optInt("errCode") > 0){
				showFail(result.optString("errMsg"));
			}else{
				showSuccess(result.optJSONObject("result").optString("message"));
			}
			bSubmit.setClickable(true);
		}
	}
}
