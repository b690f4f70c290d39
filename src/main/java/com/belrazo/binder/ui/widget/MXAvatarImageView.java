/*
 * Shows a square avatar picture with an optional status indicator at its lower-right edge, both
 * inside a FrameLayout. The constructor adds the picture view and a hidden indicator; onMeasure
 * forces the picture to a square sized from the container and then calls layoutIndicator to size
 * and place the indicator on the circle inscribed in that square. The setAvatar methods choose
 * among a path or URL, a resource and an initials drawable built from a name, and pass the choice
 * to ImageLoader, or to Glide for raw bytes; most of them then make the picture visible.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.ColorFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.drawable.InitialsDrawable;
import com.belrazo.binder.ui.util.ImageLoader;

public class MXAvatarImageView extends FrameLayout {

    /**
     * Starts at 0; a change through setShapeType triggers a re-measure.
     */
    private int shapeType = 0;
    private AvatarPictureView avatarView;
    protected ImageView indicatorView;

    public MXAvatarImageView(Context context) {
        this(context, null);
    }

    public MXAvatarImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {

        avatarView = new AvatarPictureView(context, attrs);

        FrameLayout.LayoutParams avatarParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        avatarView.setScaleType(ScaleType.CENTER_CROP);
        super.addView(avatarView, avatarParams);

        indicatorView = new ImageView(context);
        // The indicator starts hidden with the online drawable already set; setIndicatorVisible
        // shows it.
        indicatorView.setVisibility(View.GONE);
        setIndicatorImageResource(R.drawable.presence_indicator_online);
        FrameLayout.LayoutParams indicatorParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        indicatorParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;

        super.addView(indicatorView, indicatorParams);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Padding is subtracted twice per axis using only the left and top values; the smaller
        // side becomes the square's edge unless the height works out to 0, where the width alone
        // is used. Example: 120×80 with padding 10 gives min(100, 60) = 60.
        int parent_width = super.getMeasuredWidth() - super.getPaddingLeft() * 2;
        int parent_height = super.getMeasuredHeight() - super.getPaddingTop() * 2;

        int avatar_size = Math.min(parent_width, parent_height);

        if (parent_height == 0) {
            avatar_size = parent_width;
        }

        // Measuring the picture again after super.onMeasure replaces whatever size the frame gave
        // it with an exact square.
        avatarView.measure(MeasureSpec.makeMeasureSpec(avatar_size, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(avatar_size, MeasureSpec.EXACTLY));

        layoutIndicator();
    }

    protected void layoutIndicator() {
        int parent_width = super.getMeasuredWidth();
        int parent_height = super.getMeasuredHeight();
        // Unlike onMeasure, this uses the full measured size with no padding removed.
        int avatar_size = Math.min(parent_width, parent_height);

        if (indicatorView != null) {
            int radius = avatar_size / 2;
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) indicatorView.getLayoutParams();
            // Example for a 100 px size: radius 50, width = 50 − 40·0.7071 ≈ 21.7, truncated to
            // 21, about 0.217 of the avatar's size.
            int width = (int) (avatar_size * 0.5f - avatar_size * 0.4f * Math.sin(Math.PI / 4));
            params.width = width;
            params.height = width;

            // This reads the width the indicator got in super.onMeasure under its previous params,
            // so the size set above takes effect from the next measure pass.
            int radiusIndicator = indicatorView.getMeasuredWidth() / 2;
            // Each margin is the gap from the container's edge to the point at 45 degrees on the
            // circle, r − r·cos 45°, minus the indicator's radius, which puts the indicator's
            // centre on that point; for r = 50 and a 21 px indicator, 50 − 35 − 10 = 5.
            int rightMargin = radius - (int) (radius * Math.cos(Math.PI / 4)) - radiusIndicator;
            int bottomMargin = radius - (int) (radius * Math.sin(Math.PI / 4)) - radiusIndicator;
            params.setMargins(0, 0, rightMargin, bottomMargin);
        }
    }

    public void setShapeType(int shapeType) {
        boolean isChange = (this.shapeType != shapeType);
        this.shapeType = shapeType;
        if (isChange) {
            int parent_width = this.getMeasuredWidth();
            int parent_height = this.getMeasuredHeight();
            // The view is measured again at its current size so onMeasure recomputes the picture
            // and indicator geometry.
            super.measure(MeasureSpec.makeMeasureSpec(parent_width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(parent_height, MeasureSpec.EXACTLY));
        }
    }

    public void setIndicatorImageResource(int resid) {
        indicatorView.setImageResource(resid);
    }

    // Set Indicator color filter
    public void setIndicatorColorFilter(ColorFilter filter) {
        indicatorView.setColorFilter(filter);
    }

    public void setAvatarFromPath(String filePath, String userName) {
        setAvatarFromPath(filePath, userName, false);
    }

    public void setAvatarFromPath(String filePath, String userName, boolean invalidate) {
        // Paths and URLs share loadAvatar, with the default-avatar resource as placeholder.
        loadAvatar(filePath, userName, R.drawable.user_default_avatar,  invalidate);
    }

    public void setAvatarFromUrl(String url, String name) {
        setAvatarFromUrl(url, name, false);
    }

    public void setAvatarFromUrl(String url, String userName, boolean invalidate) {
        loadAvatar(url, userName, R.drawable.user_default_avatar, invalidate);
    }

    public void setAvatarPictureResource(int resId) {
        setAvatarResourceWithText(resId, null);
    }

    public void setAvatarResourceWithText(int resId, String text) {
        // show text as default avatar
        if (TextUtils.isEmpty(text)) {
            ImageLoader.loadAvatarRes(avatarView, null, resId);
        } else {
            ImageLoader.loadAvatarRes(avatarView, new InitialsDrawable(text), resId);
        }
        avatarView.setVisibility(View.VISIBLE);
    }

    private void loadAvatar(String source, String name, int placeHolder, boolean invalidate) {
        // Three cases: no source and no name load the placeholder resource; no source but a name
        // pass only an initials drawable with a null source; otherwise the initials drawable goes
        // along with the source.
        if (TextUtils.isEmpty(source)) {
            if (TextUtils.isEmpty(name)) {
                ImageLoader.loadAvatarWithResId(avatarView, placeHolder, null);
            } else {
                ImageLoader.loadAvatar(avatarView, new InitialsDrawable(name), null);
            }
        } else {
            ImageLoader.loadAvatar(avatarView, new InitialsDrawable(name),
                    source);
        }
        avatarView.setVisibility(View.VISIBLE);
    }

    public void setAvatarPicture(String picPath) {
        // The picture view is made visible even when the path is empty and nothing is loaded.
        if (!TextUtils.isEmpty(picPath) && avatarView != null) {
            ImageLoader.loadAvatar(avatarView, null, picPath);
        }
        avatarView.setVisibility(View.VISIBLE);
    }

    // set indicator visibility
    public void setIndicatorVisible(boolean bShow) {
        if (indicatorView != null) {
            indicatorView.setVisibility((bShow ? View.VISIBLE : View.GONE));
        }
    }

    public void setBorder(int width, int color) {
    }

    public void setBorderWidth(int dpWidth) {
        if (avatarView != null) {
        }
    }

    public void setCornerRadius(int dpRadius) {
        if (avatarView != null) {
        }
    }

    public void setAvatarBytes(byte[] picBytes, String name) {
        if (avatarView != null) {
            // Glide decodes the byte array at 360×360 pixels, uses no disk cache so these bytes
            // are not stored on disk, and shows initials from name until the image is ready; the
            // picture view's visibility is left as it was.
            com.bumptech.glide.Glide.with(avatarView.getContext())
                    .load(picBytes)
                    .apply(com.bumptech.glide.request.RequestOptions.diskCacheStrategyOf(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                            .override(360, 360)
                            .placeholder(new InitialsDrawable(name)))
                    .into(avatarView);
        }
    }
}
