/*
 * Shows a titleless dialog that lists five field types as integer codes, each drawn with its own
 * label and icon, and reports the tapped code to a registered listener before closing. The heading
 * and message text depend on the shared AnnotationColors mode, read when the view is created. The
 * listener must be set before the user taps a row; with none set, taps are ignored and the dialog
 * stays open.
 */
package com.belrazo.binder.ui.pageview.signee;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.annotation.model.AnnotationColors;

import java.util.ArrayList;

/**
 * Dialog to choose a field
 */
public class ChooseFieldDialog extends DialogFragment {

    /**
     * Receives the chosen code; may be null, in which case row taps do nothing.
     */
    private OnFieldChosenListener listener;
    private ListView fieldList;

    public void setOnFieldChosenListener(OnFieldChosenListener chooseFieldListener) {
        this.listener = chooseFieldListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The no-title feature has to be requested on the window before its content is set, so it
        // is done here, right after the base dialog is built, rather than in onCreateView.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // request a window without the title
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_choose_field, container);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        TextView tvMessage = (TextView) view.findViewById(R.id.tv_message);

        // Only modes 1 and 4 replace the heading and message; for any other mode the texts from
        // the layout stay as inflated.
        if (AnnotationColors.getInstance().getMode() == 1) {
            tvTitle.setText(R.string.ASSIGN);
            tvMessage.setText(R.string.Choose_the_field_you_want_to_assign);
        } else if (AnnotationColors.getInstance().getMode() == 4) {
            tvTitle.setText(R.string.SIGN);
            tvMessage.setText(R.string.Choose_the_field_you_want_to_add);
        }

        fieldList = (ListView) view.findViewById(R.id.lv_field);
        // These codes are both the row values and the argument passed to the listener;
        // FieldTypeAdapter turns each one into a label and icon, for example 80 becomes the Date
        // row.
        final ArrayList<Integer> data = new ArrayList<>();
        data.add(60);
        data.add(70);
        data.add(80);
        data.add(90);
        data.add(100);

        ArrayAdapter<Integer> arrayAdapter = new FieldTypeAdapter(getContext(), data);
        fieldList.setAdapter(arrayAdapter);
        fieldList.setDivider(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.mxCommon7)));
        fieldList.setDividerHeight(1);
        // position indexes data directly because this list has no header views.
        fieldList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    listener.onFieldSelected(data.get(position));
                    // Dismissal happens only after a listener has been notified, so without a
                    // listener the dialog remains visible.
                    dismiss();
                }
            }
        });
    }

    class FieldTypeAdapter extends ArrayAdapter<Integer> {
        public FieldTypeAdapter(Context context, ArrayList<Integer> data) {
            // Resource id 0 is passed because getView inflates its own row layout and never uses
            // the base class's default view.
            super(context, 0, data);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are relabelled on every call; every code in data matches a case,
            // whereas the default branch would leave the previous row's text and icon in place.
            Integer item = getItem(position);

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.layout_choose_field_item, parent, false);
            }
            ImageView imageView = (ImageView) convertView.findViewById(R.id.iv_icon);
            TextView textView = (TextView) convertView.findViewById(R.id.tv_title);

            switch (item) {
                case 60:
                    textView.setText(R.string.Signature);
                    imageView.setImageResource(R.drawable.field_signature);
                    break;

                case 70:
                    textView.setText(R.string.Initials);
                    imageView.setImageResource(R.drawable.field_initials);
                    break;

                case 80:
                    textView.setText(R.string.Date);
                    imageView.setImageResource(R.drawable.field_date);
                    break;

                case 90:
                    textView.setText(R.string.Text);
                    imageView.setImageResource(R.drawable.field_text);
                    break;

                case 100:
                    textView.setText(R.string.Checkbox);
                    imageView.setImageResource(R.drawable.field_checkbox);
                    break;

                default:
                    break;
            }

            return convertView;
        }
    }

    /**
     * Called once per chosen row with one of the five codes.
     */
    public interface OnFieldChosenListener {
        void onFieldSelected(int fieldType);
    }
}
