/*
 * Maps 475 names to int constants, one public static final int field per name, with no methods,
 * lookups or mutable state. The fields are listed in ASCII order of their names, and the values
 * rise with that order from 2131820544 to 2131821027, mostly one apart. Every initializer is an
 * int literal, so each field is a compile-time constant. Code that names a field gets the number
 * copied into its own class file, can use it as a switch case label, and does not cause this class
 * to be initialized.
 */
package com.zalvatro.omnigif;

/**
 * The class is final, so no subclass can add or shadow entries, and every field is static, so
 * callers read values through the class name without an instance. Callers get these values inlined
 * at compile time, so changing a number here reaches another class only after that class is
 * recompiled; a caller built against the old table keeps the old number. Renaming or removing a
 * field makes every caller that names it fail to compile, which shows exactly which code depends
 * on it.
 */
public final class StringResourceIds {
    /**
     * Each later field holds a larger number than the field above it, so no two fields share a
     * value. Because of that, any set of these constants can appear together as case labels in one
     * switch without a duplicate-label compile error. For example, this field is 2131820544 and
     * the next is 2131820545; a new field must keep that strict rise to preserve uniqueness.
     */
    public static final int abc_action_bar_home_description = 2131820544;
    public static final int abc_action_bar_up_description = 2131820545;
    public static final int abc_action_menu_overflow_description = 2131820546;
    public static final int abc_action_mode_done = 2131820547;
    public static final int abc_activity_chooser_view_see_all = 2131820548;
    public static final int abc_activitychooserview_choose_application = 2131820549;
    /**
     * The capital_off and capital_on pair sort by the first differing letter, 'f' before 'n', so
     * off gets 2131820550 and on gets 2131820551.
     */
    public static final int abc_capital_off = 2131820550;
    public static final int abc_capital_on = 2131820551;
    /**
     * The nine abc_menu_ fields are adjacent because they share a prefix. They form one run from
     * 2131820552 to 2131820560, and abc_prepend_shortcut_label follows because 'm' sorts before
     * 'p'.
     */
    public static final int abc_menu_alt_shortcut_label = 2131820552;
    public static final int abc_menu_ctrl_shortcut_label = 2131820553;
    public static final int abc_menu_delete_shortcut_label = 2131820554;
    public static final int abc_menu_enter_shortcut_label = 2131820555;
    public static final int abc_menu_function_shortcut_label = 2131820556;
    public static final int abc_menu_meta_shortcut_label = 2131820557;
    public static final int abc_menu_shift_shortcut_label = 2131820558;
    public static final int abc_menu_space_shortcut_label = 2131820559;
    public static final int abc_menu_sym_shortcut_label = 2131820560;
    public static final int abc_prepend_shortcut_label = 2131820561;
    public static final int abc_search_hint = 2131820562;
    /**
     * The five abc_searchview_description_ fields take 2131820563 through 2131820567 in the order
     * clear, query, search, submit, voice, which is plain alphabetical order of their last word.
     */
    public static final int abc_searchview_description_clear = 2131820563;
    public static final int abc_searchview_description_query = 2131820564;
    public static final int abc_searchview_description_search = 2131820565;
    public static final int abc_searchview_description_submit = 2131820566;
    public static final int abc_searchview_description_voice = 2131820567;
    public static final int abc_shareactionprovider_share_with = 2131820568;
    public static final int abc_shareactionprovider_share_with_application = 2131820569;
    public static final int abc_toolbar_collapse_description = 2131820570;
    /**
     * The abc_ prefix ends just above with its 27th field at 2131820570. about_gif_site continues
     * the count at 2131820571 because "ab" is shared and 'c' sorts before 'o'.
     */
    public static final int about_gif_site = 2131820571;
    public static final int about_title = 2131820572;
    public static final int accept = 2131820573;
    public static final int add_gif_site = 2131820574;
    public static final int alert_checkbox_nomedia_folder = 2131820575;
    public static final int alert_create_new_folder_failed = 2131820576;
    public static final int alert_create_new_folder_failed_already_exist = 2131820577;
    public static final int alert_message_new_folder = 2131820578;
    public static final int alert_title_new_folder = 2131820579;
    public static final int alright_add_this_site = 2131820580;
    public static final int apk_tampered_msg = 2131820581;
    public static final int app_name = 2131820582;
    /**
     * app_name sits above appbar_scrolling_view_behavior because the underscore (0x5F) sorts
     * before 'b' (0x62). So app_name is 2131820582, appbar is 2131820583 and application_name is
     * 2131820584.
     */
    public static final int appbar_scrolling_view_behavior = 2131820583;
    public static final int application_name = 2131820584;
    public static final int attachment_summary_off = 2131820585;
    public static final int attachment_summary_on = 2131820586;
    public static final int attachment_title = 2131820587;
    public static final int attention = 2131820588;
    public static final int audio = 2131820589;
    public static final int back_button_label = 2131820590;
    public static final int base_url_must_start_with_http = 2131820591;
    public static final int blocked_parent_dir = 2131820592;
    public static final int bottom_sheet_behavior = 2131820593;
    public static final int browse_mode_grid = 2131820594;
    public static final int browse_mode_list = 2131820595;
    public static final int browse_sort_method = 2131820596;
    public static final int cancel = 2131820597;
    public static final int cannot_access_external_storage_dialog_message = 2131820598;
    public static final int character_counter_content_description = 2131820599;
    public static final int character_counter_overflowed_content_description = 2131820600;
    public static final int character_counter_pattern = 2131820601;
    public static final int check_again = 2131820602;
    public static final int chip_text = 2131820603;
    public static final int clear_text_end_icon_content_description = 2131820604;
    public static final int clear_up = 2131820605;
    public static final int click_again_exit_toast = 2131820606;
    public static final int close = 2131820607;
    /**
     * The value jumps from 2131820607 on the field above to 2131820609 here, and no field holds
     * 2131820608. A name sorting between these two could take that free number. Elsewhere few
     * numbers are free, so inserting a name in the middle means renumbering every later field, and
     * then recompiling every caller, as the inlining rule requires.
     */
    public static final int common_google_play_services_unknown_issue = 2131820609;
    public static final int confirm = 2131820610;
    /**
     * A name that is a prefix of another sorts first. So confirm is 2131820610 and
     * confirm_new_password is 2131820611; the same rule places each pref_ name directly before its
     * _summ partner further down.
     */
    public static final int confirm_new_password = 2131820611;
    public static final int content_info_format_msg = 2131820612;
    /**
     * The 23 context_menu_ fields run contiguously from 2131820613 to 2131820635. Their
     * dialog_title_ subgroup lands between delete and newfolder because "delete" beats "dialog" on
     * 'e' before 'i'.
     */
    public static final int context_menu_block = 2131820613;
    public static final int context_menu_caption = 2131820614;
    public static final int context_menu_cut = 2131820615;
    public static final int context_menu_delay = 2131820616;
    public static final int context_menu_delete = 2131820617;
    public static final int context_menu_dialog_title_block_multiple_folders = 2131820618;
    public static final int context_menu_dialog_title_block_single_folder = 2131820619;
    public static final int context_menu_dialog_title_delete_multiple = 2131820620;
    public static final int context_menu_dialog_title_delete_single = 2131820621;
    public static final int context_menu_dialog_title_enter_new_name = 2131820622;
    public static final int context_menu_newfolder = 2131820623;
    public static final int context_menu_open = 2131820624;
    public static final int context_menu_paste = 2131820625;
    public static final int context_menu_play_selected = 2131820626;
    public static final int context_menu_rename = 2131820627;
    public static final int context_menu_restore = 2131820628;
    public static final int context_menu_revert_private_items_confirmation = 2131820629;
    public static final int context_menu_save = 2131820630;
    public static final int context_menu_set_file_as_private_confirmation = 2131820631;
    public static final int context_menu_set_private = 2131820632;
    public static final int context_menu_star = 2131820633;
    public static final int context_menu_unset_private = 2131820634;
    public static final int context_menu_unstar = 2131820635;
    /**
     * context_mode_ follows all context_menu_ fields because "context_me" sorts before
     * "context_mo". The run continues unbroken at 2131820636.
     */
    public static final int context_mode_selected_multiple = 2131820636;
    public static final int context_mode_selected_single = 2131820637;
    public static final int context_mode_title = 2131820638;
    public static final int copy = 2131820639;
    public static final int current_dir_title = 2131820640;
    /**
     * Another skipped number: the field above is 2131820640, this one is 2131820642, and
     * 2131820641 is held by no field here.
     */
    public static final int delete_gif_site = 2131820642;
    public static final int delete_gif_site_confirmation = 2131820643;
    public static final int dex_entry = 2131820644;
    public static final int dialog_delete_double_confirm_content = 2131820645;
    public static final int dialog_do_not_ask_again = 2131820646;
    public static final int dialog_save_confirm_path_title = 2131820647;
    public static final int dialog_save_gif_confirm_path_notice = 2131820648;
    public static final int dialog_save_gif_use_default_path = 2131820649;
    public static final int dialog_save_path_illegal = 2131820650;
    public static final int discard = 2131820651;
    public static final int download_failed = 2131820652;
    public static final int downloading = 2131820653;
    public static final int drawer_close = 2131820654;
    public static final int drawer_drag_indicator_vertical = 2131820655;
    public static final int drawer_open = 2131820656;
    public static final int edit_frames = 2131820657;
    public static final int edit_modify = 2131820658;
    public static final int edit_progress_crop = 2131820659;
    public static final int edit_progress_optimize_prepare = 2131820660;
    public static final int edit_progress_optimize_work = 2131820661;
    public static final int edit_progress_read = 2131820662;
    public static final int edit_progress_scale = 2131820663;
    public static final int edit_progress_write = 2131820664;
    public static final int enable_anti_alias = 2131820665;
    public static final int enable_background_audio = 2131820666;
    public static final int encode_and_edit_gif = 2131820667;
    public static final int encode_edit_in_progress = 2131820668;
    public static final int encode_edit_progress_stoppig = 2131820669;
    public static final int encode_frame_progress = 2131820670;
    public static final int encode_in_progress_donots = 2131820671;
    /**
     * The 39 encode_settings_ fields span 2131820672 to 2131820710 without a gap. Their caption,
     * clip, crop, frame, misc, sample and scale subgroups each stay contiguous because the shared
     * prefix keeps them together under the ASCII ordering.
     */
    public static final int encode_settings_automatic = 2131820672;
    public static final int encode_settings_caption_bottom_padding = 2131820673;
    public static final int encode_settings_caption_font_color = 2131820674;
    public static final int encode_settings_caption_font_size = 2131820675;
    public static final int encode_settings_caption_input_text = 2131820676;
    public static final int encode_settings_caption_outline_clear = 2131820677;
    public static final int encode_settings_caption_outline_color = 2131820678;
    public static final int encode_settings_caption_outline_width = 2131820679;
    public static final int encode_settings_clip_duration = 2131820680;
    public static final int encode_settings_clip_end = 2131820681;
    public static final int encode_settings_clip_start = 2131820682;
    public static final int encode_settings_crop_bottom = 2131820683;
    public static final int encode_settings_crop_height = 2131820684;
    public static final int encode_settings_crop_left = 2131820685;
    public static final int encode_settings_crop_right = 2131820686;
    public static final int encode_settings_crop_top = 2131820687;
    public static final int encode_settings_crop_width = 2131820688;
    public static final int encode_settings_frame_delay = 2131820689;
    /**
     * The 19 encode_settings_misc_ fields take 2131820690 to 2131820708. The misc_help_ names sit
     * between misc_grayscale and misc_lossy_compress because 'g', 'h' and 'l' sort in that order.
     */
    public static final int encode_settings_misc_abba = 2131820690;
    public static final int encode_settings_misc_colors = 2131820691;
    public static final int encode_settings_misc_dither = 2131820692;
    public static final int encode_settings_misc_flip = 2131820693;
    public static final int encode_settings_misc_force_reencode = 2131820694;
    public static final int encode_settings_misc_grayscale = 2131820695;
    public static final int encode_settings_misc_help_dither = 2131820696;
    public static final int encode_settings_misc_help_lossy_compress = 2131820697;
    public static final int encode_settings_misc_help_optimize = 2131820698;
    public static final int encode_settings_misc_help_quantizer = 2131820699;
    public static final int encode_settings_misc_help_video_frame_extraction = 2131820700;
    public static final int encode_settings_misc_lossy_compress = 2131820701;
    public static final int encode_settings_misc_optimize = 2131820702;
    public static final int encode_settings_misc_quantizer = 2131820703;
    public static final int encode_settings_misc_reverse_order = 2131820704;
    public static final int encode_settings_misc_rotate = 2131820705;
    public static final int encode_settings_misc_video_frame_extract_mode = 2131820706;
    public static final int encode_settings_misc_video_frame_extract_mode_compatible = 2131820707;
    public static final int encode_settings_misc_video_frame_extract_mode_fast = 2131820708;
    public static final int encode_settings_sample_interval = 2131820709;
    public static final int encode_settings_scale_title = 2131820710;
    public static final int encode_watermark = 2131820711;
    /**
     * err_load_webpage precedes error because "err_" against "erro" compares the underscore with
     * 'o', and the underscore is smaller.
     */
    public static final int err_load_webpage = 2131820712;
    public static final int error = 2131820713;
    /**
     * The 13 error_ fields follow the bare error at 2131820713 and run from 2131820714 to
     * 2131820726, again because a shorter name that prefixes longer ones sorts first.
     */
    public static final int error_cannot_decode_gif = 2131820714;
    public static final int error_cannot_extract_gif_frames = 2131820715;
    public static final int error_drm_not_supported = 2131820716;
    public static final int error_drm_unknown = 2131820717;
    public static final int error_drm_unsupported_scheme = 2131820718;
    public static final int error_icon_content_description = 2131820719;
    public static final int error_instantiating_decoder = 2131820720;
    public static final int error_no_decoder = 2131820721;
    public static final int error_no_modification = 2131820722;
    public static final int error_no_secure_decoder = 2131820723;
    public static final int error_only_support_gif = 2131820724;
    public static final int error_querying_decoders = 2131820725;
    public static final int error_rename_file_already_exists = 2131820726;
    public static final int expand_button_title = 2131820727;
    public static final int exposed_dropdown_menu_content_description = 2131820728;
    public static final int fab_transformation_scrim_behavior = 2131820729;
    public static final int fab_transformation_sheet_behavior = 2131820730;
    /**
     * The eight feedback_dialog_ fields take 2131820731 through 2131820738.
     */
    public static final int feedback_dialog_ask_feedback = 2131820731;
    public static final int feedback_dialog_ask_rate = 2131820732;
    public static final int feedback_dialog_confirm_enjoy = 2131820733;
    public static final int feedback_dialog_no_thanks = 2131820734;
    public static final int feedback_dialog_not_really = 2131820735;
    public static final int feedback_dialog_ok_sure = 2131820736;
    public static final int feedback_dialog_trigger = 2131820737;
    public static final int feedback_dialog_yes = 2131820738;
    public static final int files = 2131820739;
    /**
     * Skipped number: files is 2131820739 and this field is 2131820741, so 2131820740 is not held.
     */
    public static final int flip_displaying = 2131820741;
    public static final int folder_block_complete_notification = 2131820742;
    public static final int force_frame_by_frame = 2131820743;
    public static final int frame_edit_apply_frame_changes = 2131820744;
    public static final int frame_edit_apply_frame_changes_failed = 2131820745;
    public static final int frame_edit_open_giffile = 2131820746;
    public static final int frame_edit_set_frame_delay = 2131820747;
    public static final int gallery = 2131820748;
    /**
     * Skipped number: gallery is 2131820748 and this field is 2131820750, so 2131820749 is not
     * held.
     */
    public static final int gif_content_statistics = 2131820750;
    public static final int gif_directory_statistics = 2131820751;
    public static final int gif_gridview_paste_goto_target_folder = 2131820752;
    /**
     * This name sorts after gif_gridview_paste_goto_target_folder because, after the shared
     * "gif_gridvi", 'e' comes before 'w'.
     */
    public static final int gif_gridviwe_paste_only_inside_single_folder = 2131820753;
    /**
     * The seven gif_merge_ fields take 2131820754 to 2131820760.
     */
    public static final int gif_merge_add_more_file = 2131820754;
    public static final int gif_merge_checking_files = 2131820755;
    public static final int gif_merge_merge_gifs = 2131820756;
    public static final int gif_merge_merge_gifs_falied = 2131820757;
    public static final int gif_merge_output_size = 2131820758;
    public static final int gif_merge_output_size_combine = 2131820759;
    public static final int gif_merge_output_size_unified = 2131820760;
    public static final int gif_preview = 2131820761;
    public static final int gif_site_config = 2131820762;
    public static final int gif_web_site_update_existing = 2131820763;
    public static final int gms_missing = 2131820764;
    /**
     * This is the widest gap in the table. gms_missing is 2131820764 and this field is 2131820769,
     * so the four numbers 2131820765 through 2131820768 are held by no field. Across the table,
     * 475 fields spread over 484 numbers, leaving nine unheld.
     */
    public static final int hide_bottom_view_on_scroll_behavior = 2131820769;
    public static final int icon_content_description = 2131820770;
    public static final int img_description = 2131820771;
    public static final int incorrect_password = 2131820772;
    public static final int input_base_url = 2131820773;
    public static final int input_blog_name = 2131820774;
    public static final int input_new_password = 2131820775;
    public static final int input_password = 2131820776;
    public static final int internet_explore = 2131820777;
    public static final int invalid_number = 2131820778;
    public static final int item_view_role_description = 2131820779;
    /**
     * loading, local_browse, local_photos and logging sort on their third and later letters ('a'
     * before 'c', then "local_b" before "local_p", then 'c' before 'g'), giving 2131820780 through
     * 2131820783.
     */
    public static final int loading = 2131820780;
    public static final int local_browse = 2131820781;
    public static final int local_photos = 2131820782;
    public static final int logging = 2131820783;
    public static final int logging_normal = 2131820784;
    public static final int logging_verbose = 2131820785;
    /**
     * The 13 material_ fields take 2131820786 to 2131820798 as one contiguous run.
     */
    public static final int material_clock_display_divider = 2131820786;
    public static final int material_clock_toggle_content_description = 2131820787;
    public static final int material_hour_selection = 2131820788;
    public static final int material_hour_suffix = 2131820789;
    public static final int material_minute_selection = 2131820790;
    public static final int material_minute_suffix = 2131820791;
    public static final int material_slider_range_end = 2131820792;
    public static final int material_slider_range_start = 2131820793;
    public static final int material_timepicker_am = 2131820794;
    public static final int material_timepicker_hour = 2131820795;
    public static final int material_timepicker_minute = 2131820796;
    public static final int material_timepicker_pm = 2131820797;
    public static final int material_timepicker_select_time = 2131820798;
    public static final int media_scan_triggered = 2131820799;
    public static final int menu_settings = 2131820800;
    public static final int merge_gifs = 2131820801;
    public static final int messages_header = 2131820802;
    public static final int mirror_displaying = 2131820803;
    public static final int modify_blocked_dir = 2131820804;
    public static final int modify_shortcut_speed_values = 2131820805;
    /**
     * The 35 mtrl_ fields span 2131820806 to 2131820840. The last 31 of them, from
     * mtrl_picker_a11y_next_month at 2131820810 on, share the longer mtrl_picker_ prefix.
     */
    public static final int mtrl_badge_numberless_content_description = 2131820806;
    public static final int mtrl_chip_close_icon_content_description = 2131820807;
    public static final int mtrl_exceed_max_badge_number_content_description = 2131820808;
    public static final int mtrl_exceed_max_badge_number_suffix = 2131820809;
    public static final int mtrl_picker_a11y_next_month = 2131820810;
    public static final int mtrl_picker_a11y_prev_month = 2131820811;
    public static final int mtrl_picker_announce_current_selection = 2131820812;
    public static final int mtrl_picker_cancel = 2131820813;
    public static final int mtrl_picker_confirm = 2131820814;
    public static final int mtrl_picker_date_header_selected = 2131820815;
    public static final int mtrl_picker_date_header_title = 2131820816;
    public static final int mtrl_picker_date_header_unselected = 2131820817;
    public static final int mtrl_picker_day_of_week_column_header = 2131820818;
    public static final int mtrl_picker_invalid_format = 2131820819;
    public static final int mtrl_picker_invalid_format_example = 2131820820;
    public static final int mtrl_picker_invalid_format_use = 2131820821;
    public static final int mtrl_picker_invalid_range = 2131820822;
    public static final int mtrl_picker_navigate_to_year_description = 2131820823;
    public static final int mtrl_picker_out_of_range = 2131820824;
    public static final int mtrl_picker_range_header_only_end_selected = 2131820825;
    public static final int mtrl_picker_range_header_only_start_selected = 2131820826;
    public static final int mtrl_picker_range_header_selected = 2131820827;
    public static final int mtrl_picker_range_header_title = 2131820828;
    public static final int mtrl_picker_range_header_unselected = 2131820829;
    public static final int mtrl_picker_save = 2131820830;
    public static final int mtrl_picker_text_input_date_hint = 2131820831;
    public static final int mtrl_picker_text_input_date_range_end_hint = 2131820832;
    public static final int mtrl_picker_text_input_date_range_start_hint = 2131820833;
    public static final int mtrl_picker_text_input_day_abbr = 2131820834;
    public static final int mtrl_picker_text_input_month_abbr = 2131820835;
    public static final int mtrl_picker_text_input_year_abbr = 2131820836;
    public static final int mtrl_picker_toggle_to_calendar_input_mode = 2131820837;
    public static final int mtrl_picker_toggle_to_day_selection = 2131820838;
    public static final int mtrl_picker_toggle_to_text_input_mode = 2131820839;
    public static final int mtrl_picker_toggle_to_year_selection = 2131820840;
    /**
     * my_favorite (2131820841) precedes my_sn (2131820842) on 'f' before 's'.
     */
    public static final int my_favorite = 2131820841;
    public static final int my_sn = 2131820842;
    public static final int need_password_message = 2131820843;
    public static final int next_button_label = 2131820844;
    public static final int no_activity_to_handle_share = 2131820845;
    public static final int no_blocked_content_folders_notification = 2131820846;
    public static final int no_favroite_gifs_message = 2131820847;
    public static final int no_local_gifs_message = 2131820848;
    public static final int no_more_gif_loaded_try_again = 2131820849;
    public static final int no_network_connection_toast = 2131820850;
    public static final int no_new_gif_refreshed = 2131820851;
    public static final int no_photos_message = 2131820852;
    public static final int no_private_gifs_message = 2131820853;
    /**
     * nok comes before not_set on 'k' before 't', and off comes before ok. These four fields take
     * 2131820854 through 2131820857.
     */
    public static final int nok = 2131820854;
    public static final int not_set = 2131820855;
    public static final int off = 2131820856;
    public static final int ok = 2131820857;
    public static final int parsing = 2131820858;
    public static final int parsing_failed = 2131820859;
    public static final int password_inputs_not_match = 2131820860;
    public static final int password_must_longer_than_four = 2131820861;
    public static final int password_toggle_content_description = 2131820862;
    public static final int path_password_eye = 2131820863;
    public static final int path_password_eye_mask_strike_through = 2131820864;
    public static final int path_password_eye_mask_visible = 2131820865;
    public static final int path_password_strike_through = 2131820866;
    /**
     * The three pkg_ fields take 2131820867, 2131820868 and 2131820869.
     */
    public static final int pkg_gms = 2131820867;
    public static final int pkg_installer = 2131820868;
    public static final int pkg_vending = 2131820869;
    public static final int play_speed = 2131820870;
    public static final int player_gesture_tutorial = 2131820871;
    /**
     * The 72 pref_ fields span 2131820872 to 2131820943. Where a name has a _summ partner, the
     * pair is adjacent and the partner is one higher: here 2131820872, and the _summ below is
     * 2131820873. Not every pref_ name has a partner; pref_double_tap_gesture_op at 2131820885 is
     * followed directly by pref_enable_extended_gesture.
     */
    public static final int pref_auto_play_video_always = 2131820872;
    public static final int pref_auto_play_video_always_summ = 2131820873;
    public static final int pref_auto_rotate_content = 2131820874;
    public static final int pref_auto_rotate_content_summ = 2131820875;
    public static final int pref_blocked_content_folders = 2131820876;
    public static final int pref_blocked_content_folders_summ = 2131820877;
    /**
     * The five pref_category_ fields take 2131820878 to 2131820882.
     */
    public static final int pref_category_behavior_title = 2131820878;
    public static final int pref_category_browse_title = 2131820879;
    public static final int pref_category_display_title = 2131820880;
    public static final int pref_category_playback_title = 2131820881;
    public static final int pref_category_security_title = 2131820882;
    public static final int pref_display_hidden_files = 2131820883;
    public static final int pref_display_hidden_files_summ = 2131820884;
    public static final int pref_double_tap_gesture_op = 2131820885;
    public static final int pref_enable_extended_gesture = 2131820886;
    public static final int pref_enable_extended_gesture_summ = 2131820887;
    public static final int pref_exit_need_double_confirm = 2131820888;
    public static final int pref_exit_need_double_confirm_summ = 2131820889;
    public static final int pref_filter_blocked_sub_dir = 2131820890;
    public static final int pref_filter_blocked_sub_dir_summ = 2131820891;
    public static final int pref_frame_by_frame = 2131820892;
    public static final int pref_frame_by_frame_summ = 2131820893;
    public static final int pref_gallery_browse_file_types = 2131820894;
    public static final int pref_gif_anti_alias = 2131820895;
    public static final int pref_gif_anti_alias_summ = 2131820896;
    public static final int pref_gif_delete_need_double_confirm = 2131820897;
    public static final int pref_gif_delete_need_double_confirm_summ = 2131820898;
    public static final int pref_gif_explore_outside_sdcard = 2131820899;
    public static final int pref_gif_explore_outside_sdcard_summ = 2131820900;
    public static final int pref_gif_folder_header_rows = 2131820901;
    public static final int pref_gif_initial_scale = 2131820902;
    public static final int pref_gif_main_app_theme = 2131820903;
    public static final int pref_gif_page_view = 2131820904;
    public static final int pref_gif_page_view_summ = 2131820905;
    public static final int pref_gif_pager_tansform = 2131820906;
    public static final int pref_gif_play_always_mute = 2131820907;
    public static final int pref_gif_play_gesture_area = 2131820908;
    public static final int pref_gif_save_confirm_path = 2131820909;
    public static final int pref_gif_save_confirm_path_summ = 2131820910;
    public static final int pref_gif_slideshow_loops = 2131820911;
    public static final int pref_hardware_accelerate = 2131820912;
    public static final int pref_hardware_accelerate_summ = 2131820913;
    public static final int pref_image_decode_policy = 2131820914;
    public static final int pref_image_initial_scale = 2131820915;
    public static final int pref_keep_screen_on_when_playing = 2131820916;
    public static final int pref_keep_screen_on_when_playing_summ = 2131820917;
    public static final int pref_larger_play_control_btns = 2131820918;
    public static final int pref_larger_play_control_btns_summ = 2131820919;
    public static final int pref_private_content_protection = 2131820920;
    public static final int pref_private_content_protection_summ = 2131820921;
    public static final int pref_rotate_decode_img_on_exif = 2131820922;
    public static final int pref_rotate_decode_img_on_exif_summ = 2131820923;
    public static final int pref_rotate_gif_not_screen = 2131820924;
    public static final int pref_rotate_gif_not_screen_summ = 2131820925;
    /**
     * The partner here ends in _summ_default rather than _summ. It still sorts directly after its
     * base name by the prefix rule, at 2131820927 against 2131820926.
     */
    public static final int pref_shortcut_speeds = 2131820926;
    public static final int pref_shortcut_speeds_summ_default = 2131820927;
    public static final int pref_show_delete_button = 2131820928;
    public static final int pref_show_delete_button_summ = 2131820929;
    public static final int pref_show_gesture_tutorial_on_next_play = 2131820930;
    public static final int pref_show_gesture_tutorial_on_next_play_summ = 2131820931;
    public static final int pref_show_jpg_browsing = 2131820932;
    public static final int pref_show_jpg_browsing_summ = 2131820933;
    public static final int pref_show_png_browsing = 2131820934;
    public static final int pref_show_png_browsing_summ = 2131820935;
    public static final int pref_show_video_browsing = 2131820936;
    public static final int pref_show_video_browsing_summ = 2131820937;
    public static final int pref_shuffle_slideshow = 2131820938;
    public static final int pref_shuffle_slideshow_summ = 2131820939;
    public static final int pref_static_image_duration = 2131820940;
    public static final int pref_swipe_to_close_gesture = 2131820941;
    public static final int pref_unify_speed_scale = 2131820942;
    public static final int pref_unify_speed_scale_summ = 2131820943;
    /**
     * preference_copied comes after every pref_ field because the underscore (0x5F) sorts before
     * 'e' (0x65) at the fifth character. preview then follows on 'f' before 'v'.
     */
    public static final int preference_copied = 2131820944;
    public static final int preview = 2131820945;
    public static final int private_gifs = 2131820946;
    public static final int private_password_cleared = 2131820947;
    public static final int private_password_remind = 2131820948;
    public static final int private_password_set = 2131820949;
    /**
     * The three progress_dialog_ fields take 2131820950 to 2131820952. The next field skips to
     * 2131820954.
     */
    public static final int progress_dialog_move_items_to_private = 2131820950;
    public static final int progress_dialog_please_wait = 2131820951;
    public static final int progress_dialog_revert_private_items = 2131820952;
    /**
     * Skipped number: the field above is 2131820952, and 2131820953 is held by no field here.
     */
    public static final int quit_frame_editing = 2131820954;
    /**
     * The 13 reddit_ fields take 2131820955 to 2131820967.
     */
    public static final int reddit_already_subscribed = 2131820955;
    public static final int reddit_link_disable_filter_reminder = 2131820956;
    public static final int reddit_link_filter = 2131820957;
    public static final int reddit_link_filter_off = 2131820958;
    public static final int reddit_link_filter_off_warning = 2131820959;
    public static final int reddit_link_filter_on = 2131820960;
    public static final int reddit_no_gif_loaded_notice = 2131820961;
    public static final int reddit_nsfw = 2131820962;
    public static final int reddit_search_subreddit_input_hint = 2131820963;
    public static final int reddit_search_subreddit_title = 2131820964;
    public static final int reddit_subreddit_search_no_result = 2131820965;
    public static final int reddit_subscribe = 2131820966;
    public static final int reddit_subscribe_confirm = 2131820967;
    public static final int reply_title = 2131820968;
    public static final int retry = 2131820969;
    /**
     * safe_search at 2131820970 leads its four longer variants, which follow through 2131820974.
     */
    public static final int safe_search = 2131820970;
    public static final int safe_search_disable_warning = 2131820971;
    public static final int safe_search_disabled = 2131820972;
    public static final int safe_search_enabled = 2131820973;
    public static final int safe_search_user_over_18 = 2131820974;
    public static final int save = 2131820975;
    public static final int save_failed = 2131820976;
    public static final int saved_at = 2131820977;
    public static final int saving = 2131820978;
    public static final int scan_items = 2131820979;
    public static final int score = 2131820980;
    public static final int search_menu_title = 2131820981;
    public static final int select_gif_site_type = 2131820982;
    public static final int setup_private_password = 2131820983;
    public static final int sha1 = 2131820984;
    public static final int signature_title = 2131820985;
    public static final int site_type_other = 2131820986;
    public static final int site_type_reddit = 2131820987;
    public static final int site_type_subreddit_name = 2131820988;
    public static final int site_type_tumblr = 2131820989;
    public static final int skip_button_label = 2131820990;
    public static final int sort_faild = 2131820991;
    /**
     * The six sort_method_ fields pair each key with a2z then z2a (date, name, size), taking
     * 2131820992 to 2131820997. a2z sorts first because '2' is the same and 'a' precedes 'z'.
     */
    public static final int sort_method_date_a2z = 2131820992;
    public static final int sort_method_date_z2a = 2131820993;
    public static final int sort_method_name_a2z = 2131820994;
    public static final int sort_method_name_z2a = 2131820995;
    public static final int sort_method_size_a2z = 2131820996;
    public static final int sort_method_size_z2a = 2131820997;
    public static final int start_adding_site = 2131820998;
    public static final int status_bar_notification_info_overflow = 2131820999;
    public static final int storage_permission_denied = 2131821000;
    /**
     * subscription, summary_collapsed_preference_list and sync sort on "sub" before "sum" before
     * "syn", taking 2131821001 to 2131821003.
     */
    public static final int subscription = 2131821001;
    public static final int summary_collapsed_preference_list = 2131821002;
    public static final int sync = 2131821003;
    public static final int sync_header = 2131821004;
    public static final int sync_title = 2131821005;
    public static final int text = 2131821006;
    public static final int title_activity_settings = 2131821007;
    /**
     * The six toast_ fields take 2131821008 to 2131821013, and today follows at 2131821014 because
     * "toa" sorts before "tod".
     */
    public static final int toast_failed_to_create_target_directory_prefix = 2131821008;
    public static final int toast_items_moved_out_of_private = 2131821009;
    public static final int toast_items_moved_to_private = 2131821010;
    public static final int toast_move_file_generic_error_prefix = 2131821011;
    public static final int toast_move_files_unknown_failure = 2131821012;
    public static final int toast_target_file_already_existing_sufix = 2131821013;
    public static final int today = 2131821014;
    public static final int use_white_bg = 2131821015;
    /**
     * v7_preference_off follows use_white_bg on 'u' before 'v'. Its off/on pair, 2131821016 then
     * 2131821017, is ordered like the capital_off/on pair near the top.
     */
    public static final int v7_preference_off = 2131821016;
    public static final int v7_preference_on = 2131821017;
    public static final int valid_speed_value_range = 2131821018;
    public static final int verify_password_to_disable_protection = 2131821019;
    public static final int video = 2131821020;
    public static final int warning = 2131821021;
    public static final int web_site_add_terms = 2131821022;
    /**
     * The three webgif_loaderror_ fields take 2131821023 to 2131821025.
     */
    public static final int webgif_loaderror_already_lastpage = 2131821023;
    public static final int webgif_loaderror_loading_inprogress = 2131821024;
    public static final int webgif_loaderror_unknown = 2131821025;
    public static final int yesterday = 2131821026;
    /**
     * This is the highest value in the table. A new name that sorts after zoom_level can take
     * 2131821028 without renumbering anything above it. Values stay far below Integer.MAX_VALUE
     * (2147483647), with 15662620 to spare, so adding one never overflows.
     */
    public static final int zoom_level = 2131821027;
}
