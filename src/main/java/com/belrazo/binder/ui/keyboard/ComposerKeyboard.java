/*
 * Shows a grid of emoji above a backspace button, built in code rather than from a layout, and
 * forwards each tap to whoever hosts it. onAttach picks the listeners up from the host, the click
 * handlers created in onCreateView call them, and onDetach drops them, so taps while detached do
 * nothing. The host applies the picks to its own edit text, for which insertEmoji and
 * deleteBackward are offered as static helpers.
 */
package com.belrazo.binder.ui.keyboard;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.github.rockerhieu.emojicon.emoji.Emojicon;

/**
 * The emoji keyboard shown in place of the soft keyboard under a composer: a grid of emoji and
 * a backspace key. Picks go to the host (parent fragment or activity) as
 * {@link EmojiKeyboard.EmojiListener}, backspace as {@link ComposerListener}; the static helpers
 * apply them to an edit text.
 */
public class ComposerKeyboard extends Fragment {

    /** Told when the keyboard's backspace key is tapped. */
    public interface ComposerListener {
        void onBackspaceClick(View v);
    }

    /**
     * Argument key under which newInstance stores the useSystemDefault flag.
     */
    private static final String ARG_SYSTEM_DEFAULT = "useSystemDefault";

    /**
     * Set in onAttach only when the host implements the interface; otherwise it stays null and
     * emoji taps are dropped.
     */
    private EmojiKeyboard.EmojiListener emojiListener;
    /**
     * Like emojiListener: null unless the host implements ComposerListener, in which case
     * backspace taps are dropped.
     */
    private ComposerListener composerListener;

    /**
     * The flag goes into the arguments bundle, which the framework keeps when it re-creates the
     * fragment.
     */
    public static ComposerKeyboard newInstance(boolean useSystemDefault) {
        ComposerKeyboard f = new ComposerKeyboard();
        Bundle args = new Bundle();
        args.putBoolean(ARG_SYSTEM_DEFAULT, useSystemDefault);
        f.setArguments(args);
        return f;
    }

    /** Replaces the selection of {@code editText} with the emoji. */
    public static void insertEmoji(EditText editText, Emojicon emojicon) {
        if (editText == null || emojicon == null) return;
        // getSelectionStart and getSelectionEnd return -1 when the text has no cursor, so both are
        // clamped to 0 and the emoji then goes in at the start.
        int start = Math.max(editText.getSelectionStart(), 0);
        int end = Math.max(editText.getSelectionEnd(), 0);
        Editable text = editText.getText();
        // The selection can run backwards; with start 7 and end 3 the range 3..7 is replaced by
        // the emoji, and with no selection (start equal to end) it is a plain insert.
        text.replace(Math.min(start, end), Math.max(start, end), emojicon.getEmoji());
    }

    /** Deletes one character (or the selection) before the cursor, like the backspace key. */
    public static void deleteBackward(EditText editText) {
        if (editText == null) return;
        // Only a key-down DEL is dispatched; the EditText's own key handling deletes the selection
        // or the character before the cursor, as a real backspace would.
        editText.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
                KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A parent fragment wins over the activity, so a keyboard nested in a fragment reports to
        // that fragment even if the activity also implements the listeners.
        Object host = getParentFragment() != null ? getParentFragment() : context;
        if (host instanceof EmojiKeyboard.EmojiListener) {
            emojiListener = (EmojiKeyboard.EmojiListener) host;
        }
        if (host instanceof ComposerListener) {
            composerListener = (ComposerListener) host;
        }
    }

    @Override
    public void onDetach() {
        // Cleared so that the fragment keeps no reference to the host once detached.
        emojiListener = null;
        composerListener = null;
        super.onDetach();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Context ctx = inflater.getContext();
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);

        // Built once per view; the adapter and the click listener both index this same array by
        // grid position.
        final Emojicon[] emojis = EmojiKeyboard.emojis();
        GridView grid = new GridView(ctx);
        grid.setNumColumns(GridView.AUTO_FIT);
        // 44 dp converted to pixels (88 px at density 2.0); AUTO_FIT then fits as many columns as
        // the width allows.
        grid.setColumnWidth((int) (44 * ctx.getResources().getDisplayMetrics().density));
        grid.setGravity(Gravity.CENTER);
        grid.setAdapter(new ArrayAdapter<Emojicon>(ctx, android.R.layout.simple_list_item_1, emojis) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // simple_list_item_1's root view is a TextView, so the cast holds; its text is
                // then replaced with the emoji character itself.
                TextView tv = (TextView) super.getView(position, convertView, parent);
                tv.setText(emojis[position].getEmoji());
                tv.setGravity(Gravity.CENTER);
                tv.setTextSize(24);
                return tv;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (emojiListener != null) emojiListener.onEmojiSelected(emojis[position]);
            }
        });
        // Height 0 with weight 1 makes the grid take all the height the backspace button leaves.
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        ImageButton backspace = new ImageButton(ctx);
        backspace.setImageResource(android.R.drawable.ic_input_delete);
        backspace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (composerListener != null) composerListener.onBackspaceClick(v);
            }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.END;
        root.addView(backspace, lp);
        return root;
    }
}
