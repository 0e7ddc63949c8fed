package com.apptimize;

import java.util.Map;

/**
 * Supplied by the app: attributes read anew each time the config is processed.
 */
public interface AttributeProvider {
    Map<String, Object> getAttributes();
}
