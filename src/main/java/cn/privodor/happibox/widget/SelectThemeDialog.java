/*
 * Offers four theme backgrounds as image buttons. Each button passes its fixed background key to
 * changeThemeBg. That method stores the key through KVDbAdapter, asks the owning MainActivity to
 * reload its theme, and closes the dialog. The constructor takes a MainActivity instead of any
 * context because reloadTheme is called on it.
 */
package cn.privodor.happibox.widget;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import cn.privodor.happibox.activity.MainActivity;
import cn.privodor.happibox.db.KVDbAdapter;
import cn.brivotor.recollection.R;

/**
 * 选择主题的对话框
 * 
 */
public class SelectThemeDialog extends Dialog {
	private MainActivity mActivity;

	/**
	 * 选择背景的按钮
	 */
	private ImageButton bTheme1, bTheme2, bTheme3, bTheme4;

	public SelectThemeDialog(MainActivity context, int theme) {
		super(context, theme);
		mActivity = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.theme_list);
		setCanceledOnTouchOutside(true);

		init();
		setListener();
	}

	private void init() {
		bTheme1 = (ImageButton) findViewById(R.id.theme1);
		bTheme2 = (ImageButton) findViewById(R.id.theme2);
		bTheme3 = (ImageButton) findViewById(R.id.theme3);
		bTheme4 = (ImageButton) findViewById(R.id.theme4);

	}

	private void setListener() {
		bTheme1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changeThemeBg("bg");
			}

		});
		bTheme2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changeThemeBg("bg_3");
			}
		});

		bTheme3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changeThemeBg("bg_6");
			}
		});

		bTheme4.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changeThemeBg("bg_7");
			}
		});
	}

	/**
	 * The key is written before reloadTheme is called, and the dialog is dismissed only after both
	 * steps.
	 */
	private void changeThemeBg(String bg) {
		KVDbAdapter.getInstance(mActivity).setThemeBg(bg);
		mActivity.reloadTheme();
		dismiss();
	}

}
