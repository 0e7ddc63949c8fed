package com.apptimize;

import java.util.List;

/**
 * An entity that carries two groups of filter rules.
 */
public interface Configurable {
    List<FilterRule> getVariants();

    List<FilterRule> getFeatures();
}
