package cn.privodor.happibox.data;

import android.content.Context;

import cn.privodor.happibox.db.LabelDbAdapter;
import cn.privodor.happibox.model.Label;
import cn.privodor.happibox.widget.Emoji;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Labels live in titles as "[name]"; a full title reads "[HH:MM ][label1][label2]...title".
 * Label changes get sync_flag 1 so the next sync posts them; a deleted label is kept with
 * delete_flag 1 until the server has it.
 */
public class LabelHelper {
	/**
	 * A name is one or more characters other than brackets, so "[[a]]" yields "a" and "[]" is no
	 * label.
	 */
	private static final Pattern LABEL_PATTERN = Pattern.compile("\\[([^\\[\\]]+)\\]");
	private static Set<String> sEmojiTokens;
	private LabelDbAdapter mLabelDbAdapter;

	public LabelHelper(Context context) {
		mLabelDbAdapter = LabelDbAdapter.getInstance(context);
	}

	public void addLabel(String name) {
		if (name == null || name.length() == 0) {
			return;
		}
		mLabelDbAdapter.replaceLabel(new Label(name, 0, 1, 0));
	}

	public void deleteLabel(String name) {
		Label label = mLabelDbAdapter.selectLabelByName(name);
		// The stored type is kept so the deleted row still matches the label; an unknown name is
		// stored with type 0.
		int type = label == null ? 0 : label.getLabelType();
		mLabelDbAdapter.replaceLabel(new Label(name, type, 1, 1));
	}

	/**
	 * The names in brackets, in order and without repeats; emoji tokens ("[e056]", "[嘿嘿]"), which
	 * share the bracket form, are not labels.
	 */
	public List<String> getLabelNameListFromTitle(String title) {
		List<String> names = new ArrayList<String>();
		Matcher matcher = LABEL_PATTERN.matcher(title);
		while (matcher.find()) {
			String name = matcher.group(1);
			// group() is the whole bracketed token, the form the emoji set holds; a repeated name
			// keeps the place of its first match.
			if (!names.contains(name) && !isEmoji(matcher.group())) {
				names.add(name);
			}
		}
		return names;
	}

	/**
	 * The set is built once, on first use; synchronized so two threads cannot fill it at the same
	 * time.
	 */
	private static synchronized boolean isEmoji(String token) {
		if (sEmojiTokens == null) {
			sEmojiTokens = new HashSet<String>();
			for (Emoji.EmojiIcon icon : Emoji.EMOJI_ICONS) {
				sEmojiTokens.add(icon.getName());
				sEmojiTokens.add(icon.getCode());
			}
		}
		return sEmojiTokens.contains(token);
	}

	public void addLabelListIfNotExists(List<String> names) {
		for (String name : names) {
			if (mLabelDbAdapter.selectLabelByName(name) == null) {
				addLabel(name);
			}
		}
	}

	/** e.g. ("08:30", "Trip", [a, b]) gives "08:30 [a][b]Trip"; a null or empty time or title is left out. */
	public String generateFullTitle(String time, String title, List<String> labels) {
		StringBuilder sb = new StringBuilder();
		if (time != null && time.length() > 0) {
			sb.append(time).append(' ');
		}
		for (String label : labels) {
			sb.append('[').append(label).append(']');
		}
		if (title != null) {
			sb.append(title);
		}
		return sb.toString();
	}
}
