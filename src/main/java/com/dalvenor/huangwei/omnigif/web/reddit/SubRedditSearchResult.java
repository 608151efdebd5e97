/*
 * Wraps a SubRedditInfoList and gives indexed access to its entries, plus its after value.
 */
package com.dalvenor.huangwei.omnigif.web.reddit;

public class SubRedditSearchResult {
    String kind;
    SubRedditInfoList data;

    /**
     * Reads data directly, so data must already be set.
     */
    public String getListAfterVal(){
        return data.after;
    }

    /**
     * Returns 0 when data or its children array is missing; use it to bound indexes passed to
     * getSubReddit.
     */
    public int getNumOfSubReddits(){
        return (data==null)?0:((data.children==null) ? 0 : data.children.length);
    }

    /**
     * Index must be in 0 to getNumOfSubReddits() minus 1.
     */
    public SubRedditInfo getSubReddit(int index){
        return data.children[index].data;
    }
}
