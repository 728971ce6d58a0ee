package com.elvaria.Baby.Knitting.Patterns;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

    /**
     * At four bytes per pixel, a 1000x1000 image decodes to 4 MB.
     */
    @Override
    public final void a(f_2 builder) {
        // Prefer decoding images in the full-quality ARGB_8888 format
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }

}
