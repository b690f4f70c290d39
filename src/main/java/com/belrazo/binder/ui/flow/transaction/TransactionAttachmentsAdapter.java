/*
 * Shows a transaction's attachments as a RecyclerView list whose contents are replaced wholesale
 * through setData. Each row binds only Reference entries. For a Reference, the row takes the first
 * item it references (a file or a page) and shows that item's icon, name and modified time. The
 * row's holder remembers that item, so a tap opens it in the attachment page view. The page view
 * is given a Board2 whose object id is copied from the transaction.
 */
package com.belrazo.binder.ui.flow.transaction;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Reference;
import com.belrazo.binder.model.entity.Transaction;
import com.belrazo.binder.model.files.FileUtils;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.util.DateTimeUtils;
import com.belrazo.binder.ui.util.PageUtils;
import com.belrazo.binder.ui.widget.ItemViewHolder;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class TransactionAttachmentsAdapter extends RecyclerView.Adapter<TransactionAttachmentsAdapter.AttachmentViewHolder> {
    private static final String TAG = TransactionAttachmentsAdapter.class.getSimpleName();

    /**
     * Used on click to build the Board2 and is passed to navigation; when null, taps on rows do
     * nothing.
     */
    private final Transaction transaction;

    /**
     * The adapter's own list; setData clears and refills it, so later changes to the caller's list
     * are not seen here.
     */
    private List<EntityBase> items = new ArrayList<>();

    public TransactionAttachmentsAdapter(Transaction baseObject) {
        // Rows are identified by position rather than id, so notifyDataSetChanged in setData
        // rebinds every visible row.
        super.setHasStableIds(false);
        transaction = baseObject;
    }

    @Override
    public AttachmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_todo_attachments, parent, false);

        return new AttachmentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AttachmentViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        return size();
    }

    protected int size() {
        return items != null ? items.size() : 0;
    }

    /**
     * Out-of-range positions give null instead of throwing: -1, or 3 on a list of three. bind then
     * treats null as not a Reference and leaves the row untouched.
     */
    public EntityBase getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    /**
     * A null list is ignored and the current rows stay. An empty list clears every row.
     */
    public void setData(List<EntityBase> data) {
        Log.i(TAG, "setData: data={}", data);
        if (data != null) {
            items.clear();
            items.addAll(data);

            notifyDataSetChanged();
        }
    }

    /**
     * bindItem sets currentItem, and onItemClick reads it to decide what to open.
     */
    class AttachmentViewHolder extends ItemViewHolder {
        private EntityBase currentItem;

        private final ImageView thumbnail;
        private final TextView infoText;
        private final TextView dateTimeText;

        public AttachmentViewHolder(View itemView) {
            super(itemView);

            thumbnail = (ImageView) itemView.findViewById(R.id.iv_thumbnail);
            infoText = (TextView) itemView.findViewById(R.id.tv_info);
            dateTimeText = (TextView) itemView.findViewById(R.id.tv_date_time);
        }

        @Override
        public void bind(int position) {
            EntityBase entity = getItem(position);
            // Entries that are not References are not bound, so a recycled row keeps whatever it
            // showed before.
            if (entity instanceof Reference) {
                bindReference((Reference) entity);
            }
        }

        @Override
        public void onItemClick(View view, int position) {
            Log.i(TAG, "onItemClick: mFileOrPage={}, mBaseObject={}", currentItem, transaction);
            // A tap is ignored until the row has bound a referenced item.
            if (null != currentItem && transaction != null) {
                Board2 binder = new Board2();
                binder.setObjectId(transaction.getObjectId());
                openEntity(BinderAppDelegate.getContext(), binder, currentItem);
            }
        }

        void bindReference(Reference ref) {
            if (ref != null) {
                // Only the first referenced item is shown. A null or empty list leaves the row and
                // currentItem as they were.
                List<EntityBase> files = ref.getReferencedItems();
                if (files != null && !files.isEmpty()) {
                    EntityBase refFile = files.get(0);
                    bindItem(refFile);
                }
            }
        }

        private void bindItem(EntityBase fileOrPage) {
            // Set before the null check, so binding a null item also clears what a tap would open.
            currentItem = fileOrPage;
            String name = null;
            long modifiedTime = 0;
            if (fileOrPage != null) {
                Page firstPage = null;
                // A file gives its own name and time, plus its first page for the label fallback.
                // A page supplies all three itself.
                if (fileOrPage instanceof BinderFile) {
                    BinderFile file = (BinderFile) fileOrPage;
                    firstPage = file.getFirstPage();
                    name = file.getFileName();
                    modifiedTime = file.getUpdatedTime();
                } else if (fileOrPage instanceof Page) {
                    firstPage = (Page) fileOrPage;
                    modifiedTime = firstPage.getUpdatedTime();
                    name = firstPage.getName();
                }

                // A file uses its own icon. A page uses the icon of the file it belongs to, or the
                // unknown-file icon when it has none. Other entity types leave the thumbnail as it
                // was.
                if (fileOrPage instanceof BinderFile) {
                    thumbnail.setImageResource(FileUtils.getFileIconResource((BinderFile) fileOrPage, false));
                } else if (fileOrPage instanceof Page) {
                    firstPage = (Page) fileOrPage;
                    BinderFile binderFile = firstPage.getFile();
                    if (binderFile != null) {
                        thumbnail.setImageResource(FileUtils.getFileIconResource(binderFile, false));
                    } else {
                        thumbnail.setImageResource(R.drawable.file_unknownfile);
                    }
                }

                // With no name, the label comes from the page type: for a file, its first page's
                // type; for a page, its own type.
                if (TextUtils.isEmpty(name))
                    name = PageUtils.getPageTypeLabel(firstPage);

            } else {
                thumbnail.setImageResource(R.drawable.file_unknownfile);
            }

            if (!TextUtils.isEmpty(name)) {
                infoText.setText(name);
            } else {
                infoText.setText("");
            }

            // Zero or negative means no known time, so the date line is cleared instead of showing
            // a formatted epoch.
            if (modifiedTime > 0) {
                StringBuffer buf = new StringBuffer();
                buf.append(BinderAppDelegate.getFormattedString(R.string.Modified, DateTimeUtils.formatTimeOrDate(modifiedTime)));
                dateTimeText.setText(buf.toString());

            } else {
                dateTimeText.setText("");
            }
        }

        private void openEntity(Context context, Board2 binder, EntityBase entity) {
            if (binder != null && transaction != null) {
                // Only pages and files can be opened; any other entity type is ignored.
                if (entity instanceof Page || entity instanceof BinderFile) {
                    ActivityNavigator.navigateToAttachmentsPageViewFromTransaction(context, binder, transaction, entity);
                }
            }
        }
    }

}
