/*
 * Streams one HTTP request at a time for ExoPlayer. open connects with the merged request headers
 * and a Range header, follows cross-protocol redirects itself when allowed, rejects non-2xx
 * replies, and works out how many bytes to skip and to read. read first discards any bytes before
 * the requested position, then reads within the reported length; close shuts the stream and the
 * connection. Calls must come as open, read, close; each open resets the counters, and the
 * BaseDataSource transfer callbacks fire in order.
 */
package com.zalvatro.omnigif.player;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * HTTP data source on {@link HttpURLConnection}. The read state is kept in protected fields so that
 * a subclass can take over reading ({@link #readInternal}) and still count what it reads.
 */
public class BaseHttpDataSource extends BaseDataSource implements HttpDataSource {

    /**
     * Allows up to 21 connections per open: the first request plus 20 redirects.
     */
    private static final int MAX_REDIRECTS = 20;

    private final String userAgent;
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;
    private final boolean allowCrossProtocolRedirects;
    /**
     * May be null; these are applied before this source's own properties, which can override them.
     */
    private final RequestProperties defaultRequestProperties;
    /**
     * Headers set through setRequestProperty, applied to every later open.
     */
    private final RequestProperties requestProperties = new RequestProperties();

    protected DataSpec dataSpec;
    protected HttpURLConnection connection;
    protected InputStream inputStream;
    /**
     * True only between a successful open and close, so transferEnded fires once and only after
     * transferStarted.
     */
    private boolean opened;
    /**
     * Status of the last open; getResponseCode reports -1 whenever there is no connection.
     */
    private int responseCode = -1;

    /** Bytes to skip before the requested position, when the server ignored the range. */
    protected long bytesToSkip;
    /** Bytes to read from the requested position, or {@link C#LENGTH_UNSET}. */
    protected long bytesToRead;
    protected long bytesSkipped;
    protected long bytesRead;

    public BaseHttpDataSource(String userAgent, int connectTimeoutMillis, int readTimeoutMillis,
                              boolean allowCrossProtocolRedirects, RequestProperties defaultRequestProperties) {
        // true marks this as a network source for ExoPlayer's transfer listeners.
        super(true);
        this.userAgent = userAgent;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
        this.defaultRequestProperties = defaultRequestProperties;
    }

    @Override
    public Uri getUri() {
        // After redirects this is the address that answered, not the one requested.
        return connection == null ? null : Uri.parse(connection.getURL().toString());
    }

    @Override
    public int getResponseCode() {
        return connection == null ? -1 : responseCode;
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return connection == null ? Collections.emptyMap() : connection.getHeaderFields();
    }

    @Override
    public void setRequestProperty(String name, String value) {
        requestProperties.set(name, value);
    }

    @Override
    public void clearRequestProperty(String name) {
        requestProperties.remove(name);
    }

    @Override
    public void clearAllRequestProperties() {
        requestProperties.clear();
    }

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSourceException {
        // Counters are reset before connecting, so values from an earlier open do not carry over.
        this.dataSpec = dataSpec;
        bytesRead = 0;
        bytesSkipped = 0;
        transferInitializing(dataSpec);
        try {
            connection = connect(dataSpec);
            // connect has already read this status to check for redirects.
            responseCode = connection.getResponseCode();
        } catch (IOException e) {
            closeConnection();
            throw new HttpDataSourceException("Unable to connect to " + dataSpec.uri, e, dataSpec,
                    HttpDataSourceException.TYPE_OPEN);
        }

        if (responseCode < 200 || responseCode > 299) {
            // Headers are captured before closeConnection, after which the connection is gone.
            Map<String, List<String>> headers = connection.getHeaderFields();
            String message = null;
            try {
                message = connection.getResponseMessage();
            } catch (IOException ignored) {
                // The code alone tells the failure.
            }
            closeConnection();
            throw new InvalidResponseCodeException(responseCode, message, headers, dataSpec);
        }

        // A server answering 200 to a range request sends the whole content from its start.
        bytesToSkip = responseCode == 200 && dataSpec.position != 0 ? dataSpec.position : 0;
        // A length given by the caller is used as is. Otherwise a Content-Length of 5000 with 1000
        // bytes to skip (position 1000 answered with 200) leaves 4000, and a missing
        // Content-Length leaves the length unset.
        if (dataSpec.length != C.LENGTH_UNSET) {
            bytesToRead = dataSpec.length;
        } else {
            long contentLength = connection.getContentLengthLong();
            bytesToRead = contentLength >= 0 ? contentLength - bytesToSkip : C.LENGTH_UNSET;
        }

        try {
            // Opening the body stream can still fail after a 2xx status; the connection is
            // released before the exception is thrown.
            inputStream = connection.getInputStream();
        } catch (IOException e) {
            closeConnection();
            throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_OPEN);
        }
        // Set before transferStarted, so close reports the end of every transfer that started.
        opened = true;
        transferStarted(dataSpec);
        return bytesToRead;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException {
        try {
            // Skipping happens on the first read, not in open, so open returns without reading the
            // body; later reads return from the skip at once.
            skipInternal();
            return readInternal(buffer, offset, readLength);
        } catch (IOException e) {
            throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_READ);
        }
    }

    @Override
    public void close() throws HttpDataSourceException {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (IOException e) {
            throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_CLOSE);
        } finally {
            // Cleared in finally, so a failing close still releases the connection and ends the
            // transfer.
            inputStream = null;
            closeConnection();
            if (opened) {
                opened = false;
                transferEnded();
            }
        }
    }

    /**
     * Reads up to readLength bytes, never past the length the open reported.
     *
     * @return the number of bytes read, or {@link C#RESULT_END_OF_INPUT}
     */
    protected int readInternal(byte[] buffer, int offset, int readLength) throws IOException {
        // A zero-length read returns 0, even at the end of input.
        if (readLength == 0) {
            return 0;
        }
        if (bytesToRead != C.LENGTH_UNSET) {
            long bytesRemaining = bytesToRead - bytesRead;
            if (bytesRemaining == 0) {
                return C.RESULT_END_OF_INPUT;
            }
            // Clamped so reads stop at the reported length: 4096 requested with 100 remaining
            // reads at most 100.
            readLength = (int) Math.min(readLength, bytesRemaining);
        }
        int read = inputStream.read(buffer, offset, readLength);
        if (read == -1) {
            if (bytesToRead != C.LENGTH_UNSET) {
                // With a known length, running out early means the server sent less than it
                // promised, so this is an error rather than a normal end.
                throw new EOFException();
            }
            return C.RESULT_END_OF_INPUT;
        }
        bytesRead += read;
        // Counts every byte, both for the transfer listeners and for the length limit above.
        bytesTransferred(read);
        return read;
    }

    /**
     * Reads and discards the bytes before the requested position that the server sent anyway.
     */
    protected void skipInternal() throws IOException {
        // Returns at once when skipping is done, so the buffer is only allocated while bytes
        // remain to skip.
        if (bytesSkipped == bytesToSkip) {
            return;
        }
        byte[] skipBuffer = new byte[4096];
        while (bytesSkipped != bytesToSkip) {
            int readLength = (int) Math.min(bytesToSkip - bytesSkipped, skipBuffer.length);
            int read = inputStream.read(skipBuffer, 0, readLength);
            // Checked after each chunk, so interrupting the loading thread can cancel a long skip.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException();
            }
            if (read == -1) {
                // The body ended before the requested position.
                throw new EOFException();
            }
            bytesSkipped += read;
            bytesTransferred(read);
        }
    }

    private HttpURLConnection connect(DataSpec dataSpec) throws IOException {
        URL url = new URL(dataSpec.uri.toString());
        for (int redirects = 0; redirects <= MAX_REDIRECTS; redirects++) {
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setConnectTimeout(connectTimeoutMillis);
            c.setReadTimeout(readTimeoutMillis);
            // Headers are applied in rising priority: defaults, then this source's own, then the
            // request's, since each later setRequestProperty replaces an earlier value.
            if (defaultRequestProperties != null) {
                for (Map.Entry<String, String> p : defaultRequestProperties.getSnapshot().entrySet()) {
                    c.setRequestProperty(p.getKey(), p.getValue());
                }
            }
            for (Map.Entry<String, String> p : requestProperties.getSnapshot().entrySet()) {
                c.setRequestProperty(p.getKey(), p.getValue());
            }
            for (Map.Entry<String, String> p : dataSpec.httpRequestHeaders.entrySet()) {
                c.setRequestProperty(p.getKey(), p.getValue());
            }
            // Position 100 with length 50 sends bytes=100-149; position 100 with no length sends
            // bytes=100-.
            if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET) {
                String range = "bytes=" + dataSpec.position + "-";
                if (dataSpec.length != C.LENGTH_UNSET) {
                    range += dataSpec.position + dataSpec.length - 1;
                }
                c.setRequestProperty("Range", range);
            }
            // User-Agent and Accept-Encoding are set after the header maps, so they override any
            // value from them.
            if (userAgent != null) {
                c.setRequestProperty("User-Agent", userAgent);
            }
            // Asks for the body without content coding, so byte positions and counts refer to the
            // content itself.
            c.setRequestProperty("Accept-Encoding", "identity");
            // HttpURLConnection follows redirects within one protocol; http <-> https is done here.
            c.setInstanceFollowRedirects(!allowCrossProtocolRedirects);
            c.setRequestMethod(dataSpec.getHttpMethodString());
            c.connect();
            int code = c.getResponseCode();
            String location = c.getHeaderField("Location");
            // Returns the connection unless cross-protocol redirects are on and the reply is a
            // 300–308 status other than 304 with a Location header. When such redirects are off,
            // HttpURLConnection has already followed same-protocol redirects itself.
            if (!allowCrossProtocolRedirects || location == null || code < 300 || code > 308 || code == 304) {
                return c;
            }
            c.disconnect();
            // Location may be relative, so it is resolved against the address just tried; the next
            // pass sends the same method and headers again.
            url = new URL(url, location);
        }
        throw new IOException("Too many redirects: " + dataSpec.uri);
    }

    private void closeConnection() {
        // Nulling the field makes getUri, getResponseCode and getResponseHeaders report that there
        // is no connection.
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }
}
