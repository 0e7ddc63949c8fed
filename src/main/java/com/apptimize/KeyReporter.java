/*
 * Reports a set of keys with a library version, or one key name.
 */
package com.apptimize;

import java.util.Set;

interface KeyReporter {
    public void reportKeys(String libVersion, Set<String> allKeys);
    public void reportKey(String name);
}
