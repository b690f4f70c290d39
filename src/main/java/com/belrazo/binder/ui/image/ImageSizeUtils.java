package com.belrazo.binder.ui.image;

public class ImageSizeUtils {
}
