/*
 * Stand-in for the emoji library's popup, which no registry serves: a PopupWindow over the root
 * view that holds an EmojiView, tells its listener when the soft keyboard opens or closes (the
 * visible frame of the root view shrinks or grows back), and shows at the bottom, at once or once
 * the keyboard is open.
 */
package io.klpu.emoji;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.PopupWindow;

public class EmojiPopup extends PopupWindow {
    public interface OnSoftKeyboardOpenCloseListener {
        void onKeyboardOpen(int keyBoardHeight);

        void onKeyboardClose();
    }

    private final View rootView;
    private final EmojiView emojiView;
    private OnSoftKeyboardOpenCloseListener keyboardListener;
    private boolean keyBoardOpen = false;
    private boolean pendingOpen = false;

    public EmojiPopup(View rootView, Context context) {
        super(context);
        this.rootView = rootView;
        emojiView = new EmojiView(context);
        setContentView(emojiView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setEventListener(EmojiView.EventListener listener) {
        emojiView.setEventListener(listener);
    }

    public void setOnSoftKeyboardOpenCloseListener(OnSoftKeyboardOpenCloseListener listener) {
        keyboardListener = listener;
    }

    public boolean isKeyBoardOpen() {
        return keyBoardOpen;
    }

    /** Watches the root view: a keyboard is what hides more than 100 px at its bottom. */
    public void setSizeForSoftKeyboard() {
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int keyBoardHeight = rootView.getRootView().getHeight() - r.bottom;
                if (keyBoardHeight > 100) {
                    setHeight(keyBoardHeight);
                    if (!keyBoardOpen && keyboardListener != null) keyboardListener.onKeyboardOpen(keyBoardHeight);
                    keyBoardOpen = true;
                    if (pendingOpen) {
                        pendingOpen = false;
                        showAtBottom();
                    }
                } else {
                    if (keyBoardOpen && keyboardListener != null) keyboardListener.onKeyboardClose();
                    keyBoardOpen = false;
                }
            }
        });
    }

    public void showAtBottom() {
        showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
    }

    public void showAtBottomPending() {
        if (keyBoardOpen) showAtBottom();
        else pendingOpen = true;
    }
}
