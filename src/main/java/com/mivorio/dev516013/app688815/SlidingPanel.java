/*
 * A LinearLayout panel that reads an animation duration from its XML attributes, loads a fade
 * animation, and holds a listener that hides the panel when an animation ends. Its nested
 * SavedState writes the superclass state and then a visibility int to a Parcel, and reads them
 * back in that same order.
 */
package com.mivorio.dev516013.app688815;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout
{
    private int duration = 300;
    private boolean animating = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // 300 is used when the duration attribute is not set.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        duration = a.getInt(R.styleable.SlidingPanel_slidingDuration, 300);
        // The TypedArray is recycled as soon as the duration is read, because it is not used after
        // this point.
        a.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * When an animation ends, the panel switches to GONE so it stops taking layout space; start
     * and repeat callbacks do nothing.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener()
    {
        @Override
        public final void onAnimationEnd(Animation animation) {setVisibility(GONE);}

        @Override
        public final void onAnimationStart(Animation animation) {}

        @Override
        public final void onAnimationRepeat(Animation animation) {}
    };

    static class SavedState extends BaseSavedState
    {
        int visibility;

        SavedState(Parcel in)
        {
            super(in);
            // Fields must be read in the order writeToParcel wrote them: superclass state first,
            // then visibility.
            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags)
        {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        /**
         * The Parcelable mechanism looks up this static CREATOR to rebuild SavedState objects;
         * newArray only allocates an empty array of the requested size.
         */
        public static final Creator<SavedState> CREATOR =
            new Creator<SavedState>()
            {
                @Override
                public final SavedState createFromParcel(Parcel in)
                {
                    return new SavedState(in);
                }

                @Override
                public final SavedState[] newArray(int size)
                {
                    return new SavedState[size];
                }
            };
    }
}
