/*
 * Extends the library date picker with an optional extra button labelled Remove, placed in the row
 * that holds the done button. The button appears only when the dialog arguments set
 * showCustomButton to true. Clicking it dismisses the dialog and reports the dialog's tag and the
 * clicked view to the CustomClickListener. Every other click goes to the library's own handler.
 */
package com.belrazo.binder.ui.flow.todo2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.belrazo.binder.ui.branding.BrandingManager;
import com.wdullaer.materialdatetimepicker.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

public class CustomDatePickerDialog extends DatePickerDialog {

    private CustomClickListener listener;

    public void setCustomClickListener(CustomClickListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // R here is the date picker library's resource class, so app resources use the full
        // package name.
        ViewGroup doneLayout = (ViewGroup) view.findViewById(R.id.done_background);
        if (doneLayout != null && shouldShowCustomButton()) {
            Button btnCustom = (Button) inflater.inflate(com.belrazo.binder.R.layout.datepicker_custom_button, null, false);
            // onClick recognizes this button only by the id custom, which the inflated layout must
            // carry.
            btnCustom.setOnClickListener(this);
            btnCustom.setTextColor(BrandingManager.getInstance().getBrandingColor());
            btnCustom.setText(com.belrazo.binder.R.string.Remove);
            // Index 1 places the button second in the done row.
            doneLayout.addView(btnCustom, 1);
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == com.belrazo.binder.R.id.custom) {
            onCustomClick(v);
        } else {
            super.onClick(v);
        }
    }

    private void onCustomClick(View v) {
        // The dialog is dismissed before the listener is called. With no listener set, the click
        // only closes the dialog.
        super.dismiss();
        if (listener != null) {
            listener.onCustomButtonClicked(getTag(), v);
        }
    }

    private boolean shouldShowCustomButton() {
        if (super.getArguments() != null) {
            // The button stays hidden when the key is missing.
            return super.getArguments().getBoolean("showCustomButton", false);
        }

        return false;
    }

    public interface CustomClickListener {
        void onCustomButtonClicked(String tag, View v);
    }
}
