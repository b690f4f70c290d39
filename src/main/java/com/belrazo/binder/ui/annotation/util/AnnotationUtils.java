package com.belrazo.binder.ui.annotation.util;

public class AnnotationUtils {
}
