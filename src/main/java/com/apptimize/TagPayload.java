/*
 * Payload holding one tag, read from its builder when built and written into the payload's JSON.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records the new user id when the identity changed.
 */
class TagPayload extends BasePayload {
    static final String TAG_KEY = "tag";
    private final String tag;

    public static TaggedBuilder<?> createBuilder() {
        return new ActionBuilderImpl(PayloadType.TAG);
    }

    protected TagPayload(TaggedBuilder<?> builder) {
        super(builder);
        this.tag = TaggedBuilder.getTag(builder);
    }

    @Override
    protected void writePayload(JSONObject json) throws JSONException {
        // putOpt leaves out the key when the tag is null, so a payload without a tag writes no tag
        // entry at all.
        json.putOpt(TAG_KEY, this.tag);
    }
}
