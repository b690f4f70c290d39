package com.belrazo.binder.ui.bbcode;

public class BBCodeParser {
}
