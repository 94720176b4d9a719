/*
 * Shows a message dialog with an optional success or failure icon. Each show method stores the
 * text and status, calls setViews and then show(). The views are looked up only in onCreate, which
 * the first show() triggers, so on the first call setViews skips the still-null views and onCreate
 * calls it again once the layout exists. Either way the message and icon match the most recent
 * show call.
 */
package cn.privodor.happibox.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.brivotor.recollection.R;

/**
 * 
 *         MsgDialog显示多样化提示信息。 包括成功或者失败
 * 
 */
public class MsgDialog extends Dialog {

    private TextView tMessage;

    private ImageView vIcon;

    private String mMessage;

    public enum Status {
        SUCCESS, FAIL, NONE
    }

    /**
     * Defaults to NONE, so a dialog shown through plain show() hides the icon.
     */
    private Status mStatus = Status.NONE;

    public MsgDialog(Context context, int theme) {
        super(context, theme);
    }

    public MsgDialog(Context context) {
        super(context);

    }

    /**
     * 显示失败的信息框
     * 
     * @param msg
     *            提示信息
     */
    public void showFail(String msg) {
        // The text and status are stored before show() so that onCreate, on the first show, can
        // read them.
        mMessage = msg;
        mStatus = Status.FAIL;
        setViews();
        show();
    }

    /**
     * 显示成功的信息框
     * 
     * @param msg
     *            提示信息
     */
    public void showSuccess(String msg) {
        mMessage = msg;
        mStatus = Status.SUCCESS;
        setViews();
        show();
    }

    /**
     * 仅显示消息框，无图标
     * 
     * @param msg
     *            提示信息
     */
    public void showMsg(String msg) {
        mMessage = msg;
        mStatus = Status.NONE;
        setViews();
        show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCanceledOnTouchOutside(true);
        setContentView(R.layout.msg_dialog);
        // An empty title, so only the message layout is visible.
        setTitle("");
        tMessage = (TextView) findViewById(R.id.message_text);
        vIcon = (ImageView) findViewById(R.id.icon);
        // Needed because a show method's earlier setViews ran before these views existed.
        setViews();
    }

    /**
     * Copies mMessage and mStatus onto the views. Each null view is skipped, so it is harmless
     * before onCreate.
     */
    private void setViews() {

        if (tMessage != null) {
            tMessage.setText(mMessage);
        }
        if (vIcon != null) {
            if (mStatus == Status.SUCCESS) {
                vIcon.setImageResource(R.drawable.success);
                vIcon.setVisibility(View.VISIBLE);
            } else if (mStatus == Status.FAIL) {
                vIcon.setImageResource(R.drawable.error);
                vIcon.setVisibility(View.VISIBLE);
            } else {
                // GONE rather than INVISIBLE, so the icon takes no space beside the text.
                vIcon.setVisibility(View.GONE);
            }
        }
    }
}
