/*
 * Shows five usage rows, each a count from a database adapter against a limit from KVDbAdapter,
 * plus the VIP state. showUsage gathers the counts and limits, and setRow turns each pair into a
 * text line and a percentage bar. Everything is read once in onCreate; coming back from
 * VipActivity does not refresh the numbers.
 */
package cn.privodor.happibox.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.privodor.happibox.data.PreferenceAdapter;
import cn.privodor.happibox.db.BookDbAdapter;
import cn.privodor.happibox.db.ContentDbAdapter;
import cn.privodor.happibox.db.KVDbAdapter;
import cn.privodor.happibox.db.MediaDbAdapter;
import cn.brivotor.recollection.R;

import java.util.Calendar;

/**
 * Shows how much of the plan the user has used: own books, entries and media in all and in this
 * month, each against the limit that the adapters' own limit checks use, and the VIP state.
 */
public class UsageActivity extends ActivityBase {

	/** Limits at least this large are shown as "no limit". */
	private static final int NO_LIMIT = 100000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.usage);

		Button bBack = (Button) findViewById(R.id.back_button);
		bBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		showUsage();
		showVip();
	}

	private void showUsage() {
		int userID = PreferenceAdapter.getInstance(getApplicationContext()).getCurrentUserID();
		KVDbAdapter kv = KVDbAdapter.getInstance(getApplicationContext());
		ContentDbAdapter contentDbAdapter = ContentDbAdapter.getInstance(getApplicationContext());
		MediaDbAdapter mediaDbAdapter = MediaDbAdapter.getInstance(getApplicationContext());
		// The current instant; the two monthly counts take their month from it.
		Calendar thisMonth = Calendar.getInstance();

		// Counts only the books the user owns, not the shared books the user may read.
		setRow(R.id.book_usage_percent, R.id.book_usage_desc,
				BookDbAdapter.getInstance(getApplicationContext()).selectOwnBooks(userID).size(),
				kv.getBookLimit(), rString(R.string.ben));
		setRow(R.id.total_content_usage, R.id.total_content_desc,
				contentDbAdapter.selectOwnContentCount(userID),
				kv.getTotalContentLimit(), rString(R.string.tiao));
		setRow(R.id.total_media_usage, R.id.total_media_desc,
				mediaDbAdapter.selectOwnMediaCount(userID),
				kv.getTotalMediaLimit(), rString(R.string.ge));
		setRow(R.id.monthly_content_usage, R.id.monthly_content_desc,
				contentDbAdapter.selectOwnContentCount(userID, thisMonth),
				kv.getMonthlyContentLimit(), rString(R.string.tiao));
		setRow(R.id.monthly_media_usage, R.id.monthly_media_desc,
				mediaDbAdapter.selectOwnMediaCount(userID, thisMonth),
				kv.getMonthlyMediaLimit(), rString(R.string.ge));
	}

	private void setRow(int progressId, int descId, int used, int limit, String unit) {
		ProgressBar progress = (ProgressBar) findViewById(progressId);
		TextView desc = (TextView) findViewById(descId);

		String limitText;
		// A limit at or above NO_LIMIT is shown as no limit, but the bar is still computed from
		// it: 5 used of 100000 gives 0%.
		if (limit >= NO_LIMIT) {
			limitText = rString(R.string.no_limit);
		} else {
			limitText = limit + unit;
		}
		// The line reads as used count plus unit, then the limit text, such as "used 3<unit> /
		// limit 10<unit>".
		desc.setText(rString(R.string.used) + " " + used + unit + " / "
				+ rString(R.string.limit) + " " + limitText);

		progress.setMax(100);
		// The long product keeps used * 100 from overflowing int, and the result is capped at 100.
		// Example: 3 of 10 gives 30; 12 of 10 gives 120, shown as 100. A limit of 0 or less shows
		// a full bar.
		int percent = (limit > 0) ? (int) Math.min(100, (long) used * 100 / limit) : 100;
		progress.setProgress(percent);
	}

	private void showVip() {
		TextView vipDesc = (TextView) findViewById(R.id.vip_description);
		KVDbAdapter kv = KVDbAdapter.getInstance(getApplicationContext());
		if (kv.getIsVip()) {
			// The end date is shown as KVDbAdapter stores it.
			vipDesc.setText(rString(R.string.is_vip_to_time, kv.getVipEndDate()));
		} else {
			vipDesc.setText(rString(R.string.not_vip_start_vip_now));
		}
		// The text opens VipActivity whether or not the user is already VIP.
		vipDesc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(UsageActivity.this, VipActivity.class));
			}
		});
	}
}
