/*
 * Offers six input buttons in a dialog and turns a click into a request to InputManager for that
 * kind of new content. onCreate inflates the layout, init finds the buttons and addListener wires
 * them, in that order because the listeners need the found views. Every click goes through
 * inputContent, which passes the optional content time when one was given and then dismisses the
 * dialog.
 */
package cn.privodor.happibox.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import cn.privodor.happibox.activity.InputManager;
import cn.brivotor.recollection.R;

import java.util.Calendar;

public class InputDialog extends Dialog{

	private ImageButton bInputEditText;
    private ImageButton bInputTakePhoto;
    private ImageButton bInputRecordVoice;
    private ImageButton bInputTakeVideo;
    private ImageButton bInputGetLocation;
    private ImageButton bInputImport;
    
    private InputManager mInputManager;
    /**
     * Time to attach to new content; when it is null, InputManager's overload without a time is
     * used.
     */
    private Calendar mContentTime;
    
	public InputDialog(Context context, int theme, InputManager inputManager, Calendar contentTime) {
		super(context, theme);
		mInputManager = inputManager;
		mContentTime = contentTime;
	}
	
	public InputDialog(Context context, int theme, InputManager inputManager) {
		this(context, theme, inputManager, null);
	}
	
	/**
	 * Leaves mInputManager null, so every button only dismisses the dialog.
	 */
	public InputDialog(Context context) {
		super(context);
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.input_dialog);
        // A touch outside the dialog closes it without adding content.
        setCanceledOnTouchOutside(true);
        init();
        addListener();
    }
	
	private void init(){
		bInputEditText = (ImageButton)findViewById(R.id.input_edit_text_button);
		bInputTakePhoto = (ImageButton)findViewById(R.id.input_take_photo_button);
        bInputRecordVoice = (ImageButton)findViewById(R.id.input_record_voice_button);
        bInputTakeVideo = (ImageButton)findViewById(R.id.input_take_video_button);
        bInputGetLocation = (ImageButton)findViewById(R.id.input_get_location_button);
        bInputImport = (ImageButton)findViewById(R.id.input_import_button);
	}
	
	private void addListener(){
		bInputEditText.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				inputContent(InputManager.InputType.INPUT_TYPE_EDIT_TEXT);
			}
    	});
		bInputTakePhoto.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				inputContent(InputManager.InputType.INPUT_TYPE_TAKE_PHOTO);
			}
    	});
        bInputTakeVideo.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				inputContent(InputManager.InputType.INPUT_TYPE_TAKE_VIDEO);
			}
    	});
        bInputRecordVoice.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				inputContent(InputManager.InputType.INPUT_TYPE_RECORD_VOICE);
			}
    	});
        bInputGetLocation.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				inputContent(InputManager.InputType.INPUT_TYPE_GET_LOCATION);
			}
    	});
        bInputImport.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				inputContent(InputManager.InputType.INPUT_TYPE_IMPORT_MENU);
			}
    	});
	}
	
	/**
	 * Example: with a time given, a photo click calls addNewContent(INPUT_TYPE_TAKE_PHOTO, time).
	 * With no manager, nothing is added but the dialog still closes.
	 */
	private void inputContent(InputManager.InputType type){
        if(mInputManager != null){
		    if (mContentTime != null){
		    	mInputManager.addNewContent(type, mContentTime);
		    }else{
		    	mInputManager.addNewContent(type);
		    }
        }
	    dismiss();
	}
	
}
