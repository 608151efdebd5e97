/*
 * Gives fixed integer ids for the raw text resources. GifWebSiteAddWizardActivity reads one of the
 * two wizard texts through StringUtils.readRawResource.
 */
package com.zalvatro.omnigif;

/**
 * Raw resource ids (texts shown by the web site pages), in the 0x10 type space.
 */
public final class RawResourceIds {

    public static final int about_gif_site = 0x7f100000;
    public static final int add_gif_site_tumblr_wizard = 0x7f100001;
    public static final int add_gif_site_wizard = 0x7f100002;
}
