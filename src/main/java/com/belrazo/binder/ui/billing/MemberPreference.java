/*
 * A preference row that shows a member avatar from a stored path and initials. setMember stores
 * new values and asks for a rebind. onBindViewHolder then pushes the values into the avatar view,
 * so the avatar always reflects the last values set.
 */
package com.belrazo.binder.ui.billing;

import android.content.Context;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.widget.MXAvatarImageView;

public class MemberPreference extends Preference {
    private MXAvatarImageView avatar;
    private String path;
    private String initials;

    public MemberPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout(context);
    }

    public MemberPreference(Context context) {
        super(context);
        initLayout(context);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        avatar = (MXAvatarImageView) holder.findViewById(R.id.user_avatar);
        // No null check here: the layout must contain the user_avatar view.
        avatar.setAvatarFromPath(path, initials);
    }

    /**
     * TextUtils.equals treats two nulls as equal, so passing null again causes no refresh.
     */
    public void setMember(String path, String initials) {
        boolean isPathChanged = false;
        if (!TextUtils.equals(path, this.path)) {
            this.path = path;
            isPathChanged = true;
        }
        if (!TextUtils.equals(initials, this.initials)) {
            this.initials = initials;
            // The flag also covers a change in initials. If both values change, notifyChanged
            // still runs only once.
            isPathChanged = true;
        }
        if (isPathChanged) {
            super.notifyChanged();
        }
    }

    private void initLayout(Context context) {
        super.setLayoutResource(R.layout.layout_member_pref);
    }
}
