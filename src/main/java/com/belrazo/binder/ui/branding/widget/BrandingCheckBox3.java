/*
 * Tints the checkbox's button drawable from BrandingManager on each drawable state change, using
 * only the enabled state. The drawable comes from getButtonDrawable on API 23 and up. Below that,
 * findField locates CompoundButton's mButtonDrawable field and it is read by reflection.
 * KeyboardUtils.tintDrawable then applies the color.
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
 * Checkbox that ignores the checked state: branding color whenever enabled, disabled grey
 * otherwise.
 */
public class BrandingCheckBox3 extends AppCompatCheckBox {
    private static final String TAG = BrandingCheckBox3.class.getSimpleName();

    public BrandingCheckBox3(Context context) {
        super(context);
    }

    public BrandingCheckBox3(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrandingCheckBox3(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Checked state is not consulted, so checking or unchecking an enabled box keeps the
        // branding color.
        if (isEnabled()) {
            KeyboardUtils.tintDrawable(getCheckBoxDrawable(), BrandingManager.getInstance().getBrandingColor());
        } else {
            KeyboardUtils.tintDrawable(getCheckBoxDrawable(), BrandingManager.getInstance().getDisabledGreyColor());
        }
    }

    private Drawable getCheckBoxDrawable() {
        Drawable checkBoxDrawable = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkBoxDrawable = getButtonDrawable();
        } else {
            // Used only below API 23. An IllegalAccessException is printed and leaves the result
            // null.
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
     * Climbs the class chain from objectClass until a class declares the named field. It throws a
     * RuntimeException naming field and class if the chain ends without one.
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
