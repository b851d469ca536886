/*
 * Sizes an ImageView so that its drawable keeps its own aspect ratio, scaling it to the width, to
 * the height, or to fit inside both, as chosen by XML attributes read once in the constructor.
 * onMeasure takes the measure-spec sizes minus padding and may cap them at a fraction of a chosen
 * ancestor's size. It then turns the drawable's proportions into EXACTLY specs for
 * ImageView.onMeasure. With no drawable, no match flag, or a non-positive intrinsic size, the
 * incoming specs pass through unchanged.
 */
package com.cyrivel.sounds.cow;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final double heightRatio;
    private final boolean matchHeight;
    private final boolean matchWidth;
    /**
     * Resource id of the ancestor whose size caps this view, or -1 when the parentId attribute is
     * absent, which turns the cap off.
     */
    private final int parentViewId;
    private final double widthRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectMatch is a bit set: 0x1 turns on width matching and 0x2 turns on height matching.
        // A value of 3 sets both, which fits the drawable inside the box.
        this.matchWidth = ((0x1 & typedArray.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0)) == 1);
        this.matchHeight = ((0x2 & typedArray.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0)) == 2);
        this.parentViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        // Both ratios default to 1.0, and when both stay at 1.0 onMeasure skips the ancestor
        // search even if parentViewId is set.
        this.widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
        this.heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);
        // All attributes are read into final fields before recycle, since a TypedArray must not be
        // read once it has been recycled.
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getSize ignores the spec's mode, so an UNSPECIFIED spec whose size is 0 gives 0 here
        // like any other value.
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        // These can go negative when padding is larger than the spec size. In the fit branch,
        // Math.abs keeps the scale non-negative even then.
        double availableWidth = width - horizontalPadding;
        double availableHeight = height - verticalPadding;
        // Limit the available size to the configured fraction of the ancestor with the given id
        if ((this.parentViewId != -1) && ((this.widthRatio != 1.0D) || (this.heightRatio != 1.0D))) {
            // Walks up from the direct parent until the first ancestor with a matching id is
            // found. The break below ends the walk after that match, whether or not it had layout
            // params.
            for (View view = (View) getParent(); view != null; view = (View) view.getParent()) {
                if (view.getId() != this.parentViewId) continue;
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                if (layoutParams != null) {
                    double parentWidth;
                    // A fixed pixel size in the layout params wins. MATCH_PARENT (-1) and
                    // WRAP_CONTENT (-2) are not positive, so those fall back to the ancestor's
                    // measured size from its last measure pass.
                    if (layoutParams.width > 0)
                        parentWidth = layoutParams.width;
                    else
                        parentWidth = view.getMeasuredWidth();
                    // Example: an ancestor 1000 px wide with widthRatio 0.5 and 20 px of
                    // horizontal padding gives maxWidth 500 - 20 = 480.
                    double maxWidth = parentWidth * this.widthRatio;
                    maxWidth -= horizontalPadding;
                    double parentHeight;
                    if (layoutParams.height > 0)
                        parentHeight = layoutParams.height;
                    else
                        parentHeight = view.getMeasuredHeight();
                    double maxHeight = parentHeight * this.heightRatio;
                    maxHeight -= verticalPadding;
                    // The cap only shrinks the available size and never grows it. A non-positive
                    // maximum, such as one from an ancestor not yet measured, leaves the size as
                    // it was.
                    if ((maxWidth > 0.0D) && (availableWidth > maxWidth))
                        availableWidth = maxWidth;
                    if ((maxHeight > 0.0D) && (availableHeight > maxHeight))
                        availableHeight = maxHeight;
                }
                break;
            }
        }
        Drawable drawable = getDrawable();
        if (drawable != null) {
            if ((this.matchWidth) && (this.matchHeight)) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if ((intrinsicWidth > 0.0D) && (intrinsicHeight > 0.0D)) {
                    // Fit mode takes the smaller of the two scales so both sides fit. Example:
                    // intrinsic 200x100 in an available 480x400 gives scales 2.4 and 4.0, so 2.4
                    // is used and the content is 480x240.
                    double scale = Math.abs(availableWidth / intrinsicWidth);
                    scale = Math.min(scale, Math.abs(availableHeight / intrinsicHeight));
                    double scaledWidth = intrinsicWidth * scale;
                    double scaledHeight = intrinsicHeight * scale;
                    // Adding 0.5 before the int cast rounds a non-negative size to the nearest
                    // pixel; the padding is then added back outside the scaled content.
                    width = (int) (scaledWidth + 0.5D) + horizontalPadding;
                    height = (int) (scaledHeight + 0.5D) + verticalPadding;
                    // Both sizes are passed as EXACTLY, so the parent must accept them.
                    super.onMeasure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
                    return;
                }
                // Drawables with no intrinsic size, such as a ColorDrawable that reports -1, get
                // plain ImageView measuring.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            if (this.matchWidth) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                if (intrinsicWidth > 0.0D) {
                    double intrinsicHeight = drawable.getIntrinsicHeight();
                    // Height follows the given width at the drawable's ratio. Example: intrinsic
                    // 200x100 and available width 480 give height 240 plus vertical padding, and
                    // the width spec is passed on unchanged.
                    double scaledHeight = availableWidth * intrinsicHeight / intrinsicWidth;
                    height = (int) (scaledHeight + 0.5D) + verticalPadding;
                    super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
                    return;
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            if (this.matchHeight) {
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicHeight > 0.0D) {
                    double intrinsicWidth = drawable.getIntrinsicWidth();
                    // The mirror of the width case: width follows the available height, and the
                    // height spec is passed on unchanged.
                    double scaledWidth = availableHeight * intrinsicWidth / intrinsicHeight;
                    width = (int) (scaledWidth + 0.5D) + horizontalPadding;
                    super.onMeasure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), heightMeasureSpec);
                    return;
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            // With neither match bit set, the view measures like a plain ImageView.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
