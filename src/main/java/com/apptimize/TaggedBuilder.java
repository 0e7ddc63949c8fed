/*
 * Builds a TagPayload from one tag string; setTag chains through self(), and build hands this
 * builder to TagPayload, which reads the tag via the static getTag.
 */
package com.apptimize;

public abstract class TaggedBuilder<T extends TaggedBuilder<T>> extends PayloadBuilder<T, TagPayload> {
    private String tag;

    public TaggedBuilder(PayloadType type) {
        super(type);
    }

    public T setTag(String tag) {
        this.tag = tag;
        return self();
    }

    @Override
    public TagPayload build() {
        return new TagPayload(this);
    }

    static String getTag(TaggedBuilder builder) {
        return builder.tag;
    }
}
