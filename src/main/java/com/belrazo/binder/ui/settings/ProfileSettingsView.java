/*
 * Surface the profile settings presenter fills: user, organization and unit details, alias and
 * audio preference, plus notices for a meeting in progress, a missing email and a sent
 * verification.
 */
package com.belrazo.binder.ui.settings;

import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.ui.base.BaseView;

public interface ProfileSettingsView extends BaseView {

    void setUser(Contact user);

    void setOrgType(String orgType);

    void setOrganization(Contact contact);

    void setAutoJoinAudio(boolean autoJoinAudio);

    void setAlias(String alias);

    void showMeetingInProgress();

    void showEmailRequired();

    void showVerificationSent();

    void showProgress();

    void showUnits(String units);

}
