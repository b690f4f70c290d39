/*
 * Fixes the set of emoji the composer keyboard shows and turns it into Emojicon objects; also
 * declares the listener ComposerKeyboard calls when an emoji is picked. The class only has static
 * members and cannot be instantiated.
 */
package com.belrazo.binder.ui.keyboard;

import io.github.rockerhieu.emojicon.emoji.Emojicon;

/**
 * The emoji set the composer keyboard offers, and how a host hears a pick.
 */
public final class EmojiKeyboard {

    /** Told when an emoji of the keyboard is tapped. */
    public interface EmojiListener {
        void onEmojiSelected(Emojicon emojicon);
    }

    /** Code points of the emoji shown, in order (faces, gestures, hearts, objects). */
    static final int[] CODE_POINTS = {
            0x1F600, 0x1F601, 0x1F602, 0x1F603, 0x1F604, 0x1F605, 0x1F606, 0x1F609, 0x1F60A, 0x1F60B,
            0x1F60D, 0x1F618, 0x1F61C, 0x1F61D, 0x1F60E, 0x1F610, 0x1F611, 0x1F612, 0x1F613, 0x1F614,
            0x1F615, 0x1F61E, 0x1F622, 0x1F62D, 0x1F621, 0x1F620, 0x1F631, 0x1F633, 0x1F634, 0x1F637,
            0x1F44D, 0x1F44E, 0x1F44C, 0x1F44F, 0x1F64F, 0x1F4AA, 0x270C, 0x1F44B, 0x2764, 0x1F494,
            0x1F389, 0x1F381, 0x2615, 0x1F37A, 0x1F4C5, 0x1F4CE, 0x1F4DD, 0x2705, 0x274C, 0x2B50};

    private EmojiKeyboard() {
    }

    /**
     * Builds a new array on every call, in CODE_POINTS order, so grid position i always stands for
     * CODE_POINTS[i].
     */
    public static Emojicon[] emojis() {
        Emojicon[] out = new Emojicon[CODE_POINTS.length];
        for (int i = 0; i < CODE_POINTS.length; i++) {
            out[i] = Emojicon.fromCodePoint(CODE_POINTS[i]);
        }
        return out;
    }
}
