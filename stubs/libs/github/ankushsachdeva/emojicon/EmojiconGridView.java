// Stand-in for the emojicon library's EmojiconGridView: the grid of emoji keys shown in
// EmojiconsPopup; tapping a key reports its emoji to the clicked listener.
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import github.ankushsachdeva.emojicon.emoji.Emojicon;

public class EmojiconGridView extends GridLayout {

    public interface OnEmojiconClickedListener {
        void onEmojiconClicked(Emojicon emojicon);
    }

    private static final int COLUMNS = 8;

    OnEmojiconClickedListener onEmojiconClickedListener;

    EmojiconGridView(Context context, Emojicon[] emojicons) {
        super(context);
        setColumnCount(COLUMNS);
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        for (final Emojicon emojicon : emojicons) {
            TextView key = new TextView(context);
            key.setText(emojicon.getEmoji());
            key.setTextSize(26);
            key.setGravity(Gravity.CENTER);
            key.setPadding(0, padding, 0, padding);
            key.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onEmojiconClickedListener != null) {
                        onEmojiconClickedListener.onEmojiconClicked(emojicon);
                    }
                }
            });
            // Width 0 with column weight 1: the keys share the row equally.
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                    GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(GridLayout.UNDEFINED, 1f));
            params.width = 0;
            addView(key, params);
        }
    }
}
