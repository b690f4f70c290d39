package com.belrazo.binder.ui.common;

public class PrefUtils {
}
