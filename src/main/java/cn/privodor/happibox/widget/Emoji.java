/*
 * Turns plain text into styled text for display: bracketed tags become inline images, and web,
 * phone, message and mail addresses become clickable link spans. The image table EMOJI_ICONS fills
 * the lookup map EMOJI. toEmojiSpanString consults that map when a tag's inner text does not name
 * a drawable directly. toEmojiSpanString runs toURLSpan first over the same string, then lays
 * image spans on top. Decoded bitmaps are shared through BitmapCache, keyed by resource id, so an
 * image already in the cache is not decoded again.
 */
package cn.privodor.happibox.widget;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;

import cn.privodor.happibox.common.Constants;
import cn.privodor.happibox.lib.BitmapCache;
import cn.brivotor.recollection.R;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Emoji {
	/**
	 * Each entry pairs a bracketed display name with a drawable and a bracketed code. The code's
	 * inner text equals the drawable's name, so toEmojiSpanString can find the image through
	 * getIdentifier when the code form appears in text.
	 */
	public static final EmojiIcon EMOJI_ICONS[] = new EmojiIcon[] {
			// emotions
			new EmojiIcon("[嘿嘿]", R.drawable.e056, "[e056]"),
			new EmojiIcon("[笑脸]", R.drawable.e057, "[e057]"),
			new EmojiIcon("[囧]", R.drawable.e058, "[e058]"),
			new EmojiIcon("[生气]", R.drawable.e059, "[e059]"),
			new EmojiIcon("[鬼脸]", R.drawable.e105, "[e105]"),
			new EmojiIcon("[花痴]", R.drawable.e106, "[e106]"),
			new EmojiIcon("[害怕]", R.drawable.e107, "[e107]"),
			new EmojiIcon("[我汗]", R.drawable.e108, "[e108]"),
			new EmojiIcon("[尴尬]", R.drawable.e401, "[e401]"),
			new EmojiIcon("[不屑]", R.drawable.e402, "[e402]"),
			new EmojiIcon("[羞涩]", R.drawable.e403, "[e403]"),
			new EmojiIcon("[嘻嘻]", R.drawable.e404, "[e404]"),
			new EmojiIcon("[媚眼]", R.drawable.e405, "[e405]"),
			new EmojiIcon("[难受]", R.drawable.e406, "[e406]"),
			new EmojiIcon("[苦逼]", R.drawable.e407, "[e407]"),
			new EmojiIcon("[瞌睡]", R.drawable.e408, "[e408]"),
			new EmojiIcon("[哎呀]", R.drawable.e409, "[e409]"),
			new EmojiIcon("[羞涩]", R.drawable.e40a, "[e40a]"),
			new EmojiIcon("[我晕]", R.drawable.e40b, "[e40b]"),
			new EmojiIcon("[口罩]", R.drawable.e40c, "[e40c]"),
			new EmojiIcon("[瞪眼]", R.drawable.e40d, "[e40d]"),
			new EmojiIcon("[哼哼]", R.drawable.e40e, "[e40e]"),
			new EmojiIcon("[心虚]", R.drawable.e40f, "[e40f]"),
			new EmojiIcon("[刺瞎]", R.drawable.e410, "[e410]"),
			new EmojiIcon("[哭]", R.drawable.e411, "[e411]"),
			new EmojiIcon("[激动]", R.drawable.e412, "[e412]"),
			new EmojiIcon("[难过]", R.drawable.e413, "[e413]"),
			new EmojiIcon("[害羞]", R.drawable.e414, "[e414]"),
			new EmojiIcon("[笑]", R.drawable.e415, "[e415]"),
			new EmojiIcon("[愤怒]", R.drawable.e416, "[e416]"),
			new EmojiIcon("[亲吻]", R.drawable.e417, "[e417]"),
			// weather
			new EmojiIcon("[晴]", R.drawable.e04a, "[e04a]"),
			new EmojiIcon("[雨]", R.drawable.e04b, "[e04b]"),
			new EmojiIcon("[月亮]", R.drawable.e04c, "[e04c]"),
			new EmojiIcon("[雪人]", R.drawable.e048, "[e048]"),
			new EmojiIcon("[云]", R.drawable.e049, "[e049]"),
			new EmojiIcon("[闪电]", R.drawable.e13d, "[e13d]"),
			new EmojiIcon("[彩虹]", R.drawable.e44c, "[e44c]"),
			// gestures
			new EmojiIcon("[打你]", R.drawable.e00d, "[e00d]"),
			new EmojiIcon("[厉害]", R.drawable.e00e, "[e00e]"),
			new EmojiIcon("[不行]", R.drawable.e00f, "[e00f]"),
			new EmojiIcon("[石头]", R.drawable.e010, "[e010]"),
			new EmojiIcon("[胜利]", R.drawable.e011, "[e011]"),
			new EmojiIcon("[禁止]", R.drawable.e012, "[e012]"),
			new EmojiIcon("[布]", R.drawable.e41e, "[e41e]"),
			new EmojiIcon("[鼓掌]", R.drawable.e41f, "[e41f]"),
			new EmojiIcon("[向左]", R.drawable.e230, "[e230]"),
			new EmojiIcon("[向右]", R.drawable.e231, "[e231]"),
			new EmojiIcon("[向上]", R.drawable.e22e, "[e22e]"),
			new EmojiIcon("[向下]", R.drawable.e22f, "[e22f]"),
			new EmojiIcon("[好的]", R.drawable.e420, "[e420]"),
			new EmojiIcon("[差劲]", R.drawable.e421, "[e421]"),
			new EmojiIcon("[肌肉]", R.drawable.e14c, "[e14c]"),
			new EmojiIcon("[一点]", R.drawable.e024, "[e024]"),
			new EmojiIcon("[二点]", R.drawable.e025, "[e025]"),
			new EmojiIcon("[三点]", R.drawable.e026, "[e026]"),
			new EmojiIcon("[四点]", R.drawable.e027, "[e027]"),
			new EmojiIcon("[五点]", R.drawable.e028, "[e028]"),
			new EmojiIcon("[六点]", R.drawable.e029, "[e029]"),
			new EmojiIcon("[七点]", R.drawable.e02a, "[e02a]"),
			new EmojiIcon("[八点]", R.drawable.e02b, "[e02b]"),
			new EmojiIcon("[九点]", R.drawable.e02c, "[e02c]"),
			new EmojiIcon("[十点]", R.drawable.e02d, "[e02d]"),
			new EmojiIcon("[十一点]", R.drawable.e02e, "[e02e]"),
			new EmojiIcon("[十二点]", R.drawable.e02f, "[e02f]"),
			new EmojiIcon("[一]", R.drawable.e21c, "[e21c]"),
			new EmojiIcon("[二]", R.drawable.e21d, "[e21d]"),
			new EmojiIcon("[三]", R.drawable.e21e, "[e21e]"),
			new EmojiIcon("[四]", R.drawable.e21f, "[e21f]"),
			new EmojiIcon("[五]", R.drawable.e220, "[e220]"),
			new EmojiIcon("[六]", R.drawable.e221, "[e221]"),
			new EmojiIcon("[七]", R.drawable.e222, "[e222]"),
			new EmojiIcon("[八]", R.drawable.e223, "[e223]"),
			new EmojiIcon("[九]", R.drawable.e224, "[e224]"),
			new EmojiIcon("[零]", R.drawable.e225, "[e225]"),
			// others
			new EmojiIcon("[红唇]", R.drawable.e003, "[e003]"),
			new EmojiIcon("[大便]", R.drawable.e05a, "[e05a]"),
			new EmojiIcon("[亮了]", R.drawable.e10f, "[e10f]"),
			new EmojiIcon("[骷髅]", R.drawable.e11c, "[e11c]"),
			new EmojiIcon("[火]", R.drawable.e11d, "[e11d]"),
			new EmojiIcon("[心动]", R.drawable.e022, "[e022]"),
			new EmojiIcon("[心碎]", R.drawable.e023, "[e023]"),
			new EmojiIcon("[爱情]", R.drawable.e111, "[e111]"),
			new EmojiIcon("[十八禁]", R.drawable.e207, "[e207]"),
			new EmojiIcon("[内衣]", R.drawable.e322, "[e322]"),
			new EmojiIcon("[浪漫]", R.drawable.e327, "[e327]"),
			new EmojiIcon("[粉心]", R.drawable.e328, "[e328]"),
			new EmojiIcon("[一见钟情]", R.drawable.e329, "[e329]"),
			new EmojiIcon("[吹气]", R.drawable.e330, "[e330]"),
			new EmojiIcon("[雨水]", R.drawable.e331, "[e331]"),
			new EmojiIcon("[反对]", R.drawable.e423, "[e423]"),
			new EmojiIcon("[玫瑰]", R.drawable.e032, "[e032]"),
			new EmojiIcon("[钻石]", R.drawable.e035, "[e035]"),
			new EmojiIcon("[睡觉]", R.drawable.e13c, "[e13c]"),
			new EmojiIcon("[按摩]", R.drawable.e31e, "[e31e]"),
			new EmojiIcon("[剪头]", R.drawable.e31f, "[e31f]"),
			new EmojiIcon("[蓝心]", R.drawable.e32a, "[e32a]"),
			new EmojiIcon("[绿心]", R.drawable.e32b, "[e32b]"),
			new EmojiIcon("[黄心]", R.drawable.e32c, "[e32c]"),
			new EmojiIcon("[紫心]", R.drawable.e32d, "[e32d]"),
			new EmojiIcon("[闪光]", R.drawable.e32e, "[e32e]"),
			new EmojiIcon("[星星]", R.drawable.e32f, "[e32f]"),
			new EmojiIcon("[缘分]", R.drawable.e425, "[e425]") };

	/**
	 * Maps each display name, brackets included, to its drawable id; the code form is not a key
	 * here. It is filled in an instance initializer of an anonymous subclass. This works because
	 * static fields initialize in textual order, so EMOJI_ICONS is already built. A name listed
	 * twice in the table maps to its later entry, because put replaces the earlier value.
	 */
	public static final Map<String, Integer> EMOJI = new HashMap<String, Integer>() {
		private static final long serialVersionUID = -4849473548397529468L;

		{
			for (int i = 0; i < EMOJI_ICONS.length; i++) {
				EmojiIcon icon = EMOJI_ICONS[i];
				this.put(icon.getName(), icon.getResID());
			}
		}
	};

	/**
	 * 将str中的[id]替换成res中对应的资源，并识别其中的链接
	 * 
	 * @param res
	 * @param str
	 */
	public static SpannableString toEmojiSpanString(Resources res, String str) {
		SpannableString spannableString;
		// A null input yields an empty, span-free result instead of an exception.
		if (str == null) {
			spannableString = new SpannableString("");
		} else {

			spannableString = new SpannableString(str);
			// Link offsets are taken from str, and they fit spannableString because both hold the
			// same text.
			toURLSpan(spannableString, str);

			// Matches '[' followed by one or more non-bracket characters and then ']', so '[]' and
			// nested brackets never match; group(1) is the inner text.
			Pattern pattern = Pattern.compile("\\[([^\\[\\]]+)\\]");
			Matcher matcher = pattern.matcher(str);
			while (matcher.find()) {
				// First tries the inner text as a drawable name, so '[e056]' resolves directly
				// when that drawable exists in Constants.PACKAGE_NAME; getIdentifier returns 0
				// when nothing matches.
				int resId = res.getIdentifier(matcher.group(1), "drawable",
						Constants.PACKAGE_NAME);
				// Fallback for display names. The map key keeps its brackets, so the first table
				// entry's name yields R.drawable.e056. Tags found in neither place stay plain
				// text.
				if (resId == 0) {
					String key = matcher.group();

					if (EMOJI.containsKey(key)) {
						resId = EMOJI.get(key);
					} else {
						continue;
					}
				}

				try {

					// The cache key is the decimal form of the resource id. A null decode is never
					// cached and leaves the tag unstyled.
					Bitmap bitmap = BitmapCache.getBitmap(String.valueOf(resId));
					if (bitmap == null) {
						bitmap = BitmapFactory.decodeResource(res, resId);
						if (bitmap != null) {
							BitmapCache.putBitmap(String.valueOf(resId), bitmap);
						}
					}
					if (bitmap != null) {
						Drawable drawable = new BitmapDrawable(bitmap);
						// Every image is drawn at 48 by 48 pixels whatever its source size, with
						// its bottom on the text baseline.
						drawable.setBounds(0, 0, 48, 48);
						ImageSpan is = new ImageSpan(drawable,
								ImageSpan.ALIGN_BASELINE);
						// The span covers the whole tag, brackets included, so the image takes the
						// tag's place on screen while the characters stay in the string.
						spannableString.setSpan(is, matcher.start(),
								matcher.end(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				} catch (Resources.NotFoundException e) {
					// A missing resource only prints the trace; the tag stays as text and the loop
					// moves to the next match.
					e.printStackTrace();
				}

			}
		}
		return spannableString;

	}

	/**
	 * 将text中的url替换成url高亮，添加点击响应事件
	 * 
	 * @param spannableString
	 */
	public static void toURLSpan(SpannableString spannableString, String str) {

		// Three independent passes each wrap their matches in a URLSpan whose target is the
		// matched text itself. Offsets come from str, so callers must pass the same text that
		// spannableString holds, or the spans land in the wrong place or out of range.
		Pattern pattern = null;
		Matcher matcher = null;
		pattern = Pattern
				.compile("http(s)?://([\\w\\-]+\\.)+[\\w-]+(/[\\w\\-\\./?%&=]*)?");
		matcher = pattern.matcher(str);
		while (matcher.find()) {
			spannableString.setSpan(
					new URLSpan(matcher.group(0)),
					matcher.start(),
					matcher.end(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		// Allows only digits after the scheme, so 'tel:123-456' links just 'tel:123', and a
		// leading '+' prevents any match.
		pattern = Pattern.compile("(tel|sms|mms):\\d+");
		matcher = pattern.matcher(str);
		while (matcher.find()) {
			spannableString.setSpan(
					new URLSpan(matcher.group(0)),
					matcher.start(),
					matcher.end(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		// The domain must end in at least one dot-word group, so 'mailto:a@b' is not linked.
		pattern = Pattern.compile("mailto:[\\w\\-\\.]+@[\\w\\-\\.]+(\\.\\w+)+");
		matcher = pattern.matcher(str);
		while (matcher.find()) {
			spannableString.setSpan(
					new URLSpan(matcher.group(0)),
					matcher.start(),
					matcher.end(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

	}

	public static class EmojiIcon {
		private String mName;
		private String mCode;
		private int mResID;

		/**
		 * Takes the resource id before the code, unlike the field order.
		 */
		public EmojiIcon(String name, int resid, String code) {
			mName = name;
			mCode = code;
			mResID = resid;
		}

		public String getCode() {
			return mCode;
		}

		public String getName() {
			return mName;
		}

		public int getResID() {
			return mResID;
		}
	}
}
