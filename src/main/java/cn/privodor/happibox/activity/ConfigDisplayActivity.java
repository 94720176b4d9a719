/*
 * Display settings screen with three controls backed by UserPrefDbAdapter: a title-time checkbox,
 * a handwriting-font checkbox and a font-size seek bar. init copies the stored values into the
 * controls before initListener attaches any listener, so setting the initial state writes nothing
 * back. After that, each change is saved at once. The checkboxes store "1"/"0" or a font face
 * name, and the seek bar stores the size as a string. Each text button beside a checkbox just
 * toggles it, which goes through the same change listener.
 */
package cn.privodor.happibox.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import cn.privodor.happibox.common.Util;
import cn.privodor.happibox.db.UserPrefDbAdapter;
import cn.privodor.happibox.widget.NoticeMessageDialog;
import cn.brivotor.recollection.R;

public class ConfigDisplayActivity extends Activity {
	Button bTitleTime;
	Button bHandwriteFont;
	Button bFinish;
	
	CheckBox cTitleTime;
	CheckBox cHandwriteFont;
	SeekBar  mFontSizeSeekBar;

	TextView tFontSizeDesc;

	UserPrefDbAdapter mUserPrefDbAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config_display);

		mUserPrefDbAdapter = UserPrefDbAdapter.getInstance(this);
		init();
	}

	private void init() {
		bTitleTime = (Button) findViewById(R.id.title_time);
		bHandwriteFont = (Button) findViewById(R.id.handwrite_font);

		bFinish = (Button) findViewById(R.id.finish_config_button);

		cTitleTime = (CheckBox) findViewById(R.id.title_time_check);
		cHandwriteFont = (CheckBox) findViewById(R.id.handwrite_font_check);
		mFontSizeSeekBar = (SeekBar) findViewById(R.id.font_size_seekbar);
		tFontSizeDesc = (TextView) findViewById(R.id.font_size_desc);

		// 设置标题时间前缀选项初始值
		cTitleTime.setChecked(mUserPrefDbAdapter.getTitleStartWithTime().equals(
				"1"));

		// 设置手写字体初始值
		cHandwriteFont.setChecked(mUserPrefDbAdapter.getFontFace().equals("font_face1"));

		// 设置字体大小初始值

		int fontSize = (int)(mUserPrefDbAdapter.getFontSize() * 100);
		// The stored size is a scale factor, and the seek bar holds its part above 1 in
		// hundredths. For example, 1.2 becomes 120, so progress is 20 and the label shows 120.
		mFontSizeSeekBar.setProgress(fontSize - 100);
		tFontSizeDesc.setText(rString(R.string.font_size_desc, fontSize));


		// Listeners are attached only after the initial values are set, so the setChecked and
		// setProgress calls above trigger no saves and no restart notice.
		initListener();
	}
	

	private void initListener() {
		bTitleTime.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggling the checkbox fires its change listener, so a press on the button is
				// saved exactly like a tap on the box.
				cTitleTime.setChecked(!cTitleTime.isChecked());
			}
		});

		bHandwriteFont.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				cHandwriteFont.setChecked(!cHandwriteFont.isChecked());
			}
		});

		bFinish.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		cTitleTime.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked)
					mUserPrefDbAdapter.setTitleStartWithTime("1");
				else
					mUserPrefDbAdapter.setTitleStartWithTime("0");
			}
		});

		cHandwriteFont.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Every change shows the restart notice. Switching the handwriting font on also
				// adds the hint to remove the font if it is not supported.
				String msg = rString(R.string.applied_after_restart);
				if (isChecked) { // 使用手写字体
					mUserPrefDbAdapter.setFontFace("font_face1");
					msg = msg + "\n\n" + rString(R.string.remove_this_font_if_not_supported);
				} else { // 使用默认字体
					mUserPrefDbAdapter.setFontFace("font_face0");
				}
				NoticeMessageDialog d = new NoticeMessageDialog(ConfigDisplayActivity.this, msg);
				d.show();
			}
		});
	

		mFontSizeSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The inverse of the mapping in init: progress 20 gives 20 / 100f + 1 = 1.2, which
				// is saved as "1.2" and shown as 120 with the restart note. A save happens on
				// every progress change during a drag, not only when tracking stops.
				float fontSize = progress / 100f + 1;
				mUserPrefDbAdapter.setFontSize(String.valueOf(fontSize));
				tFontSizeDesc.setText(rString(R.string.font_size_desc, (int)(fontSize * 100))
						+ " " + rString(R.string.applied_after_restart));
			}
		});
	}
	
	/**
	 * Formats the localized string with formatArgs, as in the font size label.
	 */
	private String rString(int id, Object... formatArgs) {
		return Util.getLocaleString(this, id, formatArgs);
	}

}
