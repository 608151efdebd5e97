/*
 * Exposes the theme attribute colorPrimary as a plain constant.
 */
package com.zalvatro.omnigif;

/**
 * Attr resource ids the code uses, taken from the R that aapt generates.
 */
public final class AttrIds {
    public static final int colorPrimary = R.attr.colorPrimary;
}
