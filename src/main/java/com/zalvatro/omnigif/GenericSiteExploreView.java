/*
 * Shows a website's GIFs as a grid with a trailing footer, inside the refresh layout and load
 * callbacks supplied by the base explorer. The adapter keeps no list of its own: it reads the
 * count and each item from the site on every call, so new data reaches the grid only through
 * notifyDataSetChanged. Item views are recycled, and each one carries a holder in its tag. The
 * base class reports load and refresh results through onGifsLoaded and onGifsRefreshed, which
 * update the grid, scroll by one row and show a snackbar when nothing arrived.
 */
package com.zalvatro.omnigif;

import android.content.res.Configuration;
import android.graphics.Bitmap;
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

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.zalvatro.omnigif.web.GifWebSite;
import com.zalvatro.omnigif.web.WebGif;
import com.zalvatro.widget.FooterGridView;

import app.download.Analytics;

public class GenericSiteExploreView extends SiteExploreView implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener
{
	private FooterGridView gridView;
	private GifAdapter adapter;


	public GenericSiteExploreView(LicenseCheckActivity host, ViewGroup container, GifWebSite site)
	{
		super(host, container, site);
		// The grid sits inside the layout that the base constructor inflated through
		// createRefreshLayout, so it can only be looked up after super returns.
		gridView = getRefreshLayout().findViewById(ViewIds.web_gif_gridview);
	}

	/**
	 * Stored in each item view's tag, so a recycled view keeps its holder; each child lookup
	 * repeats only until it returns a view.
	 */
	private class GifItemHolder
	{
		private View itemView;

		public GifItemHolder(View itemView)
		{
			this.itemView = itemView;
		}

		private ImageView thumbnailView;
		private TextView titleView;

		public ImageView getThumbnailView()
		{
			if(thumbnailView == null)
				thumbnailView = itemView.findViewById(ViewIds.web_gif_item_image);
			return thumbnailView;
		}

		public TextView getTitleView()
		{
			if(titleView == null)
				titleView = itemView.findViewById(ViewIds.web_gif_item_text);
			return titleView;
		}

		public void bind(WebGif gif)
		{
			TextView title = getTitleView();
			if(title != null)
			{
				// A blank or whitespace-only title makes the text INVISIBLE rather than GONE, so
				// the cell keeps the same layout as titled ones.
				if(gif.Title.trim().isEmpty())
					title.setVisibility(View.INVISIBLE);
				else
				{
					title.setVisibility(View.VISIBLE);
					title.setText(gif.Title);
				}
			}
			else
				Log.e("GifWebGenericExplorer", "WebGifItemView title TextView is null!");
			ImageView thumbnail = getThumbnailView();
			if(thumbnail != null)
			{
				// Loads the thumbnail as a bitmap, showing the GIF file icon while it loads and
				// the error image if the load fails.
				RequestBuilder<Bitmap> request = Glide.with(thumbnail).asBitmap();
				request.load(gif.getThumbnailUrl());
				request.placeholder(DrawableIds.file_type_gif)
						.error(DrawableIds.ic_error_image)
						.into(thumbnail);
			}
			else
				Log.e("GifWebGenericExplorer", "WebGifItemView gif ImageView is null!");
		}
	}


	/**
	 * Item ids are all 0 and getItem returns null; onItemClick works from the position alone.
	 */
	private class GifAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			// With no site the grid is empty.
			return site == null ? 0 : site.getCurrentGifCount();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if(convertView == null)
				convertView = getActivity().getLayoutInflater().inflate(LayoutIds.web_gif_item, null);
			GifItemHolder holder = (GifItemHolder)convertView.getTag();
			if(holder == null)
			{
				holder = new GifItemHolder(convertView);
				convertView.setTag(holder);
			}
			holder.bind(site.getWebGif(position));
			// Fixes every cell at the same height that getGifsPerScreen and the scroll distance
			// use.
			convertView.setLayoutParams(
					new AbsListView.LayoutParams(ViewGroup.LayoutParams. MATCH_PARENT, getItemHeight()));
			return convertView;
		}
	}

	protected int getItemHeight()
	{
		return (int)getResources().getDimension(DimenResources.web_gif_grid_item_height);
	}

	@Override
	protected SwipeRefreshLayout createRefreshLayout()
	{
		return (SwipeRefreshLayout)getActivity().getLayoutInflater().inflate(LayoutIds.gif_website_explorer_footergridview, null);
	}

	@Override
	protected int getGifsPerScreen()
	{
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Whole rows that fit the screen times the column count. Example: 3 columns, 1920 px
		// screen height, 400 px items gives 1920 / 400 = 4 rows, so 12; a partial row is dropped
		// by integer division.
		return getResources().getInteger(IntegerIds.num_of_columns_web_gif_grid) * (dm.heightPixels / getItemHeight());
	}

	@Override
	protected void onGifsLoaded(int count)
	{
		if(count > 0)
		{
			// The count is read before the notify, so it measures the grid before the new items;
			// once the old items filled a screen, the grid scrolls down one row to reveal new
			// ones.
			int before = gridView.getCount();
			adapter.notifyDataSetChanged();
			if(before >= getGifsPerScreen())
				gridView.smoothScrollBy(getItemHeight(), 0);
			gridView.requestFocus();
		}
		else
		{
			// Zero loaded: logs the site name to analytics and tells the user to try again.
			Analytics.logEvent("GifWebSite", site.info.name, "No Gif loaded", null);
			OmniApp.makeSnackbarFromResource(gridView, StringResourceIds.no_more_gif_loaded_try_again, true);
		}
	}

	@Override
	protected void onGifsRefreshed(int count)
	{
		if(count > 0)
		{
			adapter.notifyDataSetChanged();
			// A negative distance scrolls the grid back up by one row.
			gridView.smoothScrollBy(-getItemHeight(), 0);
			gridView.requestFocus();
		}
		else
		{
			OmniApp.makeSnackbarFromResource(gridView, StringResourceIds.no_new_gif_refreshed, true);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Positions at or past the site's count belong to the footer, and a tap there loads more
		// instead of opening a GIF.
		if(position >= site.getCurrentGifCount())
			loadMore();
		else
			showGif(site.getWebGif(position));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// The column count is read again because the integer resource can differ per
		// configuration; the site then gets the new per-screen count.
		gridView.setNumColumns(getResources().getInteger(IntegerIds.num_of_columns_web_gif_grid));
		site.setNumOfGifsOnScreen(getGifsPerScreen());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{

	}

	@Override
	public void pauseAll()
	{
		// do nothing
	}

	@Override
	public void notifyDataChanged()
	{
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void setupAdapter()
	{
		gridView.setNumColumns(getResources().getInteger(IntegerIds.num_of_columns_web_gif_grid));
		gridView.addFooterView(footerView);
		// setupAdapter runs from start, before any load, so the adapter exists when the load
		// callbacks and notifyDataChanged use it.
		adapter = new GifAdapter();
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);
		gridView.requestFocus();
	}
}
