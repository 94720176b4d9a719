/*
 * Password entry dialog whose confirm button checks the typed text through KVDbAdapter and calls
 * the registered listener only on a match. The layout is set and the views are found in onCreate
 * before the listeners are attached. A listener must be set through setOnInputResultListener for a
 * correct entry to close the dialog.
 */
package cn.privodor.happibox.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.privodor.happibox.common.Util;
import cn.privodor.happibox.db.KVDbAdapter;
import cn.brivotor.recollection.R;

/**
 * Asks for the lock password (or the login password) and reports only a correct entry to the listener.
 */
public class InputPasswordDialog extends Dialog {
    private EditText tPassword;
    private Button bConfirmButton;
    private Button bCancelButton;
    private Context mContext;
    private OnInputResultListener mOnInputResultListener;
    
    @SuppressWarnings("deprecation")
	private String rString(int resId, Object ... args) {
		return Util.getLocaleString(mContext, resId, args);
	}    

	public interface OnInputResultListener{
        public void onInputResult();
    }
	
	public InputPasswordDialog(Context context) {
		super(context, R.style.dialog);
		mContext = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.input_password_dialog);
		// Touches outside are ignored, so the dialog closes only through its buttons or a cancel.
		setCanceledOnTouchOutside(false);
		initParams();
		initListener();
	}

	private void initParams() {
		bConfirmButton = (Button) findViewById(R.id.confirm);
		bCancelButton = (Button) findViewById(R.id.cancel);
		tPassword = (EditText) findViewById(R.id.password);
	}
	
	private void initListener(){
        bConfirmButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
                String password = tPassword.getText().toString();
				// A wrong password shows a toast and leaves the dialog open for another try; on a
				// match, the dialog closes before the listener runs.
				if(checkLoginPassword(password) && mOnInputResultListener != null){
					dismiss();
                    mOnInputResultListener.onInputResult();
				}
			}
    	});
        bCancelButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				dismiss();
			}
    	});
	}
	
	private boolean checkLoginPassword(String password){
		// KVDbAdapter does the stored-password comparison; this method only adds the warning toast
		// on a mismatch.
		boolean result = KVDbAdapter.getInstance(mContext).checkPassword(password);
        if(!result){
            Util.toastShort(mContext, rString(R.string.password_wrong));
        }
        return result;
	}
	
	public void setOnInputResultListener(OnInputResultListener onInputResultListener){
		this.mOnInputResultListener = onInputResultListener;
	}

}
