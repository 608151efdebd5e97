/*
 * Gives the base class the GifBin name, thumbnail URL and a 255-page limit, and maps each
 * thumbnail URL to its full-size gif.
 */
package com.dalvenor.huangwei.omnigif.web;

import com.zalvatro.omnigif.web.PageNumBasedGifWebSite;
import com.zalvatro.omnigif.web.WebGif;

public class GifWebSiteGifBin extends PageNumBasedGifWebSite {
    public final static String NAME = "GifBin.com";
    public final static String BASEURL = "http://www.gifbin.com/thumbs/";
    private final static int GIFBIN_MAXPAGE = 255;

    public GifWebSiteGifBin() {
        super(NAME, BASEURL, GIFBIN_MAXPAGE);
    }

    @Override
    protected WebGif createWebGifFromInfo(String gifTnUrl, String title) {
        // For example, "/ab/tn_x.gif" becomes "/ab/x.gif", then dropping four characters gives
        // "x.gif" on the gif host.
        if (gifTnUrl != null) {
            // Map the thumbnail path to the full-size gif on the gif host
            String gifUrl = "http://a.gifb.in/"
                    + gifTnUrl.replace("/tn_", "/").substring(4);
            return new WebGif(gifUrl, title);
        }
        // A null thumbnail URL gives null, not a WebGif.
        return null;
    }


}
