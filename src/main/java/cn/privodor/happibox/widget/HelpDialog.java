/*
 * Shows a help dialog from a caller-supplied layout, which must contain views with the ids
 * hint_checkbox, no_longer_hint, confirm and cancel, otherwise initListener throws a
 * NullPointerException. The checkbox state is written to KVDbAdapter under the help key as "1" or
 * "0" as soon as it changes, whichever button later closes the dialog. Confirm and cancel each
 * dismiss the dialog and then report "1" or "0" to the listener, if one is set.
 */
package cn.privodor.happibox.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.privodor.happibox.db.KVDbAdapter;
import cn.brivotor.recollection.R;

public class HelpDialog extends Dialog {
	private CheckBox     cHintCheckBox;
	private TextView     tNoLongerHint;
	private Button       bConfrimButton;
	private Button       bCancelButton;

	private String       sHelpKey;
	private int          mLayoutResID;
	
	private OnHelpDialogResultListener mOnHelpDialogResultListener;
	
	public HelpDialog(Context context, int layoutResID, String helpKey) {
		super(context, R.style.dialog);
		mLayoutResID = layoutResID;
		sHelpKey = helpKey;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(mLayoutResID);
		
		// Only outside touches are blocked; the back key still cancels by default, closing the
		// dialog without any listener call.
		setCanceledOnTouchOutside(false);

		// Must follow setContentView so findViewById can find the views, and must precede
		// initListener, which dereferences them.
		initParams();
		initListener();
	}
	
	private void initParams() {
		cHintCheckBox = (CheckBox)findViewById(R.id.hint_checkbox);
		tNoLongerHint = (TextView)findViewById(R.id.no_longer_hint);
		bConfrimButton = (Button)findViewById(R.id.confirm);
		bCancelButton = (Button)findViewById(R.id.cancel);
	}
	
	private void initListener() {
		cHintCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					KVDbAdapter.getInstance(getContext()).setValue(sHelpKey, "1");
				}else{
					KVDbAdapter.getInstance(getContext()).setValue(sHelpKey, "0");
				}
			}
		});
		
		tNoLongerHint.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Toggling here fires the checkbox listener, so tapping the label stores the value
				// too.
				cHintCheckBox.setChecked(!cHintCheckBox.isChecked());
			}
		});
		
		bConfrimButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				// The listener is read at click time, so setting it after the dialog is shown
				// still takes effect.
				if(mOnHelpDialogResultListener != null){
					mOnHelpDialogResultListener.onHelpDialogResult("1");
				}
			}
		});
		
		bCancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				if(mOnHelpDialogResultListener != null){
					mOnHelpDialogResultListener.onHelpDialogResult("0");
				}
			}
		});
	}
	
	public void setOnHelpDialogResultListener(OnHelpDialogResultListener l){
		mOnHelpDialogResultListener = l;
	}
	
	public static interface OnHelpDialogResultListener {
		public void onHelpDialogResult(String key);
	}
}
