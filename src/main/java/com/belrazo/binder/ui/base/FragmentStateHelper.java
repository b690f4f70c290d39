package com.belrazo.binder.ui.base;

public class FragmentStateHelper {
}
