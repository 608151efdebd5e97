/*
 * Copies generated dimension ids into constants; the pixel values come from the resources, read
 * through Resources at run time.
 */
package com.zalvatro.omnigif;

/**
 * Dimen resource ids the code uses, taken from the R that aapt generates.
 */
public final class DimenResources {
    public static final int nav_header_height = R.dimen.nav_header_height;
    public static final int padding_full_horizon = R.dimen.padding_full_horizon;
    public static final int texture_view_margin_top = R.dimen.texture_view_margin_top;
    public static final int web_gif_grid_item_height = R.dimen.web_gif_grid_item_height;
    public static final int web_gif_list_item_height = R.dimen.web_gif_list_item_height;
}
