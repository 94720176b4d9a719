/*
 * Collects a line of text in a dialog, optionally prefilled, and hands it to a listener when
 * confirmed. setLockName must be called before the dialog is first shown, since initParams copies
 * the name into the field during onCreate. Calls made after that do not change the displayed text.
 */
package cn.privodor.happibox.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.brivotor.recollection.R;

public class LockContentDialog extends Dialog {
    private EditText tLockName;
    private Button bConfirmButton;
    private Button bCancelButton;
    private OnInputResultListener mOnInputResultListener;
    private String mLockName;
    
	public interface OnInputResultListener{
        public void onInputResult(String inputText);
    }

	@SuppressWarnings("deprecation")
	public LockContentDialog(Context context) {
		super(context, R.style.dialog);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_hint_text);
		setCanceledOnTouchOutside(false);
		initParams();
		initListener();
	}

	private void initParams() {
		bConfirmButton = (Button) findViewById(R.id.confirm);
		bCancelButton = (Button) findViewById(R.id.cancel);
		tLockName = (EditText) findViewById(R.id.hint_text);
		if(mLockName != null){
			tLockName.setText(mLockName);
		}
	}
	
	private void initListener(){
        bConfirmButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
                // The dialog closes first, then the listener gets the text as typed, which may be
                // empty; cancel closes without any callback.
                dismiss();
                if(mOnInputResultListener != null){
                    mOnInputResultListener.onInputResult(tLockName.getText().toString());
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
	
	public void setOnInputResultListener(OnInputResultListener onInputResultListener){
		this.mOnInputResultListener = onInputResultListener;
	}
	
	public void setLockName(String lockName){
		mLockName = lockName;
	}

}
