/*
 * Shows the GIFs a web site currently holds as a grid inside a pull-to-refresh layout, with a
 * footer cell after the last GIF. When the site refreshes or loads more, handleRefreshNew and
 * handleLoadingMore tell the adapter to rebuild its cells and nudge the scroll position, or show a
 * snackbar when nothing arrived. onShow must run before any of these handlers or onRefreshDone,
 * because it creates the adapter they notify. Tapping a GIF starts its download, and tapping the
 * footer asks the site for more GIFs.
 */
package com.dalvenor.huangwei.omnigif;

import android.content.res.Configuration;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.a.a.t;
import com.dalvenor.huangwei.omnigif.web.GifWebSite;
import com.dalvenor.huangwei.omnigif.web.WebGif;
import com.dalvenor.huangwei.util.GoogleAnalyticsHelper;
import com.dalvenor.huangwei.widget.FooterGridView;

public class GifWebSiteGenericGridViewExplorer extends GifWebSiteBaseExplorer 
						implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener { 
	private static final String TAG = "GifWebGenericExplorer";

	private FooterGridView mWebGifGridView;
	private WebGifAdapter mGifSiteExploreAdapter;

	public GifWebSiteGenericGridViewExplorer(GifBaseActivity activity,
			ViewGroup groupRoot, GifWebSite site) {
		super(activity, groupRoot, site);

		mWebGifGridView = (FooterGridView)getRootView().findViewById(R.id.web_gif_gridview);
	}

	@Override
	protected SwipeRefreshLayout createRootPullToRefreshLayout() {		
		return (SwipeRefreshLayout)getActivity().getLayoutInflater().
				inflate(R.layout.gif_website_explorer_footergridview, null);
	}
	
	@Override
	protected void onShow() {
		mWebGifGridView.setNumColumns(getResources().getInteger(R.integer.num_of_columns_web_gif_grid));
		// The footer takes the position just after the last GIF, which onItemClick treats as the
		// load-more cell.
		mWebGifGridView.addFooterView(mFooterView);
		mGifSiteExploreAdapter = new WebGifAdapter();

		mWebGifGridView.setAdapter(mGifSiteExploreAdapter);
		mWebGifGridView.setOnItemClickListener(this);
		mWebGifGridView.requestFocus();
	}
	
	@Override
	public void onDestroy() {

	}
	
	@Override
	public void onRefreshDone() {
		mGifSiteExploreAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		mWebGifGridView.setNumColumns(getResources().getInteger(R.integer.num_of_columns_web_gif_grid));
		// The column count can differ after a configuration change, so the site's per-screen GIF
		// count is recomputed from the new value.
		mGifWebSite.setNumOfGifsOnScreen(getNumOfItemsOnScreen());
	}

	@Override
	protected int getNumOfItemsOnScreen() {
		DisplayMetrics dm = getResources().getDisplayMetrics();				
		int numOfColumn = getResources().getInteger(R.integer.num_of_columns_web_gif_grid);		
		// Integer division drops a partly visible row, e.g. a 1920 px tall screen with 300 px
		// items and 3 columns gives 6 rows and 18 GIFs.
		int numOfGifsOnScreen = (dm.heightPixels / getItemHeight()) * numOfColumn;
		
		return numOfGifsOnScreen;
	}

	@Override
	protected int getItemHeight() {
		return (int)getResources().getDimension(R.dimen.web_gif_grid_item_height);
	}
	
	@Override
	protected void handleRefreshNew(int newGifRefreshed) {		
		if(newGifRefreshed > 0) {
			mGifSiteExploreAdapter.notifyDataSetChanged();			
			// Scrolls back one item height, toward the top of the grid.
			mWebGifGridView.smoothScrollBy(-getItemHeight(),0);
			mWebGifGridView.requestFocus();
		}
		else {
			OmniApp.showSnackBarMsg(mWebGifGridView, R.string.no_new_gif_refreshed, true);
		}
	}
	
	@Override
	protected void handleLoadingMore(int loadedGifCount) {
		if(loadedGifCount > 0) {
			// Read before notifyDataSetChanged, so this holds the grid's count from before the new
			// GIFs were added.
			int firstVisiblePosition = mWebGifGridView.getCount();									
			mGifSiteExploreAdapter.notifyDataSetChanged();
			
			// Scrolls forward one row only if the old count already filled a screen, e.g. with 18
			// per screen an old count of 20 scrolls and 10 does not.
			if(firstVisiblePosition >= getNumOfItemsOnScreen()){
				mWebGifGridView.smoothScrollBy(getItemHeight(),0);
			}
			mWebGifGridView.requestFocus();
		}
		else {
			GoogleAnalyticsHelper.reportEvent("GifWebSite", 
					mGifWebSite.info.name,
					"No Gif loaded", null);
			
			OmniApp.showSnackBarMsg(mWebGifGridView, R.string.no_more_gif_loaded_try_again, true);
		}
	}	

	private class WebGifAdapter extends BaseAdapter 
	{
		@Override
		public int getCount() {
			// With no site the grid has no GIF cells, only the footer.
			return (mGifWebSite == null) ? 0 : mGifWebSite.getCurrentGifCount();
		}

		@Override
		public Object getItem(int position) {
			// No item or id objects are supplied, so onItemClick reads GIFs from the site by
			// position.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View gridItemView, ViewGroup parent) {	
			// Reuses a recycled cell view when one is passed in, and inflates a new one only
			// otherwise.
			if(gridItemView == null) {
				gridItemView = getActivity().getLayoutInflater().inflate(
						R.layout.web_gif_item, null);
			}			
			
			// The holder is kept in the view's tag, so its child lookups are done once per cell
			// view rather than on every bind.
			WebGifItemViewHolder viewHolder = (WebGifItemViewHolder)gridItemView.getTag();
			if(viewHolder == null) {				
				viewHolder = new WebGifItemViewHolder(gridItemView);
				gridItemView.setTag(viewHolder);
			}
			
			WebGif gif = mGifWebSite.getWebGif(position);
			viewHolder.setWebGifItemViewInfo(gif);	
			// Every cell gets the same fixed height, which is the height getNumOfItemsOnScreen
			// divides by.
			gridItemView.setLayoutParams(new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, getItemHeight()));
			return gridItemView;
		}
	}
	
	private class WebGifItemViewHolder {

		private View mWebGifItemView;
		private TextView mTitle;
		private ImageView mImage;
		
		public WebGifItemViewHolder(View gifItemView) {
			mWebGifItemView = gifItemView;
		}		
		
		/**
		 * Looked up on first use and then cached; this returns null if the layout lacks the id,
		 * and setWebGifItemViewInfo logs that case.
		 */
		public TextView getTitleView() {
			if(mTitle == null) {
				mTitle = ((TextView)mWebGifItemView.findViewById(R.id.web_gif_item_text));
			}
			return mTitle;
		}
		
		public ImageView getImageView() {
			if(mImage == null) {
				mImage = ((ImageView)mWebGifItemView.findViewById(R.id.web_gif_item_image));
			}
			return mImage;
		}
		
		public void setWebGifItemViewInfo(WebGif gif) {	
			TextView title = getTitleView();
			if(title != null) {				
				// A blank or whitespace-only title is hidden with INVISIBLE, which keeps its space
				// so cells stay the same height.
				if(gif.Title.trim().isEmpty()) {
					title.setVisibility(View.INVISIBLE);
				}else {
					title.setVisibility(View.VISIBLE);
					title.setText(gif.Title);
				}
			} else {
				Log.e(TAG,"WebGifItemView title TextView is null!");
			}
			
			ImageView image = getImageView();
			if(image != null) {
				// load thumbnail with placeholder and error images
				t.a(mActivity).a(gif.getThumbnailUrl())
					.a(R.drawable.file_type_gif)
					.b(R.drawable.ic_error_image)
					.c().a(image);
			} else {
				Log.e(TAG,"WebGifItemView gif ImageView is null!");
			}
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapter, View itemView, int position,
			long id) {
		// Positions at or past the GIF count belong to the footer.
		if(position >= mGifWebSite.getCurrentGifCount()) {
			loadMoreGifFromCurrentWebSite();
		}else {
			startDownload(mGifWebSite.getWebGif(position));
		}		
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}
}
