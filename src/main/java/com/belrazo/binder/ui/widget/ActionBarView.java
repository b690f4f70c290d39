/*
 * Reusable top bar built from an inflated layout. On the left is a ViewSwitcher whose child 0 is a
 * text button and child 1 an image button. On the right is a ViewFlipper with a text button at
 * child 0, an image button at child 1 and a custom container shown at child 2. A title text and a
 * logo image replace each other in the middle. Foreground colours come from BrandingManager: the
 * navbar foreground colour when the navbar is customised, the branding colour otherwise. Callers
 * usually reset the bar, then pass an ActionBarListener to setActionBarConfiguration, which calls
 * these setters.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.branding.BrandingManager;
import com.belrazo.binder.ui.util.ActivityUtils;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class ActionBarView extends LinearLayout {

    private ViewSwitcher leftSwitcher; // leftTextButton / leftImageButton
    private Button leftTextButton;
    private ImageButton leftImageButton;
    private ViewFlipper rightFlipper; // rightTextButton / rightImageButton
    private Button rightTextButton;
    private ImageButton rightImageButton;
    private TextView titleView;
    private ImageView logoView;
    private View headerView;
    private View rootView;
    private FrameLayout rightCustomizeContainer;
    /**
     * Set to true only by setBackButtonWithTag, and cleared by setLeftImage, setLeftTextWithTag
     * and hideLeftSwitcher.
     */
    private boolean backButtonShown;

    public ActionBarView(Context context) {
        super(context);
        initView(context);
    }

    public ActionBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        // Passing this as the root attaches the layout's children to the bar itself, so rootView
        // is this view and all lookups below search it.
        rootView = LayoutInflater.from(context).inflate(R.layout.action_bar_default_v2, this);

        leftTextButton = (Button) rootView.findViewById(R.id.btn_left_text);
        leftImageButton = (ImageButton) rootView.findViewById(R.id.btn_left_image);
        rightTextButton = (Button) rootView.findViewById(R.id.btn_right_text);
        rightImageButton = (ImageButton) rootView.findViewById(R.id.btn_right_image);
        titleView = (TextView) rootView.findViewById(R.id.tv_title);
        // The title is forced onto one line and cut with an ellipsis at the end instead of
        // wrapping.
        titleView.setEllipsize(TextUtils.TruncateAt.END);

        CalligraphyUtils.applyFontToTextView(context, titleView, "fonts/ProximaNova-Bold.otf");
        titleView.setHorizontallyScrolling(true);
        titleView.setLines(1);

        leftSwitcher = (ViewSwitcher) rootView.findViewById(R.id.vs_left);
        rightFlipper = (ViewFlipper) rootView.findViewById(R.id.vs_right);
        logoView = (ImageView) rootView.findViewById(R.id.iv_logo);
        headerView = rootView.findViewById(R.id.action_bar_header);
        // The header always starts with the navbar background colour; setHeaderbarBackgroundColor
        // can override it later.
        headerView.setBackgroundColor(BrandingManager.getInstance().getNavBgColor());

        if (BrandingManager.getInstance().isNavbarCustomized()) {  //using navbar FG color
            leftTextButton.setTextColor(BrandingManager.getInstance().getNavFgColor());
            leftImageButton.setColorFilter(BrandingManager.getInstance().getNavFgColorFilter());

            rightTextButton.setTextColor(BrandingManager.getInstance().getNavFgColor());
            rightImageButton.setColorFilter(BrandingManager.getInstance().getNavFgColorFilter());
            // Only the customised branch recolours the title; otherwise it keeps the colour from
            // the layout.
            titleView.setTextColor(BrandingManager.getInstance().getNavFgColor());
        } else {
            leftTextButton.setTextColor(BrandingManager.getInstance().getBrandingColor());
            leftImageButton.setColorFilter(BrandingManager.getInstance().getBrandingColorFilter());

            rightTextButton.setTextColor(BrandingManager.getInstance().getBrandingColor());
            rightImageButton.setColorFilter(BrandingManager.getInstance().getBrandingColorFilter());
        }
        rightCustomizeContainer = (FrameLayout) rootView.findViewById(R.id.right_customize_view_container);
    }

    public void setHeaderbarBackgroundColor(int color) {
        headerView.setBackgroundColor(color);
    }

    public void setLeftButtonTextColor(int color) {
        if (leftTextButton != null) {
            leftTextButton.setTextColor(color);
        }
    }

    public void setRightButtonTextColor(int color) {
        if (rightTextButton != null) {
            rightTextButton.setTextColor(color);
        }
    }

    /**
     * Enabling restores the same branded colour chosen in initView, and disabling greys the text
     * with mxCommon4. setRightButtonEnabled differs: it uses mxCommon5 and does not check the
     * button for null.
     */
    public void setRightButtonTextEnable(boolean enable) {
        if (rightTextButton != null) {
            rightTextButton.setEnabled(enable);
            if (enable) {
                if (BrandingManager.getInstance().isNavbarCustomized()) {
                    rightTextButton.setTextColor(BrandingManager.getInstance().getNavFgColor());
                } else {
                    rightTextButton.setTextColor(BrandingManager.getInstance().getBrandingColor());
                }
            } else {
                rightTextButton.setTextColor(getResources().getColor(R.color.mxCommon4));
            }
        }
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        // One listener serves the bar and all five child views, so it must tell them apart by view
        // or by the tag set on the text buttons.
        super.setOnClickListener(listener);
        leftTextButton.setOnClickListener(listener);
        leftImageButton.setOnClickListener(listener);
        rightTextButton.setOnClickListener(listener);
        rightImageButton.setOnClickListener(listener);
        titleView.setOnClickListener(listener);
    }

    public void setTitle(CharSequence title) {
        // Both slots are collapsed to GONE only when both were hidden by reset or the hide calls,
        // which frees their space for the title. A visible slot is left as is, and the int
        // overload below skips this step.
        if (leftSwitcher.getVisibility() == View.INVISIBLE && rightFlipper.getVisibility() == View.INVISIBLE) {
            leftSwitcher.setVisibility(View.GONE);
            rightFlipper.setVisibility(View.GONE);
        }
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
        logoView.setVisibility(View.GONE);
    }

    public void setTitle(int resid) {
        titleView.setText(resid);
        titleView.setVisibility(View.VISIBLE);
        logoView.setVisibility(View.GONE);
    }

    public void setTitleTextColor(int color) {
        titleView.setTextColor(color);
    }

    /**
     * Title and logo are exclusive: showing the logo hides the title, and either setTitle hides
     * the logo.
     */
    public void setTitleImage(int resid) {
        logoView.setImageResource(resid);
        logoView.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.GONE);
    }

    public void setLeftImage(int resid) {
        backButtonShown = false;
        leftImageButton.setImageResource(resid);
        leftSwitcher.setVisibility(View.VISIBLE);
        // Child 1 of the left switcher is the image button.
        leftSwitcher.setDisplayedChild(1);
    }

    public void setLeftText(int resid) {
        setLeftTextWithTag(resid, null);
    }

    public void setLeftTextWithTag(int resid, Object tag) {
        Typeface font = TypefaceUtils.load(getContext().getAssets(), "fonts/ProximaNova-Reg.otf");
        leftTextButton.setTypeface(font, Typeface.NORMAL);

        backButtonShown = false;
        // Clears the chevron that setBackButtonWithTag may have put on the same button, so the
        // text shows alone.
        leftTextButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        leftTextButton.setText(resid);
        leftTextButton.setTag(tag);
        leftSwitcher.setVisibility(View.VISIBLE);
        leftSwitcher.setDisplayedChild(0);
    }

    public void setRightImageButtonPadding(int padding) {
        rightImageButton.setPadding(padding, padding, padding, padding);
    }

    public void setRightImage(int resid) {
        setRightImageWithPadding(resid, 0);
    }

    public void setRightImageWithPadding(int resid, int padding) {
        rightImageButton.setImageResource(resid);
        // Padding is always rewritten here, so setRightImage resets any padding set earlier with
        // setRightImageButtonPadding to 0.
        rightImageButton.setPadding(padding, padding, padding, padding);
        rightFlipper.setVisibility(View.VISIBLE);
        rightFlipper.setDisplayedChild(1);
    }

    public void setRightText(int resid) {
        setRightTextWithTag(resid, null);
    }

    public void setRightTextWithTag(int resid, Object tag) {
        Typeface font = TypefaceUtils.load(getContext().getAssets(), "fonts/ProximaNova-Reg.otf");
        rightTextButton.setTypeface(font, Typeface.NORMAL);
        showRightText(resid, tag);
    }

    public void setRightBoldText(int resid) {
        setRightBoldTextWithTag(resid, null);
    }

    public void setRightBoldTextWithTag(int resid, Object tag) {
        Typeface font = TypefaceUtils.load(getContext().getAssets(), "fonts/ProximaNova-Bold.otf");
        rightTextButton.setTypeface(font, Typeface.BOLD);
        showRightText(resid, tag);
    }

    /**
     * Shared by the regular and bold variants, which differ only in the typeface applied before
     * this call.
     */
    private void showRightText(int resid, Object tag) {
        rightTextButton.setText(resid);
        rightTextButton.setTag(tag);
        rightFlipper.setVisibility(View.VISIBLE);
        rightFlipper.setDisplayedChild(0);
    }

    public void setRightButtonEnabled(boolean enabled) {
        rightTextButton.setEnabled(enabled);
        if (!enabled) {
            rightTextButton.setTextColor(ContextCompat.getColor(getContext(), R.color.mxCommon5));
        } else {
            if (BrandingManager.getInstance().isNavbarCustomized()) {
                rightTextButton.setTextColor(BrandingManager.getInstance().getNavFgColor());
            } else {
                rightTextButton.setTextColor(BrandingManager.getInstance().getBrandingColor());
            }
        }
    }

    public void showLeftSwitcher() {
        leftSwitcher.setVisibility(View.VISIBLE);
    }

    public void hideLeftSwitcher() {
        backButtonShown = false;
        leftSwitcher.setVisibility(View.INVISIBLE);
    }

    public void showRightFlipper() {
        rightFlipper.setVisibility(View.VISIBLE);
    }

    public void hideRightFlipper() {
        rightFlipper.setVisibility(View.INVISIBLE);
    }

    /**
     * Hides both button slots, so a configure call starts from an empty bar.
     */
    public void reset() {
        hideLeftSwitcher();
        hideRightFlipper();
    }

    public void setActionBarConfiguration(ActionBarListener config) {
        // A null configuration leaves the bar unchanged.
        if (config != null)
            config.configure(this);
    }

    public void setHeight(int height) {
        // A height of 0 keeps the current height. The view must already have layout params, for
        // example from being added to a parent.
        if (height != 0)
            getLayoutParams().height = height;
    }

    public void setBackButton(int textId) {
        setBackButtonWithTag(null, textId);
    }

    public void setBackButtonText(String backButtonText) {
        // setBackButton(0) shows the chevron with empty text, and the given string then replaces
        // that text.
        setBackButton(0);
        this.leftTextButton.setText(backButtonText);
    }

    public void setBackButtonWithTag(Object tag, int textId) {
        backButtonShown = true;
        Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_chevron_left);
        if (BrandingManager.getInstance().isNavbarCustomized()) {
            drawable.setColorFilter(BrandingManager.getInstance().getNavFgColorFilter());
        } else {
            drawable.setColorFilter(BrandingManager.getInstance().getBrandingColorFilter());
        }
        leftTextButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        // A positive id shows the text next to the chevron with 0dp padding between them; 0 or
        // less leaves only the chevron with empty text.
        if (textId > 0) {
            leftTextButton.setText(textId);
            leftTextButton.setCompoundDrawablePadding(ActivityUtils.dipToPixels(getContext(), 0.0f));
        } else {
            leftTextButton.setText("");
        }
        leftTextButton.setTag(tag);
        leftSwitcher.setVisibility(View.VISIBLE);
        leftSwitcher.setDisplayedChild(0);
    }

    public void setRightFlipperVisible(boolean visible) {
        rightFlipper.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        // Child 2 is displayed even when hiding, so the text and image buttons stay out of view
        // until another setter switches the child back.
        rightFlipper.setDisplayedChild(2);
    }

    public void setRightCustomizeLayout(View view) {
        // A null view or a layout without the container is ignored. Otherwise any earlier custom
        // view is removed, so the container holds just this one.
        if (rightCustomizeContainer != null && view != null) {
            rightCustomizeContainer.removeAllViews();
            rightCustomizeContainer.addView(view);
            setRightFlipperVisible(true);
        }
    }
}
