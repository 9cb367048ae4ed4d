// Stand-in for the emojicon library's EmojiconTextView: a chat bubble text, a plain TextView (the
// system font draws the emoji characters).
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class EmojiconTextView extends TextView {

    public EmojiconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
