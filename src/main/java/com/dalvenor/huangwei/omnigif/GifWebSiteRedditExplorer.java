/*
 * Shows a Reddit site's links in a ListView, with a header of three sort-method labels and a
 * footer, and opens a link or its comment page when the user taps or presses Enter. The adapter
 * reads all its rows straight from mRedditWebSite, and each row is bound through a view holder
 * that handles touch and keys. openGifItem picks the action for a link: URLs and domains it
 * recognises are passed to startDownload, and all other links open in WebViewActivity. The non-GIF
 * link setting is kept both in OmniApp and on the site object. Changing the sort method or that
 * setting goes through clearAndReload, which empties the loaded list, starts a new load and
 * refreshes the menu.
 */
package com.dalvenor.huangwei.omnigif;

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
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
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

import com.a.a.t;
import com.dalvenor.huangwei.omnigif.web.RedditWebGif;
import com.dalvenor.huangwei.omnigif.web.RedditWebSite;
import com.dalvenor.huangwei.omnigif.web.reddit.Link;
import com.dalvenor.huangwei.util.GoogleAnalyticsHelper;
import com.dalvenor.huangwei.util.StringUtils;

/**
 * Explorer for a Reddit web site: shows its links in a list with sort-method headers
 * and handles opening links and their comments.
 */
@SuppressLint("DefaultLocale, InflateParams")
public class GifWebSiteRedditExplorer extends GifWebSiteBaseExplorer implements AdapterView.OnItemClickListener {
    //region fields

    protected RedditWebSite mRedditWebSite;
    /**
     * Gets its adapter only in onShow; the header and footer are attached in the constructor,
     * before that.
     */
    protected ListView mListView;
    //endregion

    //region inner view components
    private TextView[] mRedditHeaderTextViews = new TextView[3];
    //endregion

    public GifWebSiteRedditExplorer(GifBaseActivity a, ViewGroup containerViewGroup, RedditWebSite redditWebSite, boolean showFilterReminder) {
        // The non-GIF setting is copied from the app-wide value onto the site before anything is
        // loaded, so the first load already uses it.
        super(a, containerViewGroup, redditWebSite);
        mRedditWebSite = redditWebSite;

        boolean nonGifEnabled = OmniApp.getRedditNonGifLinkEnabled();
        mRedditWebSite.setNonGifLinkEnabled(nonGifEnabled);

        // The reminder appears only when non-GIF links are off and the caller asks for it.
        if (!nonGifEnabled && showFilterReminder) {
            showFilterReminder();
        }

        mListView = (ListView) super.getRootView().findViewById(R.id.web_gif_listview);
        mListView.setOnItemClickListener(this);
        mListView.addFooterView(mFooterView);
        // Lets the comments text and the thumbnail inside a row take focus, so their key listeners
        // can receive Enter and D-pad center.
        mListView.setItemsCanFocus(true);

        //region Header View
        View listHeader = super.getActivity().getLayoutInflater().inflate(R.layout.reddit_link_list_header, null);
        mListView.addHeaderView(listHeader);

        mRedditHeaderTextViews[0] = (TextView) listHeader.findViewById(R.id.reddit_list_header_0);
        mRedditHeaderTextViews[1] = (TextView) listHeader.findViewById(R.id.reddit_list_header_1);
        mRedditHeaderTextViews[2] = (TextView) listHeader.findViewById(R.id.reddit_list_header_2);
        // Label i stands for sort method i, the same index the header click listener passes to
        // setCurrentListSortMethod. The loop reads the first three entries of
        // RedditListSortMethods.
        for (int i = 0; i < 3; i++) {
            mRedditHeaderTextViews[i].setText(RedditWebSite.RedditListSortMethods[i].toUpperCase());
            mRedditHeaderTextViews[i].setOnClickListener(mOnClickChangeRedditListSortType);
        }
        // Bolds and highlights the label of the site's current sort method.
        resetListHeader();
        //endregion
    }

    //region UI view and methods that need override

    private void showFilterReminder() {
        new AlertDialog.Builder(getActivity()).setTitle(R.string.attention).setMessage(
                R.string.reddit_link_disable_filter_reminder)
                .setNeutralButton(R.string.ok, null).create().show();
    }

    @Override
    protected SwipeRefreshLayout createRootPullToRefreshLayout() {
        // Inflated with a null parent, so the root view gets no layout params from a container
        // here.
        return (SwipeRefreshLayout) super.getActivity().getLayoutInflater().inflate(
                R.layout.gif_website_explorer_headerfooterlistview, null);
    }

    @Override
    public void onShow() {
        mListView.setAdapter(mRedditAdapter);
        mListView.requestFocus();
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onRefreshDone() {
        mRedditAdapter.notifyDataSetChanged();
    }

    @Override
    protected int getItemHeight() {
        return (int) getResources().getDimension(R.dimen.web_gif_list_item_height);
    }

    @Override
    protected int getNumOfItemsOnScreen() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Integer division rounds down: a 1920 px tall screen with 160 px rows gives 12.
        return dm.heightPixels / getItemHeight();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }
    //endregion

    //region handle loading done cases

    @Override
    protected void handleLoadingError(Message msg, int what) {
        super.handleLoadingError(msg, what);
        // Gives focus back to the list after the error is handled, so key navigation keeps
        // working.
        mListView.requestFocus();
    }

    @Override
    protected void handleRefreshNew(int newGifCount) {
        // The new count is not used; the whole content is rebuilt.
        updateContentViews();
        mListView.requestFocus();
    }

    @Override
    protected void handleLoadingMore(int newGifCount) {
        if (newGifCount > 0) {
            // ListView.getCount includes the header and footer rows, so this is the adapter count
            // plus those rows.
            int oldCount = mListView.getCount();
            mRedditAdapter.notifyDataSetChanged();
            mListView.requestFocus();
            // Scrolls by one row height only when the rows already filled the screen before the
            // load, so the new rows come into view.
            if (oldCount >= getNumOfItemsOnScreen()) {
                mListView.smoothScrollBy(getItemHeight(), 0);
            }
        } else {
            GoogleAnalyticsHelper.reportEvent("Reddit", mGifWebSite.info.name, "No Gif loaded", null);
            // With non-GIF links on, the message just suggests trying again; with them off, a
            // separate Reddit notice is shown.
            int msgId = OmniApp.getRedditNonGifLinkEnabled() ?
                    R.string.no_more_gif_loaded_try_again : R.string.reddit_no_gif_loaded_notice;

            OmniApp.showSnackBarMsg(mListView, msgId, true);
        }
    }

    //endregion

    //region ListAdapter implementation

    private String getRedditCommentUrlForItem(RedditWebGif g) {
        return mRedditWebSite.getCommentUrlForItem(g);
    }

    private View.OnClickListener mOnClickChangeRedditListSortType = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A sort change is refused while a load is running, and the user is told why.
            if (mRedditWebSite.isLoadingInProgress()) {
                OmniApp.showSnackBarMsg(mListView, R.string.webgif_loaderror_loading_inprogress, true);
                return;
            }

            final int id = v.getId();
            int curMethod = mRedditWebSite.getCurrentListSortMethod();
            // Stays 0 if the clicked view's id matches none of the three header labels.
            int newMethod = 0;
            switch (id) {
                case R.id.reddit_list_header_0:
                    newMethod = 0;
                    break;
                case R.id.reddit_list_header_1:
                    newMethod = 1;
                    break;
                case R.id.reddit_list_header_2:
                    newMethod = 2;
                    break;
            }
            // Tapping the label that is already selected does nothing, so no reload happens.
            if (curMethod != newMethod) {
                mRedditWebSite.setCurrentListSortMethod(newMethod);
                resetListHeader();
                clearAndReload();
            }
        }
    };

    protected BaseAdapter mRedditAdapter = new BaseAdapter() {
        @Override
        public int getViewTypeCount() {
            return getRedditItemViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            return getRedditItemViewType(position);
        }

        @Override
        public long getItemId(int p) {
            // Every row has the id 0, so row ids cannot tell items apart.
            return 0;
        }

        @Override
        public Object getItem(int p) {
            // Positions here are adapter positions and do not count the list header.
            return mRedditWebSite.getWebGif(p);
        }

        @Override
        public int getCount() {
            return mRedditWebSite.getCurrentGifCount();
        }

        @Override
        public View getView(final int position, View view, final ViewGroup viewGroup) {
            return getRedditListItemView(position, view, viewGroup);
        }
    };

    /**
     * Overridable hook; this class uses one row layout, so the count is 1 and every row has type
     * 0.
     */
    protected int getRedditItemViewTypeCount() {
        return 1;
    }

    protected int getRedditItemViewType(int position) {
        return 0;
    }

    protected View getRedditListItemView(int position, View view, final ViewGroup viewGroup) {
        if (view == null) {
            // Inflated with a null parent, which is why layout params are set on the view below.
            view = super.getActivity().getLayoutInflater().inflate(R.layout.reddit_link_list_item, null);
        }
        // The holder is kept in the view's tag, so a recycled row reuses its holder and listeners
        // instead of looking up its children again.
        RedditLinkListItemViewHolder holder = (RedditLinkListItemViewHolder) view.getTag();
        if (holder == null) {
            holder = new RedditLinkListItemViewHolder(view);
            view.setTag(holder);
        }

        holder.setRedditLinkListItemViewInfo((RedditWebGif) mGifWebSite.getWebGif(position));
        // Makes each row fill the list's width and wrap its content's height, because the inflated
        // view has no params of its own.
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        return view;
    }

    private class RedditLinkListItemViewHolder implements View.OnKeyListener, View.OnTouchListener {
        private View mItemView;
        private ImageView mExtraFlag;
        private TextView mScore;
        private TextView mContentTitle;
        private TextView mContentAuthor;
        private TextView mContentComments;
        private TextView mDomain;
        private ImageView mThumbnail;
        private RedditWebGif mGif;


        @SuppressLint("ClickableViewAccessibility")
        RedditLinkListItemViewHolder(View view) {
            mItemView = view;
            mScore = (TextView) view.findViewById(R.id.reddit_list_item_score_val);
            mContentTitle = (TextView) view.findViewById(R.id.reddit_list_item_content_title);
            mContentAuthor = (TextView) view.findViewById(R.id.reddit_list_item_content_author);
            mContentComments = (TextView) view.findViewById(R.id.reddit_list_item_content_comments);
            // The comment count is underlined because tapping it opens the comment page instead of
            // the link.
            mContentComments.setPaintFlags(mContentComments.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            mThumbnail = (ImageView) view.findViewById(R.id.reddit_list_item_thumbnail);
            mExtraFlag = (ImageView) view.findViewById(R.id.reddit_list_item_extra_flag);
            mDomain = (TextView) view.findViewById(R.id.reddit_list_item_domain);

            // Touches are handled on the whole row and on the comments text; keys are handled on
            // the comments text and the thumbnail.
            mContentComments.setOnTouchListener(this);
            mItemView.setOnTouchListener(this);
            mContentComments.setOnKeyListener(this);
            mThumbnail.setOnKeyListener(this);
        }

        void setRedditLinkListItemViewInfo(RedditWebGif g) {
            mGif = g;
            Link link = g.RedditLinkInfo;
            mScore.setText(String.format("%d", link.score));
            mContentTitle.setText(link.title);
            String friendlyTime = StringUtils.friendlyTimeDisplay(link.created_utc);
            mContentAuthor.setText(String.format("%s ago by %s", friendlyTime, link.author));
            // A count of 1 gives "1 Comment"; any other count, such as 0 or 5, uses the plural
            // "Comments".
            mContentComments.setText(String.format("%d %s", link.num_comments, (link.num_comments != 1) ? "Comments" : "Comment"));
            mDomain.setText(g.Domain);
            // A thumbnailRes of zero means the link has no built-in drawable, so the thumbnail URL
            // is used, with reddit_default as the fallback drawable.
            if (g.thumbnailRes != 0) {
                mThumbnail.setImageResource(g.thumbnailRes);
            } else {
                t.a(mActivity).a(mGif.getThumbnailUrl()).a(R.drawable.reddit_default).b(R.drawable.reddit_default).a(mThumbnail);
            }

            // The flag icon is chosen from the URL ending: .gif, then .jpg or .png, then a video
            // link, and otherwise an open-in-new icon. It is made visible in every branch because
            // recycled rows reuse the view.
            if (mGif.Url.endsWith(".gif")) {
                mExtraFlag.setVisibility(View.VISIBLE);
                mExtraFlag.setImageResource(R.drawable.ic_gif_small);
            } else if (mGif.Url.endsWith(".jpg") || mGif.Url.endsWith(".png")) {
                mExtraFlag.setVisibility(View.VISIBLE);
                mExtraFlag.setImageResource(R.drawable.vic_menu_picture_frame);
            } else {
                mExtraFlag.setVisibility(View.VISIBLE);
                if (mRedditWebSite.isSupportedVideoLink(link)) {
                    mExtraFlag.setImageResource(R.drawable.ic_video_small);
                } else {
                    mExtraFlag.setImageResource(R.drawable.vic_menu_open_in_new);
                }
            }
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        private void setItemBgHighLight(float x, float y) {
            // Before Lollipop a flat focused colour is used; from Lollipop on the row background
            // is cast to RippleDrawable, so the row layout must use a ripple background there.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                mItemView.setBackgroundColor(getResources().getColor(R.color.focusable_item_bg_focused));
            } else {
                RippleDrawable ripple = (RippleDrawable) mItemView.getBackground();
                ripple.setHotspot(x, y);
                // Putting the ripple in the pressed and enabled state, with its hotspot at the
                // touch point, starts the ripple from where the finger landed.
                ripple.setState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled});
            }
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        private void setItemBgNormal() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                mItemView.setBackgroundColor(getResources().getColor(R.color.focusable_item_bg_normal));
            } else {
                RippleDrawable ripple = (RippleDrawable) mItemView.getBackground();
                // An empty state array takes the ripple out of its pressed state.
                ripple.setState(new int[]{});
            }
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int id = v.getId();
            int action = event.getAction();
            // A press on the comments text does not highlight the row; a press anywhere else in
            // the row does.
            if (R.id.reddit_list_item_content_comments != id && action == MotionEvent.ACTION_DOWN) {
                setItemBgHighLight(event.getX(), event.getY());
            } else if (action == MotionEvent.ACTION_UP) {
                if (R.id.reddit_list_item_content_comments == id) { // post comments
                    openGifItemComment(mGif);
                } else { // play the Gif
                    openGifItem(mGif);
                    setItemBgNormal();
                }
            } else if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_OUTSIDE) {
                setItemBgNormal();
            }
            // Every event is consumed, so the whole gesture, including the release that opens the
            // link, is handled here.
            return true;
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Acts only on the key-down of Enter or D-pad center and consumes it. Other keys
            // return false so the list can still move focus.
            if ((keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) && event.getAction() == KeyEvent.ACTION_DOWN) {
                if (v.getId() == R.id.reddit_list_item_content_comments) {
                    openGifItemComment(mGif);
                } else if (v.getId() == R.id.reddit_list_item_thumbnail) {
                    openGifItem(mGif);
                }
                return true;
            }
            return false;
        }
    }
    //endregion

    //region Options menu item clicks
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_reddit_site_options, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem filtermenu = menu.findItem(R.id.menu_reddit_link_filter_toggle);
        // A grey funnel means non-GIF links are shown, which means the filter is off.
        if (OmniApp.getRedditNonGifLinkEnabled()) {
            filtermenu.setIcon(R.drawable.vic_funnel_grey);
        } else {
            filtermenu.setIcon(R.drawable.vic_funnel);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == R.id.menu_reddit_link_filter_toggle) {
            // This is the new state after the toggle: true means the filter turns on and non-GIF
            // links are hidden.
            boolean gifLinkFilterOn = !OmniApp.getRedditNonGifLinkEnabled();
            // Turning the filter on applies at once, but turning it off waits for the user to
            // confirm the warning dialog.
            if (gifLinkFilterOn) {
                OmniApp.setRedditNonGifLinkEnabled(false);
                mRedditWebSite.setNonGifLinkEnabled(false);
                OmniApp.showSnackBarMsg(mListView, R.string.reddit_link_filter_on, true);
                GoogleAnalyticsHelper.reportEvent("Reddit", mGifWebSite.info.name, "FilterOn", null);
                clearAndReload();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.reddit_link_filter_off)
                        .setMessage(R.string.reddit_link_filter_off_warning)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                OmniApp.setRedditNonGifLinkEnabled(true);
                                mRedditWebSite.setNonGifLinkEnabled(true);
                                GoogleAnalyticsHelper.reportEvent("Reddit", mGifWebSite.info.name, "FilterOff", null);
                                clearAndReload();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null);
                builder.create().show();
            }
        } else {
            // Returning false for other menu items leaves them to other handlers.
            result = false;
        }
        return result;
    }

    private void clearAndReload() {
        // The list is emptied before the load starts, so the new results take the place of the old
        // ones instead of being added after them.
        mRedditWebSite.clearAllLoadedGifs();
        loadMoreGifFromCurrentWebSite();
        // Makes the menu be prepared again, so onPrepareOptionsMenu updates the funnel icon to the
        // new setting.
        super.getActivity().invalidateOptionsMenu();
    }

    private void resetListHeader() {
        for (int i = 0; i < 3; i++) {
            // The label for the current sort method is bold with the accent background; the other
            // two are plain.
            if (i == mRedditWebSite.getCurrentListSortMethod()) {
                mRedditHeaderTextViews[i].setTypeface(null, Typeface.BOLD);
                mRedditHeaderTextViews[i].setBackgroundResource(R.drawable.item_bg_selector_accent);
            } else {
                mRedditHeaderTextViews[i].setTypeface(null, Typeface.NORMAL);
                mRedditHeaderTextViews[i].setBackgroundResource(R.drawable.item_bg_selector_normal);
            }
        }
    }

    //endregion

    //region ListView item click handling
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List positions count the header rows: with one header, a tap at position 1 becomes item
        // 0. The footer lands at getCount and is ignored.
        position -= mListView.getHeaderViewsCount();
        if (position < 0 || position >= mRedditAdapter.getCount()) {
            return;
        }
        openGifItem((RedditWebGif) mGifWebSite.getWebGif(position));
    }

    private void openGifItem(RedditWebGif gif) {
        // The URL ending is checked before the domain, so a direct .gif, .jpg or .png link is
        // downloaded whatever site it comes from.
        if (gif.Url.endsWith(".gif")) {
            gif.Type = "gif";
            startDownload(gif);
            return;
        } else if (gif.Url.endsWith(".jpg")) {
            gif.Type = "jpg";
            startDownload(gif);
            return;
        } else if (gif.Url.endsWith(".png")) {
            gif.Type = "png";
            startDownload(gif);
            return;
        } else if (gif.Domain.endsWith("imgur.com")) {
            if (gif.Url.endsWith(".gifv")) {
                // Swaps the last four characters for "mp4", so "a.gifv" becomes "a.mp4". The
                // change stays on the item and is seen by later calls.
                gif.Url = gif.Url.substring(0, gif.Url.length() - 4) + "mp4";
            }
            // An imgur.com link that does not end in mp4 is not returned here and falls through to
            // the web view.
            if (gif.Url.endsWith("mp4")) {
                gif.Type = "mp4";
                startDownload(gif);
                return;
            }
        } else if (gif.Domain.equals("gfycat.com")) {
            // gfycat links are always treated as mp4; needParseUrl is set only when the URL does
            // not already end in mp4.
            gif.needParseUrl = !gif.Url.endsWith("mp4");
            gif.Type = "mp4";
            startDownload(gif);
            return;
        }

        // Any link not handled above opens in WebViewActivity with its title. A failure is
        // reported as an exception instead of being thrown.
        try {
            Intent intent = new Intent(this.getActivity(), WebViewActivity.class);
            intent.setData(Uri.parse(gif.Url));
            intent.putExtra("gif_title", gif.Title);
            getActivity().startActivity(intent);
            GoogleAnalyticsHelper.reportEvent("Reddit", mGifWebSite.info.name, "Open non-Gif link", 0L);
        } catch (Exception e) {
            GoogleAnalyticsHelper.reportException("Reddit open non-GIF link failed : " + e.getMessage(), false);
        }
    }

    private void openGifItemComment(RedditWebGif gif) {
        try {
            // The comment URL comes from the site object; the page opens in the same web view
            // activity as other links.
            String url = getRedditCommentUrlForItem(gif);
            Intent intent = new Intent(this.getActivity(), WebViewActivity.class);
            intent.setData(Uri.parse(url));
            intent.putExtra("gif_title", gif.Title);
            getActivity().startActivity(intent);
            GoogleAnalyticsHelper.reportEvent("Reddit", "OpenComments", mGifWebSite.info.name, 0L);
        } catch (Exception e) {
            GoogleAnalyticsHelper.reportException("Reddit open comment failed : " + e.getMessage(), false);
        }
    }
    //endregion
}
