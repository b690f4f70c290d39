/*
 * A preference row drawn with a custom layout. It rewrites its title through the branding manager
 * once the row is attached, and can show or hide an accessory view. The visibility is kept in a
 * field and applied each time the row is bound.
 */
package com.belrazo.binder.ui.billing;

import android.content.Context;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.view.View;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.branding.BrandingManager;

public class IconTextPreference extends Preference {

    private boolean accessoryVisible;

    public IconTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout(context);
    }

    @Override
    protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
        super.onAttachedToHierarchy(preferenceManager);
        // Runs on attach, after the title has been set from attributes. The title must not be
        // null, because toString is called on it.
        setTitle(BrandingManager.getInstance().replaceWording(getTitle().toString()));
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        View v = holder.findViewById(R.id.accessory);
        // Layouts without an accessory view are left untouched.
        if (v != null) {
            v.setVisibility(accessoryVisible ? View.VISIBLE : View.GONE);
        }
    }

    public void setAccessoryVisible(boolean visible) {
        // Only a real change triggers notifyChanged, which rebinds the row so onBindViewHolder
        // applies the new visibility.
        if (accessoryVisible != visible) {
            accessoryVisible = visible;
            super.notifyChanged();
        }
    }

    private void initLayout(Context context) {
        super.setLayoutResource(R.layout.layout_preference);
    }
}
