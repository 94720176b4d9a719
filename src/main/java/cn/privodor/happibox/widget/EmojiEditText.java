/*
 * An edit field that applies the app font face in each constructor and converts String input into
 * emoji and link spans.
 */
package cn.privodor.happibox.widget;

import android.content.Context;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.widget.EditText;

import cn.privodor.happibox.common.Util;

public class EmojiEditText  extends EditText {

    public EmojiEditText(Context context) {
        super(context);
        Util.setFontFace(context, this);
    }

    public EmojiEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        Util.setFontFace(context, this);
    }

    public EmojiEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Util.setFontFace(context, this);
    }
    
    /**
     * Overloads rather than overrides: only arguments typed as String come here, while
     * CharSequence or XML text goes to the inherited setText unconverted.
     */
    public void setText(String str) {
    	SpannableString spannableString = Emoji.toEmojiSpanString(getResources(), str);
    	super.setText(spannableString);
    }

}
