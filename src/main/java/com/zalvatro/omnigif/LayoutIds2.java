package com.zalvatro.omnigif;

/**
 * Layout resource ids in the 0x10 type space.
 */
public final class LayoutIds2 {

    public static final int about_gif_site = 0x7f100000;
    public static final int add_gif_site_tumblr_wizard = 0x7f100001;
    public static final int add_gif_site_wizard = 0x7f100002;
}
