/*
 * Stand-in for the emoji library's keyboard, which no registry serves: a row of a handful of
 * emoji and a backspace key, reported to the EventListener as the emoji's hex code point (such
 * as "1F600") and as onBackspace().
 */
package io.klpu.emoji;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class EmojiView extends LinearLayout {
    public interface EventListener {
        void onBackspace();

        void onEmojiSelected(String emojiCode);
    }

    private static final String[] CODES = {"1F600", "1F602", "1F609", "1F60D", "1F44D", "2764"};
    private EventListener listener;

    public EmojiView(Context context) {
        super(context);
        for (final String code : CODES) {
            addKey(new String(Character.toChars(Integer.parseInt(code, 16))), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.onEmojiSelected(code);
                }
            });
        }
        addKey("\u232B", new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onBackspace();
            }
        });
    }

    private void addKey(String label, OnClickListener click) {
        TextView key = new TextView(getContext());
        key.setText(label);
        key.setTextSize(28);
        key.setPadding(16, 16, 16, 16);
        key.setOnClickListener(click);
        addView(key);
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }
}
