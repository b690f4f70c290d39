package com.belrazo.binder.ui.util;

public class FileUtils2 {
}
