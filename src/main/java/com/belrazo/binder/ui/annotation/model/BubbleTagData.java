/*
 * Carries a bubble's text, voice-note path and text style between screens as a Parcelable. The
 * parcel constructor and writeToParcel must handle the fields in the same order. The c() method
 * builds a Typeface from the font fields, and a() copies only the outline width from another
 * bubble.
 */
package com.belrazo.binder.ui.annotation.model;

import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A speech-bubble annotation (text, optionally with a voice note) as it travels between the
 * page and the bubble editors. The one-letter field names are those its users refer to.
 */
public class BubbleTagData implements Parcelable {
    /**
     * Edited in the voice bubble editor rather than the text one
     */
    public boolean isVoice;
    /**
     * Has a recorded voice note (at g)
     */
    public boolean b;
    /**
     * Background drawable resource of the bubble
     */
    public int c;
    /**
     * Index of the bubble shape
     */
    public int d;
    /**
     * The text
     */
    public String f;
    /**
     * Path of the voice note, or null
     */
    public String g;
    /**
     * Font name, or null for the default font
     */
    public String i;
    /**
     * Text alignment name
     */
    public String j;
    /**
     * Bold
     */
    public boolean k;
    /**
     * Italic
     */
    public boolean l;
    /**
     * Outline colour, or null for none
     */
    public Integer m;
    /**
     * Outline stroke width in pixels
     */
    public float n;
    /**
     * Text colour, or null for the default
     */
    public Integer o;
    /**
     * Text size in pixels
     */
    public float p;

    public BubbleTagData(boolean isVoice) {
        this.isVoice = isVoice;
    }

    /**
     * The typeface for font name i, bold k and italic l.
     */
    public Typeface c() {
        // BOLD | ITALIC equals BOLD_ITALIC, so both flags set give the bold-italic style, and
        // neither set gives NORMAL (0).
        int style = (k ? Typeface.BOLD : 0) | (l ? Typeface.ITALIC : 0);
        // A null family name gives the default family in the requested style.
        return Typeface.create(i, style);
    }

    /**
     * Takes over the outline width of the bubble being edited; the editor copies the other
     * style fields itself.
     */
    public void a(BubbleTagData source) {
        if (source != null) {
            n = source.n;
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; any change to one must be
     * matched in the other or later fields are misread.
     */
    protected BubbleTagData(Parcel in) {
        // Booleans travel as one byte each, where any non-zero value reads as true.
        isVoice = in.readByte() != 0;
        b = in.readByte() != 0;
        c = in.readInt();
        d = in.readInt();
        f = in.readString();
        g = in.readString();
        i = in.readString();
        j = in.readString();
        k = in.readByte() != 0;
        l = in.readByte() != 0;
        // readValue is used because this field, like the text colour, can be null, which a plain
        // int could not carry.
        m = (Integer) in.readValue(Integer.class.getClassLoader());
        n = in.readFloat();
        o = (Integer) in.readValue(Integer.class.getClassLoader());
        p = in.readFloat();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (isVoice ? 1 : 0));
        dest.writeByte((byte) (b ? 1 : 0));
        dest.writeInt(c);
        dest.writeInt(d);
        dest.writeString(f);
        dest.writeString(g);
        dest.writeString(i);
        dest.writeString(j);
        dest.writeByte((byte) (k ? 1 : 0));
        dest.writeByte((byte) (l ? 1 : 0));
        dest.writeValue(m);
        dest.writeFloat(n);
        dest.writeValue(o);
        dest.writeFloat(p);
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors.
        return 0;
    }

    public static final Creator<BubbleTagData> CREATOR = new Creator<BubbleTagData>() {
        @Override
        public BubbleTagData createFromParcel(Parcel in) {
            return new BubbleTagData(in);
        }

        @Override
        public BubbleTagData[] newArray(int size) {
            return new BubbleTagData[size];
        }
    };
}
