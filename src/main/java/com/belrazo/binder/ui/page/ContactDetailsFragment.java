/*
 * Shows the contact stored in a binder file as a vCard: avatar, formatted name, first
 * organization, and rows for phones, emails and addresses, with an action to share the card.
 * onCreate reads the file from the fragment arguments, and onViewCreated binds the views and
 * starts VCardLoader on the file's content path. The loader's callback hands the parsed card to
 * showVCard, which fills the views and hides the progress bar. The loaded card is kept so the save
 * action can pass it on, and onDestroy cancels a load still running.
 */
package com.belrazo.binder.ui.page;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseFragment2;
import com.belrazo.binder.ui.image.VCardLoader;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.ContactVCardHelper;
import com.belrazo.binder.ui.util.NameUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.MXAvatarImageView;

import ezvcard.VCard;
import ezvcard.parameter.AddressType;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;
import ezvcard.property.Email;
import ezvcard.property.FormattedName;
import ezvcard.property.Organization;
import ezvcard.property.Photo;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;

import java.util.List;

import org.parceler.Parcels;

public class ContactDetailsFragment extends BaseFragment2 implements View.OnClickListener, ActionBarListenerProvider {
    private MXAvatarImageView avatarView;

    private ImageView bigAvatarView;

    private TextView nameView;

    private TextView statusView;

    private LinearLayout phonesLayout;

    private LinearLayout emailsLayout;

    private LinearLayout addressLayout;

    private ProgressBar progressBar;

    /**
     * Kept so onDestroy can cancel a load still in progress.
     */
    private VCardLoader vCardTask;
    /**
     * Set only when showVCard receives a non-null card; until then saveContact does nothing.
     */
    private VCard vCard;
    private BinderFile fileEntity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments must carry a Parceler-wrapped value under "BinderFileVO"; without
        // arguments fileEntity stays null, loadVCard does nothing and the progress bar stays
        // shown.
        if (getArguments() != null) {
            BinderFileVO value = Parcels.unwrap(getArguments().getParcelable("BinderFileVO"));
            BinderFile file = value.toEntity();
            this.fileEntity = file;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView comes from BaseFragment2, and onViewCreated looks up every view through it
        // rather than through its view parameter.
        rootView = inflater.inflate(R.layout.fragment_contact_file_details, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progress);
        avatarView = (MXAvatarImageView) rootView.findViewById(R.id.iv_avatar);
        bigAvatarView = (ImageView) rootView.findViewById(R.id.iv_big_avatar);

        nameView = (TextView) rootView.findViewById(R.id.tv_name);
        statusView = (TextView) rootView.findViewById(R.id.tv_status);
        phonesLayout = (LinearLayout) rootView.findViewById(R.id.layout_phones);
        emailsLayout = (LinearLayout) rootView.findViewById(R.id.layout_emails);
        addressLayout = (LinearLayout) rootView.findViewById(R.id.layout_address);

        // Loading starts only after every view is bound, since showVCard writes into them.
        loadVCard();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (vCardTask != null) {
            // cancel(true) may interrupt the loader's worker thread.
            vCardTask.cancel(true);
        }
    }

    @Override
    public ActionBarListener getActionBarListener(boolean isRootView) {
        return new ActionBarListener() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(R.string.Contact_Details);
                actionbar.setBackButton(R.string.Back);
                actionbar.setRightText(R.string.Save_contact);
            }
        };
    }

    private void loadVCard() {
        // The file, its original resource and the content path must all be non-null; if any is
        // missing, loading is skipped without notice.
        if (fileEntity != null) {
            Resource originalResource = fileEntity.getOriginalResource();
            if (originalResource != null) {
                String contentPath = originalResource.getContentPath();
                if (contentPath != null) {
                    // A content length above 64000 bytes passes true as the loader's first
                    // argument: 70000 gives true, while exactly 64000 gives false.
                    vCardTask = new VCardLoader(originalResource.getContentLength() > 64000L,
                            new VCardLoader.Callback() {
                                @Override
                                public void onLoaded(VCard vCard) {
                                    showVCard(vCard);
                                }
                            });
                    // The thread-pool executor lets this load run alongside other AsyncTasks
                    // instead of queueing behind them on the default serial executor.
                    vCardTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, contentPath);
                }
            }
        }
    }

    private void showVCard(VCard vCard) {
        // Drops a null card and, on API 17 and later where Activity.isDestroyed exists, a result
        // that arrives after the activity is destroyed.
        if (vCard == null || (Build.VERSION.SDK_INT >= 17 && getActivity().isDestroyed())) {
            return;
        }

        this.vCard = vCard;

        // Start empty; the formatted name supplies the shown name, while given and family names
        // only feed the avatar initials.
        String name = "";
        String firstName = "";
        String lastName = "";
        FormattedName formattedName = vCard.getFormattedName();
        if (formattedName != null) {
            name = formattedName.getValue();
        }

        StructuredName structuredName = vCard.getStructuredName();
        if (structuredName != null) {
            firstName = structuredName.getGiven();
            lastName = structuredName.getFamily();
        }

        //Photo
        List<Photo> photos = vCard.getPhotos();

        // Only the first photo is used, and only when it holds inline data; otherwise the avatar
        // falls back to initials with no image path.
        if (photos != null && !photos.isEmpty() && photos.get(0).getData() != null) {
            byte[] imageByte = photos.get(0).getData();
            // The bitmap is decoded for the large image only; the small avatar receives the raw
            // bytes.
            final Bitmap bmp = BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length);
            if (avatarView != null) {
                avatarView.setAvatarBytes(imageByte, NameUtils.getInitials(firstName, lastName));
            }

            if (bigAvatarView != null) {
                bigAvatarView.setImageBitmap(bmp);
            }

        } else {
            if (avatarView != null) {
                avatarView.setAvatarFromPath((String) null, NameUtils.getInitials(firstName, lastName));
            }
        }

        if (nameView != null) {
            nameView.setText(name);
        }

        Organization organization = vCard.getOrganization();
        if (organization != null) {
            List<String> organizations = organization.getValues();

            if (organizations != null && !organizations.isEmpty()) {
                if (statusView != null) {
                    // Only the first organization value appears in the status line.
                    statusView.setText(organizations.get(0).toString());
                }
            }
        }

        // Phones
        List<Telephone> phones = vCard.getTelephoneNumbers();
        if (phones != null) {
            for (Telephone phone : phones) {
                List<TelephoneType> phoneTypes = phone.getTypes();
                // a number without a TYPE parameter is listed as "Other"
                TelephoneType firstPhoneType = phoneTypes.isEmpty() ? null : phoneTypes.get(0);

                String phoneType;
                // Only the first TYPE value picks the label, so a number typed [WORK, CELL] is
                // shown as a work phone.
                if (firstPhoneType == TelephoneType.CELL) {

                    phoneType = getString(R.string.Phone);

                } else if (firstPhoneType == TelephoneType.WORK) {
                    phoneType = getString(R.string.Work_phone);
                } else if (firstPhoneType == TelephoneType.HOME) {
                    phoneType = getString(R.string.Home_);
                } else {
                    phoneType = getString(R.string.Other);
                }

                String value = phone.getText();
                addContactRow(phonesLayout, phoneType, value);
            }
        }

        // Emails
        List<Email> emails = vCard.getEmails();
        if (emails != null) {
            for (Email email : emails) {
                List<EmailType> emailTypes = email.getTypes();
                // Emails follow the same first-type rule, with HOME, WORK and everything else as
                // Other.
                EmailType firstEmailType = emailTypes.isEmpty() ? null : emailTypes.get(0);

                String emailType;
                if (firstEmailType == EmailType.HOME) {
                    emailType = getString(R.string.Home_);
                } else if (firstEmailType == EmailType.WORK) {
                    emailType = getString(R.string.Work);
                } else {
                    emailType = getString(R.string.Other);
                }

                String value = email.getValue();
                addContactRow(emailsLayout, emailType, value);
            }
        }

        List<Address> addresses = vCard.getAddresses();
        if (addresses != null) {
            for (Address address : addresses) {
                List<AddressType> addressTypes = address.getTypes();
                AddressType firstAddressType = addressTypes.isEmpty() ? null : addressTypes.get(0);

                String type;
                if (firstAddressType == AddressType.HOME) {
                    type = getString(R.string.Home_);
                } else if (firstAddressType == AddressType.WORK) {
                    type = getString(R.string.Work);
                } else {
                    type = getString(R.string.Other);
                }

                // Only the street part of each address is shown.
                String value = address.getStreetAddress();
                addContactRow(addressLayout, type, value);
            }
        }

        // The bar is hidden only once a card has been shown; the early return leaves it visible.
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    private void addContactRow(ViewGroup root, String type, String value) {
        // Rows are only appended, never cleared, so a second showVCard call adds a second set
        // after the first.
        View rowView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_contact_item, null, false);

        TextView typeTv = (TextView) rowView.findViewById(R.id.tv_title);
        TextView valueTv = (TextView) rowView.findViewById(R.id.tv_value);
        if (typeTv != null) {
            typeTv.setText(type);
        }

        if (valueTv != null) {
            valueTv.setText(value);
        }

        root.addView(rowView);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The right-hand text button shares the loaded card, and the left-hand one finishes the
        // activity.
        if (id == R.id.btn_right_text) {
            saveContact();
        } else if (R.id.btn_left_text == id) {
            goBack();
        }
    }

    protected void goBack() {
        ActivityUtils.finishActivity(getActivity());
    }

    private void saveContact() {
        if (vCard != null) {
            ContactVCardHelper.shareVCard(getActivity(), vCard);
        }
    }
}
