package com.mivorio.dev516013.app688815;

/**
 * App-wide configuration.
 */
public final class AppConfig
{
    private AppConfig()
    {
    }

    /** The custom views' styleable attribute arrays, in the index order the views read. */
    public static final class StyleableAttrs
    {
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;
        public static final int[] TintableImageView = R.styleable.TintableImageView;
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private StyleableAttrs()
        {
        }
    }
}
