/*
 * Base for views that browse a GIF website. It owns the swipe-refresh layout, a footer with a load
 * button and spinner, and a loader that shows a single GIF and is created on first use. The site
 * reports results as Messages to two Handlers, with arg1 the count and arg2 the status, where 0 is
 * success and anything else an error; each handler calls a subclass hook, then resets the footer
 * or the refresh spinner. start must follow construction: it sets up the adapter, adds the layout
 * to the container, starts the site and loads a first page if the site is empty.
 */
package com.zalvatro.omnigif;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalvatro.omnigif.web.GifWebSite;
import com.zalvatro.omnigif.web.WebGif;

import app.download.Analytics;

public abstract class SiteExploreView implements SwipeRefreshLayout.OnRefreshListener
{
	protected LicenseCheckActivity host;
	private ViewGroup container;

	GifWebSite site;
	private SwipeRefreshLayout refreshLayout;
	private WebGifDownloadView loader;

	@SuppressLint("InflateParams")
	SiteExploreView(LicenseCheckActivity host, ViewGroup container, GifWebSite site)
	{
		this.host = host;
		this.container = container;
		this.site = site;

		// Called from this constructor, before subclass fields are initialised, so overrides must
		// not depend on their own fields.
		refreshLayout = createRefreshLayout();
		refreshLayout.setColorSchemeResources(
				ColorRes.ptr_color1,
				ColorRes.ptr_color2,
				ColorRes.ptr_color3,
				ColorRes.ptr_color4);
		refreshLayout.setOnRefreshListener(this);

		// The handlers hold the explorer until destroy unsets these listeners.
		site.setOnGifLoadedListener(new LoadHandler(this));
		site.setOnGifRefreshedListener(new RefreshHandler(this));

		footerView = getActivity().getLayoutInflater().inflate(LayoutIds.loading_footer, null);
		footerView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v){}
		});
		loadButton = footerView.findViewById(ViewIds.loading_footer_load_button);
		progressView = footerView.findViewById(ViewIds.loading_footer_progress);
		loadButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				loadMore();
			}
		});
		spinAnimation = AnimationUtils.loadAnimation(host, AnimResources.rotate);
	}

	private boolean destroyed;


	static private class ExplorerHandler extends Handler
	{
		SiteExploreView explorer;

		ExplorerHandler(SiteExploreView explorer)
		{
			this.explorer = explorer;
		}
	}

	static private class LoadHandler extends ExplorerHandler
	{
		LoadHandler(SiteExploreView explorer)
		{
			super(explorer);
		}

		@Override
		public void handleMessage(Message msg)
		{
			int numLoaded = msg.arg1, status = msg.arg2;
			// Status 0 means success; any other value goes to onLoadError.
			if(status == 0)
				explorer.onGifsLoaded(numLoaded);
			else
				explorer.onLoadError(msg, status);
			// The footer goes back to the load button whether the load succeeded or failed.
			explorer.hideLoading();
		}
	}

	static private class RefreshHandler extends ExplorerHandler
	{
		RefreshHandler(SiteExploreView explorer)
		{
			super(explorer);
		}

		@Override
		public void handleMessage(Message msg)
		{
			int numRefreshed = msg.arg1, status = msg.arg2;
			if(status == 0)
				explorer.onGifsRefreshed(numRefreshed);
			else
				explorer.onLoadError(msg, status);
			explorer.onRefreshFinished();
		}
	}

	private void showLoadButton()
	{
		loadButton.setVisibility(View.VISIBLE);
		loadButton.requestFocus();
		progressView.clearAnimation();
		progressView.setVisibility(View.INVISIBLE);
	}

	private void ensureLoader()
	{
		// Created only on the first showGif, so loader stays null until a GIF is opened.
		if(loader == null)
			loader = OmniApp.getInstance().createWebGifPlayer((LicenseCheckActivity)this.getActivity(), site, container, this);
	}

	/**
	 * Example: -1 gives the last-page message, -2 the load-in-progress one, and any other value
	 * such as -3 the unknown-error one.
	 */
	private int errorMessageFor(int status)
	{
		switch(status)
		{
			case -1:
				return StringResourceIds.webgif_loaderror_already_lastpage;
			case -2:
				return StringResourceIds.webgif_loaderror_loading_inprogress;
			default:
				return StringResourceIds.webgif_loaderror_unknown;
		}
	}


	View footerView;
	private View loadButton;
	private View progressView;
	private Animation spinAnimation;

	private void showLoading()
	{
		loadButton.setVisibility(View.INVISIBLE);
		progressView.setVisibility(View.VISIBLE);
		progressView.startAnimation(spinAnimation);
		progressView.requestFocus();
	}
	
	void showGif(WebGif gif)
	{
		ensureLoader();
		loader.begin(gif);
	}

	final void onGifsUpdated()
	{
		notifyDataChanged();
	}

	@Override
	public void onRefresh()
	{
		site.refreshNewGifs();
	}

	protected abstract SwipeRefreshLayout createRefreshLayout();

	public final void destroy()
	{
		// Set first so error messages that arrive later are dropped by onLoadError.
		destroyed = true;
		pauseAll();
		site.suspend();
		site.setOnGifLoadedListener(null);
		site.setOnGifRefreshedListener(null);
		showLoadButton();
		container.removeView(getRefreshLayout());
		if(loader != null)
			loader.remove();
	}

	protected Activity getActivity()
	{
		return host;
	}

	protected abstract int getGifsPerScreen();

	protected Resources getResources()
	{
		return host.getResources();
	}

	View getRefreshLayout()
	{
		return refreshLayout;
	}

	protected void onLoadError(Message msg, int status)
	{
		if(destroyed)
			return;

		refreshLayout.setRefreshing(false);
		// Example: status -404 is at or below -255, so it shows the page-load error and logs the
		// link from msg.obj, which must be a String or null; status -1 goes through
		// errorMessageFor.
		int errMsg = status <= -255
				? StringResourceIds.err_load_webpage
				: errorMessageFor(status);
		if(status <= -255)
		{
			String link = msg.obj != null ? (String)msg.obj : "";
			Analytics.logEvent("GifWebSite", site.info.name, link, null);
		}

		OmniApp.makeSnackbarFromResource(refreshLayout, errMsg, true);
	}

	protected abstract void onGifsLoaded(int count);

	void hideLoading()
	{
		showLoadButton();
	}

	protected abstract void onGifsRefreshed(int count);

	void onRefreshFinished()
	{
		refreshLayout.setRefreshing(false);
	}

	void loadMore()
	{
		// Called from the footer button, from item clicks and from start; the footer switches to
		// the spinner until the load handler resets it.
		site.loadMoreGifs();
		showLoading();
	}

	public boolean onBackPressed()
	{
		// Back hides an open loader and returns true to consume the press; otherwise false lets
		// the host handle it.
		if(loader != null && loader.isShowing())
		{
			loader.hide();
			return true;
		}
		return false;
	}

	public abstract boolean onOptionsItemSelected(MenuItem item);

    public abstract void onConfigurationChanged(Configuration newConfig);

	public abstract void onCreateOptionsMenu(Menu menu, MenuInflater inflater);
	public abstract void onPrepareOptionsMenu(Menu menu);

	protected abstract void pauseAll();

	public abstract void notifyDataChanged();

	protected abstract void setupAdapter();

	public void setRefreshVisible(boolean visible)
	{
		if(visible)
		{
			refreshLayout.setVisibility(View.VISIBLE);
			refreshLayout.requestFocus();
		}
		else
			refreshLayout.setVisibility(View.INVISIBLE);
	}

	/**
	 * The host page resumed with this view open: the list comes back unless the loader still
	 * covers it.
	 */
	public void onResume()
	{
		setRefreshVisible(loader == null || !loader.isShowing());
	}

	public final void start()
	{
		setupAdapter();
		// Index 0 puts the list behind any views already in the container.
		container.addView(getRefreshLayout(), 0);
		site.start();
		// Set after site.start, from the subclass's per-screen estimate.
		site.setNumOfGifsOnScreen(getGifsPerScreen());
		// Only an empty site triggers the first load; items it already holds are shown as they
		// are.
		if(site.getCurrentGifCount() <= 0)
			loadMore();
		notifyDataChanged();
	}
}
