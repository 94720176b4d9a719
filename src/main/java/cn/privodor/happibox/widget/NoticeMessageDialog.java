/*
 * Shows a caller-supplied message in an EmojiTextView inside a dialog that closes on an outside
 * touch. The text is kept from the constructor and applied to the view only in onCreate, after the
 * layout exists.
 */
package cn.privodor.happibox.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import cn.brivotor.recollection.R;

/**
 *         新消息提示内容
 */
public class NoticeMessageDialog extends Dialog {
    private String mMessage;

    /**
     * 获取新消息
     *
     */
    public NoticeMessageDialog(Context context, String message) {
        super(context, R.style.dialog);
        mMessage = message;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notice_message_dialog);
        setCanceledOnTouchOutside(true);
        initParams();
    }

    private void initParams() {
        // The hint_text view in this layout must be an EmojiTextView, or the cast throws.
        EmojiTextView textView = (EmojiTextView) findViewById(R.id.hint_text);
        textView.setText(mMessage);
    }
}
