/*
 * Glide module that sets the preferred decode format to ARGB_8888 while Glide is being built, and
 * adds no components.
 */
package com.jallelix.billieeilish.songsoffline;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Forces Glide to decode bitmaps as 32-bit ARGB (8888).
 */

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so no custom components are registered.
     */
    @Override
    public final void registerComponents(Context context, Glide glide) {
    }
}
