/*
 * Wraps a Reddit link as a WebGif, keeping the link and its domain and writing the cleaned title
 * back onto the link.
 */
package com.zalvatro.omnigif.web;

import com.zalvatro.omnigif.web.reddit.Link;

public class RedditWebGif extends WebGif
{
	public String Domain;
	public Link RedditLinkInfo;
	public int thumbnailRes;

	public RedditWebGif(String url, String title, String thumbnailUrl, String id, Link redditLinkInfo)
	{
		super(url, title, thumbnailUrl, id);
		redditLinkInfo.title = Title;
		this.Domain = redditLinkInfo.domain;
		this.RedditLinkInfo = redditLinkInfo;
	}


}
