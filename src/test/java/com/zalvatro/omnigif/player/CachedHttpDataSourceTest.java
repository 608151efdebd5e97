/*
 * Serves a 10000-byte body from a local HTTP server and reads it twice through
 * CachedHttpDataSource. The first open and read must return the exact bytes, report the cache file
 * path once, report progress of 10000 of 10000, and leave a full copy in the cache file. A second
 * open at offset 4000 must serve the remaining 6000 bytes without a new request, since the request
 * counter stays at 1. The server is stopped after each test.
 */
package com.zalvatro.omnigif.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/** A web video is read over HTTP once, copied into the cache file, then served from that file. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CachedHttpDataSourceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once, so later tests do not find it still running.
        server.stop(0);
    }

    private static byte[] readAll(CachedHttpDataSource source) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1000];
        int n;
        // Reads in 1000-byte chunks until END_OF_INPUT; each call may return fewer bytes than
        // asked, so only n bytes are copied.
        while ((n = source.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void videoIsCachedThenReadFromTheFile() throws Exception {
        byte[] video = new byte[10000];
        for (int i = 0; i < video.length; i++) {
            // The pattern i * 7 cast to byte makes the content depend on the offset, so bytes read
            // from a wrong position would fail the comparison.
            video[i] = (byte) (i * 7);
        }
        AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system pick a free port; the URI reads the actual port back.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/v.mp4", exchange -> {
            requests.incrementAndGet();
            // The Content-Length is set to 10000, which open is expected to return as the length.
            exchange.sendResponseHeaders(200, video.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(video);
            }
        });
        server.start();
        Uri uri = Uri.parse("http://localhost:" + server.getAddress().getPort() + "/v.mp4");

        File cache = new File(folder.getRoot(), "cached.mp4");
        CachedHttpDataSource source = (CachedHttpDataSource) new CachedHttpDataSourceFactory("test", null).createDataSource();
        // The cache path is set before the first open so the data read over HTTP is written to
        // this file.
        source.setCachePath(cache.getPath());
        ArrayList<String> cachedFiles = new ArrayList<>();
        // Holds the last cached and total values reported by the listener.
        long[] progress = new long[2];
        source.setListener(new CachedHttpDataSource.CacheListener() {
            @Override
            public void onCacheProgress(long cached, long total) {
                progress[0] = cached;
                progress[1] = total;
            }

            @Override
            public void onCacheFileChanged(String path) {
                cachedFiles.add(path);
            }
        });

        assertEquals(10000, source.open(new DataSpec(uri)));
        assertArrayEquals(video, readAll(source));
        source.close();
        // The cache file must be reported exactly once, which also rules out a duplicate callback.
        assertEquals(Arrays.asList(cache.getPath()), cachedFiles);
        assertEquals(10000, progress[0]);
        assertEquals(10000, progress[1]);
        assertArrayEquals(video, Files.readAllBytes(cache.toPath()));

        // Later reads, from any position, come from the file.
        assertEquals(6000, source.open(new DataSpec(uri, 4000, C.LENGTH_UNSET)));
        // Bytes 4000 to 4002 must match the source, which shows the file read starts at the
        // requested position.
        byte[] buffer = new byte[3];
        assertEquals(3, source.read(buffer, 0, 3));
        assertArrayEquals(Arrays.copyOfRange(video, 4000, 4003), buffer);
        source.close();
        // Only one HTTP request was made over both opens, so the second open was served from the
        // cache file.
        assertEquals(1, requests.get());
        source.closeCacheFile();
    }
}
