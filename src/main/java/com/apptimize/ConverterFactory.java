/*
 * Builds a String-to-URI converter that parses each JSON string into a URI and passes each parsed
 * URI to a collector before returning it.
 */
package com.apptimize;

import java.net.URI;
import java.net.URISyntaxException;

class ConverterFactory {
    // A converter for image properties: each value is an image URI, which is handed to the collector.
    static TypeConverter<String, URI> create(UriCollector collector) {
        return new UriConverter(collector);
    }

    static final class UriConverter implements TypeConverter<String, URI> {
        final UriCollector collector;

        UriConverter(UriCollector collector) {
            this.collector = collector;
        }

        @Override
        public String toJson(URI value) {
            return value.toString();
        }

        @Override
        public URI fromJson(String json) throws ConversionException {
            try {
                URI uri = new URI(json);
                // Collection happens only on reading; toJson just prints the URI and never touches
                // the collector.
                collector.add(uri);
                return uri;
            } catch (URISyntaxException e) {
                // A string that fails URI parsing becomes a ConversionException carrying the
                // parser's message, and nothing reaches the collector.
                throw new ConversionException(e.getMessage());
            }
        }

        @Override
        public Class<String> getInputType() {
            return String.class;
        }

        @Override
        public Class<URI> getOutputType() {
            return URI.class;
        }
    }
}
