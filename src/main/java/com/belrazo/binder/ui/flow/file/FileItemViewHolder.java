/*
 * Binds one file entry of a flow list to its row views and routes taps on it. The constructor
 * looks up the child views and wires the picture, the play button and the to-do switch. bind fills
 * in the title, type label, icon and uploader from baseObject, or hides the info block when
 * showBaseObject is false. Taps on the picture and the row go to the FileItemListener given to
 * setItemListener, and to-do switch changes go there too while also recoloring the switch title.
 * Whether the to-do option shows depends on showBaseObject, write access and a feature flag, and
 * updateTodoOption recomputes it.
 */
package com.belrazo.binder.ui.flow.file;

import android.content.Context;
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
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.model.files.FileUtils;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.branding.widget.BrandingSwitch;
import com.belrazo.binder.ui.config.FeatureFlags;
import com.belrazo.binder.ui.flow.TodoViewHolder;
import com.belrazo.binder.ui.util.FileUtils3;
import com.belrazo.binder.ui.util.PageUtils;
import com.belrazo.isdk.util.StringUtils;

/**
 * The view holder class to render file view holder
 */
public class FileItemViewHolder extends TodoViewHolder<BinderFile> implements
        View.OnClickListener {

    // View for displaying the pic
    private ImageView picView;
    // View for displaying the file title
    private TextView titleView2;
    // View for displaying Play Button when you want to play the GIF
    private ImageView playButton;
    // picContainer: View for displaying the picView.
    private RelativeLayout picContainer;
    // View for displaying the File Info
    private TextView fileInfoView;
    // To do check box
    private BrandingSwitch todoSwitch;
    /**
     * Label beside the to-do switch; its color follows the switch state, enabled color when
     * checked and disabled color otherwise.
     */
    private TextView todoTitleView;
    // Layout file info view.
    private ViewGroup fileInfoLayout;
    /**
     * Holds the to-do switch; updateTodoOption shows or hides it.
     */
    private RelativeLayout todoOptionLayout;
    /**
     * Divider line that hideTodoOption makes visible; may be null, so every use is checked.
     */
    private View lineView;
    // listener callback for to do selection
    private FileItemListener listener2;
    // indicate whether show or hide base object.
    private boolean showBaseObject = true;

    /**
     * callback of clicking the card
     */
    public interface FileItemListener {

        /**
         * Called on every check change of the to-do switch, including changes made through
         * setTodoChecked when the state actually changes.
         */
        void onTodoChecked(CompoundButton buttonView, boolean isChecked);

        /**
         * Called for taps on the picture and on the whole row, with the holder's current flow and
         * file.
         */
        void onFileAction(View view, Flow chat, BinderFile task);
    }


    /**
     * Multi-item mode; delegates with isSingleMode false.
     */
    public FileItemViewHolder(Context context, View v, TodoActionListener listener, View.OnClickListener itemListener) {
        this(context, v, listener, itemListener, false);
    }


    public FileItemViewHolder(Context context, View v, TodoActionListener listener, View.OnClickListener itemListener, boolean isSingleMode) {
        // The single-mode flag is passed to the superclass both as given and negated as the last
        // argument.
        super(context, v, listener, isSingleMode, !isSingleMode);
        fileInfoLayout = (ViewGroup) v.findViewById(R.id.layout_file_info);
        picView = (ImageView) v.findViewById(R.id.iv_pic_src);
        picView.setOnClickListener(this);
        // The picture stays hidden until bind calls updatePicView.
        picView.setVisibility(View.GONE);
        titleView2 = (TextView) v.findViewById(R.id.tv_title);
        playButton = (ImageView) v.findViewById(R.id.iv_play_btn);
        playButton.setOnClickListener(this);
        // File Info
        picContainer = (RelativeLayout) v.findViewById(R.id.l_pic_container);
        fileInfoView = (TextView) v.findViewById(R.id.tv_file_info);
        todoSwitch = (BrandingSwitch) v.findViewById(R.id.btn_todo_switch);
        todoOptionLayout = (RelativeLayout) v.findViewById(R.id.layout_todo_option);
        // Runs before the title view is looked up; it only needs the option layout, showBaseObject
        // (still true here) and canWrite.
        updateTodoOption();
        todoTitleView = (TextView) v.findViewById(R.id.switch_todo_title);
        if (todoSwitch != null) {
            if (todoTitleView != null) {
                // Sets the initial title color from the switch's current state, because the change
                // listener only fires on later changes.
                todoTitleView.setTextColor(todoSwitch.isChecked() ?
                        BinderAppDelegate.getColor(R.color.flow_todo_title_enable) :
                        BinderAppDelegate.getColor(R.color.flow_todo_title_disable));
            }
            // Any touch clears titleAlertEnabled; returning false leaves the event to the switch,
            // so it still toggles.
            todoSwitch.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    titleAlertEnabled = false;
                    return false;
                }
            });
            todoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Forwards first, then recolors; with no listener set only the color changes.
                    if (listener2 != null) {
                        listener2.onTodoChecked(buttonView, isChecked);
                    }
                    if (todoTitleView != null) {
                        todoTitleView.setTextColor(isChecked ?
                                BinderAppDelegate.getColor(R.color.flow_todo_title_enable) :
                                BinderAppDelegate.getColor(R.color.flow_todo_title_disable));
                    }
                }
            });
        }
        // May be null in layouts without a divider; hideTodoOption checks before use.
        lineView = v.findViewById(R.id.line_layout);
    }

    /**
     * show or hide file item by boolean flag
     *
     * @param isShownBaseObject true means show view always and false maybe hidding.
     */
    public void setShowBaseObject(boolean isShownBaseObject) {
        // Only stores the flag; bind and updateTodoOption read it, so they must run afterwards for
        // the row to reflect it.
        this.showBaseObject = isShownBaseObject;
    }


    @Override
    public void bind(int position) {
        // While the title is focused, row 0 is left as it is, and not even the superclass bind
        // runs.
        if (titleFocused && position == 0) {
            return;
        }
        super.bind(position);
        BinderFile file;
        if (showBaseObject) {
            if (fileInfoLayout != null) {
                fileInfoLayout.setVisibility(View.VISIBLE);
            }
            updatePicView(false);
            String title; // The file name
            long timestamp; // The time when file was uploaded.
            Contact actor; // the actor who uploaded the file

            // baseObject must be set whenever showBaseObject is true, since it is dereferenced
            // without a check.
            file = baseObject;
            title = PageUtils.getEntityDisplayName(file);
            timestamp = file.getCreatedTime();

            // The uploader is the first page's creator. If there is no first page or it has no
            // creator, the original resource's getResource value is used, and actor may still end
            // up null.
            Page firstPage = file.getFirstPage();
            if (firstPage != null) {
                actor = firstPage.getCreator();
            } else {
                actor = null;
            }

            if (actor == null) {
                Resource res = file.getOriginalResource();
                if (res != null) {
                    actor = res.getResource();
                }
            }
            titleView2.setText(title);
            // A non-empty label is upper-cased into the x_file string, so a label of pdf appears
            // as PDF. An empty or missing label shows the Unknown string instead, and the info
            // view is visible in both cases.
            String type = FileUtils3.getFileTypeLabel(baseObject);
            if (!StringUtils.isEmpty(type)) {
                fileInfoView.setVisibility(View.VISIBLE);
                fileInfoView.setText(context.getString(R.string.x_file, type.toUpperCase()));
            } else {
                fileInfoView.setVisibility(View.VISIBLE);
                fileInfoView.setText(context.getString(R.string.Unknown));
            }

            // actor may be null here.
            bindActor(actor, timestamp);
        } else {
            // Only the info block is hidden; the superclass bind above has already run.
            if (fileInfoLayout != null) {
                fileInfoLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // Same callback as a tap on the picture; without a listener the tap is ignored.
        if (listener2 != null) {
            listener2.onFileAction(view, flow, baseObject);
        }
    }

    /**
     * Shows the type icon that FileUtils picks for the file, makes the picture visible and hides
     * the play button. Nothing changes when baseObject is null.
     */
    private void updatePicView(boolean forceShowOriginal) {
        BinderFile file = baseObject;

        if (file != null) {
            Page page = file.getFirstPage();
            if (picView != null) {
                picView.setVisibility(View.VISIBLE);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }

            if (file != null) {
                picView.setImageResource(FileUtils.getFileIconResource(file, false));
            } else {
                picView.setImageResource(R.drawable.file_type_default);
            }
            picView.setTag(R.id.glide_image_view_tag, "");
            if (picContainer != null) {
                // Clears the container background on every call, so only the icon is shown.
                picContainer.setBackgroundDrawable(null);
            }
        }
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        // A tap on the picture goes to the item listener, just like a tap on the row.
        if (id == R.id.iv_pic_src) {
            if (listener2 != null) {
                listener2.onFileAction(v, flow, baseObject);
            }
        } else if (id == R.id.iv_play_btn) {
            // restore the picView
            Page page = (Page) v.getTag(R.id.tag_key_1);
            // The page and the target image view are read from tags stored on the play button, and
            // this local picView shadows the field. Only a GIF page loads its thumbnail into that
            // view and hides the button; otherwise the tap does nothing.
            ImageView picView = (ImageView) v.getTag(R.id.tag_key_2);
            if (page != null && page.isGifImage()) {
                PageUtils.loadPageThumbnail(page, picView);
                v.setVisibility(View.GONE);
            }
        } else {
            // Other views fall back to the superclass click handling.
            super.onClick(v);
        }
    }

    @Override
    protected boolean isWritable() {
        // Writable only with write permission, a non-null flow and a flow that is not read-only.
        return canWrite && flow != null && !flow.isReadOnly();
    }

    /**
     * This listener receives both to-do check changes and file actions; passing null stops both
     * callbacks.
     */
    public void setItemListener(FileItemListener listener) {
        this.listener2 = listener;
    }

    /**
     * Hides the to-do option and shows the divider line.
     */
    protected void hideTodoOption() {
        if (todoOptionLayout != null) {
            todoOptionLayout.setVisibility(View.GONE);
        }
        if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
        }
    }

    protected void setTodoChecked(boolean checked) {
        if (todoSwitch != null) {
            // Fires the check listener when the state changes, which notifies listener2 and
            // recolors the title.
            todoSwitch.setChecked(checked);
        }
    }

    @Override
    public void setWritable(boolean canWrite) {
        // The superclass call comes first, so the visibility below is computed after it has
        // handled the new value.
        super.setWritable(canWrite);
        updateTodoOption();
    }

    public void updateTodoOption() {
        if (todoOptionLayout != null) {
            // All three must hold: rows shown, write access and the enable_todo_option flag. For
            // example, a writable item with showBaseObject false keeps the option hidden.
            boolean enabled = showBaseObject && canWrite && FeatureFlags.getInstance()
                    .isEnabled(R.bool.enable_todo_option);
            todoOptionLayout.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }
}
