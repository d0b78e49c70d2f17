package com.jallelix.billieeilish.songsoffline;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Forces Glide to decode bitmaps as 32-bit ARGB (8888).
 */

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(GlideBuilder builder) {
        // ARGB_8888 uses four bytes per pixel, twice RGB_565, but keeps alpha.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
