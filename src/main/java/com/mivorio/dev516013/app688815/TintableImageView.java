/*
 * An ImageView that tints its drawable with a color filter taken from a ColorStateList, in SRC_IN
 * mode unless setTint supplies another mode. Both constructors read the tintColor attribute and
 * apply the color for the current drawable state. When the drawable state changes, a stateful tint
 * is applied again so the color follows states such as pressed. setTint replaces both the list and
 * the mode at runtime, and clears the filter when given null.
 */
package com.mivorio.dev516013.app688815;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView
{
    /**
     * Null means no tint; applyTint and drawableStateChanged then leave the color filter
     * untouched.
     */
    private ColorStateList tint;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadStyledAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadStyledAttributes(context, attrs, defStyle);
    }

    /**
     * Picks the color for the current drawable state, falling back to 0 when no state in the list
     * matches.
     */
    private void applyTint()
    {
        if(tint != null)
            setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
    }

    private void loadStyledAttributes(Context context, AttributeSet attrs, int defStyleAttr)
    {
        try
        {
            if(context != null)
            {
                final TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);
                // A result of 0 means the attribute is absent or a literal color rather than a
                // resource reference, so the else branch reads it directly.
                final int tintResId = a.getResourceId(R.styleable.TintableImageView_tintColor, 0);

                if(tintResId != 0)
                    tint = AppCompatResources.getColorStateList(context, tintResId);
                else
                    tint = a.getColorStateList(R.styleable.TintableImageView_tintColor);

                a.recycle();
                applyTint();
            }
        }
        catch(Resources.NotFoundException e)
        {
            // a missing tint resource leaves the image untinted
        }
    }

    public final void setTint(ColorStateList tint, PorterDuff.Mode tintMode)
    {
        this.tint = tint;
        this.tintMode = tintMode;

        if(this.tint != null)
        {
            // The view is invalidated after setting the filter so the new tint is drawn right
            // away.
            super.setColorFilter(this.tint.getColorForState(getDrawableState(), 0), this.tintMode);
            invalidate();
        }
        else
            super.clearColorFilter();
    }

    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();

        // A non-stateful list has a single color for every state, so applying it again would
        // change nothing.
        if(this.tint != null && this.tint.isStateful())
            applyTint();
    }
}
