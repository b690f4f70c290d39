package com.belrazo.binder.ui.widget.indexFastScrollView.util;

public class LetterMatcher {
}
