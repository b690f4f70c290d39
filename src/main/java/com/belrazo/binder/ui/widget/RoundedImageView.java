/*
 * An ImageView that wraps its image, and optionally its background, in RoundedDrawable so they are
 * drawn with a corner radius, a border width, border colors and an optional oval shape. The view
 * keeps these settings in fields and applies them whenever a drawable is set. Each later change is
 * pushed to whichever held drawables are RoundedDrawable instances. The requested scale type lives
 * on the drawable, while ImageView itself gets FIT_XY for every type except MATRIX, so the
 * drawable does the fitting.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.drawable.RoundedDrawable;

public class RoundedImageView extends BaseImageView {
    /**
     * Ordered to match the integer values of android:scaleType, so the attribute value indexes
     * straight into the array.
     */
    private static final ImageView.ScaleType[] SCALE_TYPES = new ImageView.ScaleType[]{ImageView.ScaleType.MATRIX, ImageView.ScaleType.FIT_XY, ImageView.ScaleType.FIT_START, ImageView.ScaleType.FIT_CENTER, ImageView.ScaleType.FIT_END, ImageView.ScaleType.CENTER, ImageView.ScaleType.CENTER_CROP, ImageView.ScaleType.CENTER_INSIDE};
    /**
     * The scale type callers asked for. The superclass may hold FIT_XY instead.
     */
    private ImageView.ScaleType scaleType;
    private Drawable imageDrawable;
    /**
     * The background as set. It is wrapped only when roundBackground is true.
     */
    private Drawable backgroundDrawable;
    /**
     * When false the background is not rounded. Images set through the setters here are wrapped
     * either way.
     */
    private boolean roundBackground = false;
    private boolean oval = false;
    private int cornerRadius;
    private int borderWidth;
    private ColorStateList borderColors;

    public RoundedImageView(Context context) {
        super(context);
        // Construction from code alone gives square corners, no border and a black border color.
        this.cornerRadius = 0;
        this.borderWidth = 0;
        this.borderColors = ColorStateList.valueOf(Color.BLACK);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView, defStyle, 0);
        // Returns -1 when the attribute is absent, which leaves the scale type unchanged.
        int index = typedArray.getInt(R.styleable.RoundedImageView_android_scaleType, -1);
        if (index >= 0) {
            this.setScaleType(SCALE_TYPES[index]);
        }

        this.cornerRadius = typedArray.getDimensionPixelSize(R.styleable.RoundedImageView_corner_radius, -1);
        this.borderWidth = typedArray.getDimensionPixelSize(R.styleable.RoundedImageView_border_width, -1);
        // A missing or negative dimension becomes 0, meaning square corners and no border.
        if (this.cornerRadius < 0) {
            this.cornerRadius = 0;
        }

        if (this.borderWidth < 0) {
            this.borderWidth = 0;
        }

        this.borderColors = typedArray.getColorStateList(R.styleable.RoundedImageView_border_color);
        if (this.borderColors == null) {
            this.borderColors = ColorStateList.valueOf(Color.BLACK);
        }

        this.roundBackground = typedArray.getBoolean(R.styleable.RoundedImageView_round_background, false);
        this.oval = typedArray.getBoolean(R.styleable.RoundedImageView_is_oval, false);
        // A RoundedDrawable already held at this point was created with the earlier settings, so
        // the values just read are pushed onto it.
        if (this.imageDrawable instanceof RoundedDrawable) {
            this.applyDrawableSettings((RoundedDrawable) this.imageDrawable);
        }

        // Now that roundBackground is known, this wraps a plain background or refreshes one that
        // is already rounded.
        if (this.roundBackground) {
            if (!(this.backgroundDrawable instanceof RoundedDrawable)) {
                this.setBackgroundDrawable(this.backgroundDrawable);
            }

            if (this.backgroundDrawable instanceof RoundedDrawable) {
                this.applyDrawableSettings((RoundedDrawable) this.backgroundDrawable);
            }
        }

        typedArray.recycle();
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Redraws after any drawable state change, such as pressed or focused.
     */
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        this.invalidate();
    }

    @Override
    public void setScaleType(ImageView.ScaleType scaleType) {
        // Null is rejected with a NullPointerException.
        if (scaleType == null) {
            throw new NullPointerException();
        } else {
            if (this.scaleType != scaleType) {
                this.scaleType = scaleType;
                // Every type except MATRIX makes ImageView stretch the drawable to the view, and
                // RoundedDrawable applies the requested type itself. MATRIX is passed through
                // unchanged.
                switch (scaleType) {
                    case CENTER:
                    case CENTER_CROP:
                    case CENTER_INSIDE:
                    case FIT_CENTER:
                    case FIT_START:
                    case FIT_END:
                    case FIT_XY:
                        super.setScaleType(ImageView.ScaleType.FIT_XY);
                        break;
                    default:
                        super.setScaleType(scaleType);
                }

                if (this.imageDrawable instanceof RoundedDrawable && ((RoundedDrawable) this.imageDrawable).getScaleType() != scaleType) {
                    ((RoundedDrawable) this.imageDrawable).setScaleType(scaleType);
                }

                if (this.backgroundDrawable instanceof RoundedDrawable && ((RoundedDrawable) this.backgroundDrawable).getScaleType() != scaleType) {
                    ((RoundedDrawable) this.backgroundDrawable).setScaleType(scaleType);
                }

                // Then re-measures and redraws for the new scaling.
                this.setWillNotCacheDrawing(true);
                this.requestLayout();
                this.invalidate();
            }

        }
    }

    /**
     * Returns the requested type, not the FIT_XY given to the superclass.
     */
    public ImageView.ScaleType getScaleType() {
        return this.scaleType;
    }

    public void setImageDrawable(Drawable drawable) {
        if (drawable != null) {
            // Settings are applied only when create returns a RoundedDrawable. A null drawable
            // clears the image.
            this.imageDrawable = RoundedDrawable.create(drawable, this.cornerRadius, this.borderWidth, this.borderColors, this.oval);
            if (this.imageDrawable instanceof RoundedDrawable) {
                this.applyDrawableSettings((RoundedDrawable) this.imageDrawable);
            }
        } else {
            this.imageDrawable = null;
        }

        super.setImageDrawable(this.imageDrawable);
    }

    public void setImageBitmap(Bitmap bm) {
        if (bm != null) {
            this.imageDrawable = new RoundedDrawable(bm, this.cornerRadius, this.borderWidth, this.borderColors, this.oval);
            if (this.imageDrawable instanceof RoundedDrawable) {
                this.applyDrawableSettings((RoundedDrawable) this.imageDrawable);
            }
        } else {
            this.imageDrawable = null;
        }

        super.setImageDrawable(this.imageDrawable);
    }

    public void setBackground(Drawable background) {
        this.setBackgroundDrawable(background);
    }

    /**
     * Copies every current view setting onto the drawable, so it matches the view whatever values
     * it was created with.
     */
    private void applyDrawableSettings(RoundedDrawable d) {
        d.setScaleType(this.scaleType);
        d.setCornerRadius((float) this.cornerRadius);
        d.setBorderWidth(this.borderWidth);
        d.setBorderColors(this.borderColors);
        d.setOval(this.oval);
    }

    @Deprecated
    public void setBackgroundDrawable(Drawable background) {
        // The background is wrapped only when roundBackground is on. Otherwise it is stored and
        // passed on unchanged.
        if (this.roundBackground && background != null) {
            this.backgroundDrawable = RoundedDrawable.create(background, this.cornerRadius, this.borderWidth, this.borderColors, this.oval);
            if (this.backgroundDrawable instanceof RoundedDrawable) {
                this.applyDrawableSettings((RoundedDrawable) this.backgroundDrawable);
            }
        } else {
            this.backgroundDrawable = background;
        }

        super.setBackgroundDrawable(this.backgroundDrawable);
    }

    public int getCornerRadius() {
        return this.cornerRadius;
    }

    public int getBorder() {
        return this.borderWidth;
    }

    /**
     * Returns the state list's default color and ignores state-specific entries.
     */
    public int getBorderColor() {
        return this.borderColors.getDefaultColor();
    }

    public ColorStateList getBorderColors() {
        return this.borderColors;
    }

    /**
     * Updates the held drawables but does not invalidate the view itself.
     */
    public void setCornerRadius(int cornerRadius) {
        if (this.cornerRadius != cornerRadius) {
            this.cornerRadius = cornerRadius;
            if (this.imageDrawable instanceof RoundedDrawable) {
                ((RoundedDrawable) this.imageDrawable).setCornerRadius((float) cornerRadius);
            }

            if (this.roundBackground && this.backgroundDrawable instanceof RoundedDrawable) {
                ((RoundedDrawable) this.backgroundDrawable).setCornerRadius((float) cornerRadius);
            }

        }
    }

    public void setBorderWidth(int borderWidth) {
        if (this.borderWidth != borderWidth) {
            this.borderWidth = borderWidth;
            if (this.imageDrawable instanceof RoundedDrawable) {
                ((RoundedDrawable) this.imageDrawable).setBorderWidth(borderWidth);
            }

            if (this.roundBackground && this.backgroundDrawable instanceof RoundedDrawable) {
                ((RoundedDrawable) this.backgroundDrawable).setBorderWidth(borderWidth);
            }

            this.invalidate();
        }
    }

    public void setBorderColor(int borderColor) {
        this.setBorderColors(ColorStateList.valueOf(borderColor));
    }

    public void setBorderColors(ColorStateList colorStateList) {
        // A null argument never equals the stored list, so it passes this check and resets the
        // stored colors to black.
        if (!this.borderColors.equals(colorStateList)) {
            this.borderColors = colorStateList != null ? colorStateList : ColorStateList.valueOf(Color.BLACK);
            if (this.imageDrawable instanceof RoundedDrawable) {
                ((RoundedDrawable) this.imageDrawable).setBorderColors(colorStateList);
            }

            if (this.roundBackground && this.backgroundDrawable instanceof RoundedDrawable) {
                ((RoundedDrawable) this.backgroundDrawable).setBorderColors(colorStateList);
            }

            // Border colors cannot be seen without a border, so the view redraws only when one is
            // drawn.
            if (this.borderWidth > 0) {
                this.invalidate();
            }

        }
    }

    /**
     * Unlike the other setters, this one always updates and redraws, even when the value is
     * unchanged.
     */
    public void setOval(boolean oval) {
        this.oval = oval;
        if (this.imageDrawable instanceof RoundedDrawable) {
            ((RoundedDrawable) this.imageDrawable).setOval(oval);
        }

        if (this.roundBackground && this.backgroundDrawable instanceof RoundedDrawable) {
            ((RoundedDrawable) this.backgroundDrawable).setOval(oval);
        }

        this.invalidate();
    }

    /**
     * Sends the drawable loaded from the resource through setImageDrawable so that it is wrapped
     * too.
     */
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        this.setImageDrawable(this.getDrawable());
    }

    public void setRoundBackground(boolean roundBackground) {
        if (this.roundBackground != roundBackground) {
            this.roundBackground = roundBackground;
            // Turning the flag on wraps a plain background or reapplies settings to a rounded one.
            // Turning it off keeps the RoundedDrawable but zeroes its border width and corner
            // radius instead of unwrapping it.
            if (roundBackground) {
                if (this.backgroundDrawable instanceof RoundedDrawable) {
                    this.applyDrawableSettings((RoundedDrawable) this.backgroundDrawable);
                } else {
                    this.setBackgroundDrawable(this.backgroundDrawable);
                }
            } else if (this.backgroundDrawable instanceof RoundedDrawable) {
                ((RoundedDrawable) this.backgroundDrawable).setBorderWidth(0);
                ((RoundedDrawable) this.backgroundDrawable).setCornerRadius(0.0F);
            }

            this.invalidate();
        }
    }
}
