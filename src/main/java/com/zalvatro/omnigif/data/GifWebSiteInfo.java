package com.zalvatro.omnigif.data;

import java.io.Serializable;

public class GifWebSiteInfo implements Serializable {
    /**
     * Stored in GifLocalSavedInfo's serialized file; changing fields affects reading existing
     * files.
     */
    private static final long serialVersionUID = 1L;
    public String name;

    public String baseUrl;
    public int maxPage = 9999;

    // Tag path to the gif element in which the "src" attribute points to the real gif url.
    public String gifElementSelector = "img[src$=.gif]";

    public String gifElementTag = "img";
    public String gifElementAttrSrcTag = "src";
    public String gifElementAttrTxtTag = "alt";
    public String gifIframeSelector;

    public String className; // Java class name of the parser
    public String filteredUrls[];

    public long createTime;
    public long lastModifyTime;
}
