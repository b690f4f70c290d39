/*
 * Appends the branded "edited" suffix to a message and styles just those characters as gray,
 * italic, medium-size sans-serif text.
 */
package com.belrazo.binder.ui.util;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.app.BinderAppDelegate;

/**
 * Edited Label
 */
public class EditedLabel {

    /**
     * Built once, when the class is first loaded, from the branded string. The span range below
     * relies on this exact length.
     */
    public static final String EDITED_SUFFIX = " -" + BinderAppDelegate.getBrandedString(R.string.edited);

    public static SpannableStringBuilder appendEditedLabel(SpannableStringBuilder head) {
        // Add italic '- edited' to the end of text.
        final SpannableStringBuilder builder = head.append(EDITED_SUFFIX);
        final ColorStateList gray = BinderAppDelegate.getContext().getResources().getColorStateList(R.color.mxCommon4);
        // The span covers only the last EDITED_SUFFIX.length() characters.
        // SPAN_INCLUSIVE_INCLUSIVE means text later inserted at either edge of the suffix also
        // takes this style.
        builder.setSpan(new TextAppearanceSpan("sans-serif", Typeface.ITALIC,
                BinderAppDelegate.getContext().getResources().getDimensionPixelSize(R.dimen.flow_text_size_medium),
                gray, gray), builder.length() - EDITED_SUFFIX.length(), builder.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return builder;
    }
}
