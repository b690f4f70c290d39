/*
 * Acts as a pass-through. On first creation it launches ACTION_GET_CONTENT for images with
 * multiple selection and forwards the picker's result code and intent as its own result,
 * unchanged. If nothing can handle the request, it finishes with RESULT_CANCELED.
 */
package com.belrazo.binder.ui.imagepicker;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import com.belrazo.binder.ui.base.BaseActivity;
import com.belrazo.util.Log;

/**
 * Picks several images at once (activity code 6): it opens the device's image picker with
 * multiple selection and hands the picked images back to its caller as its own result.
 */
public class MultiImagePickerActivity extends BaseActivity {
    private static final String TAG = MultiImagePickerActivity.class.getSimpleName();
    /**
     * Matched in onActivityResult so that results for other requests do not finish this screen.
     */
    private static final int REQUEST_PICK_IMAGES = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the picker is still open and reports to onActivityResult.
        if (savedInstanceState == null) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // A picker may still return a single image; it then arrives as the data URI, which
            // ImagePickerResult also reads.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            try {
                startActivityForResult(intent, REQUEST_PICK_IMAGES);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "onCreate(), no image picker");
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_IMAGES) {
            // A cancel is passed through as well, together with whatever intent came back.
            setResult(resultCode, data);
            finish();
        }
    }
}
