/*
 * Main menu dialog that switches MainActivity between its list and calendar pages and starts sync,
 * day navigation, search, settings and background selection. Each button first dismisses the menu
 * and then calls into MainActivity, so every action runs with the menu already closed. onStart
 * refreshes which page-switch entries are visible on each showing, based on which page
 * MainActivity currently displays. These steps read mainActivity, which only the three-argument
 * constructor sets.
 */
package cn.privodor.happibox.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.privodor.happibox.activity.ConfigActivity;
import cn.privodor.happibox.activity.MainActivity;
import cn.privodor.happibox.common.Util;
import cn.privodor.happibox.db.KVDbAdapter;
import cn.brivotor.recollection.R;

public class MenuDialog extends Dialog{
	
	private MainActivity mainActivity;
	private ImageButton listModeImageButton;
	private ImageButton calendarModeImageButton;
	private ImageButton syncImageButton;
	private ImageButton todayImageButton;
	private ImageButton searchImageButton;
	private ImageButton settingImageButton;
	private ImageButton themeImageButton;
	private TextView listModeText;
	private TextView calendarModeText;
	
	@SuppressWarnings("deprecation")
	private String rString(int resId) {
		return Util.getLocaleString(mainActivity, resId);
	}
	
	public MenuDialog(Context context, int theme, MainActivity mainActivity) {
		super(context, theme);
		this.mainActivity = mainActivity;
	}
	
	public MenuDialog(Context context) {
		super(context);
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_dialog_new);
        setCanceledOnTouchOutside(true);
        init();
        setListener();
    }
	
	private void init(){
        listModeImageButton = (ImageButton)findViewById(R.id.list_mode_button);
        calendarModeImageButton = (ImageButton)findViewById(R.id.calendar_mode_button);
		syncImageButton = (ImageButton)findViewById(R.id.sync_button);
		todayImageButton = (ImageButton)findViewById(R.id.today_button);
		searchImageButton = (ImageButton)findViewById(R.id.search_button);
        settingImageButton = (ImageButton)findViewById(R.id.setting_button);
        themeImageButton  = (ImageButton)findViewById(R.id.theme_button);
        listModeText = (TextView)findViewById(R.id.list_mode_text);
        calendarModeText = (TextView)findViewById(R.id.calendar_mode_text);
	}
	
	@Override
	protected void onStart (){
		setShowModeVisibility();
	}
	
	// hide the entry for the page that is already shown
	private void setShowModeVisibility(){
		// Example: with the daily list page visible, the list entry is hidden and the calendar
		// entry is shown, unless the calendar page is also visible.
		if(mainActivity.mDailyPage.getVisibility() == View.VISIBLE){
			listModeText.setVisibility(View.GONE);
			listModeImageButton.setVisibility(View.GONE);
		}else{
			listModeText.setVisibility(View.VISIBLE);
			listModeImageButton.setVisibility(View.VISIBLE);
		}
		if(mainActivity.mCalendarPage.getVisibility() == View.VISIBLE){
			calendarModeText.setVisibility(View.GONE);
			calendarModeImageButton.setVisibility(View.GONE);
		}else{
			calendarModeText.setVisibility(View.VISIBLE);
			calendarModeImageButton.setVisibility(View.VISIBLE);
		}
	}
	
	private void setListener(){
		listModeImageButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				dismiss();
				mainActivity.showListPage();
			}
    	});
        calendarModeImageButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				dismiss();
				mainActivity.showCalendarPage();
			}
    	});
		syncImageButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				dismiss();
				// The stored help flag decides whether sync starts at once. "0" shows the sync
				// help first and starts sync only if that dialog reports "1"; any other value,
				// including null, starts sync directly.
				String helpAboutSyncStr = KVDbAdapter.getInstance(mainActivity).getHelpAboutSync();
				if("0".equals(helpAboutSyncStr)){
					final HelpDialog helpDialog = new HelpDialog(mainActivity, R.layout.help_about_sync, "help_about_sync");
			        helpDialog.setOnHelpDialogResultListener(new HelpDialog.OnHelpDialogResultListener(){
						@Override
						public void onHelpDialogResult(String result) {
							if(result != null && result.equals("1")){
								mainActivity.startSync();
							}
						}
			        });
			        helpDialog.show();
				}else{
					mainActivity.startSync();
				}
			}
    	});
        todayImageButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				dismiss();
				mainActivity.gotoOneDay();
			}
    	});
        // A long press jumps straight to today, while a plain click goes to gotoOneDay; returning
        // true keeps the click from firing as well.
        todayImageButton.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v) {
				dismiss();
				mainActivity.gotoToday();
				return true;
			}
		});
        searchImageButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				MenuDialog.this.dismiss();
				mainActivity.goToSearchActivity();
			}
    	});
        settingImageButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				MenuDialog.this.dismiss();
				Intent preferencesIntent = new Intent(mainActivity, ConfigActivity.class);
				// MainActivity receives this request code in onActivityResult for the settings
				// screen.
				mainActivity.startActivityForResult(preferencesIntent, ConfigActivity.REQUEST_CODE_CONFIG);
			}
    	});
        themeImageButton.setOnClickListener(new View.OnClickListener(){
        	@Override
			public void onClick(View arg0) {
				MenuDialog.this.dismiss();
				whichThemeDialog();
			}
        });
	}
	
	/**
	 * Offers two background sources by list position. Position 0 opens the built-in theme picker.
	 * Position 1 imports a user image, which is allowed only when the VIP flag is set; otherwise a
	 * dialog explains the requirement.
	 */
	private void whichThemeDialog(){
		AlertDialog.Builder dialog = new AlertDialog.Builder(mainActivity);
    	dialog.setTitle(rString(R.string.background_style));
    	dialog.setItems(new String[]{rString(R.string.system_bg_image),rString(R.string.user_bg_image)}, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	if(which == 0)
            	{
            		SelectThemeDialog selectThemeDialog = new SelectThemeDialog(mainActivity,R.style.dialog);
            		selectThemeDialog.show();
            	}   
            	else
            	{
            		if(KVDbAdapter.getInstance(mainActivity).getIsVip()){
            			mainActivity.importThemeImage();
            		}else{
            			RequireVipDialog requireVipDialog = new RequireVipDialog(mainActivity, rString(R.string.require_vip_background));
                    	requireVipDialog.show();
            		}
            	}
            }
        });
		// Cancel has no listener, so it only closes the chooser.
		dialog.setNegativeButton(rString(R.string.cancel), null);
    	AlertDialog Menudialog = dialog.create();
    	Menudialog.show();
	}

}
