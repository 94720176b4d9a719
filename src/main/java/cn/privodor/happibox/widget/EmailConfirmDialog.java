/*
 * Modal dialog asking the user to confirm an email address, calling a listener only when Confirm
 * is pressed. Back presses and outside touches are disabled, so only the two buttons close it.
 */
package cn.privodor.happibox.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.brivotor.recollection.R;

public class EmailConfirmDialog extends Dialog {

    private OnClickConfirmListener mOnClickConfirmListener;

    private TextView tEmail;
    private Button bConfirm;
    private Button bCancel;
    private String mEmail;

    public EmailConfirmDialog(Context context) {
        super(context, R.style.dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.email_confirm);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        initParams();
        initListener();
    }

    private void initParams() {
        tEmail = (TextView)findViewById(R.id.email_address);
        bConfirm = (Button)findViewById(R.id.confirm);
        bCancel = (Button)findViewById(R.id.cancel);

        // mEmail is read only here, during onCreate on the first show, so setEmail has to come
        // before the dialog is first shown.
        if (mEmail != null) {
            tEmail.setText(mEmail);
        }
    }

    private void initListener() {
        bConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses before notifying, so the listener runs while the dialog is already
                // closing.
                dismiss();
                if (mOnClickConfirmListener != null) {
                    mOnClickConfirmListener.onClickConfirm();
                }
            }
        });

        bCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public void setOnClickConfirmListener(OnClickConfirmListener listener) {
        mOnClickConfirmListener = listener;
    }

    public interface OnClickConfirmListener {
        public void onClickConfirm();
    }
}
