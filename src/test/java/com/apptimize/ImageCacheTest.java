package com.apptimize;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Variant images loaded and cached (ImageCache, created by the start). */
@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {
    // A 1x1 PNG; its Base64 text is also a valid (relative) URI.
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=";
    private static ImageCache images;

    private static synchronized ImageCache images() {
        if (images == null) {
            SdkTestSupport.start();
            images = Apptimize.images;
        }
        return images;
    }

    /** A page config whose image property (its name is hidden: "") names the given URIs. */
    private static ConfigNode page(final String... uris) {
        return new ConfigNode() {
            @Override
            public JSONObject toJson() {
                return new JSONObject();
            }

            @Override
            public List<Request> collectRequirements() {
                List<Request> requests = new ArrayList<>();
                for (String uri : uris) {
                    requests.add(new Request(new FieldRecord(new JSONObject(), "", uri)));
                }
                return requests;
            }

            @Override
            public int getLimit() {
                return 0;
            }

            @Override
            public List<String> getPageNames() {
                return new ArrayList<>();
            }
        };
    }

    private static final class Latch extends BaseTask {
        final CountDownLatch done = new CountDownLatch(1);

        @Override
        public void run() {
            done.countDown();
        }
    }

    @Test
    public void imageFromTheEditorIsCachedAndAnsweredWithoutAFetch() throws Exception {
        ImageCache cache = images();
        ConfigNode page = page(PNG);
        assertFalse(cache.isCached(page.collectRequirements()));

        // The editor's image reply: data and URI are read from the same hidden key, so the data is its own URI.
        cache.onImageReceived(new JSONObject().put("", PNG));
        Latch preloaded = new Latch();
        cache.preload(page, preloaded);
        assertTrue(preloaded.done.await(0, TimeUnit.SECONDS));
        assertTrue(cache.isCached(page.collectRequirements()));

        // Loaded again: answered from the cache (no scheme lookup, no fetch) and the callback runs.
        Latch loaded = new Latch();
        cache.loadImages(page, loaded);
        assertTrue(loaded.done.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void callbacksRunOnlyOnceNothingIsPending() throws Exception {
        ImageCache cache = images();
        Latch nothing = new Latch();
        cache.loadImages(page(), nothing);
        assertTrue(nothing.done.await(0, TimeUnit.SECONDS));

        // The schemes are hidden: an https image matches none, is not fetched, and the load's callback still runs.
        Latch unknown = new Latch();
        cache.loadImages(page("https://127.0.0.1:9/image.png"), unknown);
        assertTrue(unknown.done.await(5, TimeUnit.SECONDS));
        assertFalse(cache.isCached(page("https://127.0.0.1:9/image.png").collectRequirements()));
    }
}
