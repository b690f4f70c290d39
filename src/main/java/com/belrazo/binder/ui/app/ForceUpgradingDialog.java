/*
 * Dialog with Update and Later buttons for a new app version; the choice goes to the host activity
 * when it implements ForceUpgradeListener. newInstance stores the upgrade type and APK name in the
 * arguments, and onCreateView reads the type. onClick dismisses first, then calls the listener
 * method that matches the type.
 */
package com.belrazo.binder.ui.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.belrazo.binder.R;

public class ForceUpgradingDialog extends DialogFragment implements View.OnClickListener {

    private ForceUpgradeListener listener;

    /**
     * The value 2 is replaced in onCreateView by the argument; if that key were missing, getInt
     * would give 0 and Update would only dismiss.
     */
    private int upgradeType = 2;

    public static ForceUpgradingDialog newInstance(int upgradeType, String apkUrl) {
        ForceUpgradingDialog dialog = new ForceUpgradingDialog();
        Bundle args = new Bundle();
        args.putInt("upgrade_type", upgradeType);
        // Stored under "apk_name" and later passed unchanged to onUpgradeRequested.
        args.putString("apk_name", apkUrl);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        upgradeType = getArguments().getInt("upgrade_type");
        View view = inflater.inflate(R.layout.layout_force_upgrading, container, false);
        Button btnUpdate = (Button)view.findViewById(R.id.btn_update);
        btnUpdate.setOnClickListener(this);
        Button btnLater = (Button)view.findViewById(R.id.btn_later);
        btnLater.setOnClickListener(this);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        // If the host does not implement the listener, listener stays null and both buttons only
        // dismiss.
        if (context instanceof ForceUpgradeListener) {
            listener = (ForceUpgradeListener) context;
        }

        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        // Cleared so the dialog keeps no reference to the activity it left.
        listener = null;

        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStyle has to run before the dialog is created, which is why it is called in onCreate.
        super.setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_update) {
            super.dismiss();
            if (listener != null) {
                // Type 1 calls onUpdateClicked, type 2 calls onUpgradeRequested with the stored
                // APK name, and any other type only dismisses.
                if (upgradeType == 1) {
                    listener.onUpdateClicked();
                } else if (upgradeType == 2) {
                    listener.onUpgradeRequested(getArguments().getString("apk_name"));
                }
            }
        } else if (id == R.id.btn_later) {
            super.dismiss();
            if (listener != null) {
                listener.onLaterClicked();
            }
        }
    }

    public interface ForceUpgradeListener {
        void onUpdateClicked();
        void onLaterClicked();
        void onUpgradeRequested(String apkName);
    }
}
