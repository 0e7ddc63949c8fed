package com.apptimize;

import java.util.Map;

/**
 * Chooses attribute entries.
 */
interface EntryFilter {
    boolean matches(Map.Entry<String, Object> entry);
}
