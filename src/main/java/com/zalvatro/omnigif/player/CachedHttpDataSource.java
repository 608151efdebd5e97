/*
 * Streams media over HTTP while writing each byte read into a local random-access file, and serves
 * later opens from that file once the recorded ranges cover the whole content. Each open seeks the
 * file to the requested position so bytes land at their content offset. Each close records the
 * range just read as a segment, keeps segments sorted by start, and merges them from offset zero
 * to test for completion. The URI, content length and file are fixed by the first open, and a
 * listener receives progress counts and, on completion, the file path.
 */
package com.zalvatro.omnigif.player;

import android.net.Uri;
import android.util.Log;

import com.zalvatro.omnigif.MediaConstants;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class CachedHttpDataSource extends BaseHttpDataSource {

    CachedHttpDataSource(String userAgent, int connectTimeoutMillis, int readTimeoutMillis,  boolean allowCrossProtocolRedirects, RequestProperties defaultRequestProperties) {
        super(userAgent, connectTimeoutMillis,readTimeoutMillis, allowCrossProtocolRedirects, defaultRequestProperties);
        tag = "CachedHttp@"+hashCode();
    }

    static private String tag = "CachedHttp";
    /**
     * Total length of the resource, taken as the first open's position plus its bytes to read, or
     * -1 when unknown.
     */
    private long contentLength;
    private RandomAccessFile cacheFile;
    private Uri  cacheUri;
    /**
     * Once true, opens and reads go to cacheFile instead of HTTP, and close does nothing.
     */
    private boolean cacheComplete;
    private CacheListener listener;
    private String cachePath;

    public interface CacheListener {
        void onCacheProgress(long cached, long total);
        void onCacheFileChanged(String path);
    };

    /**
     * A cached byte range, holding a start offset and, in end, a length.
     */
    static private class CacheSegment {
        CacheSegment(long start, long end) {
            this.start = start;
            this.end = end;
        }
        long start;
        // length of the segment in bytes
        long end;
        /**
         * Compares the earlier segment's end offset with the other's start; >= makes touching
         * ranges count as overlapping, so (0,100) and (100,50) join.
         */
        boolean overlaps(CacheSegment seg) {
            if (start < seg.start) {
                return start + end >= seg.start;
            }
            return seg.start + seg.end >= start;
        }
        /**
         * Keeps the lower start and recomputes the length to the farther end, e.g. (0,100) with
         * (50,100) gives start 0 and length 150-0=150.
         */
        void mergeWith(CacheSegment seg) {
            long resultEnd;
            long resultStart = start < seg.start ? start : seg.start;
            if (seg.start +seg.end > start + end) {
                resultEnd = seg.start +seg.end - resultStart;
            } else {
                resultEnd = end;
            }
            start = resultStart;
            end = resultEnd;
        }
    };

    /**
     * Cached ranges sorted by start; entries may overlap.
     */
    private ArrayList<CacheSegment> segments;

    /**
     * Starts from an empty range at offset zero and absorbs sorted segments until the first gap,
     * returning the contiguous prefix. Example: (0,100),(50,100),(300,10) becomes (0,150) and
     * stops at 300; if no segment starts at 0, the result stays (0,0).
     */
    private CacheSegment mergeCachedSegments() {
        CacheSegment result = new CacheSegment(0, 0);
        if (segments == null || segments.size() == 0 ) {
            return result;
        }
        for (int i = 0; i < segments.size(); i ++) {
            CacheSegment seg = segments.get(i);
            if (result.overlaps(seg)) {
                result.mergeWith(seg);
                Log.d(tag, String.format("checkCachedFileCompletion: mergh with[%d, %d] and become [%d, %d]",
                        seg.start, seg.end , result.start , result.end));
            } else {
                Log.d(tag, String.format("checkCachedFileCompletion: cannot merge [%d, %d] with [%d, %d], found incomplete",
                        result.start, result.end, seg.start, seg.end));
                break;
            }
        }
        return result;
    }

    /**
     * Reports full progress; this is the only place the file path is announced.
     */
    private void notifyCacheComplete() {
        if (listener != null) {
            listener.onCacheProgress(contentLength, contentLength);
            listener.onCacheFileChanged(cachePath);
        }
    }

    /**
     * Sums segment lengths, so overlapping ranges are counted more than once.
     */
    private long getCachedBytes() {
        long cached = 0;
        for (CacheSegment s : segments) {
            cached += s.end;
        }
        return cached;
    }

    /**
     * Inserts a range while keeping the list sorted by start.
     */
    private void addCachedSegment(long start, long end) {
        CacheSegment cacheSegment = new CacheSegment(start,end);

        if (segments == null) {
            segments = new ArrayList<>();
        }

        int i = 0;

        // Drops an earlier entry with the same start and length, so re-reading a range leaves one
        // copy.
        for (; i < segments.size(); i ++) {
            CacheSegment cached = segments.get(i);
            if (cached.start > cacheSegment.start) {
                break;
            } else if (cached.start == cacheSegment.start) {
                if (cached.end == cacheSegment.end) {
                    segments.remove(i);
                    Log.d(tag, String.format("updateCachedSegments: remove duplicated old cached segment [%d, %d]", cacheSegment.start, cacheSegment.end));
                    break;
                }
            }
        }

        i = 0;
        // Moves past every segment starting at or before the new one, so among equal starts the
        // new one goes last.
        for (; i < segments.size() && segments.get(i).start <= cacheSegment.start; i ++) {

        }

        Log.d(tag, String.format("updateCachedSegments: add cached segment [%d, %d]", cacheSegment.start, cacheSegment.end));
        segments.add(i, cacheSegment);
    }

    /**
     * The field is nulled only when the close succeeds; a failure leaves it set.
     */
    public void closeCacheFile() {
        if (cacheFile != null) {
            try {
                cacheFile.close();
                cacheFile = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Records the range read by this open as cached. It flags the cache complete when the ranges
     * cover all content, or when the range from offset zero reaches past the content length.
     */
    @Override
    public void close() throws HttpDataSourceException {
        // Reads came from the local file, so there is no HTTP connection to close and no new range
        // to record.
        if (cacheComplete) {
            Log.d(tag, "Ignore close() when reading cached file");
            return ;
        }
        Log.d(tag, "Close current reading bytesRead = " + (bytesRead));
        // No cache file means caching failed or never started in open, so only the HTTP side needs
        // closing.
        if (cacheFile == null) {
            super.close();
            return;
        }
        // The range is the open position plus the bytes actually read, e.g. an open at 4000 that
        // read 1000 bytes records (4000,1000).
        addCachedSegment(dataSpec.position,  bytesRead);
        CacheSegment result = mergeCachedSegments();

        // end > 0 keeps the empty (0,0) result from matching a zero content length.
        if (result.start == 0 && result.end > 0 && result.end == contentLength) {
            cacheComplete = true;
            Log.d(tag,"Cache file assembling complete.");
            notifyCacheComplete();

        } else {
            long toCache = getCachedBytes();

            // Uses the merged range from offset zero, so overlaps and holes are not counted.
            if (segments.get(0).start == 0 && contentLength > 0 && result.end >= contentLength) {
                Log.w(tag, String.format("Premature cache complete, len=%d, cached=%d", contentLength, toCache));
                cacheComplete = true;
                notifyCacheComplete();
            } else {
                Log.d(tag, String.format("close: cache not completed yet, total=%d cached=%d",contentLength, toCache));
                if (listener != null) {
                    listener.onCacheProgress(toCache, contentLength);
                }
            }
        }
        super.close();
    }

    void setListener(CacheListener listener) {
        this.listener = listener;
    }

    void setCachePath(String cachePath) {
        this.cachePath = cachePath;
    }
    @Override
    public Uri getUri() {
        // After the first HTTP open this stays that URI, including while serving from the file.
        if (cacheUri!= null) {
            return cacheUri;
        }
        return super.getUri();
    }

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSourceException {
        // With a complete cache, seeks the file and reports the bytes left from contentLength
        // without touching the network, e.g. position 1000 of 5000 returns 4000.
        if (cacheComplete) {
            try {
                cacheFile.seek(dataSpec.position);
                Log.d(tag, "File cache open() start pos = " + dataSpec.position+", content len = "+contentLength);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return contentLength-dataSpec.position;
        } else {
            long len = super.open(dataSpec);
            Log.d(tag, "Http open() called with: dataSpec = [" + dataSpec + "], bytesToRead = " + len);
            try {
                if (cacheFile == null) {
                    // Only the first open sets length, URI and file; e.g. position 1000 with 4000
                    // bytes to read gives 5000, and -1 stays unknown.
                    contentLength = len == -1 ? len : dataSpec.position + len;
                    cacheUri = dataSpec.uri;
                    if (cachePath == null || cachePath.isEmpty()) {
                        cachePath = MediaConstants.cachedVideoPath;
                    }
                    // Mode rw creates the file if absent and keeps existing bytes, so ranges from
                    // earlier opens remain.
                    cacheFile = new RandomAccessFile(cachePath, "rw");
                }
                // Aligns the write position with the stream offset, so readInternal writes each
                // byte at its content offset.
                cacheFile.seek(dataSpec.position);
            } catch (Exception e) {
                e.printStackTrace();
                // Drops the file so reads continue over HTTP without caching.
                closeCacheFile();
            }
            return len;
        }
    }

    @Override
    protected int readInternal(byte[] buffer, int offset, int readLength) throws IOException {
        if (cacheComplete) {
            // RandomAccessFile returns -1 at end of file.
            return cacheFile.read(buffer, offset, readLength);
        } else {
            if (readLength == 0) {
                return 0;
            } else {
                // When the length is known, clamps the read to the bytes still expected.
                if (bytesToRead != -1L) {
                    long bytesRemaining = bytesToRead - bytesRead;
                    if (bytesRemaining == 0L) {
                        Log.i(tag, "readInternal: nothing to read");
                        return -1;
                    }

                    readLength = (int) Math.min(readLength, bytesRemaining);
                }

                int read = inputStream.read(buffer, offset, readLength);
                // The stream ended early: an error if a length was expected, otherwise a normal
                // end.
                if (read == -1) {
                    Log.i(tag, "readInternal: EOF");
                    if (bytesToRead != -1L) {
                        throw new EOFException();
                    } else {
                        return -1;
                    }
                } else {

                    if (cacheFile != null) {
                        // Lands at the position set by the seek in open, which advances with each
                        // write.
                        cacheFile.write(buffer, offset, read);
                    }

                    bytesRead += (long) read;
                    if (listener != null) {
                        // Capped so reported progress never exceeds the total; this also changes
                        // bytesRead, which close records as the range length.
                        if (bytesRead > contentLength) {
                            bytesRead = contentLength;
                        }
                        listener.onCacheProgress(bytesRead, contentLength);
                    }
                    // Notifies the registered TransferListeners of the bytes read, as ExoPlayer's
                    // BaseDataSource expects.
                    bytesTransferred(read);
                    return read;
                }
            }
        }
    }

    @Override
    protected void skipInternal() throws IOException {
        super.skipInternal();
        // Logs only when a skip was needed or done.
        if (bytesSkipped != 0 || bytesToSkip != 0) {
            Log.d(tag, "skipInternal() called bytesSkipped = " + bytesSkipped + ",bytesToSkip = " + bytesToSkip);
        }
    }

}
