/*
 * Prompts that new messages have arrived and shows their count. Confirm opens MessageActivity and
 * cancel only closes the dialog. The constructor formats the text from msgCount up front and casts
 * the context to Activity, so an Activity must be passed or the cast throws. onCreate then puts
 * the text into the hint view and wires both buttons.
 */
package cn.privodor.happibox.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.privodor.happibox.activity.MessageActivity;
import cn.privodor.happibox.common.Util;
import cn.brivotor.recollection.R;

/**
 *         新消息提示
 */
public class NewMessageDialog extends Dialog {
    private Activity mActivity;

    private String mMessage;

    /**
     * 获取新消息数目，用于显示
     * 
     * @param msgCount
     */
    public NewMessageDialog(Context context, int msgCount) {
        super(context, R.style.dialog);
        // Kept as an Activity so the confirm button can start MessageActivity from it.
        mActivity = (Activity) context;
        // The count is the format argument of the new_message string; for example, msgCount 3
        // fills that string's placeholder with 3.
        mMessage = Util.getLocaleString(context, R.string.new_message, msgCount);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_new_message);
        setCanceledOnTouchOutside(true);
        initParams();
        setListener();
    }

    private void initParams() {
        TextView textView = (TextView) findViewById(R.id.hint_text);
        textView.setText(mMessage);
    }

    private void setListener() {
        Button bConfrimButton = (Button) findViewById(R.id.confirm);
        Button bCancelButton = (Button) findViewById(R.id.cancel);

        bConfrimButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog is closed first, then MessageActivity is started from the owning
                // activity.
                dismiss();
                mActivity.startActivity(new Intent(mActivity,
                        MessageActivity.class));
            }
        });

        bCancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
