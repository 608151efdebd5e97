/*
 * Holds an access token with its type, lifetime in seconds and scope, and reports whether it is
 * still usable.
 */
package com.dalvenor.huangwei.omnigif.web.reddit;

public class Oauth {
    public String access_token = "";
    public String token_type = "bearer";
    public int expires_in = 3600;
    public String scope = "*";

    public final long init_time = System.currentTimeMillis();

    /**
     * True only for a non-empty token whose lifetime has not run out; with expires_in 3600, that
     * is until init_time plus 3,600,000 ms, counted from when this object was constructed.
     */
    public boolean isValid(){
        return (access_token!=null)
                && (!access_token.isEmpty())
                && (System.currentTimeMillis() < init_time + expires_in*1000);
    }
}
