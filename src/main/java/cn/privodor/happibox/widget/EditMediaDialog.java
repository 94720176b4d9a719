/*
 * Dialog that edits the description of one Media and saves it through MediaDbAdapter. show(Media)
 * stores the media and opens the dialog; onStart clears the update flag and fills the text field.
 * OK writes the description, stores the media and sets the flag, and onStop then reports OnFinish
 * or OnCancel according to that flag. The flag is reset on every start, so each showing reports
 * only its own result.
 */
package cn.privodor.happibox.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.privodor.happibox.db.MediaDbAdapter;
import cn.privodor.happibox.model.Media;
import cn.brivotor.recollection.R;

public class EditMediaDialog extends Dialog {

    Media mMedia;
    EditText descriptionText;

    Button okButton;
    Button cancelButton;

    OnEditMediaDialogCloseListener mOnEditMediaDialogCloseListener;
    /**
     * Set only when OK saves a media; decides which close callback onStop makes.
     */
    boolean mUpdateFlag;
    
    public EditMediaDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_media);
        init();
    }

    private void init() {
        setTitle("");
        descriptionText = (EditText)findViewById(R.id.description_text);
        okButton = (Button)findViewById(R.id.ok_button);
        cancelButton = (Button)findViewById(R.id.cancel_button);
        initListener();
    }

    private void initListener() {
        okButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (mMedia != null) {
                    // Edits the caller's Media object in place, so the caller sees the new
                    // description even before the callback.
                    mMedia.setDescription(descriptionText.getText().toString());
                    // a synced media is marked as updated so it gets synced again
                    if (mMedia.getSyncFlag() == 0) {
                        mMedia.setSyncFlag(1);
                    }
                    MediaDbAdapter.getInstance(getContext()).replaceMedia(mMedia);
                    mUpdateFlag = true;                        
                }
                EditMediaDialog.this.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                EditMediaDialog.this.dismiss();
            }
        });
    }

    @Override
    protected void onStart() {
        mUpdateFlag = false;
        if (mMedia != null) {
            descriptionText.setText(mMedia.getDescription());
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Runs on every close, including back or an outside touch, which leave the flag false and
        // so report OnCancel.
        if (mOnEditMediaDialogCloseListener != null) {
            if (mUpdateFlag) {
                mOnEditMediaDialogCloseListener.OnFinish(mMedia);
            } else {
                mOnEditMediaDialogCloseListener.OnCancel(mMedia);
            }
        }
        super.onStop();
    }

    public void show(Media media) {
        // A null media is ignored and the dialog stays closed, so mMedia keeps any media from an
        // earlier showing.
        if (media != null) {
            mMedia = media;
            super.show();
        }
    }
    
    public void setOnEditMediaDialogCloseListener(
            OnEditMediaDialogCloseListener onCloseListener) {
        mOnEditMediaDialogCloseListener = onCloseListener;
    }

    public interface OnEditMediaDialogCloseListener {
        public void OnFinish(Media media);
        public void OnCancel(Media media);
    }
}
