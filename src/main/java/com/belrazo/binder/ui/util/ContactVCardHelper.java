/*
 * Turns a device contact into a .vcf file in the user's temp folder, and opens a vCard in another
 * app. exportContact reads the contact's lookup key from the given Uri, asks the contacts provider
 * for its own vCard export, shrinks an oversized photo and writes the result. If any step throws,
 * buildVCardFromCursor assembles a simpler vCard from the provider's data tables using the same
 * cursor row. Both paths name the file through toVCardFileName, so two contacts with the same name
 * write to the same file.
 */
package com.belrazo.binder.ui.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.util.Log;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.parameter.AddressType;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.ImageType;
import ezvcard.parameter.TelephoneType;
import ezvcard.parameter.VCardParameters;
import ezvcard.property.Address;
import ezvcard.property.FormattedName;
import ezvcard.property.Organization;
import ezvcard.property.Photo;
import ezvcard.property.Role;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class ContactVCardHelper {
    private static String TAG = ContactVCardHelper.class.getName();

    /**
     * Share a vCard to other applications
     */
    public static void shareVCard(Activity activity, VCard vCard) {
        // A null vCard is ignored; a vCard without a formatted name is still written, as null.vcf
        // via toVCardFileName.
        if (vCard != null) {
            String fullName = vCard.getFormattedName() != null ? vCard.getFormattedName().getValue() : null;
            String vfile = toVCardFileName(fullName);
            String path = BinderAppDelegate.getUserTmpFolder() + File.separator + vfile;
            File file = new File(path);
            try {
                // A write failure is only printed, and the view intent is still sent for the file
                // path.
                vCard.write(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (path != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                String fileType = "text/x-vcard";
                Uri uri = FileUriUtils.getUriForFile(activity, file);
                intent.setDataAndType(uri, fileType);
                // From API 24 these flags give the receiving app read and write access to the Uri.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Returns the path of the written .vcf, or null when the cursor has no first row. The cursor
     * must be non-null and carry a LOOKUP_KEY column, as a Contacts Uri does.
     */
    public static String exportContact(Context mComContext, Uri uri) {
        String filepath = null;
        ContentResolver contentResolver = mComContext.getContentResolver();
        Cursor c = contentResolver.query(uri, null, null, null, null);
        if (c.moveToFirst()) {
            String lookupKey = c.getString(c.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
            // The lookup key appended to CONTENT_VCARD_URI makes the provider produce the
            // contact's vCard text.
            Uri contactUri = Uri.withAppendedPath(
                    ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);
            try {
                AssetFileDescriptor fd = contentResolver.openAssetFileDescriptor(
                        contactUri, "r");
                FileInputStream fis = fd.createInputStream();
                // The stream is read to its end, so the declared length is not needed. The bytes
                // are decoded with the platform default charset.
                byte[] buf = org.apache.commons.io.IOUtils.toByteArray(fis);
                String vcardstring = new String(buf);

                /**
                 * Check the photo size of contacts.
                 * If the photo is wider or taller than 360, it is scaled down to fit 360x360.
                 */
                VCard vcard = Ezvcard.parse(vcardstring).first();
                // Only the first vCard in the export is used; a missing formatted name throws here
                // and sends control to the fallback below.
                String fullName = vcard.getFormattedName().getValue();
                String vfile = toVCardFileName(fullName);
                filepath = BinderAppDelegate.getUserTmpFolder() + File.separator + vfile;
                List<Photo> photos = vcard.getPhotos();
                if (photos != null && !photos.isEmpty()) {
                    // Only the first photo is checked and resized, and the original content type
                    // is kept when the new bytes are set.
                    Photo photo = photos.get(0);

                    ImageType contentType_old = photo.getContentType();
                    byte[] imageByte = photo.getData();

                    Bitmap bmp = BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length);
                    // e.g. 400x300 exceeds the width limit and is rescaled, while exactly 360x360
                    // is written unchanged.
                    if (bmp.getWidth() > 360 || bmp.getHeight() > 360) {
                        Bitmap newBmp = ImageUtils.scaleBitmap(bmp, 360, 360);

                        imageByte = ImageUtils.toByteArray(newBmp);
                        photo.setData(imageByte, contentType_old);
                        
                        if(newBmp != null)
                        {
                            newBmp.recycle();
                        }
                    }

                    if(bmp != null)
                    {
                        bmp.recycle();
                    }

                }

                // false truncates any existing file of the same name before the vCard is written.
                FileOutputStream mFileOutputStream = new FileOutputStream(filepath, false);
                vcard.write(mFileOutputStream);
                mFileOutputStream.close();

                Log.d(TAG, vcardstring);
            } catch (Exception e1) {
                e1.printStackTrace();
                Log.e(TAG, "Upload contact error:", e1);
                // The cursor is still on its first row here, which buildVCardFromCursor reads for
                // id and display name; its path replaces whatever the failed attempt had set.
                filepath = buildVCardFromCursor(mComContext, c);
            }
        }

        if (c != null) {
            c.close();
        }

        return filepath;
    }

    /**
     * Build a vCard from Cursor
     */
    public static String buildVCardFromCursor(Context mComContext, Cursor c) {
        int _id_index = 0;
        int display_name_index = 0;
        int datatype_index = 0;
        int value_index = 0;
        ContentResolver contentResolver = mComContext.getContentResolver();

        if (c.getCount() > 0) {
            _id_index = c.getColumnIndex(ContactsContract.Contacts._ID);
            display_name_index = c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
        }

        final VCard vcard = new VCard();
        // contact_id is concatenated into the phone, email and address selections below and bound
        // as an argument for the photo and organization queries.
        String contact_id = c.getString(_id_index);
        String display_name = c.getString(display_name_index);

        StructuredName structuredName = new StructuredName();
        structuredName.setGiven(display_name);
        vcard.setStructuredName(structuredName);
        FormattedName formattedName = new FormattedName(display_name);
        vcard.setFormattedName(formattedName);

        String vfile = toVCardFileName(display_name);
        String filepath = BinderAppDelegate.getUserTmpFolder() + File.separator + vfile;

        /**
         * Read the photo of contacts
         */
        String photo_where = ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "='"
                + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'";
        String[] photo_where_params = new String[]{String.valueOf(contact_id)};
        Cursor cursor_photo = contentResolver.query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO}, photo_where, photo_where_params, null);
        if (cursor_photo != null) {
            if (cursor_photo.getCount() > 0) {
                // Only the first photo row is used, and its bytes are labeled JPEG whatever their
                // actual format.
                cursor_photo.moveToFirst();
                byte[] raw_photo = cursor_photo.getBlob(cursor_photo.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO));
                Photo photo = new Photo(raw_photo, ImageType.JPEG);
                vcard.addPhoto(photo);
            }

            cursor_photo.close();
        }


        /**
         * Read the organization of contacts
         */
        String orgWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
        String[] orgWhereParams = new String[]{contact_id, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};
        Cursor orgCur = contentResolver.query(ContactsContract.Data.CONTENT_URI, null, orgWhere, orgWhereParams, null);
        // Only the first organization row is read: COMPANY becomes the organization value and
        // TITLE becomes a role.
        if (orgCur.moveToFirst()) {
            String orgName = orgCur.getString(orgCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
            String title = orgCur.getString(orgCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
            Organization organization = new Organization();
            organization.getValues().add(orgName);

            vcard.setOrganization(organization);

            Role role = new Role(title);
            vcard.addRole(role);

            orgCur.close();
        }

        /**
         * Read the Phone Number of contacts
         */
        Cursor cursor_cont_phone = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contact_id, null, null);

        if (cursor_cont_phone.getCount() > 0) {
            // data1 and data2 hold the value and the type code in these tables; if a cursor is
            // empty the indexes keep their previous values, but the loop then runs zero times.
            value_index = cursor_cont_phone.getColumnIndex("data1");
            datatype_index = cursor_cont_phone.getColumnIndex("data2");
        }
        while (cursor_cont_phone.moveToNext()) {
            String phone = cursor_cont_phone.getString(value_index);
            int type = cursor_cont_phone.getInt(datatype_index);
            TelephoneType TelType = TelephoneType.CELL;

            // Phone type codes map 1 to HOME, 2 to CELL and 3 to WORK; any other code stays CELL,
            // e.g. a type of 7 is exported as CELL.
            if (type == 1) {
                TelType = TelephoneType.HOME;
            } else if (type == 2) {
                TelType = TelephoneType.CELL;
            } else if (type == 3) {
                TelType = TelephoneType.WORK;
            }

            VCardParameters parameters = new VCardParameters();
            // The mapped type is stored as a TYPE parameter on each number.
            parameters.addType(TelType.getValue());

            Telephone telephone = new Telephone(phone);
            telephone.setParameters(parameters);

            vcard.addTelephoneNumber(telephone);
        }

        cursor_cont_phone.close();


        /**
         * Read the Email of contacts
         */
        Cursor cursor_cont_email = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contact_id, null, null);

        if (cursor_cont_email.getCount() > 0) {
            value_index = cursor_cont_email.getColumnIndex("data1");
            datatype_index = cursor_cont_email.getColumnIndex("data2");
        }
        while (cursor_cont_email.moveToNext()) {
            String email = cursor_cont_email.getString(value_index);
            int type = cursor_cont_email.getInt(datatype_index);
            EmailType EmaType = EmailType.WORK;

            // Email type 1 maps to HOME and every other code, 2 and 3 included, to WORK.
            if (type == 1) {
                EmaType = EmailType.HOME;
            } else if (type == 2) {
                EmaType = EmailType.WORK;
            } else if (type == 3) {
                EmaType = EmailType.WORK;
            }

            vcard.addEmail(email, EmaType);

        }

        cursor_cont_email.close();


        /**
         * Read the Addresses of contacts
         */
        Cursor cursor_cont_sp = contentResolver.query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + "=" + contact_id, null, null);

        if (cursor_cont_sp.getCount() > 0) {
            value_index = cursor_cont_sp.getColumnIndex("data1");
            datatype_index = cursor_cont_sp.getColumnIndex("data2");
        }
        while (cursor_cont_sp.moveToNext()) {
            // The whole formatted postal string from data1 goes into the street field and is not
            // split into parts.
            String addr = cursor_cont_sp.getString(value_index);
            int type = cursor_cont_sp.getInt(datatype_index);
            AddressType AddType = AddressType.WORK;
            // As with email, only type 1 gives HOME and every other code gives WORK.
            if (type == 1) {
                AddType = AddressType.HOME;
            } else if (type == 2) {
                AddType = AddressType.WORK;
            } else if (type == 3) {
                AddType = AddressType.WORK;
            }

            VCardParameters parameters = new VCardParameters();
            parameters.addType(AddType.getValue());

            Address address = new Address();
            address.setParameters(parameters);
            address.setStreetAddress(addr);

            vcard.addAddress(address);

        }
        cursor_cont_sp.close();

        try {
            FileOutputStream mFileOutputStream = new FileOutputStream(filepath, false);
            vcard.write(mFileOutputStream);
            mFileOutputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return filepath;
    }

    /**
     * Replaces both slash kinds with underscores so the name stays a single file name rather than
     * a path, then appends .vcf; e.g. "a/b" gives "a_b.vcf", and null gives "null.vcf" through
     * String.valueOf.
     */
    private static String toVCardFileName(String name) {
        return String.valueOf(name).replace('/', '_').replace('\\', '_') + ".vcf";
    }


}
