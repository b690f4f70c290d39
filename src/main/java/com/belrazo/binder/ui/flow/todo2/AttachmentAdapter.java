package com.belrazo.binder.ui.flow.todo2;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Reference;
import com.belrazo.binder.model.entity.ReferenceFileList;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.files.FileUtils;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.util.DateTimeUtils;
import com.belrazo.binder.ui.util.PageUtils;
import com.belrazo.binder.ui.widget.ItemViewHolder;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AttachmentAdapter extends RecyclerView.Adapter {
    private static final String TAG = AttachmentAdapter.class.getSimpleName();

    private final TodoItem baseObject;
    /**
     * Owned by the adapter: setData copies entries into it instead of keeping the caller's list.
     */
    private List<EntityBase> attachments = new ArrayList<>();

    public AttachmentAdapter(TodoItem baseObject) {
        // Ids are not stable, so rows are matched only by position.
        super.setHasStableIds(false);
        this.baseObject = baseObject;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder always returns an AttachmentViewHolder.
        bindHolder((AttachmentViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public AttachmentViewHolder createHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_todo_attachments, parent, false);
        return new AttachmentViewHolder(view);
    }

    public void bindHolder(AttachmentViewHolder holder, int pos) {
        holder.bind(pos);
    }

    @Override
    public int getItemCount() {
        return getCount();
    }

    protected int getCount() {
        return attachments != null ? attachments.size() : 0;
    }

    public EntityBase getItem(int position) {
        // Returns null instead of throwing for a bad index. With 3 items, position 3 or -1 gives
        // null, which bind shows as an unknown file and confirmDelete ignores.
        return position >= 0 && position < attachments.size() ? attachments.get(position) : null;
    }

    /**
     * A null list is ignored and the current rows stay. An empty list clears every row.
     */
    public void setData(List<EntityBase> data) {
        Log.i(TAG, "setData: data={}", data);
        if (data != null) {
            attachments.clear();
            attachments.addAll(data);
            notifyDataSetChanged();

        }
    }

    public void removeAttachment(EntityBase attachment) {
        Log.i(TAG, "removeAttachment");
        // List.remove matches by equals, so the argument must equal a stored entry. If no entry
        // matches, nothing is refreshed.
        if (attachments.remove(attachment)) {
            Log.i(TAG, "removeAttachment: success");
            super.notifyDataSetChanged();
        }

    }

    class AttachmentViewHolder extends ItemViewHolder {
        private final ImageView thumbnailView;
        private final TextView infoView;
        private final TextView dateTimeView;

        /**
         * Set only by bindEntity, after any reference has been unwrapped. onItemClick opens this
         * entity.
         */
        private EntityBase currentEntity;

        public AttachmentViewHolder(View itemView) {
            super(itemView);
            thumbnailView = (ImageView) itemView.findViewById(R.id.iv_thumbnail);
            infoView = (TextView) itemView.findViewById(R.id.tv_info);
            dateTimeView = (TextView) itemView.findViewById(R.id.tv_date_time);
        }

        @Override
        public void onItemClick(View v, int pos) {
            Log.i(TAG, "onItemClick: mFileOrPage={}, mBaseObject={}", currentEntity, baseObject);
            // Nothing opens until a row has been bound and a base object exists. The board id is
            // the base object's title.
            if ((currentEntity != null) && (baseObject != null)) {
                Board2 binder = new Board2();
                binder.setObjectId(baseObject.getTitle());
                openEntity(BinderAppDelegate.getContext(), binder, currentEntity);
            }
        }

        @Override
        public void bind(int pos) {
            // A null item falls through to bindEntity, which shows the unknown-file icon and blank
            // texts.
            EntityBase entity = getItem(pos);
            if (entity instanceof Reference) {
                bindTodoReference((Reference) entity);
            } else if (entity instanceof ReferenceFileList) {
                bindFlowReference((ReferenceFileList) entity);
            } else {
                bindEntity(entity);
            }
        }

        void bindTodoReference(Reference ref) {
            if (ref == null) {
                return;
            }
            List<EntityBase> files = ref.getReferencedItems();
            if (files == null || files.isEmpty()) {
                return;
            }
            EntityBase refFile = files.get(0);
            bindEntity(refFile);
        }

        /**
         * Flow counterpart of bindTodoReference: it reads getReferenceFiles and binds only the
         * first file.
         */
        void bindFlowReference(ReferenceFileList ref) {
            if (ref == null) {
                return;
            }
            List<EntityBase> files = ref.getReferenceFiles();
            if (files == null || files.isEmpty()) {
                return;
            }
            EntityBase refFile = files.get(0);
            bindEntity(refFile);
        }

        /**
         * Derives the name, icon and time from the entity. For example, a BinderFile named
         * report.pdf with an updated time above 0 shows its file icon, "report.pdf" and a Modified
         * line. A Page with an empty name shows the type label of that page. An entity of any
         * other type keeps a null title and time 0, so both text views are cleared.
         */
        private void bindEntity(EntityBase page) {
            currentEntity = page;

            String title = null;
            Page firstPage = null;
            long modifiedTime = 0;
            if (page != null) {
                if (page instanceof BinderFile) {
                    BinderFile file = (BinderFile) page;
                    firstPage = file.getFirstPage();
                    title = file.getFileName();
                    modifiedTime = file.getUpdatedTime();
                } else if (page instanceof Page) {
                    firstPage = (Page) page;
                    modifiedTime = firstPage.getUpdatedTime();
                    title = firstPage.getName();
                }

                // A BinderFile supplies its own icon. A Page takes the icon of its owning file, or
                // the unknown-file icon when it has no file.
                if (page instanceof BinderFile) {
                    thumbnailView.setImageResource(FileUtils.getFileIconResource((BinderFile) page, false));
                } else if (page instanceof Page) {
                    firstPage = (Page) page;
                    BinderFile tmpFile = firstPage.getFile();
                    if (tmpFile != null) {
                        thumbnailView.setImageResource(FileUtils.getFileIconResource(tmpFile, false));
                    } else {
                        thumbnailView.setImageResource(R.drawable.file_unknownfile);
                    }
                }

                // An empty name falls back to the type label of firstPage, which for a BinderFile
                // is that file's first page.
                if (TextUtils.isEmpty(title)) {
                    title = PageUtils.getPageTypeLabel(firstPage);
                }
            } else {
                thumbnailView.setImageResource(R.drawable.file_unknownfile);
            }

            if (!TextUtils.isEmpty(title)) {
                infoView.setText(title);
            } else {
                infoView.setText("");
            }

            // A time of 0 means none was found. The text is cleared so a recycled row shows no old
            // date.
            if (modifiedTime > 0) {
                StringBuffer buf = new StringBuffer();
                // The formatted time or date is filled into the Modified string resource as its
                // single argument.
                buf.append(BinderAppDelegate.getFormattedString(R.string.Modified, new Object[]{DateTimeUtils.formatTimeOrDate(modifiedTime)}));
                dateTimeView.setText(buf.toString());
            } else {
                dateTimeView.setText("");
            }

        }

        private void openEntity(Context context, Board2 binder, EntityBase entity) {
            if (binder != null && baseObject != null) {

                if ((entity instanceof Page) || (entity instanceof BinderFile)) {
                    if (baseObject instanceof Flow) {
                        ActivityNavigator.navigateToAttachmentsPageViewFromFlow(context, binder, (Flow) baseObject, entity);
                    } else if (baseObject instanceof TodoItem2) {
                        ActivityNavigator.navigateToAttachmentsPageViewFromTodo(context, binder, (TodoItem2) baseObject, entity);
                    }
                }
            }
        }


    }

}
