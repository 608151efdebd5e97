/*
 * Collects generated drawable ids in one class as constants, so code refers to icons, selectors
 * and vector images by these names. They are ids, not images: the drawables are loaded through a
 * context's resources, and the values follow R for the current build.
 */
package com.zalvatro.omnigif;

/**
 * Drawable resource ids the code uses, taken from the R that aapt generates.
 */
public final class DrawableIds {
    public static final int file_type_gif = R.drawable.file_type_gif;
    public static final int ic_error_image = R.drawable.ic_error_image;
    public static final int ic_filetype_picture = R.drawable.ic_filetype_picture;
    public static final int ic_gif_small = R.drawable.ic_gif_small;
    public static final int ic_video_small = R.drawable.ic_video_small;
    public static final int item_bg_selector_accent = R.drawable.item_bg_selector_accent;
    public static final int item_bg_selector_normal = R.drawable.item_bg_selector_normal;
    public static final int play_control_btn_bg_selector = R.drawable.play_control_btn_bg_selector;
    public static final int reddit_default = R.drawable.reddit_default;
    public static final int reddit_nsfw = R.drawable.reddit_nsfw;
    public static final int vctrl_check = R.drawable.vctrl_check;
    public static final int vctrl_restore = R.drawable.vctrl_restore;
    public static final int vic_brightness = R.drawable.vic_brightness;
    public static final int vic_calendar = R.drawable.vic_calendar;
    public static final int vic_edit_image = R.drawable.vic_edit_image;
    public static final int vic_fast_forward = R.drawable.vic_fast_forward;
    public static final int vic_fast_rewind = R.drawable.vic_fast_rewind;
    public static final int vic_file = R.drawable.vic_file;
    public static final int vic_folder = R.drawable.vic_folder;
    public static final int vic_folder_locked = R.drawable.vic_folder_locked;
    public static final int vic_folder_ring = R.drawable.vic_folder_ring;
    public static final int vic_folder_star = R.drawable.vic_folder_star;
    public static final int vic_folder_up = R.drawable.vic_folder_up;
    public static final int vic_funnel = R.drawable.vic_funnel;
    public static final int vic_funnel_grey = R.drawable.vic_funnel_grey;
    public static final int vic_globe_blue = R.drawable.vic_globe_blue;
    public static final int vic_globe_point = R.drawable.vic_globe_point;
    /**
     * GifMergeFragment passes this id to setPageIndex each time it resumes.
     */
    public static final int vic_menu_add = R.drawable.vic_menu_add;
    public static final int vic_menu_check_circle = R.drawable.vic_menu_check_circle;
    public static final int vic_menu_open_in_new = R.drawable.vic_menu_open_in_new;
    public static final int vic_menu_picture_frame = R.drawable.vic_menu_picture_frame;
    public static final int vic_menu_star = R.drawable.vic_menu_star;
    public static final int vic_menu_star_border = R.drawable.vic_menu_star_border;
    /**
     * GifMergeFragment passes this id to setTabIndex each time it resumes.
     */
    public static final int vic_merge_file = R.drawable.vic_merge_file;
    public static final int vic_play_arrow_smallpading = R.drawable.vic_play_arrow_smallpading;
    public static final int vic_projector_on = R.drawable.vic_projector_on;
    public static final int vic_round_checked = R.drawable.vic_round_checked;
    public static final int vic_round_uncheck = R.drawable.vic_round_uncheck;
    public static final int vic_volume = R.drawable.vic_volume;
    public static final int vic_volume_off = R.drawable.vic_volume_off;
}
