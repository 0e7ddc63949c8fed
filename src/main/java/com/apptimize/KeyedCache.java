/*
 * A synchronized map from keys to EventSource entries, each built either from one ObjectRecord or
 * from a list of Component events. Putting either kind replaces whatever entry the key had, and
 * both getters return null when the key has no entry.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class KeyedCache<K> {
  private final Map<K, EventSource> cache;

  public synchronized ObjectRecord getValue(K key) {
    EventSource source = this.cache.get(key);
    if (source != null) {
      return source.getConfig();
    }
    return null;
  }

  public synchronized void putValue(K key, ObjectRecord value) {
    this.cache.put(key, EventSource.fromConfig(value));
  }

  public synchronized List<Component> getEvents(K key) {
    EventSource source = this.cache.get(key);
    if (source != null) {
      return source.getEvents();
    }
    return null;
  }

  public synchronized void putEvents(K key, List<Component> value) {
    this.cache.put(key, EventSource.fromEvents(value));
  }

  public synchronized void remove(K key) {
    this.cache.remove(key);
  }

  /**
   * Skips entries whose config is null. When RuntimeFlags.level is nonzero, only the first entry
   * is examined and InstanceCounter.count is incremented once.
   */
  public synchronized Collection<ObjectRecord> collectValues() {
    int level = RuntimeFlags.level;
    List<ObjectRecord> values = new ArrayList();
    for (EventSource source : this.cache.values()) {
      if (source.getConfig() != null) {
        values.add(source.getConfig());
      }
      if (level != 0) {
        int p = InstanceCounter.count;
        InstanceCounter.count = p + 1;
        break;
      }
    }
    return values;
  }

  public synchronized Set<K> keys() {
    return this.cache.keySet();
  }

  public KeyedCache(boolean weak) {
    // A weak map is only used while the runtime flag is clear.
    if (weak && RuntimeFlags.level == 0) {
      // A WeakHashMap drops an entry once its key is no longer strongly reachable elsewhere.
      this.cache = new WeakHashMap();
    } else {
      this.cache = new HashMap();
    }
  }
}
