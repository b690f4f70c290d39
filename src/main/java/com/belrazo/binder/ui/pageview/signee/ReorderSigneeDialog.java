/*
 * Shows a list of sign requests in a dialog where the user drags rows to change their signing
 * order, and hands the reordered list back through a listener on confirm. The caller sets the list
 * with setSignees and the listener with setReorderListener before the view is created. If no list
 * was set, the dialog dismisses itself as soon as its view exists. Each drop rewrites the signees
 * list in place and then refills the adapter from it, so the caller's list and the adapter show
 * the same order.
 */
package com.belrazo.binder.ui.pageview.signee;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.SignRequest;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.drawable.InitialsDrawable;
import com.belrazo.binder.ui.image.CircleTransform;
import com.belrazo.binder.ui.util.ImageLoader;
import com.belrazo.binder.ui.util.NameUtils;
import com.belrazo.binder.ui.vo.SortedContactItem;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ReorderSigneeDialog extends DialogFragment implements View.OnClickListener {
    private static final String TAG = ReorderSigneeDialog.class.getSimpleName();
    private DragSortListView signeeListView;
    private ArrayAdapter<SignRequest> adapter;
    /**
     * This is the caller's own list object, kept by reference; drops clear and refill it, and
     * confirm passes this same object to the listener.
     */
    private List<SignRequest> signees;
    private ReorderListener reorderListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_reorder_signee, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        signeeListView = (DragSortListView) view.findViewById(R.id.list_signee);
        signeeListView.setDropListener(new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                Log.i(TAG, "drop() called with: from = {}, to = {}", from, to);
                // A drop back on the starting row leaves both the list and the adapter untouched.
                if (from != to) {
                    //reorder {@link #signees}
                    List<SignRequest> tmp = new ArrayList<>(signees);
                    signees.clear();
                    for (int i = 0; i < tmp.size(); i++) {
                        if (i == from) {
                            continue;
                        }
                        // Moving up, the item goes before the row at to; moving down, it goes
                        // after it, so it ends at index to either way. For example [A,B,C,D] with
                        // from 3 and to 1 gives [A,D,B,C].
                        if (i == to && from > to) {
                            signees.add(tmp.get(from));
                            signees.add(tmp.get(i));
                        } else if (i == to && from < to) {
                            signees.add(tmp.get(i));
                            signees.add(tmp.get(from));
                        } else {
                            signees.add(tmp.get(i));
                        }
                    }
                    // The adapter holds its own entries, so it is cleared and refilled from the
                    // new order, which also redraws every row's position number.
                    adapter.clear();
                    adapter.addAll(signees);
                    adapter.notifyDataSetChanged();
                }
            }
        });
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        view.findViewById(R.id.btn_confirm).setOnClickListener(this);
        // The buttons and drop listener are already wired, but without a list there is nothing to
        // show, so the dialog closes before any adapter is made.
        if (signees == null) {
            dismiss();
            return;
        }
        adapter = new SigneeReorderAdapter(getContext());
        adapter.addAll(signees);
        signeeListView.setAdapter(adapter);
    }

    public void setSignees(List<SignRequest> signees) {
        this.signees = signees;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title bar is dropped here, before the fragment's view becomes the dialog's content,
        // because window features can only be requested before content is added.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    public void setReorderListener(ReorderListener reorderListener) {
        this.reorderListener = reorderListener;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_cancel) {
            dismiss();
        } else if (id == R.id.btn_confirm && reorderListener != null) {
            reorderListener.onReorder(signees);
            dismiss();
        }
    }

    public interface ReorderListener {
        public void onReorder(List<SignRequest> signees);
    }

    private static class SigneeReorderAdapter extends ArrayAdapter<SignRequest> {

        public SigneeReorderAdapter(Context context) {
            super(context, R.layout.layout_signee_reorder_item);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a view is inflated only when none is offered, and every child is
            // set again below, so nothing from another signee stays on screen.
            SignRequest binderSignee = getItem(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(
                        R.layout.layout_signee_reorder_item, parent, false);
            }
            TextView tvPos = (TextView) convertView.findViewById(R.id.tv_pos);
            // The number shown is one-based, so the first row reads 1.
            tvPos.setText(String.valueOf(position + 1));

            // The icon loads the actor's picture, with initials drawables built from the actor's
            // user name and a circular transform; the name text comes from NameUtils.
            ImageView imageView = (ImageView) convertView.findViewById(R.id.iv_icon);
            TextView textView = (TextView) convertView.findViewById(R.id.tv_name);
            // image
            ImageLoader.loadStringImageWithDrawables(binderSignee.getActor().getPicture2x(),
                    new InitialsDrawable(SortedContactItem.getUserName(
                            binderSignee.getActor())),
                    new InitialsDrawable(SortedContactItem.getUserName(
                            binderSignee.getActor())), imageView, false,
                    new CircleTransform(2, BinderAppDelegate.getColor(R.color.mxCommon5)),
                    ImageView.ScaleType.CENTER_INSIDE);

            //name
            textView.setText(NameUtils.getDisplayName(binderSignee.getActor()));
            return convertView;
        }

    }
}
