/*
 * Shows the stored labels and lets the user manage them, in one of two modes set by the starting
 * intent. In select mode, tapping a label toggles it in a name-to-flag map, and the confirm button
 * returns a rebuilt full title made of the incoming time, the title text and the selected labels.
 * In management mode the title changes, the checkboxes and add button are hidden, tapping a label
 * opens a search for it, and the confirm button adds a label. A long press in either mode offers
 * search, rename and delete. The selection map is seeded from the incoming title before the list
 * is first drawn, and is kept apart from the database rows, which are reread after every change.
 */
package cn.privodor.happibox.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cn.privodor.happibox.data.LabelHelper;
import cn.privodor.happibox.db.LabelDbAdapter;
import cn.privodor.happibox.model.Label;
import cn.privodor.happibox.widget.AddLabelDialog;
import cn.brivotor.recollection.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SelectLabelActivity extends ActivityBase {
	protected MyAdapter myAdapter;
	ListView labelListView;
	Button backButton, confirmButton;
	Button addButton;
	LabelDbAdapter mLabelDbAdapter;
	/**
	 * Rows of labels not marked deleted, reread from the database on every refresh.
	 */
	List<Label> mData = new ArrayList<Label>();
	/**
	 * Label name to selected flag. A name with no entry counts as not selected, and entries stay
	 * after a label is unselected, so only true values are returned.
	 */
	Map<String, Boolean> mSelectedLabels = new HashMap<String, Boolean>();

	public static final int MODE_SELECT = 1;

	public static final int MODE_MANAGEMENT = 2;

	/**
	 * Select mode is the default when the intent has no mode extra.
	 */
	private int mMode = MODE_SELECT;

	private LabelHelper mLabelHelper;

	/**
	 * Leading "HH:MM" part of the incoming title, or empty when the title has none.
	 */
	private String mTime;

	private String mTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.label);

		mLabelDbAdapter = LabelDbAdapter.getInstance(this);
		// The helper must exist before initParams, since setFullTitle uses it.
		mLabelHelper = new LabelHelper(this);

		// Runs before init so the mode is known when the views are set up and the selection is
		// seeded before the first draw.
		initParams();
		init();
	}

	private void initParams() {
		Intent inputParams = getIntent();
		if (inputParams != null) {
			if (inputParams.hasExtra(EXTRA_FULL_TITLE)) {
				setFullTitle(inputParams.getStringExtra(EXTRA_FULL_TITLE));
			}
			if (inputParams.hasExtra(EXTRA_MODE)) {
				mMode = inputParams.getIntExtra(EXTRA_MODE, MODE_SELECT);
			}
		}
	}

	private void init() {
		labelListView = (ListView) findViewById(R.id.label_list_view);
		backButton = (Button) findViewById(R.id.back_button);
		confirmButton = (Button) findViewById(R.id.confirm_button);
		addButton = (Button) findViewById(R.id.create_label);

		initListView();
		initListener();
		if (mMode == MODE_MANAGEMENT) {
			TextView titleView = (TextView) findViewById(R.id.label_title);
			titleView.setText(rString(R.string.label_management));
			addButton.setVisibility(View.GONE);
			confirmButton.setText(rString(R.string.add));
		}
	}

	private void cancelAndExit() {
		// do not save label on back
		setResult(RESULT_CANCELED);
		finish();
	}

	private void saveAndExit() {
		Intent data = new Intent();
		// The result carries the rebuilt title under the same key the title was passed in with.
		data.putExtra(EXTRA_FULL_TITLE, generateFullTitle());
		setResult(RESULT_OK, data);
		finish();
	}

	private void initListView() {
		myAdapter = new MyAdapter(this);
		labelListView.setAdapter(myAdapter);
		refreshListView();
	}

	private void initListener() {
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancelAndExit();
			}
		});

		labelListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				showMenuDialog(position);
				// Returning true keeps the item click from firing after the menu opens.
				return true;
			}
		});

		addButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showAddLabelDialog();
			}
		});

		labelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Any mode value other than the two constants makes taps do nothing.
				switch (mMode) {
				case MODE_SELECT:
					selectLabel(position);
					break;
				case MODE_MANAGEMENT:
					searchLabel(position);
					break;
				}
			}
		});

		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (mMode) {
				case MODE_SELECT:
					saveAndExit();
					break;
				case MODE_MANAGEMENT:
					showAddLabelDialog();
					break;
				}
			}
		});

	}

	private void showAddLabelDialog() {
		AddLabelDialog dialog = new AddLabelDialog(this);
		dialog.setOnInputResultListener(new AddLabelDialog.OnInputResultListener() {

			@Override
			public void onInputResult(String labelName) {
				// A newly added label is marked selected, then the rows are reread so it appears
				// checked.
				mSelectedLabels.put(labelName, true);
				refreshListView();
			}
		});

		dialog.show();
	}

	private void refreshListView() {
		getData();
		if (mData != null) {
			myAdapter.notifyDataSetChanged();
		}
	}

	private void showMenuDialog(final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(rString(R.string._blank));
		String[] items = { rString(R.string.search), rString(R.string.edit), rString(R.string.delete) };
		builder.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int index) {
				// Looked up when the menu item is chosen; the rename and delete branches need it,
				// search looks it up again by position.
				Label label = getLabelByPosition(position);
				if (index == 0) {
					searchLabel(position);
				} else if (index == 1) {
					showRenameDialog(label);
				} else if (index == 2) {
					deleteLabelByName(label.getLabelName());
				}
			}
		});
		builder.setNegativeButton(rString(R.string.cancel), null);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void deleteLabelByName(String labelName) {
		mLabelHelper.deleteLabel(labelName);
		// Dropping the name from the selection keeps a deleted label out of the returned title.
		mSelectedLabels.remove(labelName);
		refreshListView();
	}

	private Label getLabelByPosition(int position) {
		return mData.get(position);
	}

	private void showRenameDialog(Label label) {
		final String oldName = label.getLabelName();
		AddLabelDialog renameDialog = new AddLabelDialog(this);
		renameDialog.setLabelName(oldName);
		renameDialog.setOnInputResultListener(new AddLabelDialog.OnInputResultListener() {
			@Override
			public void onInputResult(String newName) {
				// If the name is unchanged, nothing happens. Otherwise the old label is deleted
				// and, when it was selected, the new name is selected in its place.
				if (!newName.equals(oldName)) {
					if (isLabelSelected(oldName)) {
						// The selection moves to the new name before the old one is deleted, since
						// deleting clears the old name's entry.
						mSelectedLabels.put(newName, true);
					}
					deleteLabelByName(oldName);
				}
			}
		});
		renameDialog.show();
	}

	private void searchLabel(int position) {
		Label currentLabel = getLabelByPosition(position);
		SearchActivity.goToSearchActivity(this, "[" + currentLabel.getLabelName() + "]");
	}

	protected void selectLabel(int position) {
		Label currentLabel = getLabelByPosition(position);
		boolean labelSelected = isLabelSelected(currentLabel.getLabelName());
		// Toggles the flag: an unselected or missing label becomes true, a selected one becomes
		// false.
		mSelectedLabels.remove(currentLabel.getLabelName());
		mSelectedLabels.put(currentLabel.getLabelName(), !labelSelected);

		refreshListView();
	}

	private boolean isLabelSelected(String labelName) {
		// Missing names count as unselected, so a lookup never unboxes a null.
		return mSelectedLabels.containsKey(labelName) ? mSelectedLabels.get(labelName) : false;
	}

	private String generateFullTitle() {
		List<String> labelList = new ArrayList<String>();
		// Only names flagged true are passed on, in HashMap iteration order, which does not follow
		// the list order.
		for (String label : mSelectedLabels.keySet()) {
			if (mSelectedLabels.get(label)) {
				labelList.add(label);
			}
		}
		return mLabelHelper.generateFullTitle(mTime, mTitle, labelList);
	}

	public void setFullTitle(String fullTitle) {
		// Matches two digits, a colon, two digits, optional spaces, then the rest. For "08:30
		// Lunch", mTime becomes "08:30" and mTitle "Lunch"; a title with no such prefix keeps
		// mTime empty and the whole text as the title.
		Pattern pattern = Pattern.compile("^(\\d{2,2}\\:\\d{2,2})\\s*(.*)$");
		Matcher matcher = pattern.matcher(fullTitle);
		if (matcher.matches()) {
			mTime = matcher.group(1);
			// This pattern has two groups, so group 2 is always read and is empty when nothing
			// follows the time.
			mTitle = matcher.groupCount() >= 2 ? matcher.group(2) : "";
		} else {
			mTime = "";
			mTitle = fullTitle;
		}

		List<String> labelList = mLabelHelper.getLabelNameListFromTitle(mTitle);
		// Labels named in the title are stored if missing, so they appear in the list to be shown
		// checked.
		mLabelHelper.addLabelListIfNotExists(labelList);
		for (String label : labelList) {
			mSelectedLabels.put(label, true);
			// Each bracketed label is stripped from the title text, since generateFullTitle adds
			// the selected labels back; spaces around it stay.
			mTitle = mTitle.replace("[" + label + "]", "");
		}
	}

	protected void getData() {
		mData = mLabelDbAdapter.selectUnDeletedLabelList();
		if (mData == null) {

		}
	}

	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Activity activity) {
			this.mInflater = LayoutInflater.from(activity);
		}

		public int getCount() {
			return mData.size();
		}

		public Object getItem(int position) {
			return mData.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		@SuppressLint("InflateParams")
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.label_item, null);
				holder.title = (TextView) convertView.findViewById(R.id.label_name);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.label_check);
				// The checkbox does not take taps, so a row tap reaches the item listener, and its
				// state is redrawn from the selection map each time.
				holder.checkBox.setClickable(false);
				// Checkboxes are hidden in management mode, where rows are not selected.
				if (mMode == MODE_MANAGEMENT) {
					holder.checkBox.setVisibility(View.GONE);
				}

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Label label = mData.get(position);
			if (label == null) {
				convertView = null;
			} else {
				holder.title.setText(label.getLabelName());
				// Recycled rows get their checked state set again here, so no stale state carries
				// over from an earlier row.
				holder.checkBox.setChecked(isLabelSelected(label.getLabelName()));
			}
			return convertView;
		}

	}

	public final static String EXTRA_FULL_TITLE = "full_title";

	public static final String EXTRA_MODE = "mode";

	public static class ViewHolder {
		public TextView title;
		public CheckBox checkBox;
	}
}
