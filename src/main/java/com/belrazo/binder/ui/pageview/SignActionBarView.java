/*
 * Action bar for the signing screen, inflated into this LinearLayout. Each side has a text button
 * and an image button, and the setters show one and hide the other. On the right side the choice
 * is remembered in two flags, so showRightButtons and hideRightButtons toggle only the chosen
 * control. A plain title and a sign-title container swap in place, next to a bookmark icon. Text
 * and icon colours come from BrandingManager: the navigation-bar colours when the navbar is
 * customised, the branding colour otherwise. This holds both at inflation and when the right
 * button is re-enabled.
 */
package com.belrazo.binder.ui.pageview;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.branding.BrandingManager;
import com.belrazo.binder.ui.branding.widget.BrandingStateImageView;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class SignActionBarView extends LinearLayout {
    /**
     * Set by inflate with this view as root, which attaches the layout and returns the bar itself,
     * so lookups through it search the bar's own children.
     */
    private View rootView;
    private ImageButton leftImageButton;
    private ImageButton rightImageButton;
    /**
     * Record which right control the last setRightText, setBoldRightText or setRightImage call
     * chose. Both are false until one of those runs.
     */
    private boolean showRightText;
    private boolean showRightImage;
    private Button leftTextButton;
    private Button rightTextButton;
    private TextView titleView;
    private TextView signTitleView;
    private BrandingStateImageView bookmarkView;
    private View signTitleContainer;

    public SignActionBarView(Context context) {
        super(context);
        this.initViews(context);
    }

    public SignActionBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initViews(context);
    }

    /**
     * Called from both constructors. It assigns every view field, so the rest of the class reads
     * them only after construction.
     */
    private void initViews(Context context) {
        this.rootView = LayoutInflater.from(context).inflate(R.layout.sign_action_bar, this);
        this.leftTextButton = (Button) rootView.findViewById(R.id.btn_left_text);
        this.rightTextButton = (Button) rootView.findViewById(R.id.btn_right_text);
        this.leftImageButton = (ImageButton) rootView.findViewById(R.id.btn_left_image);
        this.rightImageButton = (ImageButton) rootView.findViewById(R.id.btn_right_image);
        this.titleView = (TextView) rootView.findViewById(R.id.tv_signed_title);
        this.signTitleView = (TextView) rootView.findViewById(R.id.tv_signing_title);
        // The plain title is held to a single line and set in the bold font. It is the only text
        // view given a font here.
        this.titleView.setEllipsize(TextUtils.TruncateAt.END);
        this.bookmarkView = (BrandingStateImageView) rootView.findViewById(R.id.iv_flow_book_mark);
        CalligraphyUtils.applyFontToTextView(context, this.titleView, "fonts/ProximaNova-Bold.otf");
        this.titleView.setHorizontallyScrolling(true);
        this.titleView.setLines(1);
        this.signTitleContainer = rootView.findViewById(R.id.sign_title_container);
        // With a customised navbar, text uses the nav background colour and icons use the nav
        // foreground filter, and the title is recoloured too. Otherwise only the four buttons take
        // the branding colour, and the title keeps its layout colour.
        if (BrandingManager.getInstance().isNavbarCustomized()) {
            leftTextButton.setTextColor(BrandingManager.getInstance().getNavBgColor());
            leftImageButton.setColorFilter(BrandingManager.getInstance().getNavFgColorFilter());
            rightTextButton.setTextColor(BrandingManager.getInstance().getNavBgColor());
            rightImageButton.setColorFilter(BrandingManager.getInstance().getNavFgColorFilter());
            titleView.setTextColor(BrandingManager.getInstance().getNavBgColor());
        } else {
            leftTextButton.setTextColor(BrandingManager.getInstance().getBrandingColor());
            rightTextButton.setTextColor(BrandingManager.getInstance().getBrandingColor());
            rightImageButton.setColorFilter(BrandingManager.getInstance().getBrandingColorFilter());
            leftImageButton.setColorFilter(BrandingManager.getInstance().getBrandingColorFilter());
        }
    }

    /**
     * Besides the bar itself, the same listener goes to both left buttons, both right buttons, the
     * bookmark and the title, so it must tell clicks apart by the View it receives. The sign-title
     * container is not included and has its own setter. Calling setTitleOnClickListener afterwards
     * replaces the title's listener.
     */
    @Override
    public void setOnClickListener(View.OnClickListener l) {
        super.setOnClickListener(l);
        leftTextButton.setOnClickListener(l);
        leftImageButton.setOnClickListener(l);
        rightTextButton.setOnClickListener(l);
        rightImageButton.setOnClickListener(l);
        bookmarkView.setOnClickListener(l);
        titleView.setOnClickListener(l);
    }

    /**
     * Shows the plain title without hiding the sign-title container. After setSignTitle, call
     * setSignTitleVisible(false) as well to switch back.
     */
    public void setTitle(CharSequence title) {
        this.titleView.setText(title);
        this.titleView.setVisibility(View.VISIBLE);
    }

    public void setTitle(int titleResId) {
        this.titleView.setText(titleResId);
        this.titleView.setVisibility(View.VISIBLE);
    }

    public void setTitleTextColor(int color) {
        this.titleView.setTextColor(color);
    }

    public void setLeftText(int leftTextResId) {
        this.setLeftTextWithTag(leftTextResId, null);
    }

    /**
     * Applies the regular font with style 0 (normal) and clears the compound drawables, then sets
     * the text and tag. The text button is shown and the image button hidden. setLeftText always
     * passes a null tag.
     */
    private void setLeftTextWithTag(int leftTextResId, Object tag) {
        Typeface proximaNovaRegular = TypefaceUtils.load(this.getContext().getAssets(), "fonts/ProximaNova-Reg.otf");
        this.leftTextButton.setTypeface(proximaNovaRegular, 0);
        this.leftTextButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        this.leftTextButton.setText(leftTextResId);
        this.leftTextButton.setTag(tag);
        this.leftTextButton.setVisibility(View.VISIBLE);
        this.leftImageButton.setVisibility(View.GONE);
    }

    /**
     * The flags now select the image, so later showRightButtons and hideRightButtons act on the
     * image button only.
     */
    public void setRightImage(int rightImageResId) {
        this.showRightText = false;
        this.showRightImage = true;
        this.rightImageButton.setImageResource(rightImageResId);
        this.rightImageButton.setVisibility(View.VISIBLE);
        this.rightTextButton.setVisibility(View.GONE);
    }

    public void setRightText(int rightTextResId) {
        this.showRightText = true;
        this.showRightImage = false;
        this.setRightTextWithTag(rightTextResId, null);
        this.rightTextButton.setVisibility(View.VISIBLE);
        this.rightImageButton.setVisibility(View.GONE);
    }

    public void setBoldRightText(int resId) {
        this.showRightText = true;
        this.showRightImage = false;
        this.setBoldRightTextWithTag(resId, null);
        this.rightTextButton.setVisibility(View.VISIBLE);
        this.rightImageButton.setVisibility(View.GONE);
    }

    /**
     * Regular font at style 0. The bold variant below loads the bold asset at style 1 (bold). Both
     * finish in setRightTextContent, which sets the text and tag.
     */
    private void setRightTextWithTag(int rightTextResId, Object tag) {
        this.showRightText = true;
        this.showRightImage = false;
        Typeface proximaNovaRegular = TypefaceUtils.load(this.getContext().getAssets(), "fonts/ProximaNova-Reg.otf");
        this.rightTextButton.setTypeface(proximaNovaRegular, 0);
        this.setRightTextContent(rightTextResId, tag);
    }

    private void setBoldRightTextWithTag(int rightTextResId, Object tag) {
        this.showRightText = true;
        this.showRightImage = false;
        Typeface robotoRegular = TypefaceUtils.load(this.getContext().getAssets(), "fonts/ProximaNova-Bold.otf");
        this.rightTextButton.setTypeface(robotoRegular, 1);
        this.setRightTextContent(rightTextResId, tag);
    }

    private void setRightTextContent(int rightTextResId, Object tag) {
        this.rightTextButton.setText(rightTextResId);
        this.rightTextButton.setTag(tag);
    }

    /**
     * Hides the plain title and shows the sign-title container with the given text.
     */
    public void setSignTitle(String title) {
        this.titleView.setVisibility(View.GONE);
        this.signTitleContainer.setVisibility(View.VISIBLE);
        this.signTitleView.setText(title);
    }

    public void setSignTitleOnClickListener(OnClickListener listener) {
        if (signTitleContainer != null) {
            this.signTitleContainer.setOnClickListener(listener);
        }
    }

    public void setTitleOnClickListener(OnClickListener listener) {
        if (titleView != null) {
            this.titleView.setOnClickListener(listener);
        }
    }

    public void setSignTitleVisible(boolean visible) {
        this.signTitleContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Affects only the text button. Disabled uses the colour mxCommon5; enabling restores the
     * colour initViews chose, for example the nav background colour when the navbar is customised.
     */
    public void setRightEnabled(boolean enabled) {
        this.rightTextButton.setEnabled(enabled);
        if (!enabled) {
            this.rightTextButton.setTextColor(ContextCompat.getColor(getContext(), R.color.mxCommon5));
        } else if (BrandingManager.getInstance().isNavbarCustomized()) {
            this.rightTextButton.setTextColor(BrandingManager.getInstance().getNavBgColor());
        } else {
            this.rightTextButton.setTextColor(BrandingManager.getInstance().getBrandingColor());
        }

    }

    /**
     * Shows only the control chosen by the last right setter. If no setter has run, both flags are
     * false and nothing changes.
     */
    public void showRightButtons() {
        if (this.showRightText) {
            this.rightTextButton.setVisibility(View.VISIBLE);
        }

        if (this.showRightImage) {
            this.rightImageButton.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Example: after setRightImage, this hides the image button and leaves the text button,
     * already gone, untouched.
     */
    public void hideRightButtons() {
        if (this.showRightText) {
            this.rightTextButton.setVisibility(View.GONE);
        }

        if (this.showRightImage) {
            this.rightImageButton.setVisibility(View.GONE);
        }

    }

    /**
     * Visibility and the activated state are independent, so hiding the bookmark keeps its
     * activated state.
     */
    public void setBookmarkVisible(boolean bShown) {
        if (this.bookmarkView != null) {
            this.bookmarkView.setVisibility(bShown ? View.VISIBLE : View.GONE);
        }

    }

    public void setBookmarkActivated(boolean isActivated) {
        if (this.bookmarkView != null) {
            this.bookmarkView.setActivated(isActivated);
        }

    }

}
