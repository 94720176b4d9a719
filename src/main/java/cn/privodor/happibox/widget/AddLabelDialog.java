/*
 * Dialog with a text field and confirm and cancel buttons for entering a label name. Confirm adds
 * the label through LabelHelper, passes non-empty text to an optional listener and closes; cancel
 * only closes. Calling setLabelName before the dialog is created pre-fills the field.
 */
package cn.privodor.happibox.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.privodor.happibox.data.LabelHelper;
import cn.brivotor.recollection.R;

public class AddLabelDialog extends Dialog {

    private String mLabelName;

    private Context mContext;
    private Button bAddLabelButton;
    private Button bCancelButton;
    private EditText tLabelName;

    public AddLabelDialog(Context context) {
        super(context, R.style.dialog);
        mContext = context;
    }

    private OnInputResultListener mOnInputResultListener;

    public interface OnInputResultListener {
        void onInputResult(String inputStr);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_label_dialog);
        // Touching outside the dialog does not close it, so a stray tap cannot discard typed text.
        setCanceledOnTouchOutside(false);
        initParams();
        initListener();
    }

    private void initParams() {
        bAddLabelButton = (Button) findViewById(R.id.confirm);
        bCancelButton = (Button) findViewById(R.id.cancel);
        tLabelName = (EditText) findViewById(R.id.hint_text);
        // mLabelName is applied only here, during onCreate, so calling setLabelName after the
        // dialog is first shown does not change the field.
        if (mLabelName != null)
            tLabelName.setText(mLabelName);
    }

    private void initListener() {

        bAddLabelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // saveNewLabel is called with whatever text the field holds, before the length
                // check that guards the listener.
                saveNewLabel();
                // An empty name is not saved, so it is not reported either (a rename would drop the old label)
                if (mOnInputResultListener != null && tLabelName.length() > 0)
                    mOnInputResultListener.onInputResult(tLabelName.getText()
                            .toString());
                // The dialog closes after the listener has read the field's text.
                dismiss();
            }
        });

        bCancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void saveNewLabel() {
        new LabelHelper(mContext).addLabel(tLabelName.getText().toString());
    }

    public void setLabelName(String labelName) {
        mLabelName = labelName;
    }

    public void setOnInputResultListener(OnInputResultListener onInputResultListener) {
        mOnInputResultListener = onInputResultListener;
    }
}
