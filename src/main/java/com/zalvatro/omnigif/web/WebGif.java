/*
 * Holds one GIF entry's URL, title, id and thumbnail, and normalizes a blank URL and the title
 * when the object is created. Equality compares URLs alone, and a static counter tracks instances
 * that have not been finalized.
 */
package com.zalvatro.omnigif.web;

import app.download.StringUtils;

public class WebGif
{
	public static int INSTANCE_COUNT = 0;

	public String Url;
	public String Type;
	public String Title;
	public String SavedPath;
	public boolean needParseUrl = false;
	public String ID;
	private String Thumbnail;

	public WebGif(String url, String title)
	{
		Type = "gif";

		INSTANCE_COUNT++;

		// A null or blank url becomes "non-existent.gif", so Url is non-null after any constructor
		// runs.
		if (url == null || url.trim().isEmpty())
		{
			Url = "non-existent.gif";
		}
		else
		{
			Url = url;
		}

		Title = (title != null) ? title.replace("\n", " ") : "";

		Title = StringUtils.unescapeHtml(Title);
	}

	public WebGif(String url, String title, String thumbnail, String id)
	{
		this(url, title);
		Thumbnail = thumbnail;
		ID = id;
	}


	@Override
	public boolean equals(Object o)
	{
		// The argument must be a WebGif or null; any other type makes the cast throw
		// ClassCastException.
		WebGif gif = (WebGif) o;
		return (gif != null && gif.Url != null && gif.Url.equals(this.Url));
	}

	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
		INSTANCE_COUNT--;
	}

	public String getThumbnailUrl()
	{
		return (Thumbnail != null && !Thumbnail.isEmpty()) ? Thumbnail : Url;
	}
}
