/*
 * A table of constant integer resource ids. Each field is a fixed int that Android resource
 * lookups accept.
 */
package com.zalvatro.omnigif;

public final class StyleIds {
    public static final int root_preferences = 0x7f140000;
    public static final int searchable = 0x7f140001;
    public static final int standalone_badge = 0x7f140002;
    public static final int standalone_badge_gravity_bottom_end = 0x7f140003;
    public static final int standalone_badge_gravity_bottom_start = 0x7f140004;
    public static final int standalone_badge_gravity_top_start = 0x7f140005;
    public static final int standalone_badge_offset = 0x7f140006;
}
