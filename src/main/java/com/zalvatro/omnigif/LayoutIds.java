/*
 * Copies layout ids from the generated R class into plain constants, so code can name layouts
 * through one class. The wizard activities pass two of these to setContentView. Each value is read
 * from R.layout rather than written out, so the constants always follow the ids the resource build
 * assigns. A layout needs a line here only when code refers to it through this class, and removing
 * a layout from the resources makes its line fail to compile.
 */
package com.zalvatro.omnigif;

/**
 * Layout resource ids the code uses, taken from the R that aapt generates.
 */
public final class LayoutIds {
    public static final int activity_add_subreddit_by_name = R.layout.activity_add_subreddit_by_name;
    public static final int activity_gif_edit = R.layout.activity_gif_edit;
    /**
     * Used by GifWebSiteAddWizardActivity for both the plain and the Tumblr flow. It must hold the
     * output text and action button views that the activity looks up.
     */
    public static final int activity_gif_web_site_add_wizard = R.layout.activity_gif_web_site_add_wizard;
    /**
     * Used by GifWebSiteRedditAddWizardActivity. Besides the output text and button, it must
     * contain the preview root and the list view that the activity finds by id.
     */
    public static final int activity_gif_web_site_reddit_add_wizard = R.layout.activity_gif_web_site_reddit_add_wizard;
    public static final int activity_web_view = R.layout.activity_web_view;
    public static final int alert_delete_double_confirm = R.layout.alert_delete_double_confirm;
    public static final int alert_new_folder = R.layout.alert_new_folder;
    public static final int alert_remind_set_private_password = R.layout.alert_remind_set_private_password;
    public static final int alert_setup_password = R.layout.alert_setup_password;
    public static final int color_picker = R.layout.color_picker;
    public static final int dialog_edit_options = R.layout.dialog_edit_options;
    public static final int dialog_seekbar_val_setting = R.layout.dialog_seekbar_val_setting;
    public static final int fragment_gif_content_gallery = R.layout.fragment_gif_content_gallery;
    public static final int fragment_gif_file_explorer = R.layout.fragment_gif_file_explorer;
    public static final int fragment_gif_websites_explore = R.layout.fragment_gif_websites_explore;
    public static final int gif_frame_edit_fragment = R.layout.gif_frame_edit_fragment;
    public static final int gif_frame_item = R.layout.gif_frame_item;
    public static final int gif_grid_header = R.layout.gif_grid_header;
    public static final int gif_grid_item_activable = R.layout.gif_grid_item_activable;
    public static final int gif_list_item_activable = R.layout.gif_list_item_activable;
    public static final int gif_merge_fragment = R.layout.gif_merge_fragment;
    public static final int gif_website_explorer_footergridview = R.layout.gif_website_explorer_footergridview;
    public static final int gif_website_explorer_headerfooterlistview = R.layout.gif_website_explorer_headerfooterlistview;
    public static final int gif_website_list_item = R.layout.gif_website_list_item;
    public static final int loading_footer = R.layout.loading_footer;
    public static final int material_activity_about = R.layout.material_activity_about;
    public static final int material_activity_main = R.layout.material_activity_main;
    public static final int material_activity_settings = R.layout.material_activity_settings;
    public static final int omnigif_activity_pager_player = R.layout.omnigif_activity_pager_player;
    public static final int omnigif_fragment_flip_player = R.layout.omnigif_fragment_flip_player;
    public static final int omnigif_fragment_pager_player = R.layout.omnigif_fragment_pager_player;
    public static final int player_gesture_tutorial = R.layout.player_gesture_tutorial;
    public static final int reddit_link_list_header = R.layout.reddit_link_list_header;
    public static final int reddit_link_list_item = R.layout.reddit_link_list_item;
    public static final int spinner_dropdown_textview = R.layout.spinner_dropdown_textview;
    public static final int spinner_textview = R.layout.spinner_textview;
    public static final int web_gif_download_layout = R.layout.web_gif_download_layout;
    public static final int web_gif_item = R.layout.web_gif_item;
    public static final int web_site_add_agreement = R.layout.web_site_add_agreement;
}
