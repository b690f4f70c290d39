// Stand-in for the ActionSheet fork (not served): a bottom sheet of ActionItem buttons that reports the chosen item's action id.
package com.baoyz.actionsheet;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import net.londatiga.android.ActionItem;

import java.util.ArrayList;

public class ActionSheet extends Fragment {
    private static final String ARG_CANCEL_TITLE = "cancel_button_title";
    private static final String ARG_TITLES = "other_button_titles";
    private static final String ARG_IDS = "other_button_ids";
    private static final String ARG_CANCELABLE_ONTOUCHOUTSIDE = "cancelable_ontouchoutside";

    public interface ActionSheetListener {
        void onDismiss(ActionSheet actionSheet, boolean isCancel);

        /** actionId is the chosen ActionItem's action id. */
        void onOtherButtonClick(ActionSheet actionSheet, int actionId);
    }

    private ActionSheetListener listener;
    private ViewGroup decorView;
    private View sheetView;
    private boolean dismissed = true;
    private boolean isCancel = true;

    public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
        return new Builder(context, fragmentManager);
    }

    public void show(FragmentManager manager, String tag) {
        if (!dismissed || manager.isStateSaved()) {
            return;
        }
        dismissed = false;
        manager.beginTransaction().add(this, tag).commitAllowingStateLoss();
    }

    public void dismiss() {
        if (dismissed) {
            return;
        }
        dismissed = true;
        if (getFragmentManager() != null) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    /**
     * Builds the sheet in code and adds it straight to the window's decor view with no slide-in or
     * fade, and onDestroyView removes it at once, while the public baoyz ActionSheet animates the
     * panel and background in and out.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        Bundle args = getArguments();
        FrameLayout overlay = new FrameLayout(context);
        overlay.setBackgroundColor(Color.argb(0x88, 0, 0, 0));
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getArguments().getBoolean(ARG_CANCELABLE_ONTOUCHOUTSIDE)) {
                    dismiss();
                }
            }
        });
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.WHITE);
        panel.setClickable(true);
        ArrayList<String> titles = args.getStringArrayList(ARG_TITLES);
        int[] ids = args.getIntArray(ARG_IDS);
        for (int i = 0; titles != null && i < titles.size(); i++) {
            final int actionId = ids[i];
            Button button = new Button(context);
            button.setText(titles.get(i));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isCancel = false;
                    dismiss();
                    if (listener != null) {
                        listener.onOtherButtonClick(ActionSheet.this, actionId);
                    }
                }
            });
            panel.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        Button cancel = new Button(context);
        cancel.setText(args.getString(ARG_CANCEL_TITLE));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        panel.addView(cancel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        overlay.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        sheetView = overlay;
        decorView = (ViewGroup) getActivity().getWindow().getDecorView();
        decorView.addView(sheetView);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        if (decorView != null && sheetView != null) {
            decorView.removeView(sheetView);
        }
        sheetView = null;
        super.onDestroyView();
        if (listener != null) {
            listener.onDismiss(this, isCancel);
        }
    }

    public static class Builder {
        private final Context context;
        private final FragmentManager fragmentManager;
        private String cancelButtonTitle;
        private ArrayList<ActionItem> items = new ArrayList<>();
        private String tag = "actionSheet";
        private boolean cancelableOnTouchOutside;
        private ActionSheetListener listener;

        public Builder(Context context, FragmentManager fragmentManager) {
            this.context = context;
            this.fragmentManager = fragmentManager;
        }

        public Builder setCancelButtonTitle(String title) {
            this.cancelButtonTitle = title;
            return this;
        }

        /** One button per item, titled with the item's title resource. */
        public Builder setOtherButtonTitles(ArrayList<ActionItem> items) {
            this.items = items;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setListener(ActionSheetListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setCancelableOnTouchOutside(boolean cancelable) {
            this.cancelableOnTouchOutside = cancelable;
            return this;
        }

        public ActionSheet show() {
            ArrayList<String> titles = new ArrayList<>();
            int[] ids = new int[items.size()];
            for (int i = 0; i < items.size(); i++) {
                titles.add(context.getString(items.get(i).getTitle()));
                ids[i] = items.get(i).getActionId();
            }
            Bundle args = new Bundle();
            args.putString(ARG_CANCEL_TITLE, cancelButtonTitle);
            args.putStringArrayList(ARG_TITLES, titles);
            args.putIntArray(ARG_IDS, ids);
            args.putBoolean(ARG_CANCELABLE_ONTOUCHOUTSIDE, cancelableOnTouchOutside);
            ActionSheet sheet = (ActionSheet) Fragment.instantiate(context, ActionSheet.class.getName(), args);
            sheet.listener = listener;
            sheet.show(fragmentManager, tag);
            return sheet;
        }
    }
}
