package com.belrazo.binder.ui.call.uc;

public class PrefsUtil {
}
