/*
 * Shows a reddit link listing in a ListView with a sort-tab header and a load footer, and opens a
 * tapped link in the in-app player or a web view. Rows come from the RedditWebSite through
 * listAdapter. RedditItemViewHolder binds each link's details and routes touches and Enter or DPad
 * keys to openGif or openComments. Changing the sort tab or the link filter clears the loaded
 * links and calls loadMore to reload, and both are refused while a load is in progress. The filter
 * setting is stored through OmniApp and mirrored into the site with setNonGifLinkEnabled.
 */
package com.zalvatro.omnigif;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.download.Analytics;
import app.download.StringUtils;

import com.bumptech.glide.Glide;
import com.zalvatro.omnigif.web.RedditWebGif;
import com.zalvatro.omnigif.web.RedditWebSite;
import com.zalvatro.omnigif.web.reddit.Link;
import com.zalvatro.omnigif.web.reddit.Media;

/**
 * reddit site explore view implementation
 *
 */
@SuppressLint("DefaultLocale, InflateParams")
public class RedditWebFragment extends SiteExploreView implements AdapterView.OnItemClickListener {
    /**
     * Held as the reddit-specific type so reddit-only calls such as sort and filter changes need
     * no cast of the base site.
     */
    protected RedditWebSite site;
    protected ListView listView;
    /**
     * One text view per sort tab; index i matches sort method i and the label
     * RedditListSortMethods[i].
     */
    private TextView[] sortHeaderViews = new TextView[3];

    /**
     * The stored video-link setting is pushed into the site before any load. When it is off and
     * checkFilterTip is true, a reminder dialog is shown.
     */
    public RedditWebFragment(LicenseCheckActivity activity, ViewGroup containerView,
                             RedditWebSite site, boolean checkFilterTip) {
        super(activity, containerView, site);

        this.site = site;
        // set if img post to be include
        boolean isFilterOn = OmniApp.isRedditVideoLinkEnabled();
        site.setNonGifLinkEnabled(isFilterOn);
        if (!isFilterOn) {  // direct link filter is disabled
            // give user a reminder just once
            if (checkFilterTip) showFilterReminder();
        }

        // The footer and header must be added here, before setupAdapter sets the adapter.
        listView = (ListView) getRefreshLayout().findViewById(ViewIds.web_gif_listview);
        listView.setOnItemClickListener(this);
        listView.addFooterView(footerView);
        listView.setItemsCanFocus(true);

        // inflate list header
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(LayoutIds.reddit_link_list_header, null);
        // The header occupies a list position, so onItemClick subtracts getHeaderViewsCount to
        // reach site indices.
        listView.addHeaderView(view);

        // init sort tab headers
        sortHeaderViews[0] = (TextView) view.findViewById(ViewIds.reddit_list_header_0);
        sortHeaderViews[1] = (TextView) view.findViewById(ViewIds.reddit_list_header_1);
        sortHeaderViews[2] = (TextView) view.findViewById(ViewIds.reddit_list_header_2);
        // Every tab shares sortClickListener, which tells the tabs apart by view id.
        for (int i = 0; i < 3; i++) {
            sortHeaderViews[i].setText(RedditWebSite.RedditListSortMethods[i].toUpperCase());
            sortHeaderViews[i].setOnClickListener(sortClickListener);
        }

        // update sort tab view
        updateSortHeaders();
    }

    /**
     * when the sort or filter changed, need reload the list data
     */
    private void refreshList() {
        // Clearing and notifying first empties the visible list before loadMore fetches with the
        // new settings. Invalidating the menu makes onPrepareOptionsMenu choose the filter icon
        // again.
        site.clearAllLoadedGifs();

        listAdapter.notifyDataSetChanged();

        // reload list
        loadMore();

        // update menu to change filter icon
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Build the comment page URL for the given gif
     *
     * @param gif web gif
     * @return reddit comment url
     */
    private String getCommentUrl(RedditWebGif gif) {
        return site.getCommentUrlForItem(gif);
    }

    /**
     * Open the URL in picture/video player or in the web view if the URL cannot be recognized
     *
     * @param gif web gif
     */
    private void openGif(RedditWebGif gif) {
        // Checks run in order: gfycat and redgifs hosts, then .gif, .jpg and .png endings, then
        // the imgur, v.redd.it and giphy rules. A link no rule plays falls through to the web
        // view. gfycat and redgifs links are typed mp4 and flagged for URL parsing unless the URL
        // already ends in mp4.
        if (gif.Domain.equals("gfycat.com") || gif.Domain.equals("redgifs.com")) {
            gif.needParseUrl = !gif.Url.endsWith("mp4");
            gif.Type = "mp4";
            showGif(gif);
            return;
        }

        // file endings
        if (gif.Url.endsWith(".gif")) {
            gif.Type = "gif";
            showGif(gif);
            return;
        } else if (gif.Url.endsWith(".jpg")) {
            gif.Type = "jpg";
            showGif(gif);
            return;
        } else if (gif.Url.endsWith(".png")) {
            gif.Type = "png";
            showGif(gif);
            return;
        }

        // domain based play mode
        if (gif.Domain.endsWith("imgur.com")) {
            // revised to use i.imgur.com instead
            gif.Url = gif.Url.replace("http://imgur.com", "https://i.imgur.com");
            // Both host forms are rewritten to the i.imgur.com host. A .gifv URL then loses its
            // last four characters and gains mp4, so abc.gifv becomes abc.mp4. Imgur URLs that
            // still do not end in mp4 fall through to the web view.
            gif.Url = gif.Url.replace("https://m.imgur.com", "https://i.imgur.com");
            // adjust url
            if (gif.Url.endsWith(".gifv"))
                gif.Url = gif.Url.substring(0, gif.Url.length() - 4) + "mp4"; // gifv => mp4
            if (gif.Url.endsWith("mp4")) {
                gif.Type = "mp4";
                showGif(gif);
                return;
            }
        } else if (gif.Domain.equals("v.redd.it")) {
            // A reddit-hosted video plays from the fallback URL of its media record; without a
            // media record, the link opens in the web view.
            Media media = gif.RedditLinkInfo.media;
            if (media != null) {
                gif.Type = "mp4";
                gif.Url = media.reddit_video.fallback_url;
                showGif(gif);
                return;
            }
        } else if (gif.Domain.endsWith("giphy.com")) {
            // revised to use i.giphy.com instead
            gif.Url = gif.Url.replace("https://media.giphy.com", "https://i.giphy.com");
        }

        // it's not a playable file, just open it in the web view
        try {
            // Reached by every link no branch above played, including rewritten giphy URLs. The
            // title travels as the "gif_title" extra, and a failed launch is logged instead of
            // thrown.
            Intent intent = new Intent(getActivity(), WebViewActivity.class);
            intent.setData(Uri.parse(gif.Url));
            intent.putExtra("gif_title", gif.Title);
            getActivity().startActivity(intent);
            Analytics.logEvent("Reddit", site.info.name, "Open non-Gif link", 0L);
        } catch (Exception e) {
            Analytics.logMessage("Reddit open non-GIF link failed : " + e.getMessage(), false);
        }
    }

    /**
     * Navigate to comment page for the link now
     *
     * @param gif web gif
     */
    private void openComments(RedditWebGif gif) {
        try {
            // Same launch as the web fallback in openGif, but with the comment page URL built by
            // the site; failures are logged.
            String commentUrl = getCommentUrl(gif);
            Intent intent = new Intent(getActivity(), WebViewActivity.class);
            intent.setData(Uri.parse(commentUrl));
            intent.putExtra("gif_title", gif.Title);
            getActivity().startActivity(intent);
            Analytics.logEvent("Reddit", "OpenComments", site.info.name, 0L);
        } catch (Exception e) {
            Analytics.logMessage("Reddit open comment failed : " + e.getMessage(), false);
        }
    }

    /**
     * Tab i gets bold text on the accent background only when i equals the site's current sort
     * method; every other tab is reset to normal, so it is safe to call after any change.
     */
    private void updateSortHeaders() {
        for (int i = 0; i < 3; i++) {
            if (i == site.getCurrentListSortMethod()) {
                sortHeaderViews[i].setTypeface(null, Typeface.BOLD);
                sortHeaderViews[i].setBackgroundResource(DrawableIds.item_bg_selector_accent);
            } else {
                sortHeaderViews[i].setTypeface(null, Typeface.NORMAL);
                sortHeaderViews[i].setBackgroundResource(DrawableIds.item_bg_selector_normal);
            }
        }
    }

    private void showFilterReminder() {
        // The neutral button has no listener and just dismisses the dialog.
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getActivity());
        dlgBuilder.setTitle(StringResourceIds.attention);
        dlgBuilder.setMessage(StringResourceIds.reddit_link_disable_filter_reminder);
        dlgBuilder.setNeutralButton(StringResourceIds.ok, null);
        // show dialog
        dlgBuilder.create().show();
    }

    /**
     * Item height in px
     *
     * @return item height
     */
    protected int getItemHeight() {
        // getDimension returns pixels as a float, which is truncated here.
        return (int) getResources().getDimension(DimenResources.web_gif_list_item_height);
    }

    /**
     * Every row uses one layout, matching the single view type from countViewTypes.
     */
    protected int resolveItemViewType(int position) {
        return 0;
    }

    protected int countViewTypes() {
        return 1;
    }

    /**
     * A recycled row and its holder are reused from the view tag, and a row is inflated or tagged
     * only when one is missing. position is already a site index, because ListView hands the
     * wrapped adapter positions without the header.
     */
    protected View getItemView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        if (view == null) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            view = inflater.inflate(LayoutIds.reddit_link_list_item, null);
        }

        RedditItemViewHolder viewItem = (RedditItemViewHolder) view.getTag();
        if (viewItem == null) {
            viewItem = new RedditItemViewHolder(view);
            view.setTag(viewItem);
        }
        viewItem.bind((RedditWebGif) site.getWebGif(position));

        // Layout params are set on every call because the row is inflated with no parent.
        view.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        return view;
    }

    @Override
    protected SwipeRefreshLayout createRefreshLayout() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        return (SwipeRefreshLayout) inflater.inflate(LayoutIds.gif_website_explorer_headerfooterlistview, null);
    }

    @Override
    protected int getGifsPerScreen() {
        // Counts the whole rows that fit the screen height: 1920 px / 240 px = 8, and integer
        // division drops any partial row.
        return getResources().getDisplayMetrics().heightPixels / getItemHeight();
    }

    @Override
    protected void onLoadError(Message msg, int status) {
        super.onLoadError(msg, status);
        listView.requestFocus();  // keep keyboard focus to prevent accidental hotkeys
    }

    /**
     * Handle UI State in callback after loading data from network
     *
     * @param newGifCount loaded count
     */
    @Override
    protected void onGifsLoaded(int newGifCount)  {
        if (newGifCount > 0) {
            // Read before notifying, so this is the old row count, header and footer views
            // included.
            int lastFirVis = listView.getCount();
            listAdapter.notifyDataSetChanged();
            listView.requestFocus();  // keep keyboard focus to prevent accidental hotkeys
            // if the list already filled a page, scroll a bit to reveal the new items
            if (lastFirVis >= getGifsPerScreen()) {
                listView.smoothScrollBy(getItemHeight(), 0);
            }
        } else {
            Analytics.logEvent("Reddit", site.info.name, "No Gif loaded", null);
            // The empty-load notice depends on the filter: with video links enabled it suggests
            // trying again, otherwise it shows the reddit-specific notice.
            int s_id = OmniApp.isRedditVideoLinkEnabled() ?
                    StringResourceIds.no_more_gif_loaded_try_again : StringResourceIds.reddit_no_gif_loaded_notice;
            OmniApp.makeSnackbarFromResource(listView, s_id, true);
        }
    }

    @Override
    protected void onGifsRefreshed(int position) {
        // The refreshed position is not used; a refresh just loads more and keeps focus on the
        // list.
        loadMore();
        // keep keyboard focus to prevent accidental hotkeys
        listView.requestFocus();
    }

    //~~~ start of interface - AdapterView.OnItemClickListener ~~~~~~~~~~~~~~~~~~~~~
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long pId) {
        // play gif
        int delta = listView.getHeaderViewsCount(); // position of the first item
        // With one header, list position 1 is site item 0. The footer's adjusted position equals
        // the item count and is rejected by the bounds check.
        int video_id = position - delta;
        if (video_id < 0 || video_id >= site.getCurrentGifCount()) return;
        RedditWebGif video = (RedditWebGif) site.getWebGif(video_id);
        openGif(video);  // open as GIF
    }
    //~~~ end of interface - AdapterView.OnItemClickListener ~~~~~~~~~~~~~~~~~~~~~

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(MenuIds.menu_reddit_site_options, menu);
    }

    @Override
    public void pauseAll() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // While a load is running, every menu item is consumed with a notice, so the list is never
        // cleared mid-load.
        if (site.isLoadingInProgress()) {
            OmniApp.makeSnackbarFromResource(listView, StringResourceIds.webgif_loaderror_loading_inprogress, true);
            return true;
        }

        int itemId = item.getItemId();
        // isRedditVideoLinkEnabled true means the filter is off. Turning the filter on applies at
        // once. Turning it off waits for the confirm button, and cancel changes nothing. The item
        // is reported as handled either way.
        if (itemId == ViewIds.menu_reddit_link_filter_toggle) {
            // flip filter flag
            if (OmniApp.isRedditVideoLinkEnabled()) {
                OmniApp.crashlyticsLog("FilterOnRdt");
                // change to non-filter mode
                OmniApp.setRedditVideoLinkEnabled(false);
                site.setNonGifLinkEnabled(false);
                OmniApp.makeSnackbarFromResource(listView, StringResourceIds.reddit_link_filter_on, true);
                Analytics.logEvent("Reddit", site.info.name, "FilterOn", null);
                refreshList();
            } else {
                // show alert and highlight the risk!
                AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getActivity());
                dlgBuilder.setTitle(StringResourceIds.reddit_link_filter_off);
                dlgBuilder.setMessage(StringResourceIds.reddit_link_filter_off_warning);
                dlgBuilder.setPositiveButton(StringResourceIds.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        OmniApp.crashlyticsLog("FilterOffRdt");
                        OmniApp.setRedditVideoLinkEnabled(true);
                        site.setNonGifLinkEnabled(true);
                        Analytics.logEvent("Reddit", site.info.name, "FilterOff", null);
                        refreshList();
                    }
                });
                dlgBuilder.setNegativeButton(StringResourceIds.cancel, null);
                // show dialog
                dlgBuilder.create().show();
            }
            return true;
        }

        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(ViewIds.menu_reddit_link_filter_toggle);
        // The grey funnel marks the unfiltered state. refreshList invalidates the menu, so this
        // runs again after each toggle.
        if (OmniApp.isRedditVideoLinkEnabled()) {
            item.setIcon(DrawableIds.vic_funnel_grey);
        } else {
            item.setIcon(DrawableIds.vic_funnel);
        }
    }

    @Override
    public void notifyDataChanged() {
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void setupAdapter() {
        // Focus goes to the list so that keyboard and DPad input lands on rows.
        listView.setAdapter(listAdapter);
        listView.requestFocus();
    }

    protected BaseAdapter listAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // Count and items are read straight from the site, so any change to its list must be
            // followed by notifyDataSetChanged.
            return site.getCurrentGifCount();
        }

        @Override
        public Object getItem(int position) {
            return site.getWebGif(position);
        }

        @Override
        public long getItemId(int pos) {
            // Every row reports id 0; BaseAdapter's default hasStableIds of false tells ListView
            // not to rely on ids.
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            return resolveItemViewType(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getItemView(position, convertView, parent);
        }

        @Override
        public int getViewTypeCount() {
            return countViewTypes();
        }
    };

    // switch sort category
    private View.OnClickListener sortClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A click is ignored with a notice during a load. An unrecognised view id falls back
            // to method 0. Only a real change updates the tabs and reloads, so tapping the active
            // tab does nothing.
            if (site.isLoadingInProgress()) {
                OmniApp.makeSnackbarFromResource(listView, StringResourceIds.webgif_loaderror_loading_inprogress, true);
                return;
            }

            int id = view.getId();
            int currentSortMethod = site.getCurrentListSortMethod();
            int newSortMethod = 0;
            if (id == ViewIds.reddit_list_header_0)
                newSortMethod = 0;
            else if (id == ViewIds.reddit_list_header_1)
                newSortMethod = 1;
            else if (id == ViewIds.reddit_list_header_2)
                newSortMethod = 2;

            if (currentSortMethod != newSortMethod) {
                site.setCurrentListSortMethod(newSortMethod);
                updateSortHeaders();
                OmniApp.crashlyticsLog("Change Reddit Category");
                refreshList();
            }
        }
    };

    /**
     * Kept in each row's view tag. bind swaps in the current link on recycling, so the touch and
     * key handlers always act on the row's current gif.
     */
    private class RedditItemViewHolder implements View.OnTouchListener, View.OnKeyListener {
        @SuppressLint("ClickableViewAccessibility")
        RedditItemViewHolder(View item) {
            this.itemView = item;
            scoreText = (TextView) itemView.findViewById(ViewIds.reddit_list_item_score_val);
            titleText = (TextView) itemView.findViewById(ViewIds.reddit_list_item_content_title);
            authorText = (TextView) itemView.findViewById(ViewIds.reddit_list_item_content_author);
            commentsText = (TextView) itemView.findViewById(ViewIds.reddit_list_item_content_comments);
            // The comment count is underlined to read as a link; it has its own touch and key
            // listeners that open the comments.
            commentsText.setPaintFlags(commentsText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            thumbnailView = (ImageView) itemView.findViewById(ViewIds.reddit_list_item_thumbnail);
            extraFlagView = (ImageView) itemView.findViewById(ViewIds.reddit_list_item_extra_flag);
            domainText = (TextView) itemView.findViewById(ViewIds.reddit_list_item_domain);

            // touch handling for the comments link and the whole item
            commentsText.setOnTouchListener(this);
            this.itemView.setOnTouchListener(this);
            // key listeners for keyboard / DPad activation
            commentsText.setOnKeyListener(this);
            // Key listeners sit on the comments text and the thumbnail, so Enter or DPad centre
            // acts on whichever of the two has focus.
            thumbnailView.setOnKeyListener(this);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        private void showPressFeedback(float x, float y) {
            // Below Lollipop, the row takes the focused background colour. From Lollipop on, the
            // background must be a RippleDrawable; the ripple starts at the touch point with the
            // pressed and enabled states.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                itemView.setBackgroundColor(getResources().getColor(ColorRes.focusable_item_bg_focused));
            else {
                RippleDrawable drawable = (RippleDrawable) itemView.getBackground();
                drawable.setHotspot(x, y);
                drawable.setState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled});
            }
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        private void clearPressFeedback() {
            // Undoes showPressFeedback: the normal colour below Lollipop, or an empty state set
            // that releases the ripple.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                itemView.setBackgroundColor(getResources().getColor(ColorRes.focusable_item_bg_normal));
            else {
                RippleDrawable drawable = (RippleDrawable) itemView.getBackground();
                drawable.setState(new int[]{});
            }
        }

        void bind(RedditWebGif iGif) {
            gif = iGif;
            // bind ui
            Link redditInfo = iGif.RedditLinkInfo;
            // set contents
            scoreText.setText(String.format("%d", redditInfo.score));
            titleText.setText(redditInfo.title);
            String timeAgo = StringUtils.formatTimeAgo(redditInfo.created_utc);
            String publisher = redditInfo.author;
            authorText.setText(String.format("%s ago by %s", timeAgo, publisher));
            int comments = redditInfo.num_comments;
            // Only counts above 1 take the plural label.
            commentsText.setText(String.format("%d %s", comments, comments > 1 ? "Comments" : "Comment"));

            domainText.setText(iGif.Domain);

            // A nonzero thumbnailRes uses a bundled drawable. Otherwise Glide loads the thumbnail
            // URL and shows the reddit default image while loading and on failure.
            if (iGif.thumbnailRes != 0) {
                thumbnailView.setImageResource(iGif.thumbnailRes);
            } else {
                Glide.with(thumbnailView)
                        .load(iGif.getThumbnailUrl())
                        .placeholder(DrawableIds.reddit_default)
                        .error(DrawableIds.reddit_default)
                        .into(thumbnailView);
            }

            // if this is gif set flag, else if this is video set flag
            if (gif.Url.endsWith(".gif")) {
                extraFlagView.setVisibility(View.VISIBLE);
                extraFlagView.setImageResource(DrawableIds.ic_gif_small);
            } else if (gif.Url.endsWith(".jpg") || gif.Url.endsWith(".png")) {
                extraFlagView.setVisibility(View.VISIBLE);
                extraFlagView.setImageResource(DrawableIds.vic_menu_picture_frame);
            } else {
                extraFlagView.setVisibility(View.VISIBLE); // always present an extra icon
                // Links the site recognises as playable video get the video icon.
                if (site.isSupportedVideoLink(redditInfo))
                    extraFlagView.setImageResource(DrawableIds.ic_video_small);
                else // general web link - not directly playable - highlight it
                    extraFlagView.setImageResource(DrawableIds.vic_menu_open_in_new);
            }
        }

        @Override
        public boolean onKey(View view, int actionId, KeyEvent keyEvent) {
            // Despite its name, actionId carries the key code. Enter or DPad centre acts on key
            // down only, opening the comments or the link depending on which child sent the key;
            // the key up and all other keys return false.
            boolean handled = false;
            // event comes from physical keyboard
            if (actionId == KeyEvent.KEYCODE_ENTER || actionId == KeyEvent.KEYCODE_DPAD_CENTER) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    int sub_item_id = view.getId();
                    if (sub_item_id == ViewIds.reddit_list_item_content_comments) {
                        openComments(gif);
                    } else if (sub_item_id == ViewIds.reddit_list_item_thumbnail) {
                        openGif(gif);
                    }
                    handled = true;
                }
            }
            return handled;
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Down on the row shows the press at the touch point; down on the comments text shows
            // nothing. Up on the comments text opens the comments, and up anywhere else opens the
            // link and clears the press. When the list takes over a scroll, the row receives
            // ACTION_CANCEL, which only clears the press. Every event is consumed by returning
            // true.
            int sub_item_id = view.getId();
            int action = motionEvent.getAction();
            // press effect is shown only for the list item itself, not for the comments link
            if (ViewIds.reddit_list_item_content_comments != sub_item_id && action == MotionEvent.ACTION_DOWN) {
                showPressFeedback(motionEvent.getX(), motionEvent.getY());
            } else if (action == MotionEvent.ACTION_UP) {
                if (ViewIds.reddit_list_item_content_comments == sub_item_id) {
                    openComments(gif);
                } else {
                    openGif(gif);
                    clearPressFeedback();
                }
            } else if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_OUTSIDE) {
                clearPressFeedback();
            }

            return true;
        }

        private View itemView;
        private TextView scoreText;
        private TextView titleText;
        private TextView authorText;
        private TextView commentsText;
        private ImageView thumbnailView;
        private ImageView extraFlagView;
        private TextView domainText;
        private RedditWebGif gif;
    }
}
