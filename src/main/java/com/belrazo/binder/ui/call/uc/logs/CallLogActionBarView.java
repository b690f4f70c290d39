/*
 * Builds the navigation bar for the call log screen from a layout: a title, left and right slots
 * that each hold either a text or an image button, and a voicemail button with a numeric badge or
 * a dot indicator. Colors come from BrandingManager once, when the bar is built. Callers switch
 * the slots through the show and hide methods. A click listener set on the bar is passed on to all
 * of its buttons, so the owner tells the clicks apart by view id.
 */
package com.belrazo.binder.ui.call.uc.logs;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.branding.BrandingManager;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.widget.BadgeView;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

public class CallLogActionBarView extends LinearLayout {
    // Subviews
    private View rootView;
    private View headerView;
    private TextView titleView;
    private View leftView;
    private Button leftTextButton;
    private ImageButton leftImageButton;
    private View rightView;
    private ImageButton voiceMailButton;
    private Button rightTextButton;
    private ImageButton rightImageButton;
    private ProgressBar progressBar;
    private BadgeView badgeView;
    private View badgeIndicator;
    private ShapeDrawable badgeDrawable;

    public CallLogActionBarView(Context context) {
        super(context);
        initViews(context);
    }

    public CallLogActionBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    /**
     * Both constructors call this, so every instance inflates the layout into itself and looks up
     * all subviews before any public method can be used.
     */
    private void initViews(Context context) {
        rootView = LayoutInflater.from(context).inflate(R.layout.calllog_action_bar, this);
        leftTextButton = (Button) rootView.findViewById(R.id.btn_left_text);
        rightTextButton = (Button) rootView.findViewById(R.id.btn_right_text);
        leftImageButton = (ImageButton) rootView.findViewById(R.id.btn_left_image);
        rightImageButton = (ImageButton) rootView.findViewById(R.id.btn_right_image);
        voiceMailButton = (ImageButton) rootView.findViewById(R.id.btn_voice_mail);
        badgeView = (BadgeView) rootView.findViewById(R.id.tv_badge);
        badgeIndicator = rootView.findViewById(R.id.badge_indicator);

        // setBadgeStyle draws on badgeIndicator, so it must run after that view is looked up;
        // above that lookup it would throw a NullPointerException.
        int color = BinderAppDelegate.getColor(R.color.mxColorDanger);
        setBadgeStyle(9, color);

        progressBar = (ProgressBar) rootView.findViewById(R.id.btn_right_progressbar);

        leftView = rootView.findViewById(R.id.view_left);
        rightView = rootView.findViewById(R.id.view_right);

        titleView = (TextView) rootView.findViewById(R.id.tv_title);
        // Keeps the title on one line and cuts a long title with an ellipsis at the end instead of
        // wrapping it.
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        CalligraphyUtils.applyFontToTextView(context, titleView, "fonts/ProximaNova-Bold.otf");
        titleView.setHorizontallyScrolling(true);
        titleView.setLines(1);

        headerView = rootView.findViewById(R.id.action_bar_header);
        headerView.setBackgroundColor(BrandingManager.getInstance().getNavBgColor());

        // With a customized nav bar, the text buttons, icons and title all take the nav foreground
        // color; otherwise only the buttons take the branding color and the title keeps the color
        // from its layout.
        if (BrandingManager.getInstance().isNavbarCustomized()) {
            leftTextButton.setTextColor(BrandingManager.getInstance().getNavFgColor());
            rightTextButton.setTextColor(BrandingManager.getInstance().getNavFgColor());

            leftImageButton.setColorFilter(BrandingManager.getInstance().getNavFgColorFilter());
            rightImageButton.setColorFilter(BrandingManager.getInstance().getNavFgColorFilter());
            titleView.setTextColor(BrandingManager.getInstance().getNavFgColor());
        } else {
            leftTextButton.setTextColor(BrandingManager.getInstance().getBrandingColor());
            rightTextButton.setTextColor(BrandingManager.getInstance().getBrandingColor());

            rightImageButton.setColorFilter(BrandingManager.getInstance().getBrandingColorFilter());
            leftImageButton.setColorFilter(BrandingManager.getInstance().getBrandingColorFilter());
        }
    }

    /**
     * Passes the same listener to the bar and to all five buttons, so one handler receives every
     * button click and must route it by view id.
     */
    @Override
    public void setOnClickListener(View.OnClickListener onClickListener) {
        super.setOnClickListener(onClickListener);
        leftTextButton.setOnClickListener(onClickListener);
        leftImageButton.setOnClickListener(onClickListener);
        rightTextButton.setOnClickListener(onClickListener);
        rightImageButton.setOnClickListener(onClickListener);
        voiceMailButton.setOnClickListener(onClickListener);
    }

    /**
     * Makes the title visible as well, so callers need no separate visibility call.
     */
    public void setTitle(CharSequence title) {
        titleView.setText(title);
        titleView.setVisibility(VISIBLE);
    }

    public void setTitle(int resid) {
        titleView.setText(resid);
        titleView.setVisibility(VISIBLE);
    }

    public void setTitleTextColor(int color) {
        titleView.setTextColor(color);
    }

    /**
     * The image and the text button share the left slot, so showing the image hides the text
     * button and the progress bar.
     */
    public void showLeftImage(int resid) {
        leftImageButton.setImageResource(resid);
        leftImageButton.setVisibility(VISIBLE);
        leftTextButton.setVisibility(GONE);
        progressBar.setVisibility(GONE);
    }

    /**
     * Also makes the right container visible again, which undoes an earlier hideRightView.
     */
    public void showRightImage(int resid) {
        rightImageButton.setImageResource(resid);
        rightImageButton.setVisibility(VISIBLE);
        rightTextButton.setVisibility(GONE);
        progressBar.setVisibility(GONE);
        rightView.setVisibility(VISIBLE);
    }

    public void showLeftView() {
        leftView.setVisibility(VISIBLE);
    }

    /**
     * INVISIBLE rather than GONE keeps the slot's space in the layout.
     */
    public void hideLeftView() {
        leftView.setVisibility(INVISIBLE);
    }

    public void hideRightView() {
        rightView.setVisibility(INVISIBLE);
    }

    /**
     * Turning the mode on also shows the dot indicator next to the badge, until setVoiceMailBadge
     * chooses between the two.
     */
    public void setVoiceMailMode(boolean voiceMailMode) {
        if(voiceMailMode) {
            badgeView.setVisibility(VISIBLE);
            badgeIndicator.setVisibility(VISIBLE);
            voiceMailButton.setVisibility(VISIBLE);
        } else {
            badgeView.setVisibility(GONE);
            badgeIndicator.setVisibility(GONE);
            voiceMailButton.setVisibility(GONE);
        }
    }

    /**
     * Only counts from 1 to 9 go to the badge, and then the dot is hidden. A count of 0, a
     * negative count or anything above 9 clears the badge text and shows the dot instead. For
     * example, 4 shows the count and 12 shows only the dot.
     */
    public void setVoiceMailBadge(int number) {
        if(number <= 9 && number != 0) {
            badgeView.setBadgeCount(number);
            badgeIndicator.setVisibility(View.GONE);
        } else {
            badgeView.setText("");
            badgeIndicator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the oval only once. Its width and height are both intrinsicWidth dp turned into
     * pixels by ActivityUtils.dipToPixels, so the shape is a circle. Later calls reuse the
     * drawable and ignore any new size or color arguments.
     */
    private void setBadgeStyle(int intrinsicWidth, int color) {
        if(badgeDrawable == null) {
            OvalShape badgeOval = new OvalShape();
            badgeDrawable = new ShapeDrawable(badgeOval);
            int intrinsicWidthPx = ActivityUtils.dipToPixels(getContext(), (float) intrinsicWidth);
            badgeDrawable.setIntrinsicWidth(intrinsicWidthPx);
            badgeDrawable.setIntrinsicHeight(intrinsicWidthPx);
            Paint p = badgeDrawable.getPaint();
            p.setColor(color);
        }

        badgeIndicator.setBackgroundDrawable(badgeDrawable);
    }
}
