/*
 * Holds an access token, its lifetime in seconds and the millisecond clock time it was set, taken
 * at construction and reset by refresh. isValid checks for a non-empty token within the full
 * lifetime, while getExpireMs subtracts a two-minute margin.
 */
package com.zalvatro.omnigif.web.reddit;

public class Oauth {
    public String access_token = "";
    public String refresh_token = "";
    public String token_type = "bearer";
    public int expires_in = 3600;
    public String scope = "read";
    public boolean is_user_credential = false;

    private long init_time = System.currentTimeMillis();

    public long getExpireMs() {
        // Example: with 3600 s and 10 minutes elapsed, this gives 3,600,000 - 600,000 - 120,000 =
        // 2,880,000 ms.
        return (expires_in*1000) - (System.currentTimeMillis() - init_time) - (2*60*1000);
    }

    public boolean isValid() {
        return access_token != null && !access_token.isEmpty()
                && System.currentTimeMillis() < init_time + expires_in*1000;
    }

    public void refresh(String access_token, int expires_in_seconds) {
        this.access_token = access_token;
        this.expires_in = expires_in_seconds;
        this.init_time = System.currentTimeMillis();
    }
}
