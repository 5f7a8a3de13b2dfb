/*
 * Tests how WebviewResourceMappingHelper serves web-app assets from local files. A local
 * HttpServer plays the asset host, and the helper gets a Context whose Resources point base_url
 * and asset_url at it. The server counts every request and answers 404 for paths containing
 * missing. For paths containing cut it sends headers with no fixed length, writes seven bytes and
 * aborts. The tests expect a file whose name carries a new hash to be downloaded once and to
 * replace the older hashed file. They expect a failed download to throw and leave no file.
 */
package com.alnorix.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.webkit.WebResourceResponse;

import com.alnorix.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class WebviewResourceMappingHelperTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AtomicInteger downloads = new AtomicInteger();
    private HttpServer server;
    private String base;
    private String assets;
    private WebviewResourceMappingHelper helper;

    /** The web app's assets on a local server; base_url points at it. */
    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when base is built; backlog
        // 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            downloads.incrementAndGet();
            byte[] body = "console.log(1);".getBytes("UTF-8");
            if (exchange.getRequestURI().getPath().contains("cut")) {
                // The connection drops partway through the body.
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(body, 0, 7);
                exchange.getResponseBody().flush();
                // Throwing out of the handler makes the server drop the connection before the body
                // is complete.
                throw new IOException("connection dropped");
            }
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().contains("missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Both URLs reach the same server by different host names, so asset_url and base_url
        // strings differ while the downloads counter is shared.
        assets = "http://localhost:" + server.getAddress().getPort();

        final Resources appResources = app.getResources();
        // These Resources share the app's assets and configuration and override only getString, so
        // just the two URL ids change and every other id falls through to the app.
        final Resources resources = new Resources(appResources.getAssets(), appResources.getDisplayMetrics(), appResources.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.base_url ? base : id == R.string.asset_url ? assets : appResources.getString(id);
            }
        };
        // Wrapping the app keeps getFilesDir and the other calls on the app, so the test can check
        // the same files directory that the helper writes to.
        helper = new WebviewResourceMappingHelper(new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        });
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void newHashIsDownloadedOnceAndReplacesTheOldOne() throws Exception {
        File old = new File(app.getFilesDir(), "assets/js/app-1111.js");
        old.getParentFile().mkdirs();
        assertTrue(old.createNewFile());

        // The older file app-1111.js shares the folder and stem with the requested app-2222.js,
        // and the test expects it to be deleted once the new one is stored.
        WebResourceResponse response = helper.getWebResourceResponseFromLocalFilePath(assets + "/assets/js/app-2222.js");
        assertEquals("application/javascript", response.getMimeType());
        assertEquals("console.log(1);", new String(response.getData().readAllBytes(), "UTF-8"));
        assertFalse(old.exists());
        assertTrue(new File(app.getFilesDir(), "assets/js/app-2222.js").exists());

        // The same file is requested through base_url instead of asset_url; the count staying at 1
        // shows it was served from disk, not fetched again.
        helper.getWebResourceResponseFromLocalFilePath(base + "/assets/js/app-2222.js");
        assertEquals(1, downloads.get());
    }

    @Test
    public void failedDownloadThrowsSoTheWebViewLoadsItItself() {
        // One 404 and one truncated body: each must throw, and neither may leave a partial file
        // under files/assets.
        for (String name : new String[] {"missing-3333.png", "cut-4444.js"}) {
            try {
                helper.getWebResourceResponseFromLocalFilePath(base + "/assets/" + name);
                fail();
            } catch (Exception expected) {
                assertFalse(new File(app.getFilesDir(), "assets/" + name).exists());
            }
        }
    }
}
