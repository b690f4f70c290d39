/*
 * Tints the checkbox's button drawable with BrandingManager colors each time its drawable state
 * changes. drawableStateChanged picks a color from the enabled and checked state. It passes that
 * color, with the drawable found by getCheckBoxDrawable, to KeyboardUtils.tintDrawable. On API 23
 * and up the drawable comes from getButtonDrawable. Below that it is read by reflection from the
 * mButtonDrawable field, which findField locates starting at CompoundButton.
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
 * Checkbox whose button drawable is tinted by state: branding color when enabled and unchecked,
 * common color 3 when enabled and checked, and disabled grey otherwise.
 */
public class BrandingCheckBox extends AppCompatCheckBox {
    private static final String TAG = BrandingCheckBox.class.getSimpleName();

    public BrandingCheckBox(Context context) {
        super(context);
    }

    public BrandingCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrandingCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // The branches are checked in order. Enabled and unchecked gets the branding color. The
        // else-if then only sees enabled and checked, which gets common color 3. A disabled box
        // gets disabled grey whatever its checked state.
        if (isEnabled() && !isChecked()) {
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
            // Before API 23 the field is made accessible and read from this instance. An
            // IllegalAccessException is printed and the method returns null.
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
     * Walks from objectClass up through each superclass until one declares the field. If none
     * does, it throws a RuntimeException naming the field and the starting class.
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
