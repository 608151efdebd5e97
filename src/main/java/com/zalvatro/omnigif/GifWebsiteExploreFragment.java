/*
 * Shows the list of GIF websites held in GifWebSiteFactory's shared static list, and swaps the
 * list for a site explorer view when an entry is tapped. The adapter reads
 * GifWebSiteFactory.GifWebSiteListItems directly, and the fragment registers as the factory's
 * change listener while its view exists so rows redraw when entries change. Whether siteRootView
 * is VISIBLE is the state that decides if menu, configuration, resume and back events go to
 * siteView; back navigation restores the list. Adding a site runs a terms dialog, then a type
 * chooser that starts a wizard activity, while deleting removes the entry from saved local info
 * and from the factory.
 */
package com.zalvatro.omnigif;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.zalvatro.omnigif.data.GifLocalSavedInfo;
import com.zalvatro.omnigif.web.GifWebSite;
import com.zalvatro.omnigif.web.GifWebSiteFactory;
import com.zalvatro.omnigif.web.GifWebSiteFactory.GifWebSiteListChangedListener;
import com.zalvatro.omnigif.web.GifWebSiteFactory.GifWebSiteListItem;
import com.zalvatro.omnigif.web.RedditWebSite;

import app.download.StringUtils;

/**
 * Both the fragment layout and the list rows are inflated with a null parent, which is what this
 * lint suppression covers.
 */
@SuppressLint("InflateParams")
public class GifWebsiteExploreFragment extends BaseGifFragment implements AdapterView.OnItemClickListener, GifWebSiteListChangedListener, AdapterView.OnItemLongClickListener {

    /**
     * Set to INVISIBLE while a site is open and back to VISIBLE when it closes.
     */
    private ListView siteListView;

    /**
     * Container the explorer view is built into; its visibility marks whether a site is open.
     */
    private ViewGroup siteRootView;

    /**
     * Created in openSite and destroyed on back, but it stays assigned afterwards, so checks also
     * test siteRootView visibility.
     */
    private SiteExploreView siteView;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded only while a site is on screen.
        if (isSiteViewActive())
            siteView.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The fragment's own menu is inflated first, then an open site adds its items to the same
        // menu.
        inflater.inflate(MenuIds.menu_gif_site_explorer, menu);
        if (isSiteViewActive()) {
            siteView.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        View ret = inflater.inflate(LayoutIds.fragment_gif_websites_explore, null);

        siteListView = (ListView)ret.findViewById(ViewIds.listview_gif_websites);
        siteListView.setAdapter(siteAdapter);
        siteListView.setOnItemClickListener(this);
        siteListView.setOnItemLongClickListener(this);
        // Paired with clearing the listener in onDestroyView, so the factory stops calling this
        // fragment once its views are gone.
        GifWebSiteFactory.setGifWebSiteListChangedListener(this);
        siteRootView = (ViewGroup)ret.findViewById(ViewIds.view_root_site_explore);

        return ret;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (siteView != null)
            siteView.destroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        GifWebSiteFactory.setGifWebSiteListChangedListener(null);
    }

    @Override
    public void onGifWebSiteListChanged() {
        // The adapter has no copy of the data, so notifying is enough to redraw with the factory's
        // current list.
        siteAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        openSite(position);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {

        // No header views are added, so the list position is used directly as the index into the
        // factory list.
        GifWebSiteListItem item = GifWebSiteFactory.GifWebSiteListItems.get(position);

        // Built-in sites cannot be deleted; returning false leaves the long press unconsumed.
        if (item.isBuiltIn)
            return false;

        confirmDeleteSite(item);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // An open site gets the first chance to handle the item before the fragment's own items.
        if (isSiteViewActive() && siteView.onOptionsItemSelected(item))
            return true;

        if (item.getItemId() == ViewIds.menu_item_about_gif_site) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("DISCLAIMER");
            // The disclaimer text is read from a raw resource rather than a string resource.
            builder.setMessage(StringUtils.readRawResource(getActivity(), RawResourceIds.about_gif_site));
            builder.setPositiveButton(StringResourceIds.close, null);
            builder.create().show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if (isSiteViewActive()) {
            siteView.onPrepareOptionsMenu(menu);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // In list mode the tab, menu and title are restored; in site mode the site's name is shown
        // and the explorer is resumed.
        if (!isSiteRootVisible()) {
            setTabIndex(DrawableIds.vic_menu_add);
            setShowMenu(true);
            setTitleRes(StringResourceIds.internet_explore);
        } else {

            //Title
            setTitle(siteView.site.info.name);

            siteView.onResume();
        }
    }

    @Override
    public boolean canGoBack() {
        if (isSiteRootVisible()) {
            // If the explorer handles back itself, the fragment stays on the site.
            if (siteView.onBackPressed())
                return true;

            // Otherwise the site is closed: the root is hidden, the explorer destroyed, the list
            // shown again and the title reset; returning true reports that back was handled.
            siteRootView.setVisibility(View.INVISIBLE);
            siteView.destroy();
            siteListView.setVisibility(View.VISIBLE);
            siteListView.requestFocus();
            AppCompatActivity activity = (AppCompatActivity)getActivity();
            setTitleRes(StringResourceIds.internet_explore);
            // Rebuilding the menu drops the items the site view added in onCreateOptionsMenu.
            activity.supportInvalidateOptionsMenu();

            setShowMenu(true);
            return true;
        }
        else {
            return super.canGoBack();
        }
    }

    @Override
    public void onPageShown() {
        // Showing the page opens the terms dialog; accepting it leads into the add-site type
        // chooser.
        showTermsDialog();
    }

    private BaseAdapter siteAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return GifWebSiteFactory.GifWebSiteListItems.size();
        }

        @Override
        public Object getItem(int i) {
            return GifWebSiteFactory.GifWebSiteListItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Rows have no stable ids, so every row reports -1.
            return -1;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            // View holder pattern: the three child views are looked up once per inflated row and
            // cached in its tag.
            if (view == null) {
                view = getActivity().getLayoutInflater().inflate(LayoutIds.gif_website_list_item, null);

                SiteItemViewHolder holder = new SiteItemViewHolder();
                holder.nameView     = (TextView) view.findViewById(ViewIds.gif_website_item_name);
                holder.opIndicatorView = (ImageView) view.findViewById(ViewIds.gif_website_item_op_indicator);
                holder.iconView = (ImageView) view.findViewById(ViewIds.gif_website_item_icon);
                view.setTag(holder);
            }

            SiteItemViewHolder holder = (SiteItemViewHolder) view.getTag();

            GifWebSiteListItem item = (GifWebSiteListItem) getItem(i);
            holder.nameView.setText(item.toString());
            // Rows are recycled, so both branches set the indicator visibility and the icon;
            // built-in rows hide the delete indicator, user-added rows show it and share one click
            // listener.
            if (item.isBuiltIn) {
                holder.opIndicatorView.setVisibility(View.INVISIBLE);
                holder.iconView.setImageResource(DrawableIds.vic_globe_blue);
            }
            else {
                holder.opIndicatorView.setVisibility(View.VISIBLE);
                holder.opIndicatorView.setOnClickListener(itemIndicatorClickListener);
                holder.iconView.setImageResource(DrawableIds.vic_globe_point);
            }

            return view;
        }
    };

    private View.OnClickListener itemIndicatorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // This relies on the indicator being a direct child of the row's root view, which
            // getPositionForView maps back to the list position.
            int position = siteListView.getPositionForView((View) view.getParent());
            GifWebSiteListItem item = GifWebSiteFactory.GifWebSiteListItems.get(position);
            GifWebsiteExploreFragment.this.confirmDeleteSite(item);
        }
    };

    private boolean isSiteViewActive() {
        // Unlike isSiteRootVisible, this also requires siteView to exist before anything is
        // forwarded to it.
        return siteView != null && siteRootView != null && (siteRootView.getVisibility() == View.VISIBLE);
    }


    private boolean isSiteRootVisible() {
        return siteRootView != null && siteRootView.getVisibility() == View.VISIBLE;
    }

    private void showTermsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        View dialogView = this.getActivity().getLayoutInflater().inflate(LayoutIds.web_site_add_agreement, null);

        builder.setTitle("Term of use");
        builder.setView(dialogView);
        builder.setPositiveButton(StringResourceIds.next_button_label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                GifWebsiteExploreFragment.this.showAddSiteDialog();
            }
        });
        builder.setNegativeButton(StringResourceIds.cancel, null);

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface arg0) {
                // AlertDialog.getButton returns null until the dialog is shown, so the Next button
                // is disabled here; it stays disabled until the checkbox is ticked.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            }
        });

        final CheckBox acceptTerms = (CheckBox)dialogView.findViewById(ViewIds.web_site_add_terms_agree);
        acceptTerms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The button's enabled state simply follows the checkbox, so unticking disables
                // Next again.
                Button nextBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (b)
                    nextBtn.setEnabled(true);
                else
                    nextBtn.setEnabled(false);
            }
        });

        dialog.show();
    }

    private void confirmDeleteSite(final GifWebSiteListItem item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setTitle(StringResourceIds.delete_gif_site);
        builder.setMessage(getString(StringResourceIds.delete_gif_site_confirmation, item.info.name));
        builder.setPositiveButton(StringResourceIds.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Persisted info is updated first, by loading it, removing the site by baseUrl and
                // writing it back, then the entry is removed from the factory list that the
                // adapter reads.
                GifLocalSavedInfo info = GifLocalSavedInfo.loadOrCreate(getActivity());
                info.deleteGifWebSite(item.info.baseUrl);
                info.writeIntoFile(getActivity());

                GifWebSiteFactory.deleteGifWebSite(item.info.baseUrl);
            }
        });
        builder.setNegativeButton(StringResourceIds.cancel, null);
        builder.create().show();
    }

    /**
     * The list is hidden first; the site object is built from the factory by the tapped position.
     */
    private void openSite(int i) {
        siteListView.clearFocus();
        siteListView.setVisibility(View.INVISIBLE);

        GifWebSite site = GifWebSiteFactory.createGifWebSite(i);
        LicenseCheckActivity activity = ( LicenseCheckActivity)getActivity();

        // Reddit sites are recognised by the class name stored in the site info and get a player
        // from OmniApp; every other site gets a GenericSiteExploreView.
        if (site.info.className.equals(RedditWebSite.class.getName())) {
            siteView = OmniApp.getInstance().createRedditPlayer(activity, siteRootView, (RedditWebSite) site, false);
        }
        else {
            siteView = new GenericSiteExploreView(activity, siteRootView, site);
        }
        // The explorer is started before its root becomes visible.
        siteView.start();

        //Title
        setTitle(site.info.name);

        OmniApp.crashlyticsLog("Explore " + site.info.name);

        // From here isSiteViewActive is true, so the menu invalidation below lets
        // onCreateOptionsMenu add the site's items.
        siteRootView.setVisibility(View.VISIBLE);

        //Update menu
        getActivity().invalidateOptionsMenu();
        setShowMenu(false);
    }


    /**
     * Caches a list row's child views so getView avoids repeated findViewById calls.
     */
    private static final class SiteItemViewHolder {

        TextView nameView;

        ImageView opIndicatorView;

        ImageView iconView;
    }

    private void showAddSiteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(StringResourceIds.select_gif_site_type);
        // The chosen option is identified by comparing its text with string resources, so array
        // entries must match those strings exactly: Reddit opens the Reddit wizard, subreddit name
        // opens AddSubredditByNameActivity, and anything else opens the generic wizard.
        builder.setItems(ArrayResources.add_gif_site_options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                String[] options = getResources().getStringArray(ArrayResources.add_gif_site_options);
                if (options[which].equals(getResources().getString(StringResourceIds.site_type_reddit))) {
                    Intent intent = new Intent(GifWebsiteExploreFragment.this.getActivity(), GifWebSiteRedditAddWizardActivity.class);
                    startActivity(intent);
                }
                else if (options[which].equals(getResources().getString(StringResourceIds.site_type_subreddit_name))) {
                    Intent intent = new Intent(getActivity(), AddSubredditByNameActivity.class);
                    startActivity(intent);
                }
                else {
                    Intent intent = new Intent(GifWebsiteExploreFragment.this.getActivity(), GifWebSiteAddWizardActivity.class);
                    // The tumblr extra is added only for the Tumblr option; other generic choices
                    // start the wizard without it.
                    if (options[which].equals(getResources().getString(StringResourceIds.site_type_tumblr)))
                        intent.putExtra("tumblr", true);
                    startActivity(intent);
                }
            }
        });
        builder.create().show();
    }
}
