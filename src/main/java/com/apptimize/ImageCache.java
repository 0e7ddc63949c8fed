/*
 * Turns configuration requests into image URIs, loads those images into drawables, and tells
 * callers when a batch is ready. resolveUris runs each matching field value through a converter
 * that feeds the shared uriCollector, and fetchAll sends every uncached URI by scheme either to
 * the remote controller, which answers through onImageReceived, or to the downloader, or drops it.
 * Each batch gets a new generation number; onBitmapLoaded stores results and notifyIfComplete
 * enqueues the batch's callbacks once pendingUris is empty, but only for the current generation.
 * The state shared by these steps (generation, pendingUris, callbacks, requestIds, drawables) is
 * read and written inside synchronized methods.
 */
package com.apptimize;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageCache implements ImageProvider, SyncedState {

    private final static Set<String> IMAGE_PROPERTY_NAMES;
    private final static String[] STRINGS;

    static {
        // encoded text, decoded in order into STRINGS
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", ""
        };
        // Each entry is decoded in order, so an index into STRINGS matches the position in the
        // encoded array.
        STRINGS = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            STRINGS[index] = decode(encoded[index]);
        }
        TAG = ImageCache.class.getSimpleName();
        // The set is built before any constructor runs, and the constructor creates one converter
        // for each name in it.
        IMAGE_PROPERTY_NAMES = Collections.unmodifiableSet(new IgnoredNames());
    }

    final ContextHelper downloader;
    final DiskCache diskCache;

    final Context context;
    final private ActivityRunner taskRunner;

    /**
     * Raised by one on each fetchAll; a completion report carrying any other value is ignored.
     */
    private int generation = 0;
    final EventSink settings;

    // Drawables by URI, and URIs by drawable; the reverse map holds its drawables weakly.
    Map<URI, Drawable> drawables = new HashMap<>();
    /**
     * Weak keys let an entry go once its drawable is unreachable, but drawables holds each one
     * strongly, so entries stay while the forward map keeps them.
     */
    Map<Drawable, URI> uris = new WeakHashMap<>();

    private Map<String, TypeConverter<?, ?>> converters;
    private UriCollector uriCollector;

    /**
     * URIs of the current batch that are not yet stored; the batch counts as complete when this is
     * empty.
     */
    private Set<URI> pendingUris = new HashSet<>();
    Map<Integer, List<BaseTask>> callbacks = new ConcurrentHashMap<>();

    // Set when an image has been requested from the listener.
    // Value is the generation number.
    private Map<URI, Integer> requestIds = new HashMap<>();
    RemoteController listener;

    EventLogger sender;
    ReplicatedState valueLookup;

    /**
     * Static, so it is shared by every instance; the constructor raises it by one whenever
     * ConfigFlags.state is non-zero.
     */
    public static int reentryDepth = 0;

    static final String TAG;

    /**
     * XORs each char with one of five keys chosen by index mod 5, so the sixth char reuses the
     * first key, and returns the interned result.
     */
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 112;
                    break;
                case 1:
                    key = 13;
                    break;
                case 2:
                    key = 62;
                    break;
                case 3:
                    key = 15;
                    break;
                default:
                    key = 61;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * These sync hooks do nothing here, and checksum always reports 0.
     */
    @Override
    public long checksum() { return 0; }
    @Override
    public void flush() {}
    @Override
    public void report() {}
    @Override
    public void refresh() {}

    public static boolean isIgnored(String name) {
        return IMAGE_PROPERTY_NAMES.contains(name);
    }

    // Invoked reflectively.
    private void markUsed(String url) {
        // A malformed URL is logged and the disk cache is left untouched.
        URI uri = null;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            Logger.warningGatedThrowable(TAG, STRINGS[13], e);
        }
        if (uri != null) {
            diskCache.touch(uri);
        }
    }

    // Invoked reflectively.
    private void fetch(String url) {
        // Must run on the worker thread. It goes through fetchAll, so it starts a new generation
        // and drops the callbacks of any batch still loading, which then get a NoOpTask in their
        // place.
        settings.getWorker().checkThread();
        URI uri = null;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            Logger.warningGatedThrowable(TAG, STRINGS[14], e);
        }
        if (uri != null) {
            List<URI> list = new LinkedList<>();
            list.add(uri);
            fetchAll(list, new NoOpTask(this));
        }
    }

    public ImageCache(Context context, ActivityRunner taskRunner, ExecutorService executor,
                      ConnectivityChecker connectivity, EventSink settings) {
        this.diskCache = new DiskCache(this);
        this.context = context.getApplicationContext();
        this.taskRunner = taskRunner;
        this.settings = settings;

        try {
            // If a method lookup throws, the error is logged and the remaining fields stay unset,
            // so valueLookup can be set while sender is null.
            valueLookup = new LookupBuilder(this)
                    .register(STRINGS[3], ImageCache.class.getDeclaredMethod("", String.class))
                    .build(settings.getWorker());
            sender = new ProxyBuilder(this)
                    .addMethod(STRINGS[2], ImageCache.class.getDeclaredMethod("", String.class))
                    .build(settings.getWorker());
        } catch (NoSuchMethodException e) {
            Logger.errorGatedThrowable(TAG, STRINGS[1], e);
        }

        this.downloader = new ContextHelper(new BitmapDelivery(this), context, executor, connectivity,
                diskCache);

        this.uriCollector = new UriCollector(this);
        this.converters = new HashMap<>();
        // All converters share one collector, so every conversion done in a resolveUris pass adds
        // to the same URI list.
        for (final String name : IMAGE_PROPERTY_NAMES) {
            this.converters.put(name, ConverterFactory.create(this.uriCollector));
        }
        if (ConfigFlags.state != 0) {
            ImageCache.reentryDepth++;
        }
    }

    public Resources getResources() {
        return context.getResources();
    }

    public void setListener(RemoteController listener) {
        this.listener = listener;
    }

    @SuppressWarnings("unchecked") // added instanceof for runtime check around this
    private static <S, T> void convertAndApply(TypeConverter<S, T> converter, Object value)
            throws JSONException, ConversionException {
        // The value is checked against the converter's input type before the cast. A mismatch
        // raises JSONException with the value appended to the message.
        if (converter.getInputType().isInstance(value)) {
            converter.fromJson(converter.getInputType().cast(value));
        } else {
            throw new JSONException(STRINGS[21] + value);
        }
    }

    private synchronized List<URI> resolveUris(List<Request> requests) {
        List<SyncableRecord> records = Request.toRecords(requests);
        uriCollector.reset();
        // A single try wraps the whole loop, so the first failing record ends the pass. URIs
        // gathered before it are still returned.
        try {
            Iterator<SyncableRecord> iter = records.iterator();
            while (iter.hasNext()) {
                SyncableRecord record = iter.next();
                if (record instanceof FieldRecord) {
                    FieldRecord fieldRecord = (FieldRecord) record;
                    if (converters.containsKey(fieldRecord.getName())) {
                        convertAndApply(converters.get(fieldRecord.getName()), fieldRecord.getValue());
                    }
                }
            }
        } catch (JSONException e) {
            Logger.warningGatedThrowable(TAG, STRINGS[5], e);
        } catch (ConversionException e) {
            Logger.warningGatedThrowable(TAG, STRINGS[6], e);
        }
        return uriCollector.getUris();
    }

    public void load(List<Request> requests, final BaseTask callback) {
        List<URI> filteredUris = resolveUris(requests);
        // With nothing to load, the callback runs at once on the caller's thread and no new
        // generation starts.
        if (filteredUris.isEmpty()) {
            callback.run();
            return;
        }
        fetchAll(filteredUris, callback);
    }

    private synchronized void fetchAll(List<URI> rawUris, final BaseTask callback) {
        // create a unique generation id for this request, invalidating the previous one
        this.generation += 1;

        // Clearing both collections drops the previous batch. Example: batch 3 is still loading
        // when this call makes generation 4; batch 3's callbacks are discarded, and a later
        // notifyIfComplete(3) returns without doing anything.
        pendingUris.clear();
        callbacks.clear();

        for (URI uri : rawUris) {
            // Images already held as drawables are neither fetched again nor added to pending.
            if (drawables.containsKey(uri)) {
                continue;
            }
            Logger.debugGated(TAG, STRINGS[18] + uri);
            pendingUris.add(uri);
            String scheme = uri.getScheme();
            if (scheme.equals(STRINGS[20])) {
                if (listener != null) {
                    // Let the controller do it.
                    // Must record the id of the request, so we know who to call back.
                    requestIds.put(uri, generation);
                    listener.requestImage(uri);
                } else {
                    // With no controller this URI can't be served, so it is dropped to keep the
                    // batch from waiting for ever.
                    pendingUris.remove(uri);
                }
            } else if (scheme.equals(STRINGS[16]) || scheme.equals(STRINGS[15])) {
                // The current generation goes with the download, so a result that comes back after
                // a newer batch has started won't complete that batch.
                downloader.download(uri, generation);

            } else if (scheme.equals(STRINGS[19])) {
                // This scheme is removed from pending without being loaded; the unknown schemes
                // below are logged and removed too.
                pendingUris.remove(uri);

            } else {
                Logger.warningGated(TAG, STRINGS[17] + uri);
                pendingUris.remove(uri);
            }
        }
        // The callback is registered after the loop. When every URI was cached or dropped, the
        // check below finds pending empty and completes at once.
        callbacks.put(generation, new ArrayList<BaseTask>());
        callbacks.get(generation).add(callback);

        notifyIfComplete(generation);
    }

    private synchronized void notifyIfComplete(final int id) {
        if (id != generation) {
            // too late, a new generation's been created -- do nothing
            return;
        }

        // The dispatch is queued on taskRunner, and the disk cache batch is closed in the same
        // step.
        if (pendingUris.isEmpty()) {
            taskRunner.enqueue(new CallbackDispatch(this, id));
            diskCache.finishBatch();
        }
    }

    private synchronized void storeBitmap(URI uri, Bitmap bitmap) {
        Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
        diskCache.touch(uri);
        // Both maps are filled so a URI can be looked up from its drawable as well as the reverse.
        drawables.put(uri, drawable);
        uris.put(drawable, uri);
        pendingUris.remove(uri);
    }

    final synchronized void onBitmapLoaded(URI uri, Bitmap bitmap, int requestId) {
        Logger.infoGated(TAG, STRINGS[0] + uri);

        // The bitmap is stored even when requestId is stale, so late results stay cached, but only
        // the current generation can complete.
        storeBitmap(uri, bitmap);
        notifyIfComplete(requestId);
    }

    /**
     * Checks the expected prefix and decodes the text that follows it.
     * @param source encoded image source
     * @return the byte array of the image
     */
    private byte[] extractImageBytes(String source) throws IOException {
        // Input without the expected prefix raises IOException, which onImageReceived logs.
        if (!source.startsWith(STRINGS[24])) {
            throw new IOException(STRINGS[23] + source);
        }
        return Base64Encoder.decode(source.substring(STRINGS[22].length()));
    }

    public void onImageReceived(JSONObject args) {
        try {
            byte[] bytes = extractImageBytes(args.getString(STRINGS[9]));
            Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

            URI uri = new URI(args.getString(STRINGS[8]));

            // The bytes go to the disk cache before the request check, so an image no batch asked
            // for is still kept on disk but is not turned into a drawable.
            diskCache.put(uri, bytes);
            if (requestIds.containsKey(uri)) {
                onBitmapLoaded(uri, decoded, requestIds.get(uri));
            } else {
                Logger.infoGated(TAG, STRINGS[11] + uri);
            }

        } catch (JSONException e) {
            Logger.infoGatedThrowable(TAG, STRINGS[10], e);
        }  catch (IOException e) {
            Logger.infoGatedThrowable(TAG, STRINGS[12], e);
        } catch (URISyntaxException e) {
            Logger.infoGatedThrowable(TAG, STRINGS[7], e);
        }
    }

    @Override
    public void loadImages(ConfigNode context, BaseTask callback) {
        load(context.collectRequirements(), callback);
    }

    @Override
    public void preload(ConfigNode context, BaseTask callback) {
        // Loads run one after another on the calling thread. The first failure stops the loop and
        // leaves later URIs unloaded, but the callback still runs.
        for (URI uri : resolveUris(context.collectRequirements())) {

            Bitmap image = downloader.loadBitmap(uri);
            if (image == null) {
                Logger.warningGated(TAG, String.format(STRINGS[4], uri));
                break;
            }
            storeBitmap(uri, image);
        }

        callback.run();
    }

    public ImageLoader newLoader() {
        return new CacheLoader(this);
    }

    /**
     * True when every resolved URI already has a drawable, and also when the requests resolve to
     * no URIs.
     */
    public synchronized boolean isCached(List<Request> requests) {
        List<URI> filteredUris = resolveUris(requests);
        for (URI uri : filteredUris) {
            if (!drawables.containsKey(uri)) {
                return false;
            }
        }
        return true;
    }
}
