package com.mivorio.dev516013.app688815;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

    @Override
    public final void a(f_2 options) {
        // Ask Glide for 32-bit ARGB decoding, trading memory for image quality.
        options.g = DecodeFormat.PREFER_ARGB_8888;
    }

}
