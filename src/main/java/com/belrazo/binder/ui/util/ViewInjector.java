package com.belrazo.binder.ui.util;

public class ViewInjector {
}
