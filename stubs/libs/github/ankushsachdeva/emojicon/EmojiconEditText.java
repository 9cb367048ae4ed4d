// Stand-in for the emojicon library's EmojiconEditText: the chat input, a plain EditText (the
// system font draws the emoji characters).
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class EmojiconEditText extends EditText {

    public EmojiconEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
