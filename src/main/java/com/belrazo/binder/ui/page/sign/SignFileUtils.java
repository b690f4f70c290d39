package com.belrazo.binder.ui.page.sign;

public class SignFileUtils {
}
