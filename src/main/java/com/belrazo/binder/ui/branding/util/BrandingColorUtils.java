package com.belrazo.binder.ui.branding.util;

public class BrandingColorUtils {
}
