// Stand-in for the emojicon library's EmojiconsPopup: the emoji keyboard, a PopupWindow shown over
// the soft keyboard's place with a grid of emoji and a backspace key. It watches the root view's
// visible frame to know whether the soft keyboard is open and how tall it is.
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import github.ankushsachdeva.emojicon.emoji.Emojicon;

public class EmojiconsPopup extends PopupWindow {

    public interface OnSoftKeyboardOpenCloseListener {
        void onKeyboardOpen(int keyBoardHeight);

        void onKeyboardClose();
    }

    public interface OnEmojiconBackspaceClickedListener {
        void onEmojiconBackspaceClicked(View v);
    }

    // The keys offered: faces, hands and food.
    private static final int[] EMOJI = {
            0x1F600, 0x1F601, 0x1F602, 0x1F603, 0x1F604, 0x1F609, 0x1F60A, 0x1F60B,
            0x1F60D, 0x1F618, 0x1F60E, 0x1F610, 0x1F612, 0x1F614, 0x1F622, 0x1F621,
            0x1F44D, 0x1F44E, 0x1F44C, 0x1F44B, 0x1F64F, 0x1F44F, 0x2764, 0x1F525,
            0x1F355, 0x1F354, 0x1F35F, 0x1F32D, 0x1F357, 0x1F37A, 0x2615, 0x1F370};

    private final View rootView;
    private final Context context;
    private final EmojiconGridView gridView;

    private int keyBoardHeight;
    private boolean isOpened = false;
    private boolean pendingOpen = false;

    private OnSoftKeyboardOpenCloseListener onSoftKeyboardOpenCloseListener;
    private OnEmojiconBackspaceClickedListener onEmojiconBackspaceClickedListener;

    public EmojiconsPopup(View rootView, Context context) {
        super(context);
        this.rootView = rootView;
        this.context = context;

        Emojicon[] emojicons = new Emojicon[EMOJI.length];
        for (int i = 0; i < EMOJI.length; i++) {
            emojicons[i] = new Emojicon(new String(Character.toChars(EMOJI[i])));
        }
        gridView = new EmojiconGridView(context, emojicons);

        TextView backspace = new TextView(context);
        backspace.setText("\u232B");
        backspace.setTextSize(26);
        backspace.setGravity(Gravity.CENTER);
        int padding = dp(8);
        backspace.setPadding(dp(24), padding, dp(24), padding);
        backspace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onEmojiconBackspaceClickedListener != null) {
                    onEmojiconBackspaceClickedListener.onEmojiconBackspaceClicked(v);
                }
            }
        });

        ScrollView scroll = new ScrollView(context);
        scroll.addView(gridView);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        backParams.gravity = Gravity.END;
        layout.addView(backspace, backParams);

        setContentView(layout);
        setBackgroundDrawable(new ColorDrawable(Color.rgb(0xEE, 0xEE, 0xEE)));
        // Until the keyboard has been measured the popup takes a common keyboard height.
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(dp(250));
    }

    private int dp(int value) {
        return (int) (value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Watches the root view's layout: when the visible frame ends well above the bottom of the
     * window, the soft keyboard is open and the popup takes its height.
     */
    public void setSizeForSoftKeyboard() {
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int screenHeight = rootView.getRootView().getHeight();
                int heightDifference = screenHeight - r.bottom;
                // A navigation bar is far less than a quarter of the window; a keyboard is more.
                if (heightDifference > screenHeight / 4) {
                    keyBoardHeight = heightDifference;
                    setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                    setHeight(keyBoardHeight);
                    if (!isOpened && onSoftKeyboardOpenCloseListener != null) {
                        onSoftKeyboardOpenCloseListener.onKeyboardOpen(keyBoardHeight);
                    }
                    isOpened = true;
                    if (pendingOpen) {
                        showAtBottom();
                        pendingOpen = false;
                    }
                } else {
                    if (isOpened && onSoftKeyboardOpenCloseListener != null) {
                        onSoftKeyboardOpenCloseListener.onKeyboardClose();
                    }
                    isOpened = false;
                }
            }
        });
    }

    public void setOnSoftKeyboardOpenCloseListener(OnSoftKeyboardOpenCloseListener listener) {
        this.onSoftKeyboardOpenCloseListener = listener;
    }

    public void setOnEmojiconClickedListener(EmojiconGridView.OnEmojiconClickedListener listener) {
        gridView.onEmojiconClickedListener = listener;
    }

    public void setOnEmojiconBackspaceClickedListener(OnEmojiconBackspaceClickedListener listener) {
        this.onEmojiconBackspaceClickedListener = listener;
    }

    public boolean isKeyBoardOpen() {
        return isOpened;
    }

    public void showAtBottom() {
        showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
    }

    /** Shows the popup now if the keyboard is open, otherwise as soon as it opens. */
    public void showAtBottomPending() {
        if (isKeyBoardOpen()) {
            showAtBottom();
        } else {
            pendingOpen = true;
        }
    }
}
