/*
 * A table of integer ids for menu resources. Code passes them to MenuInflater.inflate, as the
 * blocked-folders action mode does.
 */
package com.zalvatro.omnigif;

public final class MenuIds {
    public static final int activity_main_drawer = 0x7f0d0000;
    public static final int menu_fragment_local_browse = 0x7f0d0001;
    public static final int menu_frame_edit = 0x7f0d0002;
    public static final int menu_frame_edit_actions = 0x7f0d0003;
    public static final int menu_gif_site_explorer = 0x7f0d0004;
    public static final int menu_local_browse_blocked_folders = 0x7f0d0005;
    public static final int menu_local_browse_content_grid_context = 0x7f0d0006;
    public static final int menu_local_browse_file_list_context = 0x7f0d0007;
    public static final int menu_local_file_cut_paste = 0x7f0d0008;
    public static final int menu_reddit_site_options = 0x7f0d0009;
    public static final int menu_site_search_options = 0x7f0d000a;
}
