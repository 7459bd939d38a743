/*
 * Checks how AspectRatioImageView sizes itself from its XML attributes and how TintableImageView
 * sets and clears its tint. Attributes come from Robolectric's attribute builder, as if inflated
 * from XML. aspectView gives a view with the given aspect_adjust and a drawable reporting 200x100,
 * a 2:1 ratio from which every expected size is derived. exactly builds an EXACTLY measure spec.
 */
package com.mivorio.dev516013.app688815;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest
{
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static int exactly(int size)
    {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    private AspectRatioImageView aspectView(String adjust)
    {
        // aspect_adjust takes flags as in XML, e.g. "width", "height" or "width|height".
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspect_adjust, adjust).build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ColorDrawable image = new ColorDrawable(0xFF2E7D32);
        image.setBounds(0, 0, 200, 100);
        // A ColorDrawable has no intrinsic size (it reports -1), so this wrapper supplies 200x100
        // for the view to take its ratio from.
        view.setImageDrawable(new android.graphics.drawable.InsetDrawable(image, 0) {
            @Override public int getIntrinsicWidth() { return 200; }
            @Override public int getIntrinsicHeight() { return 100; }
        });
        return view;
    }

    @Test
    public void aspectRatioImageViewSizesItselfByItsXmlAttributes()
    {
        // width: the height follows the width by the image's ratio
        AspectRatioImageView byWidth = aspectView("width");
        byWidth.measure(exactly(300), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(300, byWidth.getMeasuredWidth());
        // 300 wide at 100/200 gives 150 high.
        assertEquals(150, byWidth.getMeasuredHeight());

        // height: the width follows the height
        AspectRatioImageView byHeight = aspectView("height");
        byHeight.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST), exactly(50));
        // 50 high at 200/100 gives 100 wide.
        assertEquals(100, byHeight.getMeasuredWidth());

        // both: fits into the space by the smaller scale
        AspectRatioImageView fit = aspectView("width|height");
        // Width allows 300/200 = 1.5, height 300/100 = 3; the smaller scale 1.5 gives 300x150.
        fit.measure(exactly(300), exactly(300));
        assertEquals(300, fit.getMeasuredWidth());
        assertEquals(150, fit.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewIsLimitedByItsAncestorsRatio()
    {
        android.widget.FrameLayout parent = new android.widget.FrameLayout(activity);
        // The id lets aspect_parent "@id/toolbar" find this frame as the limiting ancestor.
        parent.setId(R.id.toolbar);
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspect_adjust, "width|height")
                .addAttribute(R.attr.aspect_parent, "@id/toolbar").addAttribute(R.attr.aspect_ratio_y, "0.25").build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        // Reuses the 200x100 drawable so the same 2:1 ratio applies.
        view.setImageDrawable(aspectView("width").getDrawable());
        parent.addView(view);
        // The ancestor's 400 height is given only through its layout params; the frame is never
        // measured.
        parent.setLayoutParams(new android.view.ViewGroup.LayoutParams(400, 400));
        view.measure(exactly(300), exactly(300));
        // the height may be at most a quarter of the ancestor's 400: the image fits into 300x100
        assertEquals(100, view.getMeasuredHeight());
        // The cap is 0.25 × 400 = 100, so the space is 300x100; scales 1.5 and 1 give 1, hence
        // 200x100.
        assertEquals(200, view.getMeasuredWidth());
    }

    @Test
    public void tintableImageViewTintsFromItsXmlAttributeAndClears()
    {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.tintColor, "#FFFF0000").build();
        TintableImageView view = new TintableImageView(activity, attrs);
        assertNotNull(view.getColorFilter());
        // "#FFFF0000" must become an SRC_IN filter in red; the filters compare by color and mode.
        assertEquals(new android.graphics.PorterDuffColorFilter(0xFFFF0000, PorterDuff.Mode.SRC_IN), view.getColorFilter());

        // A null tint removes the filter.
        view.setTint(null, PorterDuff.Mode.SRC_IN);
        assertNull(view.getColorFilter());
    }
}
