/*
 * Holds the style chosen for a text annotation as public fields, with nulls meaning the default
 * font or no outline.
 */
package com.belrazo.binder.ui.annotation.model;

/**
 * Style of a text annotation.
 */
public class TextTagData {
    /**
     * null for the default font
     */
    public String fontName;
    public float fontSize;
    public int fontColor;
    /**
     * null for no outline
     */
    public Integer outlineColor;
    public boolean bold;
    public boolean italic;
    /**
     * Text alignment name, e.g. "left", "center" or "right"
     */
    public String align;
}
