package com.apptimize;

import java.util.HashSet;

// The names of the properties whose values are images.
class IgnoredNames extends HashSet<String> {
    // The names are hidden like the other strings of this tree.
    private static final String[] NAMES = {""};

    IgnoredNames() {
        for (String name : NAMES) {
            add(name);
        }
    }
}
