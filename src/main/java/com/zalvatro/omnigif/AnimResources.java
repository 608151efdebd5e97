/*
 * Holds the app's animation resource ids as int constants so that code can refer to them through
 * one class. Most constants copy the matching R.anim field, so they follow whatever id the
 * resource build assigns. A few are written as fixed integer literals instead, and these do not
 * change when R is regenerated. The class is final and has only static final fields and no
 * methods.
 */
package com.zalvatro.omnigif;

/**
 * Anim resource ids. aapt v1 must give type 0x01 to attr ("First type is not attr!"), so anims can't keep the 0x01
 * numbers they were given elsewhere: the ones the app or a library defines are taken from R.
 */
public final class AnimResources {
    /**
     * The AppCompat animations each read their id from R.anim, so a removed or renamed resource
     * fails compilation here instead of yielding a wrong id later.
     */
    public static final int abc_fade_in = R.anim.abc_fade_in;
    public static final int abc_fade_out = R.anim.abc_fade_out;
    public static final int abc_grow_fade_in_from_bottom = R.anim.abc_grow_fade_in_from_bottom;
    public static final int abc_popup_enter = R.anim.abc_popup_enter;
    public static final int abc_popup_exit = R.anim.abc_popup_exit;
    public static final int abc_shrink_fade_out_from_bottom = R.anim.abc_shrink_fade_out_from_bottom;
    public static final int abc_slide_in_bottom = R.anim.abc_slide_in_bottom;
    public static final int abc_slide_in_top = R.anim.abc_slide_in_top;
    public static final int abc_slide_out_bottom = R.anim.abc_slide_out_bottom;
    public static final int abc_slide_out_top = R.anim.abc_slide_out_top;
    public static final int abc_tooltip_enter = R.anim.abc_tooltip_enter;
    public static final int abc_tooltip_exit = R.anim.abc_tooltip_exit;
    /**
     * bounce follows the same rule as the entries above: its id comes from R.anim, not from a
     * literal.
     */
    public static final int bounce = R.anim.bounce;
    /**
     * These are checkbox and radio button state animations; despite the long names, each one
     * simply mirrors the R.anim entry of the same name.
     */
    public static final int btn_checkbox_to_checked_box_inner_merged_animation = R.anim.btn_checkbox_to_checked_box_inner_merged_animation;
    public static final int btn_checkbox_to_checked_box_outer_merged_animation = R.anim.btn_checkbox_to_checked_box_outer_merged_animation;
    public static final int btn_checkbox_to_checked_icon_null_animation = R.anim.btn_checkbox_to_checked_icon_null_animation;
    public static final int btn_checkbox_to_unchecked_box_inner_merged_animation = R.anim.btn_checkbox_to_unchecked_box_inner_merged_animation;
    public static final int btn_checkbox_to_unchecked_check_path_merged_animation = R.anim.btn_checkbox_to_unchecked_check_path_merged_animation;
    public static final int btn_checkbox_to_unchecked_icon_null_animation = R.anim.btn_checkbox_to_unchecked_icon_null_animation;
    public static final int btn_radio_to_off_mtrl_dot_group_animation = R.anim.btn_radio_to_off_mtrl_dot_group_animation;
    public static final int btn_radio_to_off_mtrl_ring_outer_animation = R.anim.btn_radio_to_off_mtrl_ring_outer_animation;
    public static final int btn_radio_to_off_mtrl_ring_outer_path_animation = R.anim.btn_radio_to_off_mtrl_ring_outer_path_animation;
    public static final int btn_radio_to_on_mtrl_dot_group_animation = R.anim.btn_radio_to_on_mtrl_dot_group_animation;
    public static final int btn_radio_to_on_mtrl_ring_outer_animation = R.anim.btn_radio_to_on_mtrl_ring_outer_animation;
    public static final int btn_radio_to_on_mtrl_ring_outer_path_animation = R.anim.btn_radio_to_on_mtrl_ring_outer_path_animation;
    /**
     * cycle_8 is a fixed literal, not read from R, so if the resource table gives this animation a
     * different id, the constant will not follow it.
     */
    public static final int cycle_8 = 2130771993;
    /**
     * From here through rotate, the ids again come from R.anim.
     */
    public static final int design_bottom_sheet_slide_in = R.anim.design_bottom_sheet_slide_in;
    public static final int design_bottom_sheet_slide_out = R.anim.design_bottom_sheet_slide_out;
    public static final int design_snackbar_in = R.anim.design_snackbar_in;
    public static final int design_snackbar_out = R.anim.design_snackbar_out;
    public static final int fast_fade_in = R.anim.fast_fade_in;
    public static final int fast_fade_out = R.anim.fast_fade_out;
    public static final int fragment_close_enter = R.anim.fragment_close_enter;
    public static final int fragment_close_exit = R.anim.fragment_close_exit;
    public static final int fragment_fade_enter = R.anim.fragment_fade_enter;
    public static final int fragment_fade_exit = R.anim.fragment_fade_exit;
    public static final int fragment_fast_out_extra_slow_in = R.anim.fragment_fast_out_extra_slow_in;
    public static final int fragment_open_enter = R.anim.fragment_open_enter;
    public static final int fragment_open_exit = R.anim.fragment_open_exit;
    public static final int mtrl_bottom_sheet_slide_in = R.anim.mtrl_bottom_sheet_slide_in;
    public static final int mtrl_bottom_sheet_slide_out = R.anim.mtrl_bottom_sheet_slide_out;
    public static final int mtrl_card_lowers_interpolator = R.anim.mtrl_card_lowers_interpolator;
    public static final int rotate = R.anim.rotate;
    /**
     * The last seven constants are literals that rise by one each, from 2130772011 to 2130772017,
     * in the order their names are listed. Like cycle_8, they stay fixed when R changes.
     */
    public static final int scale_fade_enter = 2130772011;
    public static final int scale_fade_exit = 2130772012;
    public static final int shake = 2130772013;
    public static final int slide_in_from_bottom = 2130772014;
    public static final int slide_in_from_top = 2130772015;
    public static final int slide_out_to_bottom = 2130772016;
    public static final int slide_out_to_top = 2130772017;
}
