/*
 * Tints the checkbox's button drawable from BrandingManager on every drawable state change, with
 * checked and unchecked colors swapped relative to BrandingCheckBox. The chosen color and the
 * drawable from getCheckBoxDrawable go to KeyboardUtils.tintDrawable. From API 23 the drawable is
 * getButtonDrawable. On older releases it is the mButtonDrawable field found by findField and read
 * by reflection.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.belrazo.binder.ui.branding.BrandingManager;
import com.belrazo.binder.ui.util.KeyboardUtils;

import java.lang.reflect.Field;

/**
 * Checkbox tinted the opposite way from BrandingCheckBox: branding color when enabled and
 * checked, common color 3 when enabled and unchecked, and disabled grey otherwise.
 */
public class BrandingCheckBox2 extends AppCompatCheckBox {
    private static final String TAG = BrandingCheckBox2.class.getSimpleName();

    public BrandingCheckBox2(Context context) {
        super(context);
    }

    public BrandingCheckBox2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrandingCheckBox2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Order decides the case. Enabled and checked gets the branding color. The else-if reaches
        // only enabled and unchecked, which gets common color 3. Any disabled box, checked or not,
        // gets disabled grey.
        if (isEnabled() && isChecked()) {
            KeyboardUtils.tintDrawable(getCheckBoxDrawable(), BrandingManager.getInstance().getBrandingColor());
        } else if (isEnabled()) {
            KeyboardUtils.tintDrawable(getCheckBoxDrawable(), BrandingManager.getInstance().getCommon3Color());
        } else {
            KeyboardUtils.tintDrawable(getCheckBoxDrawable(), BrandingManager.getInstance().getDisabledGreyColor());
        }
    }

    private Drawable getCheckBoxDrawable() {
        Drawable checkBoxDrawable = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkBoxDrawable = getButtonDrawable();
        } else {
            // Reflection path for releases below API 23. If the read throws
            // IllegalAccessException, the stack trace is printed and null is returned.
            try {
                Field btnDrawableField = findField(CompoundButton.class, "mButtonDrawable");
                btnDrawableField.setAccessible(true);
                checkBoxDrawable = (Drawable) btnDrawableField.get(this);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return checkBoxDrawable;
    }

    /**
     * Searches objectClass, then each superclass in turn, for a declared field with this name.
     * Reaching the top without a match throws a RuntimeException naming the field and the class
     * the search began at.
     */
    private Field findField(Class<?> objectClass, String fieldName) {
        Class<?> tmpClass = objectClass;
        do {
            try {
                Field f = tmpClass.getDeclaredField(fieldName);
                return f;
            } catch (NoSuchFieldException e) {
                tmpClass = tmpClass.getSuperclass();
            }
        } while (tmpClass != null);

        throw new RuntimeException("Field '" + fieldName +
                "' not found on class " + objectClass);
    }
}
