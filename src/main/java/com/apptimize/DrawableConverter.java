/*
 * Converts view components to JSON values and back, choosing the form by runtime type. State lists
 * go through a lazily created StateListDrawableCodec, image components go through the options'
 * ImageLoader as URI strings, and null or placeholders go through a PlaceholderSerializer. Without
 * options, as in DEFAULT, there is no loader: toJson writes JSON null for an image and fromJson
 * yields an image component with a null drawable.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

// Turns components into JSON and back: a state list is a JSON object, an image is its URI (through the
// options' image loader), and no drawable is JSON null.
public class DrawableConverter implements TypeConverter<Object, ViewComponent> {
    /**
     * Shared converter with no options; its image conversions never resolve a URI or a drawable.
     */
    public static final DrawableConverter DEFAULT = new DrawableConverter(null);

    private final ViewOptions options;
    private final PlaceholderSerializer placeholders = new PlaceholderSerializer();
    private StateListDrawableCodec stateLists;

    DrawableConverter(ViewOptions options) {
        this.options = options;
    }

    public static DrawableConverter forOptions(ViewOptions options) {
        return new DrawableConverter(options);
    }

    // Created on first use: the codec itself holds a converter for the same options.
    private synchronized StateListDrawableCodec stateLists() {
        // Synchronized, so two threads can't each create a codec.
        if (stateLists == null) {
            stateLists = new StateListDrawableCodec(options);
        }
        return stateLists;
    }

    @Override
    public Object toJson(ViewComponent value) {
        if (value instanceof DrawableStateList) {
            return stateLists().toJson((DrawableStateList) value);
        }
        if (value instanceof ImageComponent) {
            ImageLoader images = options == null ? null : options.getImages();
            URI uri = images == null ? null : images.getUri(((ImageComponent) value).drawable);
            return uri == null ? JSONObject.NULL : uri.toString();
        }
        // null reaches this branch because instanceof is false for null, and casting null is
        // allowed; any other component type is rejected with its class name.
        if (value == null || value instanceof PlaceholderComponent) {
            return placeholders.toJson((PlaceholderComponent) value);
        }
        throw new IllegalArgumentException(value.getClass().getName());
    }

    @Override
    public ViewComponent fromJson(Object json) throws JSONException {
        // Mirrors toJson by JSON type: an object is a state list, a string is an image URI, and
        // anything else, such as JSON null, goes to the placeholder serializer.
        if (json instanceof JSONObject) {
            return stateLists().fromJson((JSONObject) json);
        }
        if (json instanceof String) {
            ImageLoader images = options == null ? null : options.getImages();
            try {
                Drawable drawable = images == null ? null : images.getDrawable(new URI((String) json));
                // The image component has no parent; a malformed URI string surfaces as a
                // JSONException.
                return new ImageComponent(null, drawable);
            } catch (URISyntaxException e) {
                throw new JSONException(e.getMessage());
            }
        }
        return placeholders.fromJson(json);
    }

    @Override
    public Class<Object> getInputType() {
        return Object.class;
    }

    @Override
    public Class<ViewComponent> getOutputType() {
        return ViewComponent.class;
    }
}
