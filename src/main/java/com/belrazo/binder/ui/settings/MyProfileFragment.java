/*
 * Shows the current user's profile read-only: avatar, name, a title and organization line, email,
 * up to three phone rows and units, with Edit opening EditProfileFragment. onCreate creates and
 * starts a ProfilePresenterImpl held in profilePresenter, and onViewCreated finds every view
 * before attaching it; the MyProfileView methods then fill the screen. Rows with no value are
 * hidden. Each phone row gets its own context menu whose single Copy item carries an id, and
 * onContextItemSelected uses that id to copy the row's number to the clipboard.
 */
package com.belrazo.binder.ui.settings;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.OrgUser;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseFragment3;
import com.belrazo.binder.ui.branding.BrandingManager;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.ClipboardHelper;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.util.NameUtils;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.util.Log;

public class MyProfileFragment extends BaseFragment3<MyProfileContract.MyProfilePresenter> implements View.OnClickListener, ActionBarListenerProvider, MyProfileContract.MyProfileView {

    private final static String TAG = MyProfileFragment.class.getSimpleName();

    private MXAvatarImageView avatarView;
    private ImageView bigAvatarView;
    private TextView nameView;
    private TextView orgView;
    private TextView emailView;
    private TextView phoneView;
    private TextView workPhoneView;
    private TextView extPhoneView;
    private View phoneHolder;
    private View workPhoneHolder;
    private View extPhoneHolder;
    private View unitsHolder;
    private TextView unitsView;

    /**
     * Kept in its own field: onCreate creates and starts it, and onViewCreated attaches it.
     */
    private MyProfileContract.MyProfilePresenter profilePresenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        profilePresenter = new ProfilePresenterImpl();
        profilePresenter.start(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_my_profile, container, false);
        // rootView is stored in the inherited field as well as returned.
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        avatarView = (MXAvatarImageView) view.findViewById(R.id.iv_avatar);
        bigAvatarView = (ImageView) view.findViewById(R.id.iv_big_avatar);
        // The large avatar starts as a solid branding colour; showUser replaces it only when a
        // picture url arrives.
        Drawable drw = new ColorDrawable(BrandingManager.getInstance().getBrandingColor());
        bigAvatarView.setImageDrawable(drw);
        nameView = (TextView) view.findViewById(R.id.tv_name);
        orgView = (TextView) view.findViewById(R.id.tv_org);
        emailView = (TextView) view.findViewById(R.id.tv_email);
        phoneHolder = view.findViewById(R.id.phone_holder);
        // The ids 101, 102 and 103 passed here become the Copy item ids that onContextItemSelected
        // switches on.
        registerContextMenu(phoneHolder, 101);
        phoneView = (TextView) view.findViewById(R.id.tv_phone);
        workPhoneHolder = view.findViewById(R.id.work_phone_holder);
        // Work and extension rows start hidden; showUser makes them visible only when the user has
        // that number.
        workPhoneHolder.setVisibility(View.GONE);
        registerContextMenu(workPhoneHolder, 102);
        workPhoneView = (TextView) view.findViewById(R.id.tv_work_phone);
        extPhoneHolder = view.findViewById(R.id.ext_phone_holder);
        extPhoneHolder.setVisibility(View.GONE);
        unitsHolder = view.findViewById(R.id.units_holder);
        unitsView = (TextView) view.findViewById(R.id.tv_units);
        registerContextMenu(extPhoneHolder, 103);
        extPhoneView = (TextView) view.findViewById(R.id.tv_ext_phone);
        // Attached last, after every view field is set, because showUser and showUnits write to
        // those fields.
        profilePresenter.attachView(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_left_text) {
            if (KeyboardUtils.isTablet(getContext())) {
                ActivityUtils.finishActivity(getActivity());
            } else {
                ActivityUtils.finishActivity(getActivity());
            }
        } else if (id == R.id.btn_right_text) {
            // The right text, labelled Edit in getActionBarListener, opens the edit screen; the
            // left text, labelled Back, finishes the activity.
            openEditProfile();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Each case copies the current text of its row's TextView; ids not registered here go to
        // the superclass.
        switch(item.getItemId()) {
            case 101:
                if (phoneView != null) {
                    ClipboardHelper.copyToClipboard(getContext(), phoneView.getText());
                }
                break;
            case 102:
                if (workPhoneView != null) {
                    ClipboardHelper.copyToClipboard(getContext(), workPhoneView.getText());
                }
                break;
            case 103:
                if (extPhoneView != null) {
                    ClipboardHelper.copyToClipboard(getContext(), extPhoneView.getText());
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return false;
    }

    private void openEditProfile() {
        Bundle args = new Bundle();
        // The opened EditProfileFragment gets backStackEnabled set to false.
        args.putBoolean("backStackEnabled", false);
        ActivityUtils.startFragment(getActivity(), ActivityNavigator.getActivityClass(8), EditProfileFragment.class, args);
    }

    @Override
    public void showUser(final OrgUser user) {
        // The names are captured as finals so the download callback can build initials after this
        // method returns.
        final String firstName = user.getFirstName();
        final String lastName = user.getLastName();
        if (avatarView != null) {
            // The 2x picture loads asynchronously. getActivity() is checked in the callbacks, so a
            // fragment detached before the download ends is left alone.
            user.loadPicture2x(new EntityBase.ChangeListener() {

                @Override
                public void onDownloadCompleted(String s, String url) {
                    if (getActivity() != null) {
                        // An empty url leaves the big avatar on its branding colour; the small one
                        // shows the url or falls back to initials.
                        avatarView.setAvatarFromUrl(url, NameUtils.getInitials(firstName, lastName));
                        if (!TextUtils.isEmpty(url)) {
                            // Clearing the background drops any background drawable before the
                            // picture is set as the image.
                            bigAvatarView.setBackgroundDrawable(null);
                            bigAvatarView.setImageURI(Uri.parse(url));
                        }
                    }
                }

                @Override
                public void onDownloadFailed(String s, int i, String s2) {
                    if (getActivity() != null) {
                        // On failure only the small avatar changes, to initials; the big one keeps
                        // its colour.
                        avatarView.setAvatarFromUrl(null, NameUtils.getInitials(firstName, lastName));
                    }
                }

                @Override
                public void onDownloadProgress(String s, long l, long l1) {

                }
            });
        }

        if (nameView != null) {
            // The display name comes from OrgUser rather than from the captured first and last
            // names.
            nameView.setText(user.getDisplayName());
        }

        // The title line is rebuilt on every showUser call.
        showOrgTitle(user);

        if (emailView != null) {
            emailView.setText(user.getEmail());
        }

        // Each phone row follows one rule: visible with the number when non-empty, GONE otherwise,
        // so a number removed later also hides its row.
        if (phoneHolder != null && phoneView != null) {
            String phone = user.getPhoneNumber();
            if (!TextUtils.isEmpty(phone)) {
                phoneHolder.setVisibility(View.VISIBLE);
                phoneView.setText(phone);
            } else {
                phoneHolder.setVisibility(View.GONE);
            }
        }

        if (workPhoneHolder != null && workPhoneView != null) {
            String workPhone = user.getWorkPhoneNumber();
            if (!TextUtils.isEmpty(workPhone)) {
                workPhoneHolder.setVisibility(View.VISIBLE);
                workPhoneView.setText(workPhone);
            } else {
                workPhoneHolder.setVisibility(View.GONE);
            }
        }

        if (extPhoneHolder != null && extPhoneView != null) {
            String extPhoneNum = user.getExtensionPhoneNumber();
            if (!TextUtils.isEmpty(extPhoneNum)) {
                extPhoneHolder.setVisibility(View.VISIBLE);
                extPhoneView.setText(extPhoneNum);
            } else {
                extPhoneHolder.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void showUnits(String units) {
        Log.i(TAG, "showUnits() called with: units = {}", units);
        // An empty value leaves the units row as it was, and this method never hides it.
        // unitsHolder is used without a null check, so this must run after onViewCreated.
        if (!TextUtils.isEmpty(units)) {
            unitsHolder.setVisibility(View.VISIBLE);
            if (unitsView != null) {
                unitsView.setText(units);
            }
        }
    }

    @Override
    public void showOrgTitle(Contact user) {
        Activity activity = getActivity();
        // Does nothing once the fragment is detached from its activity.
        if (activity != null) {
            // The org's name is shown after the title.
            String orgName = MyProfileInteractorImpl.getInstance().getOrgName();
            String titleName = user.getTitle();
            if (orgView != null) {
                // Worked cases: title Lead and org Sales show "Lead | Sales"; only Sales shows
                // "Sales"; only Lead shows "Lead"; both empty hide the line.
                if (TextUtils.isEmpty(orgName) && TextUtils.isEmpty(titleName)) {
                    orgView.setVisibility(View.GONE);
                } else {
                    String title;
                    if (!TextUtils.isEmpty(orgName) && !TextUtils.isEmpty(titleName)) {
                        title = String.format("%s | %s", titleName, orgName);
                    } else if (!TextUtils.isEmpty(orgName)) {
                        title = String.format("%s", orgName);
                    } else {
                        title = String.format("%s", titleName);
                    }
                    orgView.setText(title);
                    orgView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public ActionBarListener getActionBarListener(boolean rootView) {
        return new ActionBarListener() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(R.string.Profile);
                actionbar.setLeftText(R.string.Back);
                actionbar.setRightText(R.string.Edit);
            }
        };
    }

    private void registerContextMenu(View view, final int itemId) {
        // Each row gets its own listener whose single Copy item uses that row's id, so one switch
        // in onContextItemSelected tells the rows apart.
        view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menu.add(Menu.NONE, itemId, Menu.NONE, R.string.Copy);
            }
        });
    }
}
