/*
 * Configures the image-loading library Glide: applyOptions sets a preference for ARGB_8888
 * decoding, and registerComponents registers nothing.
 */
package com.elvaria.Baby.Knitting.Patterns;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    /**
     * Declared final, so subclasses cannot override the decode option.
     */
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Prefer decoding images in the full-quality ARGB_8888 format
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Intentionally empty.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }

}
