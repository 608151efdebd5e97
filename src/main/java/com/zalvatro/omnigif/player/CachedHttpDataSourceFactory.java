/*
 * Builds CachedHttpDataSource instances for ExoPlayer, each with the same user agent, timeouts,
 * redirect policy and optional transfer listener.
 */
package com.zalvatro.omnigif.player;

import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

public final class CachedHttpDataSourceFactory extends HttpDataSource.BaseFactory {
    private final TransferListener listener;
    private final String userAgent;
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;
    private final boolean allowCrossProtocolRedirects;

    public CachedHttpDataSourceFactory(String userAgent, TransferListener listener) {
        // Defaults to 8000 ms connect and read timeouts and no cross-protocol redirects.
        this(userAgent, listener, 8000, 8000, false);
    }

    public CachedHttpDataSourceFactory(String userAgent, TransferListener listener, int connectTimeoutMillis, int readTimeoutMillis, boolean allowCrossProtocolRedirects) {
        this.userAgent = userAgent;
        this.listener = listener;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
    }

    @Override
    protected CachedHttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties) {
        CachedHttpDataSource dataSource = new CachedHttpDataSource(this.userAgent, this.connectTimeoutMillis, this.readTimeoutMillis, this.allowCrossProtocolRedirects, defaultRequestProperties);
        // A null listener is skipped rather than registered.
        if (this.listener != null) {
            dataSource.addTransferListener(this.listener);
        }

        return dataSource;
    }
}
