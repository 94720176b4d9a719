/*
 * Lets the user search saved content by keyword, or pick a label from a list to search by. On
 * every resume, startSearch looks at the keyword box: when it is empty the label list is shown
 * from the database, and otherwise a SearchTask runs the query off the main thread and swaps the
 * label list for the result list. The search content list is built once with an empty filter, and
 * each task resets its filter before fetching. Label taps and the Back key both feed new text into
 * the keyword box and then call startSearch again.
 */
package cn.privodor.happibox.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import cn.privodor.happibox.common.Util;
import cn.privodor.happibox.data.SearchContentList;
import cn.privodor.happibox.db.LabelDbAdapter;
import cn.privodor.happibox.model.ContentWithMediaList;
import cn.privodor.happibox.model.Label;
import cn.privodor.happibox.widget.ContentListViewHolder;
import cn.brivotor.recollection.R;

import java.util.List;

public class SearchActivity extends Activity {

	/**
	 * An AsyncTask runs only once, so startSearch swaps this for a new instance after each
	 * finished run.
	 */
	private SearchTask mSearchTask;
	private EditText mKeywordText;
	private ListView resultListView;
	private ListView labelListView;
	private Button bBackButton;
	private ImageButton bSearchButton;
	private ProgressDialog mProgressDialog;
	private LabelListAdapter mLabelListAdapter;
	private List<Label> mLabelListData;
	private ContentListViewHolder resultListViewHolder;
	private SearchContentList searchContentList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before initViews looks up its views.
		setContentView(R.layout.content_search);

		initViews();
		// This only fills the keyword box; the search itself starts in onResume, which runs after
		// onCreate.
		searchByIntent();
	}

	private void initViews() {
		bBackButton = (Button) findViewById(R.id.back_button);
		bSearchButton = (ImageButton) findViewById(R.id.search_button);
		mKeywordText = (EditText) findViewById(R.id.keyword_text);
		resultListView = (ListView) findViewById(R.id.result_list);

		resultListViewHolder = new ContentListViewHolder(this, resultListView);
		// Shared with the background task, which replaces its filter before each query.
		searchContentList = new SearchContentList(this, "");
		resultListViewHolder.setIContentList(searchContentList);
		resultListViewHolder.setFootBarStatus(ContentListViewHolder.FootBarStatus.DATE);

		// Created in the PENDING state, so the first startSearch runs this instance without
		// replacing it.
		mSearchTask = new SearchTask();

		labelListView = (ListView) findViewById(R.id.label_list);
		mLabelListAdapter = new LabelListAdapter(this);
		// Stays null until loadLabelListData runs; the adapter reports zero rows until then.
		mLabelListData = null;
		labelListView.setAdapter(mLabelListAdapter);

		initProgressDialog();
		initListener();
	}

	private void searchByIntent() {
		Intent intent = this.getIntent();
		if (intent != null && intent.hasExtra(EXTRA_KEYWORD)) {
			String keyword = intent.getStringExtra(EXTRA_KEYWORD);
			mKeywordText.setText(keyword);
		}
	}

	private void initProgressDialog() {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setTitle(rString(R.string.info));
		mProgressDialog.setMessage(rString(R.string.searching));
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setCancelable(false);
	}

	private void initListener() {
		bBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SearchActivity.this.finish();
			}
		});

		bSearchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// Hides the soft keyboard so it does not cover the results list.
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				startSearch();
			}
		});

		labelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				Label label = mLabelListData.get(position);
				if (label != null) {
					// A label search is the label name in square brackets; for example, a label
					// "work" searches for "[work]".
					mKeywordText.setText("[" + label.getLabelName() + "]");
					startSearch();
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on the first start too, so a keyword passed in the intent is searched at once and
		// an empty box shows labels.
		startSearch();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only Back is consumed here; every other key returns false.
		boolean bIsKeyProcessed = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			bIsKeyProcessed = true;
			// With an empty box Back leaves the screen; otherwise it clears the keyword, and
			// startSearch then shows the label list again.
			if (mKeywordText.getText().toString().equals("")) {
				finish();
			} else {
				mKeywordText.setText("");
				startSearch();
			}
		}
		return bIsKeyProcessed;
	}

	private void startSearch() {
		String keyword = mKeywordText.getText().toString();
		if (keyword.equals("")) {
			loadLabelListData();
		} else {
			// PENDING runs the current task, FINISHED replaces it first, and RUNNING shows a toast
			// and drops the new keyword, so at most one search runs at a time.
			AsyncTask.Status status = mSearchTask.getStatus();
			if (status == AsyncTask.Status.FINISHED) {
				mSearchTask = new SearchTask();
			} else if (status == AsyncTask.Status.RUNNING) {
				Util.toastShort(this, rString(R.string.searching));
				return;
			}
			mSearchTask.execute(keyword);
		}
	}

	private class SearchTask extends AsyncTask<String, Void, List<ContentWithMediaList>> {

		@Override
		protected void onPreExecute() {
			try {
				mProgressDialog.show();
			} catch (WindowManager.BadTokenException ex) {
				ex.printStackTrace();
			}
		}

		@Override
		protected List<ContentWithMediaList> doInBackground(String... keywords) {
			// Only the first keyword is used; startSearch always passes exactly one.
			searchContentList.setFilters(keywords[0]);
			return searchContentList.getData();
		}

		@Override
		protected void onPostExecute(List<ContentWithMediaList> contentList) {
			// Runs on the main thread, so the list views can be changed here.
			resultListViewHolder.loadListViewData(contentList);
			resultListViewHolder.listViewAdapter.notifyDataSetChanged();

			resultListView.setVisibility(View.VISIBLE);
			labelListView.setVisibility(View.GONE);
			mProgressDialog.dismiss();
		}
	}

	private String rString(int id) {
		return Util.getLocaleString(this.getApplicationContext(), id);
	}

	public static final String EXTRA_KEYWORD = "keyword";

	public static void goToSearchActivity(Activity activity, String keyword) {
		Intent intent = new Intent();
		// The no-animation flag together with overridePendingTransition(0, 0) opens the screen
		// with no transition.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.setClass(activity, SearchActivity.class);
		intent.putExtra(EXTRA_KEYWORD, keyword);
		activity.startActivity(intent);
		activity.overridePendingTransition(0, 0);
	}

	protected void loadLabelListData() {
		resultListView.setVisibility(View.GONE);
		labelListView.setVisibility(View.VISIBLE);
		mLabelListData = LabelDbAdapter.getInstance(this.getApplicationContext()).selectUnDeletedLabelList();
		// A null result leaves the previous rows in place without a refresh.
		if (mLabelListData != null) {
			mLabelListAdapter.notifyDataSetChanged();
		}
	}

	public class LabelListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public LabelListAdapter(Activity activity) {
			this.mInflater = LayoutInflater.from(activity);
		}

		@Override
		public int getCount() {
			return mLabelListData == null ? 0 : mLabelListData.size();
		}

		@Override
		public Object getItem(int position) {
			return mLabelListData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LabelListViewHolder holder;
			if (convertView == null) {
				holder = new LabelListViewHolder();
				convertView = mInflater.inflate(R.layout.label_item, null);
				holder.title = (TextView) convertView.findViewById(R.id.label_name);
				CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.label_check);
				// The checkbox in the shared item layout is hidden because this list only picks a
				// label to search by.
				checkBox.setVisibility(View.GONE);
				convertView.setTag(holder);
			} else {
				holder = (LabelListViewHolder) convertView.getTag();
			}
			Label label = mLabelListData.get(position);
			if (label == null) {
				convertView = null;
			} else {
				holder.title.setText(label.getLabelName());
			}
			return convertView;
		}

	}

	public static class LabelListViewHolder {
		public TextView title;
	}
}
