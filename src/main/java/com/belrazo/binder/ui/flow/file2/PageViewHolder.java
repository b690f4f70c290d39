/*
 * Binds one Page row in a flow list, showing an icon, title, creator and time, a file-type label
 * and an optional to-do switch. The constructor looks up the child views and registers this holder
 * as the click listener for the picture and the play button. bind fills those views from
 * baseObject when showInfo is set, and otherwise hides the info block. Row clicks, picture clicks
 * and to-do switch changes go to the PageActionListener given to setListener, and any other click
 * goes to the superclass. The to-do row is visible only when showInfo, canWrite and a feature flag
 * all hold, and updateTodoOption re-checks this at construction and after setWritable.
 */
package com.belrazo.binder.ui.flow.file2;

import android.content.Context;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.files.FileUtils;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.branding.widget.BrandingSwitch;
import com.belrazo.binder.ui.config.FeatureFlags;
import com.belrazo.binder.ui.flow.TodoViewHolder;
import com.belrazo.binder.ui.util.FileUtils3;
import com.belrazo.binder.ui.util.PageUtils;
import com.belrazo.util.Log;

public class PageViewHolder extends TodoViewHolder<Page> implements View.OnClickListener {

    private final static String TAG = PageViewHolder.class.getSimpleName();
    /**
     * Defaults to true. When false, bind hides the file info block and the next updateTodoOption
     * call hides the to-do row.
     */
    private boolean showInfo = true;
    /**
     * Receives page clicks and to-do switch changes. While it is null, those events are dropped
     * without any other effect.
     */
    private PageActionListener listener4;

    private ViewGroup fileInfoLayout;

    private RelativeLayout picContainer;
    private ImageView playButton;
    private TextView titleView3;
    private TextView fileInfoView;
    private ImageView picView;

    private RelativeLayout todoOptionLayout;
    private BrandingSwitch todoSwitch;
    private TextView todoTitleView;

    private View lineLayout;

    public PageViewHolder(Context context, View root,
            TodoViewHolder.TodoActionListener listener,
            View.OnClickListener clickListener, boolean isReadOnly) {
        super(context, root, listener, isReadOnly, !isReadOnly);
        fileInfoLayout = root.findViewById(R.id.layout_file_info);
        picView = root.findViewById(R.id.iv_pic_src);
        // The picture starts hidden. bindPicture makes it visible again on every bind that shows
        // info.
        picView.setVisibility(View.GONE);
        picView.setOnClickListener(this);
        titleView3 = root.findViewById(R.id.tv_title);
        playButton = root.findViewById(R.id.iv_play_btn);
        playButton.setOnClickListener(this);
        picContainer = root.findViewById(R.id.l_pic_container);
        fileInfoView = root.findViewById(R.id.tv_file_info);
        todoSwitch = root.findViewById(R.id.btn_todo_switch);
        todoOptionLayout = root.findViewById(R.id.layout_todo_option);
        // This runs while showInfo still has its default value of true, so the starting visibility
        // depends only on canWrite and the feature flag.
        updateTodoOption();
        todoTitleView = root.findViewById(R.id.switch_todo_title);
        if (todoSwitch != null) {
            if (todoTitleView != null) {
                // The title colour is set once from the switch's current state. Later changes are
                // handled by the checked-change listener below.
                todoTitleView.setTextColor(todoSwitch.isChecked() ? BinderAppDelegate.getColor(R.color.flow_todo_title_enable) : BinderAppDelegate.getColor(R.color.flow_todo_title_disable));
            }
            todoSwitch.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Any touch on the switch clears titleAlertEnabled before the checked change
                    // fires. Returning false lets the switch go on handling the touch itself.
                    titleAlertEnabled = false;
                    return false;
                }
            });
            todoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // CompoundButton calls this listener when setTodoChecked actually changes the
                    // state, so listener4 is told about programmatic changes as well as touches.
                    if (listener4 != null) {
                        listener4.onTodoChecked(buttonView, isChecked);
                    }
                    if (todoTitleView != null) {
                        todoTitleView.setTextColor(isChecked ? BinderAppDelegate.getColor(R.color.flow_todo_title_enable): BinderAppDelegate.getColor(R.color.flow_todo_title_disable));
                    }
                }
            });
        }
        lineLayout = root.findViewById(R.id.line_layout);
    }

    public PageViewHolder(Context context, View root,
            TodoViewHolder.TodoActionListener listener,
            View.OnClickListener clickListener) {
        // Delegates with isReadOnly set to false.
        this(context, root, listener, clickListener, false);
    }

    /**
     * Only stores the flag. It takes effect at the next bind, and for the to-do row at the next
     * updateTodoOption call.
     */
    public void setShowInfo(boolean showInfo) {
        this.showInfo = showInfo;
    }

    public void setListener(PageActionListener listener) {
        listener4 = listener;
    }

    @Override
    public void bind(int position) {
        // While titleFocused is set, binding position 0 returns here, so super.bind and every view
        // update are skipped for that row.
        if (titleFocused && position == 0) {
            return;
        }
        super.bind(position);
        if (showInfo) {
            // Stays empty when there is no page. It serves both as the title fallback and as the
            // input to the info text.
            String iconType = "";
            if (fileInfoLayout != null) {
                fileInfoLayout.setVisibility(View.VISIBLE);
            }
            bindPicture(true);
            Page page = baseObject;
            if (page != null) {
                BinderFile file = page.getFile();
                // A page that has a file takes its label from the file, and one without a file
                // takes it from the page type.
                if (file != null) {
                    iconType = FileUtils3.getFileTypeLabel(file);
                } else {
                    iconType = PageUtils.getPageTypeLabel(page);
                }
                String title = PageUtils.getEntityDisplayName((EntityBase) page);
                // Example: a page with an empty display name and a file labelled "pdf" gets the
                // title "pdf", and its info text is R.string.x_file formatted with "PDF".
                if (TextUtils.isEmpty(title)) {
                    title = iconType;
                }
                titleView3.setText(title);
                long time = page.getCreatedTime();
                Contact actor = page.getCreator();
                bindActor(actor, time);
                if (!TextUtils.isEmpty(iconType)) {
                    fileInfoView.setText(context.getString(R.string.x_file, iconType.toUpperCase()));
                } else {
                    fileInfoView.setText(context.getString(R.string.Unknown));
                }
            } else {
                Log.w(TAG, "onBindViewHolder: no base object!");
            }
        } else {
            if (fileInfoLayout != null) {
                fileInfoLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reports a row click together with the current flow and page. Without a listener the click
     * does nothing.
     */
    @Override
    public void onItemClick(View v, int position) {
        if (listener4 != null) {
            listener4.onPageClick(v, flow, baseObject);
        }
    }

    /**
     * Always shows the picture and hides the play button, then sets a static icon: the file's icon
     * resource, or the default type icon when there is no page or no file.
     */
    private void bindPicture(boolean force) {
        Page page = baseObject;
        picView.setVisibility(View.VISIBLE);
        if (playButton != null) {
            playButton.setVisibility(View.GONE);
        }
        BinderFile file = page != null ? page.getFile() : null;
        if (file != null) {
            picView.setImageResource(FileUtils.getFileIconResource(file, false));
        } else {
            picView.setImageResource(R.drawable.file_type_default);
        }
        // Resets the tag under glide_image_view_tag to an empty string on every bind and clears
        // the container background.
        picView.setTag(R.id.glide_image_view_tag, "");
        if (picContainer != null) {
            picContainer.setBackgroundDrawable(null);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_play_btn) {
            // The play button reads the page and the target image view from its own tags. Only a
            // GIF page loads its thumbnail into that view and hides the button; for any other page
            // the click does nothing.
            Page page = (Page) v.getTag(R.id.tag_key_1);
            ImageView pic = (ImageView) v.getTag(R.id.tag_key_2);
            if (page != null && page.isGifImage()) {
                PageUtils.loadPageThumbnail(page, pic);
                v.setVisibility(View.GONE);
            }
        } else if (id == R.id.iv_pic_src) {
            // Picture taps are reported the same way as row clicks.
            if (listener4 != null) {
                listener4.onPageClick(v, flow, baseObject);
            }
        } else {
            super.onClick(v);
        }
    }

    @Override
    protected boolean isWritable() {
        // Requires canWrite and a non-null flow that is not read-only. A null flow gives false.
        return canWrite && flow != null && !flow.isReadOnly();
    }

    /**
     * Hides the to-do row and shows the separator line in its place.
     */
    protected void hideTodoOption() {
        if (todoOptionLayout != null) {
            todoOptionLayout.setVisibility(View.GONE);
        }

        if (lineLayout != null) {
            lineLayout.setVisibility(View.VISIBLE);
        }
    }

    protected void setTodoChecked(boolean checked) {
        if (todoSwitch != null) {
            todoSwitch.setChecked(checked);
        }
    }

    @Override
    public void setWritable(boolean writable) {
        super.setWritable(writable);
        updateTodoOption();
    }

    /**
     * Example: with showInfo true, canWrite false and the flag enabled, the row is GONE. All three
     * conditions must be true for it to be VISIBLE.
     */
    public void updateTodoOption() {
        if (todoOptionLayout != null) {
            todoOptionLayout.setVisibility( showInfo && canWrite && FeatureFlags.getInstance().isEnabled(R.bool.enable_todo_option) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Callbacks for the host of this row: a page opened from the row or picture, and the to-do
     * switch toggled.
     */
    public interface PageActionListener {
        void onPageClick(View v, Flow flow, Page page);
        void onTodoChecked(CompoundButton buttonView, boolean checked);
    }
}
