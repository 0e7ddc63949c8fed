package com.apptimize;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

// Gathers the image URIs that the converters find in a batch of records.
class UriCollector {
    final ImageCache owner;
    private final List<URI> uris = new ArrayList<>();

    UriCollector(ImageCache owner) {
        this.owner = owner;
    }

    void reset() {
        uris.clear();
    }

    void add(URI uri) {
        if (!uris.contains(uri)) {
            uris.add(uri);
        }
    }

    List<URI> getUris() {
        return new ArrayList<>(uris);
    }
}
