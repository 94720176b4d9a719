/*
 * Tells the user that VIP is required and shows a caller-supplied message. onCreate sets the
 * layout, then setListener fills the EmojiTextView hint and wires the buttons. Confirm closes the
 * dialog and opens VipActivity with the buy_now extra set to true; cancel only closes the dialog.
 * The constructor casts the context to Activity, so an Activity must be passed.
 */
package cn.privodor.happibox.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cn.privodor.happibox.activity.VipActivity;
import cn.brivotor.recollection.R;

/**
 *         显示需要购买VIP
 */
public class RequireVipDialog extends Dialog {
    private Activity mActivity;

    private String mMessage;

    public RequireVipDialog(Context context, String message) {
        super(context, R.style.dialog);
        mActivity = (Activity) context;
        mMessage = message;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_require_vip);
        setCanceledOnTouchOutside(true);
        initParams();
        setListener();
    }

    /**
     * Empty; the message text is set in setListener instead.
     */
    private void initParams() {
    }

    private void setListener() {
        Button bConfrimButton = (Button) findViewById(R.id.confirm);
        Button bCancelButton = (Button) findViewById(R.id.cancel);

        EmojiTextView textView = (EmojiTextView) findViewById(R.id.hint_text);
        // The message is applied only once the layout exists, because mMessage is stored in the
        // constructor.
        textView.setText(mMessage);

        bConfrimButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
                Intent i = new Intent(mActivity, VipActivity.class);
                // A boolean extra under the key buy_now is passed to VipActivity.
                i.putExtra("buy_now", true);
                mActivity.startActivity(i);
            }
        });

        bCancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
