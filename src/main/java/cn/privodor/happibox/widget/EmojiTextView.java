/*
 * A text view that sets the app font face on construction and renders String input with emoji
 * images and link spans.
 */
package cn.privodor.happibox.widget;

import android.content.Context;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.widget.TextView;

import cn.privodor.happibox.common.Util;

public class EmojiTextView extends TextView {

    public EmojiTextView(Context context) {
        super(context);
        Util.setFontFace(context, this);
    }

    
    public EmojiTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Util.setFontFace(context, this);
    }

    public EmojiTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Util.setFontFace(context, this);
    }
    
    
    /**
     * Only a String-typed argument selects this overload; null shows empty text, and other
     * CharSequence values skip the conversion.
     */
    public void setText(String str) {
    	SpannableString spannableString = Emoji.toEmojiSpanString(getResources(), str);
    	super.setText(spannableString);
    }

}
