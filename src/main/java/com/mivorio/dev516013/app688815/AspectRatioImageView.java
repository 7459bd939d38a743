package com.mivorio.dev516013.app688815;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Extension of ImageView that maintains the aspect ratio of an image based on
 * the width and/or height of the image's natural size.
 * <br/>
 * The first styled attribute is a flag set that controls to which axis the
 * image's aspect ratio is maintained when the {@link #onMeasure(int, int)}
 * method is invoked (1 = width, 2 = height, both = fit into the available space).
 * <br/>
 * Optionally specify the resId of an ancestor view and set the width and
 * height ratios (multipliers):
 * <ol>
 *  <li>The available width and height of this view are limited to the
 *     ancestor's dimensions scaled by the ratios.</li>
 *  <li>If the ancestor is not found or has no layout params then the
 *     dimensions of this view are not limited.</li>
 * </ol>
 */
public class AspectRatioImageView
	extends ImageView
{
	/**
	 * Adjust width to maintain ratio
	 */
	private final boolean adjustWidth;

	/**
	 * Adjust height to maintain ratio
	 */
	private final boolean adjustHeight;

	/**
	 * Id of the ancestor view whose size limits this view
	 */
	private final int ratioParentId;

	/**
	 * Aspect ratio width base factor
	 */
	private final double widthRatio;

	/**
	 * Aspect ratio height base factor
	 */
	private final double heightRatio;

	/**
	 * Constructor
	 *
	 * @param context The Context the view is running in, through which it can
	 *                access the current theme, resources, etc.
	 * @param attrs The attributes of the XML tag that is inflating the view.
	 */
	public AspectRatioImageView(
		final Context context,
		final AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	/**
	 * Constructor
	 *
	 * @param context The Context the view is running in, through which it can
	 *                access the current theme, resources, etc.
	 * @param attrs The attributes of the XML tag that is inflating the view.
	 * @param defStyleAttr An attribute in the current theme that contains a
	 *        reference to a style resource that supplies default values for
	 *        the view. Can be 0 to not look for defaults.
	 */
	public AspectRatioImageView(
		final Context context,
		final AttributeSet attrs,
		final int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);

		final TypedArray a =
			context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);

		// aspect_adjust is a bit set: 1 adjusts from width, 2 from height, 3 fits both. The default
		// 0 sets neither, so onMeasure falls through to the plain ImageView measure.
		this.adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_aspect_adjust, 0) & 1) == 1;
		this.adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_aspect_adjust, 0) & 2) == 2;
		// No ancestor id turns the ancestor limit off.
		this.ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_aspect_parent, View.NO_ID);
		// With both ratios at the default 1.0, the ancestor limit is skipped even when an ancestor
		// id is set.
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspect_ratio_x, 1.0f);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspect_ratio_y, 1.0f);

		// The TypedArray must not be read after recycle, so all values are copied into fields
		// first.
		a.recycle();
	}

	/**
	 * Measures the view, keeping the drawable's aspect ratio on the
	 * configured axis.
	 *
	 * @param widthMeasureSpec horizontal space requirements as imposed by the
	 *                         parent. The requirements are encoded with
	 *                         {@link android.view.View.MeasureSpec}.
	 * @param heightMeasureSpec vertical space requirements as imposed by the
	 *                          parent. The requirements are encoded with
	 *                          {@link android.view.View.MeasureSpec}.
	 */
	@Override
	protected void onMeasure(
		int widthMeasureSpec,
		int heightMeasureSpec)
	{
		int specModeWidth = MeasureSpec.getMode(widthMeasureSpec);
		int specModeHeight = MeasureSpec.getMode(heightMeasureSpec);

		// Sizes are kept as doubles so the ratio math is not truncated before the final rounding.
		double measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		double measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

		// subtract the view's padding
		int pad = getPaddingLeft() + getPaddingRight();
		// From here the sizes exclude padding; padding is added back when exact specs are built.
		measuredWidth -= pad;
		int vPad = getPaddingTop() + getPaddingBottom();
		measuredHeight -= vPad;

		// if an ancestor view resId is defined then limit the max
		// dimensions to the ratio of the ancestor's dimensions
		if((ratioParentId != View.NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0)))
		{
			// try to find the ancestor
			ViewParent viewParent = getParent();
			View viewParentView = null;
			// The walk stops at the first matching id, or when the parent is no longer a View at
			// the top of the hierarchy.
			while(viewParent instanceof View)
			{
				if(((View)viewParent).getId() == ratioParentId)
				{
					viewParentView = (View)viewParent;
					break;
				}
				viewParent = viewParent.getParent();
			}

			// if ancestor view was found then use its sizes
			if(viewParentView != null)
			{
				ViewGroup.LayoutParams parentLayoutParams = viewParentView.getLayoutParams();
				if(parentLayoutParams != null)
				{
					// for views using dimensions (dp etc) the layout params
					// are sufficient. match_parent and wrap_content are
					// negative values, in which case the ancestor's
					// measured size is used instead
					double wRatioSpecMax = ((parentLayoutParams.width > 0) ? (parentLayoutParams.width * widthRatio) :
						viewParentView.getMeasuredWidth() * widthRatio) - pad;
					double hRatioSpecMax = ((parentLayoutParams.height > 0) ? (parentLayoutParams.height * heightRatio) :
						viewParentView.getMeasuredHeight() * heightRatio) - vPad;
					// The limit only ever lowers a size, and a non-positive maximum is ignored.
					// Example: ancestor height 400, heightRatio 0.5, vPad 20 gives a maximum of
					// 180, so a height of 300 becomes 180.
					measuredHeight = ((hRatioSpecMax > 0) && (measuredHeight > hRatioSpecMax)) ? hRatioSpecMax :
						measuredHeight;
					measuredWidth = ((wRatioSpecMax > 0) && (measuredWidth > wRatioSpecMax)) ? wRatioSpecMax :
						measuredWidth;
				}
			}
		}

		// get the image drawable used to determine the images dimensions
		Drawable drawable = this.getDrawable();

		// adjust dimensions if an image drawable is assigned
		if(drawable != null)
		{
			// if both adjustWidth and adjustHeight are set, the image is
			// scaled to fit into the available width and height
			if(this.adjustWidth && this.adjustHeight)
			{
				// use the smaller of the width and height scale factors
				double imageWidth = drawable.getIntrinsicWidth();
				double imageHeight = drawable.getIntrinsicHeight();
				if((imageWidth > 0) && (imageHeight > 0))
				{
					// The smaller scale keeps the whole image inside both bounds. Example: 300x300
					// space and a 200x100 image give factors 1.5 and 3.0; 1.5 yields 300x150 plus
					// padding. Math.abs keeps the scale non-negative when padding exceeds the spec
					// size. Adding 0.5 rounds to the nearest pixel.
					double scale = Math.min(Math.abs(measuredWidth / imageWidth), Math.abs(measuredHeight / imageHeight));
					super.onMeasure(
						MeasureSpec.makeMeasureSpec(((int)((scale * imageWidth) + 0.5) + pad), MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(((int)((scale * imageHeight) + 0.5) + vPad), MeasureSpec.EXACTLY));
				}
				else
				{
					// Drawables without an intrinsic size report -1, so the requested specs are
					// used unchanged.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

				// Return here so the single-axis branches below never run when both flags are set.
				return;
			}

			// derive the height from the width and the image's ratio
			if(this.adjustWidth)
			{
				double imageWidth = drawable.getIntrinsicWidth();
				if(imageWidth > 0)
				{
					double imageHeight = drawable.getIntrinsicHeight();
					// The width spec passes through unchanged, and the height is fixed exactly.
					// Example: width 300 and a 200x100 image give a height of 150 plus vPad.
					super.onMeasure(
						widthMeasureSpec,
						MeasureSpec.makeMeasureSpec(((int)(((measuredWidth * imageHeight) / imageWidth) + 0.5) + vPad),
							MeasureSpec.EXACTLY));

					return;
				}
			}

			// derive the width from the height and the image's ratio
			else if(this.adjustHeight)
			{
				double imageHeight = drawable.getIntrinsicHeight();
				if(imageHeight > 0)
				{
					double imageWidth = drawable.getIntrinsicWidth();
					super.onMeasure(
						MeasureSpec.makeMeasureSpec(((int)(((measuredHeight * imageWidth) / imageHeight) + 0.5) + pad),
							MeasureSpec.EXACTLY),
						heightMeasureSpec);

					return;
				}
			}
		}

		// default to standard measure handling in the super class
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
