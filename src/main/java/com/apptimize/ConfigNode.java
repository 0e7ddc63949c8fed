package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public abstract class ConfigNode {
    public abstract JSONObject toJson() throws org.json.JSONException;

    // The requests (images and other resources) this node needs before it can be shown.
    public abstract List<Request> collectRequirements();

    public abstract int getLimit();

    public abstract List<String> getPageNames();
}
