/*
 * Copies generated color ids into constants of one class, so code reaches them by these names. The
 * values are whatever R holds for the build, so changing a colour means editing the resource, not
 * this class.
 */
package com.zalvatro.omnigif;

/**
 * Color resource ids the code uses, taken from the R that aapt generates.
 */
public final class ColorRes {
    public static final int colorLight200 = R.color.colorLight200;
    public static final int colorPrimary = R.color.colorPrimary;
    public static final int colorPrimaryDark = R.color.colorPrimaryDark;
    public static final int focusable_item_bg_focused = R.color.focusable_item_bg_focused;
    public static final int focusable_item_bg_normal = R.color.focusable_item_bg_normal;
    public static final int ptr_color1 = R.color.ptr_color1;
    public static final int ptr_color2 = R.color.ptr_color2;
    public static final int ptr_color3 = R.color.ptr_color3;
    public static final int ptr_color4 = R.color.ptr_color4;
}
